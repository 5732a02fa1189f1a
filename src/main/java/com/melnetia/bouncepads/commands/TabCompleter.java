/*
 * Supplies tab completions for the plugin's command. The first argument is matched against a fixed
 * list of subcommands. Later arguments are routed by the lower-cased first argument to helpers
 * that branch on how many arguments have been typed. Every candidate list passes through filter
 * for case-insensitive prefix matching. Fixed word lists are built once in the constructor, while
 * configured blocks, worlds, presets and online players are fetched again on each call from the
 * data manager, the world manager and Bukkit.
 */
package com.melnetia.bouncepads.commands;

import com.melnetia.bouncepads.BouncePadsPlugin;
import com.melnetia.bouncepads.bounce.ActivationMode;
import com.melnetia.bouncepads.bounce.BounceBlock;
import com.melnetia.bouncepads.managers.DataManager;
import com.melnetia.bouncepads.utils.Utils;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;
import java.util.stream.Collectors;

import org.bukkit.Bukkit;
import org.bukkit.Material;
import org.bukkit.command.Command;
import org.bukkit.command.CommandSender;
import org.bukkit.entity.Player;

/**
 * Tab completion for BouncePads commands
 */
public class TabCompleter implements org.bukkit.command.TabCompleter {

    private final BouncePadsPlugin plugin;
    private final DataManager dataManager;

    /**
     * These lists do not change after construction and are reused on every completion request.
     */
    private final List<String> subcommands;
    private final List<String> settingNames;
    private final List<String> modeNames;
    private final List<String> directionModes;
    private final List<String> toggleOptions;
    private final List<String> worldSubcommands;
    private final List<String> presetSubcommands;
    private final List<String> booleanOptions;

    public TabCompleter(BouncePadsPlugin plugin) {
        this.plugin = plugin;
        this.dataManager = plugin.getDataManager();

        // Pre-computed lists
        this.subcommands = Arrays.asList(
                "add", "remove", "set", "list", "info", "mode",
                "reload", "toggle", "world", "preset", "stats", "gui", "help", "debug"
        );

        this.settingNames = Arrays.asList(
                "velocity", "horizontal", "direction", "mode",
                "sound", "particle", "cooldown", "falldamage",
                "enabled", "permission",
                "walk", "fall", "stand", "jump"
        );

        // Mode names come from the enum already lower-cased, so suggestions match the lower-case
        // style of the other lists.
        this.modeNames = ActivationMode.getNamesLowercase();

        // Direction names are lower-cased here to match the rest of the suggestions.
        this.directionModes = BounceBlock.DirectionMode.getNames()
                .stream()
                .map(String::toLowerCase)
                .collect(Collectors.toList());

        this.toggleOptions = Arrays.asList("sounds", "particles", "all");

        this.worldSubcommands = Arrays.asList("mode", "add", "remove", "list");

        this.presetSubcommands = Arrays.asList("list", "apply", "save", "delete");

        this.booleanOptions = Arrays.asList("true", "false");
    }

    @Override
    public List<String> onTabComplete(CommandSender sender, Command command, String alias, String[] args) {
        // First argument - subcommands
        if (args.length == 1) {
            return filter(subcommands, args[0]);
        }

        // Lower-casing lets "SET" route like "set". The "delete" and "presets" cases below are
        // accepted as aliases even though the first-argument list never suggests them.
        String sub = args[0].toLowerCase();

        switch (sub) {
            case "add":
                return completeAdd(args);
            case "remove":
            case "delete":
                return args.length == 2 ? filter(getConfigured(), args[1]) : Collections.emptyList();
            case "set":
                return completeSet(args);
            case "list":
                // Page numbers are a fixed 1 to 3 suggestion, not derived from how many blocks are
                // configured.
                return args.length == 2 ? filter(Arrays.asList("1", "2", "3"), args[1]) : Collections.emptyList();
            case "info":
                return args.length == 2 ? filter(getConfigured(), args[1]) : Collections.emptyList();
            case "mode":
                return args.length == 2 ? filter(modeNames, args[1]) : Collections.emptyList();
            case "toggle":
                return args.length == 2 ? filter(toggleOptions, args[1]) : Collections.emptyList();
            case "world":
                return completeWorld(args);
            case "preset":
            case "presets":
                return completePreset(args);
            case "stats":
                return args.length == 2 ? filter(getOnline(), args[1]) : Collections.emptyList();
            case "help":
                return args.length == 2 ? filter(subcommands, args[1]) : Collections.emptyList();
            default:
                return Collections.emptyList();
        }
    }

    /**
     * Example: typing "add stone 1" gives three arguments, so the velocity presets filtered by "1"
     * are offered, namely "1.0" and "1.5".
     */
    private List<String> completeAdd(String[] args) {
        // add <block> [velocity] [mode]
        if (args.length == 2) {
            return filter(getAllBlocks(), args[1]);
        }
        if (args.length == 3) {
            return filter(Arrays.asList("0.5", "1.0", "1.5", "2.0", "2.5", "3.0", "4.0"), args[2]);
        }
        if (args.length == 4) {
            return filter(modeNames, args[3]);
        }
        return Collections.emptyList();
    }

    private List<String> completeSet(String[] args) {
        // set <block> <setting> <value>
        if (args.length == 2) {
            return filter(getConfigured(), args[1]);
        }

        if (args.length == 3) {
            return filter(settingNames, args[2]);
        }

        if (args.length == 4) {
            // The setting name is lower-cased before matching, and the "trigger-" forms are
            // accepted here even though only the short names are suggested.
            return completeSettingValue(args[2].toLowerCase(), args[3]);
        }

        return Collections.emptyList();
    }

    private List<String> completeSettingValue(String setting, String current) {
        switch (setting) {
            case "velocity":
            case "horizontal":
                return filter(Arrays.asList("0.5", "1.0", "1.5", "2.0", "2.5", "3.0", "4.0", "5.0"), current);

            case "direction":
                return filter(directionModes, current);

            case "mode":
                return filter(modeNames, current);

            case "sound":
                // The list is copied first so that inserting "NONE" does not modify the list
                // returned by Utils. The result is capped at 50 entries after filtering.
                List<String> sounds = new ArrayList<>(Utils.getAllSounds());
                sounds.add(0, "NONE");
                return filter(sounds, current).stream().limit(50).collect(Collectors.toList());

            case "particle":
                List<String> particles = new ArrayList<>(Utils.getAllParticles());
                particles.add(0, "NONE");
                return filter(particles, current).stream().limit(50).collect(Collectors.toList());

            case "cooldown":
                return filter(Arrays.asList("0", "500", "1000", "2000", "5000", "10000"), current);

            case "falldamage":
            case "enabled":
            case "walk":
            case "fall":
            case "stand":
            case "jump":
            case "trigger-walk":
            case "trigger-fall":
            case "trigger-stand":
            case "trigger-jump":
                return filter(booleanOptions, current);

            case "permission":
                return filter(Arrays.asList("none", "bouncepad.vip", "bouncepad.special"), current);

            default:
                return Collections.emptyList();
        }
    }

    private List<String> completeWorld(String[] args) {
        // world <subcommand>
        if (args.length == 2) {
            return filter(worldSubcommands, args[1]);
        }

        if (args.length == 3) {
            switch (args[1].toLowerCase()) {
                case "mode":
                    return filter(Arrays.asList("disabled", "whitelist", "blacklist"), args[2]);
                case "add":
                    // Worlds already on the list are removed, so "add" only suggests worlds that
                    // could still be added.
                    List<String> allWorlds = plugin.getWorldManager().getAllWorlds();
                    allWorlds.removeAll(plugin.getWorldManager().getWorldList());
                    return filter(allWorlds, args[2]);
                case "remove":
                    return filter(new ArrayList<>(plugin.getWorldManager().getWorldList()), args[2]);
            }
        }

        return Collections.emptyList();
    }

    private List<String> completePreset(String[] args) {
        if (args.length == 2) {
            return filter(presetSubcommands, args[1]);
        }

        if (args.length == 3) {
            switch (args[1].toLowerCase()) {
                case "apply":
                    return filter(getConfigured(), args[2]);
                case "save":
                    // Offers a literal placeholder and does not filter it, because a new preset
                    // name cannot be predicted.
                    return Collections.singletonList("<name>");
                case "delete":
                    return filter(new ArrayList<>(dataManager.getCustomPresetNames()), args[2]);
            }
        }

        // The argument order differs by subcommand: apply takes a block and then a preset name,
        // while save takes a name and then a block.
        if (args.length == 4) {
            switch (args[1].toLowerCase()) {
                case "apply":
                    return filter(new ArrayList<>(dataManager.getPresetNames()), args[3]);
                case "save":
                    return filter(getConfigured(), args[3]);
            }
        }

        return Collections.emptyList();
    }

    /**
     * Filters options based on current input (case-insensitive)
     */
    private List<String> filter(List<String> options, String input) {
        // Empty input returns every option in its original order, while non-empty input returns
        // only the sorted matches. For example, options [set, stats, add] with input "S" give
        // [set, stats].
        if (input == null || input.isEmpty()) {
            return new ArrayList<>(options);
        }

        String lower = input.toLowerCase();
        return options.stream()
                .filter(s -> s.toLowerCase().startsWith(lower))
                .sorted()
                .collect(Collectors.toList());
    }

    /**
     * Gets list of configured block types
     */
    private List<String> getConfigured() {
        // Lower-cased material names, matching the lower-case form used in the other suggestions.
        return dataManager.getBlockMaterials().stream()
                .map(m -> m.name().toLowerCase())
                .collect(Collectors.toList());
    }

    /**
     * Gets list of all valid bounce block types
     */
    private List<String> getAllBlocks() {
        List<String> list = new ArrayList<>();

        // Scans the whole Material enum on every call and keeps only the types Utils accepts as
        // bounce blocks.
        for (Material m : Material.values()) {
            if (Utils.isValidBounceBlock(m)) {
                list.add(m.name().toLowerCase());
            }
        }

        return list;
    }

    /**
     * Gets list of online player names
     */
    private List<String> getOnline() {
        // Reads the current online players on each call, so names reflect who is online when Tab
        // is pressed.
        return Bukkit.getOnlinePlayers().stream()
                .map(Player::getName)
                .collect(Collectors.toList());
    }
}
