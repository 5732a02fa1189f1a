/*
 * Handles every /bouncepad subcommand from a player or the console. onCommand lowercases the first
 * argument, checks it against a permission table built in the constructor, then passes it to one
 * private handler per subcommand; aliases fall through to the same handler. Each handler checks
 * the argument count, then parses and validates the input, replying with ConfigManager messages
 * looked up by key and returning at the first failure. Block and preset changes go through
 * DataManager and are saved right after the change, while a change to the global default mode
 * writes the plugin config and reloads it. With no arguments, a player holding bouncepad.gui gets
 * the main menu and every other sender gets help.
 */
package com.melnetia.bouncepads.commands;

import com.melnetia.bouncepads.BouncePadsPlugin;
import com.melnetia.bouncepads.api.BouncePadsAPI.BounceBlockChangeEvent;
import com.melnetia.bouncepads.bounce.ActivationMode;
import com.melnetia.bouncepads.bounce.BounceBlock;
import com.melnetia.bouncepads.gui.GUIManager;
import com.melnetia.bouncepads.managers.ConfigManager;
import com.melnetia.bouncepads.managers.DataManager;
import com.melnetia.bouncepads.managers.WorldManager;
import com.melnetia.bouncepads.utils.Utils;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.Set;
import java.util.UUID;

import org.bukkit.Material;
import org.bukkit.command.Command;
import org.bukkit.command.CommandExecutor;
import org.bukkit.command.CommandSender;
import org.bukkit.entity.Player;

/**
 * Handles all plugin commands.
 */
public class CommandManager implements CommandExecutor {

    /**
     * These manager references are read once here and the getters are not called again, so the
     * plugin must have created its managers before it builds this executor.
     */
    private final BouncePadsPlugin plugin;
    private final ConfigManager configManager;
    private final DataManager dataManager;
    private final WorldManager worldManager;

    /**
     * Maps each lowercase subcommand name, aliases included, to the permission node it needs;
     * hasPerm falls back to bouncepad.use for any name not present, such as "?" or an unknown
     * word.
     */
    private final Map<String, String> permissions;

    public CommandManager(BouncePadsPlugin plugin) {
        this.plugin = plugin;
        this.configManager = plugin.getConfigManager();
        this.dataManager = plugin.getDataManager();
        this.worldManager = plugin.getWorldManager();
        
        // The map is filled only in this constructor and only read afterwards, so adding a
        // subcommand to the switch also needs an entry here, or it silently falls back to
        // bouncepad.use.
        this.permissions = new HashMap<>();
        permissions.put("add", "bouncepad.add");
        permissions.put("remove", "bouncepad.remove");
        permissions.put("set", "bouncepad.set");
        permissions.put("list", "bouncepad.list");
        permissions.put("info", "bouncepad.info");
        permissions.put("mode", "bouncepad.mode");
        permissions.put("reload", "bouncepad.reload");
        permissions.put("toggle", "bouncepad.toggle");
        permissions.put("world", "bouncepad.world");
        permissions.put("preset", "bouncepad.preset");
        permissions.put("stats", "bouncepad.stats");
        permissions.put("gui", "bouncepad.gui");
        permissions.put("help", "bouncepad.use");
        permissions.put("debug", "bouncepad.debug");
        // Aliases require the same permission as their main subcommand
        permissions.put("delete", "bouncepad.remove");
        permissions.put("presets", "bouncepad.preset");
        permissions.put("statistics", "bouncepad.stats");
        permissions.put("menu", "bouncepad.gui");
    }

    @Override
    public boolean onCommand(CommandSender sender, Command command, String label, String[] args) {
        // Only the bare command reaches this branch, so the permission table is never consulted
        // for it; the GUI check is done by hand instead.
        if (args.length == 0) {
            // Open GUI for players without args, show help for console or no GUI permission
            if (sender instanceof Player && sender.hasPermission("bouncepad.gui")) {
                plugin.getGuiManager().openGUI((Player) sender, GUIManager.GUIType.MAIN_MENU);
            } else {
                handleHelp(sender, args);
            }
            return true;
        }

        // Lowercased once so that both the permission lookup and the switch below match input such
        // as "ADD" or "Remove".
        String sub = args[0].toLowerCase();

        // Check permission
        if (!hasPerm(sender, sub)) {
            // The permission check runs before the switch, so an unknown word is checked against
            // the bouncepad.use fallback first; a sender without that node or bouncepad.admin sees
            // no-permission rather than unknown-command.
            sender.sendMessage(configManager.getMessage("errors.no-permission"));
            return true;
        }

        // The case labels are grouped, so each alias reaches the same handler as its main name,
        // and each handler gets the full args array with args[0] still the subcommand.
        switch (sub) {
            case "add":
                handleAdd(sender, args);
                break;
            case "remove":
            case "delete":
                handleRemove(sender, args);
                break;
            case "set":
                handleSet(sender, args);
                break;
            case "list":
                handleList(sender, args);
                break;
            case "info":
                handleInfo(sender, args);
                break;
            case "mode":
                handleMode(sender, args);
                break;
            case "reload":
                handleReload(sender, args);
                break;
            case "toggle":
                handleToggle(sender, args);
                break;
            case "world":
                handleWorld(sender, args);
                break;
            case "preset":
            case "presets":
                handlePreset(sender, args);
                break;
            case "stats":
            case "statistics":
                handleStats(sender, args);
                break;
            case "gui":
            case "menu":
                handleGUI(sender, args);
                break;
            case "debug":
                handleDebug(sender, args);
                break;
            case "help":
            case "?":
                handleHelp(sender, args);
                break;
            default:
                // Echoes back the lowercased word, not the raw input.
                sender.sendMessage(configManager.getMessage("errors.unknown-command", "command", sub));
                break;
        }

        // Always true, even after an error message, so Bukkit never adds the usage text from
        // plugin.yml to the replies sent here.
        return true;
    }

    /**
     * /bouncepad add <block> <velocity>
     */
    private void handleAdd(CommandSender sender, String[] args) {
        // args[0] is "add", so the block and velocity need at least three elements; an optional
        // fourth element sets the activation mode.
        if (args.length < 3) {
            sender.sendMessage(configManager.getMessage("commands.add.usage"));
            return;
        }

        // A name that resolves to no material and a material that is not allowed as a bounce block
        // both give the same invalid-block reply with the raw input.
        Material material = Utils.materialFromString(args[1]);
        if (material == null || !Utils.isValidBounceBlock(material)) {
            sender.sendMessage(configManager.getMessage("commands.add.invalid-block", "input", args[1]));
            return;
        }

        // Only one configuration can exist per material, so a second add for it is refused rather
        // than overwriting the first.
        if (dataManager.hasBlock(material)) {
            sender.sendMessage(configManager.getMessage("commands.add.already-exists", "block", Utils.getMaterialName(material)));
            return;
        }

        double velocity;
        try {
            velocity = Double.parseDouble(args[2]);
            // The test is written as a negated range so that NaN also fails it: "NaN" parses, both
            // comparisons are false and the whole test is true. For example, 0.05 is rejected, and
            // so is 5.0 when the configured maximum is 4.0.
            if (!(velocity >= 0.1 && velocity <= configManager.getMaxVerticalVelocity())) {
                sender.sendMessage(configManager.getMessage("commands.add.invalid-velocity",
                        "input", args[2], "min", "0.1", "max", String.valueOf(configManager.getMaxVerticalVelocity())));
                return;
            }
        } catch (NumberFormatException e) {
            // A non-numeric value gets the same reply as an out-of-range one, with the same min
            // and max placeholders.
            sender.sendMessage(configManager.getMessage("commands.add.invalid-velocity",
                    "input", args[2], "min", "0.1", "max", String.valueOf(configManager.getMaxVerticalVelocity())));
            return;
        }

        // The config default applies unless a fourth argument is given; isValid is checked first,
        // so fromString only ever receives a name it accepts.
        ActivationMode mode = configManager.getDefaultActivationMode();
        if (args.length >= 4) {
            if (!ActivationMode.isValid(args[3])) {
                sender.sendMessage(configManager.getMessage("commands.add.invalid-mode", "input", args[3]));
                return;
            }
            mode = ActivationMode.fromString(args[3]);
        }

        // Create the bounce block with default settings from config
        BounceBlock block = new BounceBlock(material, velocity);
        // The setters chain because each one returns the block. Every other setting is copied from
        // the config defaults at this moment, so a later change to those defaults does not alter
        // blocks that already exist.
        block.setMode(mode)
                .setSound(configManager.getDefaultSound())
                .setParticle(configManager.getDefaultParticle())
                .setFallDamageProtection(configManager.isDefaultFallDamageProtection())
                .setCooldownMs(configManager.getDefaultCooldown())
                .setTriggerOnFall(configManager.getDefaultTriggerOnFall())
                .setTriggerOnWalk(configManager.getDefaultTriggerOnWalk())
                .setTriggerOnStand(configManager.getDefaultTriggerOnStand())
                .setTriggerOnJump(configManager.getDefaultTriggerOnJump());

        // The block is registered first and then saved, so the write to disk already contains the
        // new entry.
        dataManager.addBlock(block);
        dataManager.saveBlocks();

        // The with-mode message is chosen only when the mode was typed explicitly; otherwise the
        // plain success key is used, though the mode placeholder is still filled.
        sender.sendMessage(configManager.getMessage(
                args.length >= 4 ? "commands.add.success-with-mode" : "commands.add.success",
                "block", Utils.getMaterialName(material),
                "velocity", String.valueOf(velocity),
                "mode", mode.getDisplayName()
        ));
    }

    /**
     * /bouncepad remove <block>
     */
    private void handleRemove(CommandSender sender, String[] args) {
        // Needs only the block name after "remove" (or its alias "delete"); any extra arguments
        // are ignored.
        if (args.length < 2) {
            sender.sendMessage(configManager.getMessage("commands.remove.usage"));
            return;
        }

        Material material = Utils.materialFromString(args[1]);
        // An unknown name and a known material that has no bounce configuration both give
        // not-found, quoting the raw input.
        if (material == null || !dataManager.hasBlock(material)) {
            sender.sendMessage(configManager.getMessage("commands.remove.not-found", "block", args[1]));
            return;
        }

        // Removed and then saved at once, so the deletion lasts across restarts without a separate
        // save command.
        dataManager.removeBlock(material);
        dataManager.saveBlocks();

        sender.sendMessage(configManager.getMessage("commands.remove.success", "block", Utils.getMaterialName(material)));
    }

    /**
     * /bouncepad set <block> <setting> <value>
     */
    private void handleSet(CommandSender sender, String[] args) {
        // Needs block, setting and value after "set"; too few arguments shows both the usage line
        // and the list of setting names.
        if (args.length < 4) {
            sender.sendMessage(configManager.getMessage("commands.set.usage"));
            sender.sendMessage(configManager.getMessage("commands.set.settings-list"));
            return;
        }

        Material material = Utils.materialFromString(args[1]);
        if (material == null || !dataManager.hasBlock(material)) {
            sender.sendMessage(configManager.getMessage("commands.set.block-not-found", "block", args[1]));
            return;
        }

        // The setters in the switch act on the object returned here; the success path then marks
        // the data dirty, saves it and builds the change event from this same object.
        BounceBlock block = dataManager.getBlock(material);
        String setting = args[2].toLowerCase();
        String value = args[3];
        // Cleared by any case whose value is bad; the default case returns instead, so an unknown
        // setting never reaches the save step.
        boolean success = true;
        String displayValue = value;
        // Serialized before any setter runs, so it can be compared with the state afterwards to
        // find which stored key changed.
        Map<String, Object> before = block.serialize();

        switch (setting) {
            case "velocity":
            case "vertical":
                try {
                    double vel = Double.parseDouble(value);
                    // The same range as add: 0.1 up to the configured maximum.
                    if (!(vel >= 0.1 && vel <= configManager.getMaxVerticalVelocity())) {
                        // This break leaves the whole switch, not only the try block, so the
                        // velocity stays as it was and the invalid-value reply follows.
                        success = false;
                        break;
                    }
                    block.setVerticalVelocity(vel);
                    displayValue = Utils.formatNumber(vel);
                } catch (NumberFormatException e) {
                    success = false;
                }
                break;

            case "horizontal":
                try {
                    // Unlike the vertical value, any double that parses is accepted here, with no
                    // range check, including negative numbers.
                    double hor = Double.parseDouble(value);
                    block.setHorizontalVelocity(hor);
                    displayValue = Utils.formatNumber(hor);
                } catch (NumberFormatException e) {
                    success = false;
                }
                break;

            case "direction":
                BounceBlock.DirectionMode dirMode = BounceBlock.DirectionMode.fromString(value);
                // No validity check is made for direction; whatever fromString returns is stored
                // and its display name is reported.
                block.setDirectionMode(dirMode);
                displayValue = dirMode.getDisplayName();
                break;

            case "mode":
                if (ActivationMode.isValid(value)) {
                    ActivationMode am = ActivationMode.fromString(value);
                    block.setMode(am);
                    displayValue = am.getDisplayName();
                } else {
                    success = false;
                }
                break;

            case "sound":
                // "none" in any case stores an empty string, which the info command shows as the
                // sound-none message; any other value must name a valid sound once uppercased.
                if (value.equalsIgnoreCase("none")) {
                    block.setSound("");
                    displayValue = "None";
                } else if (Utils.isValidSound(value.toUpperCase())) {
                    // Stored in uppercase, so input in any case is saved in one form and matches
                    // what isValidSound accepted.
                    block.setSound(value.toUpperCase());
                    displayValue = value.toUpperCase();
                } else {
                    success = false;
                }
                break;

            case "particle":
                if (value.equalsIgnoreCase("none")) {
                    // Works like the sound case: "none" clears the value to an empty string, and
                    // any other value is uppercased, validated, then stored.
                    block.setParticle("");
                    displayValue = "None";
                } else if (Utils.isValidParticle(value.toUpperCase())) {
                    block.setParticle(value.toUpperCase());
                    displayValue = value.toUpperCase();
                } else {
                    success = false;
                }
                break;

            case "cooldown":
                try {
                    // A plain integer is taken as milliseconds, and negatives are clamped to zero
                    // by Math.max; for example, "-500" stores 0, while "1500" stores 1500.
                    long cooldown = Long.parseLong(value);
                    block.setCooldownMs(Math.max(0, cooldown));
                    displayValue = cooldown + "ms";
                } catch (NumberFormatException e) {
                    // Input that is not a plain integer is handed to parseDuration instead, and a
                    // negative result is treated as a bad value.
                    long parsed = Utils.parseDuration(value);
                    if (parsed >= 0) {
                        block.setCooldownMs(parsed);
                        displayValue = parsed + "ms";
                    } else {
                        success = false;
                    }
                }
                break;

            case "falldamage":
            case "fall-damage":
                // Only "true" or "yes" in any case turn this on. Any other word, including a
                // misspelling, turns it off and still counts as a successful change; the trigger
                // and enabled cases below follow the same rule.
                boolean fd = value.equalsIgnoreCase("true") || value.equalsIgnoreCase("yes");
                block.setFallDamageProtection(fd);
                displayValue = fd ? "Enabled" : "Disabled";
                break;

            case "enabled":
                boolean enabled = value.equalsIgnoreCase("true") || value.equalsIgnoreCase("yes");
                block.setEnabled(enabled);
                displayValue = enabled ? "Enabled" : "Disabled";
                break;

            case "permission":
                // "none" clears the permission to an empty string, which info shows as the
                // permission-none message; any other text is stored exactly as typed.
                block.setPermission(value.equalsIgnoreCase("none") ? "" : value);
                displayValue = value.equalsIgnoreCase("none") ? "None" : value;
                break;

            case "trigger-walk":
            case "triggerwalk":
            case "walk":
                boolean tw = value.equalsIgnoreCase("true") || value.equalsIgnoreCase("yes");
                block.setTriggerOnWalk(tw);
                displayValue = tw ? "Enabled" : "Disabled";
                break;

            case "trigger-fall":
            case "triggerfall":
            case "fall":
                boolean tf = value.equalsIgnoreCase("true") || value.equalsIgnoreCase("yes");
                block.setTriggerOnFall(tf);
                displayValue = tf ? "Enabled" : "Disabled";
                break;

            case "trigger-stand":
            case "triggerstand":
            case "stand":
                boolean ts = value.equalsIgnoreCase("true") || value.equalsIgnoreCase("yes");
                block.setTriggerOnStand(ts);
                displayValue = ts ? "Enabled" : "Disabled";
                break;

            case "trigger-jump":
            case "triggerjump":
            case "jump":
                boolean tj = value.equalsIgnoreCase("true") || value.equalsIgnoreCase("yes");
                block.setTriggerOnJump(tj);
                displayValue = tj ? "Enabled" : "Disabled";
                break;

            default:
                // The early return skips markDirty, the save and the change event, so an unknown
                // setting leaves nothing behind.
                sender.sendMessage(configManager.getMessage("commands.set.invalid-setting", "setting", setting));
                sender.sendMessage(configManager.getMessage("commands.set.settings-list"));
                return;
        }

        if (success) {
            // Marked dirty before the save, so the stored blocks count as changed when saveBlocks
            // runs.
            dataManager.markDirty();
            dataManager.saveBlocks();
            // The old and new values are those of the stored key that the setting changed.
            Map<String, Object> after = block.serialize();
            // Takes the first serialized key whose value differs from the snapshot. Moving
            // velocity from 1.0 to 2.0 makes that key differ and gives old 1.0 and new 2.0;
            // setting a value equal to the current one finds no key, so the event gets null for
            // both. Objects.equals lets keys that are missing on one side compare safely.
            String key = after.keySet().stream().filter(k -> !Objects.equals(after.get(k), before.get(k))).findFirst().orElse(null);
            // Fired only after the save, with the lowercased setting word as typed, so an alias
            // such as "walk" reaches listeners as is.
            dataManager.fireBlockChange(BounceBlockChangeEvent.ChangeType.MODIFY, material, block, setting,
                    key == null ? null : before.get(key), key == null ? null : after.get(key));
            sender.sendMessage(configManager.getMessage("commands.set.success",
                    "setting", setting, "value", displayValue, "block", Utils.getMaterialName(material)));
        } else {
            // Quotes the raw value the user typed, not a parsed or uppercased form.
            sender.sendMessage(configManager.getMessage("commands.set.invalid-value",
                    "setting", setting, "value", value));
        }
    }

    /**
     * /bouncepad list [page]
     */
    private void handleList(CommandSender sender, String[] args) {
        // Page numbers are one-based; a page argument that does not parse falls back to 1 through
        // parseInt's default.
        int page = 1;
        if (args.length >= 2) {
            page = Utils.parseInt(args[1], 1);
        }

        // Copied into a list for index access; the order follows DataManager's collection, so it
        // can change as blocks are added or removed.
        List<BounceBlock> blockList = new ArrayList<>(dataManager.getAllBlocks());
        // Returns before any paging maths, so there is no header and no "page 1 of 0".
        if (blockList.isEmpty()) {
            sender.sendMessage(configManager.getMessage("commands.list.empty"));
            return;
        }

        int perPage = 10;
        // With ten per page, 23 blocks give ceil(2.3) = 3 pages; a request for page 7 is then
        // clamped to 3, and one for page -2 is clamped to 1.
        int totalPages = (int) Math.ceil(blockList.size() / (double) perPage);
        page = Math.max(1, Math.min(page, totalPages));

        // For page 3 of 23 blocks, start is 20 and end is min(30, 23) = 23, so three entries are
        // shown.
        int start = (page - 1) * perPage;
        int end = Math.min(start + perPage, blockList.size());

        sender.sendMessage(configManager.getMessage("commands.list.header",
                "page", String.valueOf(page), "total_pages", String.valueOf(totalPages)));

        for (int i = start; i < end; i++) {
            BounceBlock block = blockList.get(i);
            String status = block.isEnabled() ? configManager.getMessage("commands.list.entry-enabled") : configManager.getMessage("commands.list.entry-disabled");
            sender.sendMessage(configManager.getMessage("commands.list.entry",
                    "block", Utils.getMaterialName(block.getMaterial()),
                    "velocity", Utils.formatNumber(block.getVerticalVelocity()),
                    "mode", block.getMode().getDisplayName(),
                    "status", status));
        }

        // The footer, presumably the next-page hint, appears only when more than one page exists.
        if (totalPages > 1) {
            sender.sendMessage(configManager.getMessage("commands.list.footer"));
        }
    }

    /**
     * /bouncepad info <block>
     */
    private void handleInfo(CommandSender sender, String[] args) {
        // Needs only the block name after "info"; the output is read-only and changes nothing.
        if (args.length < 2) {
            sender.sendMessage(configManager.getMessage("commands.info.usage"));
            return;
        }

        // An unknown name and an unregistered material both give not-found with the raw input.
        Material material = Utils.materialFromString(args[1]);
        if (material == null || !dataManager.hasBlock(material)) {
            sender.sendMessage(configManager.getMessage("commands.info.not-found", "block", args[1]));
            return;
        }

        BounceBlock block = dataManager.getBlock(material);

        sender.sendMessage(configManager.getMessage("commands.info.header", "block", Utils.getMaterialName(material)));
        sender.sendMessage(configManager.getMessage("commands.info.status", "status", 
                block.isEnabled() ? configManager.getMessage("commands.info.enabled") : configManager.getMessage("commands.info.disabled")));
        sender.sendMessage(configManager.getMessage("commands.info.velocity", 
                "value", Utils.formatNumber(block.getVerticalVelocity())));
        sender.sendMessage(configManager.getMessage("commands.info.horizontal", 
                "value", Utils.formatNumber(block.getHorizontalVelocity())));
        sender.sendMessage(configManager.getMessage("commands.info.direction", 
                "value", block.getDirectionMode().getDisplayName()));
        sender.sendMessage(configManager.getMessage("commands.info.mode", 
                "value", block.getMode().getDisplayName()));
        
        // Show trigger types
        sender.sendMessage(Utils.colorize("&7Triggers: &e" + block.getTriggersDisplay()));
        
        // A cooldown of zero or less shows the configured none text instead of "0ms".
        String cooldownDisplay = block.getCooldownMs() > 0 ? block.getCooldownMs() + "ms" : configManager.getMessage("commands.info.cooldown-none");
        sender.sendMessage(configManager.getMessage("commands.info.cooldown", "value", cooldownDisplay));
        sender.sendMessage(configManager.getMessage("commands.info.fall-damage", 
                "value", block.hasFallDamageProtection() ? configManager.getMessage("commands.info.enabled") : configManager.getMessage("commands.info.disabled")));
        
        // A null or empty sound, the form that "set sound none" stores, shows the none text; the
        // particle and permission lines below use the same rule.
        String soundDisplay = block.getSound() != null && !block.getSound().isEmpty() ? block.getSound() : configManager.getMessage("commands.info.sound-none");
        sender.sendMessage(configManager.getMessage("commands.info.sound", "value", soundDisplay));
        
        String particleDisplay = block.getParticle() != null && !block.getParticle().isEmpty() ? block.getParticle() : configManager.getMessage("commands.info.particle-none");
        sender.sendMessage(configManager.getMessage("commands.info.particle", "value", particleDisplay));
        
        String permDisplay = block.getPermission() != null && !block.getPermission().isEmpty() ? block.getPermission() : configManager.getMessage("commands.info.permission-none");
        sender.sendMessage(configManager.getMessage("commands.info.permission", "value", permDisplay));
        
        // Every field is sent as its own message, keyed by config entries under commands.info.
        sender.sendMessage(configManager.getMessage("commands.info.footer"));
    }

    /**
     * /bouncepad mode <mode>
     */
    private void handleMode(CommandSender sender, String[] args) {
        // With no argument the current config default is shown; nothing is changed.
        if (args.length < 2) {
            ActivationMode current = configManager.getDefaultActivationMode();
            sender.sendMessage(configManager.getMessage("commands.mode.current", "mode", current.getDisplayName()));
            sender.sendMessage(configManager.getMessage("commands.mode.usage"));
            return;
        }

        // Checked with isValid before fromString, the same way add and set validate a mode.
        if (!ActivationMode.isValid(args[1])) {
            sender.sendMessage(configManager.getMessage("commands.mode.invalid", "input", args[1]));
            return;
        }

        // The mode is written to the activation.default-mode key by its enum name, saved to disk,
        // then reloaded, so ConfigManager returns the new default to later add commands that give
        // no mode.
        ActivationMode mode = ActivationMode.fromString(args[1]);
        plugin.getConfig().set("activation.default-mode", mode.name());
        plugin.saveConfig();
        plugin.reload();

        // Sent after the reload, so it uses the freshly loaded message text.
        sender.sendMessage(configManager.getMessage("commands.mode.success", "mode", mode.getDisplayName()));
    }

    /**
     * /bouncepad reload
     */
    private void handleReload(CommandSender sender, String[] args) {
        // Wall-clock milliseconds around the reload; the difference is the time placeholder in the
        // success message, for example 42 for a 42 ms reload.
        long startTime = System.currentTimeMillis();
        boolean success = plugin.reload();
        long elapsed = System.currentTimeMillis() - startTime;

        if (success) {
            sender.sendMessage(configManager.getMessage("commands.reload.success", "time", String.valueOf(elapsed)));
        } else {
            // reload reports only a boolean, so no failure detail is available and the error
            // placeholder is always "Unknown".
            sender.sendMessage(configManager.getMessage("commands.reload.failed", "error", "Unknown"));
        }
    }

    /**
     * /bouncepad toggle [sounds|particles|all]
     */
    private void handleToggle(CommandSender sender, String[] args) {
        // The toggles are stored per player UUID, so the console is refused.
        if (!(sender instanceof Player)) {
            sender.sendMessage(configManager.getMessage("errors.player-only"));
            return;
        }

        Player player = (Player) sender;
        UUID uuid = player.getUniqueId();

        // With no argument only bouncing is flipped; sounds and particles keep their current
        // values.
        if (args.length < 2) {
            // Toggle bouncing only
            boolean current = dataManager.isBouncingEnabled(uuid);
            dataManager.setBouncingEnabled(uuid, !current);
            // The reply is chosen from the new state, the inverse of current, so turning bouncing
            // on sends bouncing-enabled.
            sender.sendMessage(configManager.getMessage(!current ? "commands.toggle.bouncing-enabled" : "commands.toggle.bouncing-disabled"));
            return;
        }

        switch (args[1].toLowerCase()) {
            case "sounds":
            case "sound":
                boolean soundsEnabled = dataManager.isSoundsEnabled(uuid);
                dataManager.setSoundsEnabled(uuid, !soundsEnabled);
                sender.sendMessage(configManager.getMessage(!soundsEnabled ? "commands.toggle.sounds-enabled" : "commands.toggle.sounds-disabled"));
                break;

            case "particles":
            case "particle":
                boolean particlesEnabled = dataManager.isParticlesEnabled(uuid);
                dataManager.setParticlesEnabled(uuid, !particlesEnabled);
                sender.sendMessage(configManager.getMessage(!particlesEnabled ? "commands.toggle.particles-enabled" : "commands.toggle.particles-disabled"));
                break;

            case "all":
                // All three settings take the inverse of the bouncing state alone, so they end up
                // equal even when they differed before; for example, bouncing on and sounds off
                // turns all three off.
                boolean bounceEnabled = dataManager.isBouncingEnabled(uuid);
                dataManager.setBouncingEnabled(uuid, !bounceEnabled);
                dataManager.setSoundsEnabled(uuid, !bounceEnabled);
                dataManager.setParticlesEnabled(uuid, !bounceEnabled);
                sender.sendMessage(configManager.getMessage(!bounceEnabled ? "commands.toggle.all-enabled" : "commands.toggle.all-disabled"));
                break;

            default:
                // Unknown words get the usage line, and nothing is toggled.
                sender.sendMessage(configManager.getMessage("commands.toggle.usage"));
                break;
        }
    }

    /**
     * /bouncepad world <mode/add/remove/list>
     */
    private void handleWorld(CommandSender sender, String[] args) {
        // The second argument picks the action; a missing action and an unknown one both get the
        // usage line.
        if (args.length < 2) {
            sender.sendMessage(configManager.getMessage("commands.world.usage"));
            return;
        }

        switch (args[1].toLowerCase()) {
            case "mode":
                // With no third argument the current global mode is only displayed.
                if (args.length < 3) {
                    sender.sendMessage(configManager.getMessage("commands.world.list-mode", 
                            "mode", worldManager.getGlobalMode().name()));
                    return;
                }
                // Whatever fromString returns for the input is applied and reported by its enum
                // name; no separate validity check is made here.
                WorldManager.WorldRestrictionMode mode = WorldManager.WorldRestrictionMode.fromString(args[2]);
                worldManager.setGlobalMode(mode);
                sender.sendMessage(configManager.getMessage("commands.world.mode-set", "mode", mode.name()));
                break;

            case "add":
                if (args.length < 3) {
                    sender.sendMessage(configManager.getMessage("commands.world.usage"));
                    return;
                }
                // Adding checks that the world exists, while removing has no such check and relies
                // on removeWorld's result to choose the reply.
                if (!worldManager.worldExists(args[2])) {
                    sender.sendMessage(configManager.getMessage("commands.world.not-found", "world", args[2]));
                    return;
                }
                worldManager.addWorld(args[2]);
                sender.sendMessage(configManager.getMessage("commands.world.added", 
                        "world", args[2], "mode", worldManager.getGlobalMode().name().toLowerCase()));
                break;

            case "remove":
                if (args.length < 3) {
                    sender.sendMessage(configManager.getMessage("commands.world.usage"));
                    return;
                }
                if (worldManager.removeWorld(args[2])) {
                    sender.sendMessage(configManager.getMessage("commands.world.removed", "world", args[2]));
                } else {
                    sender.sendMessage(configManager.getMessage("commands.world.not-listed", "world", args[2]));
                }
                break;

            case "list":
                sender.sendMessage(configManager.getMessage("commands.world.list-header"));
                sender.sendMessage(configManager.getMessage("commands.world.list-mode", "mode", worldManager.getGlobalMode().name()));
                // Joined with ", " for display; an empty set shows the configured empty text
                // instead.
                Set<String> worlds = worldManager.getWorldList();
                sender.sendMessage(configManager.getMessage("commands.world.list-worlds", 
                        "worlds", worlds.isEmpty() ? configManager.getMessage("commands.world.list-worlds-empty") : String.join(", ", worlds)));
                break;

            default:
                sender.sendMessage(configManager.getMessage("commands.world.usage"));
                break;
        }
    }

    /**
     * /bouncepad preset <list/apply/save/delete>
     */
    private void handlePreset(CommandSender sender, String[] args) {
        // The second argument picks list, apply, save or delete; anything else gets usage.
        if (args.length < 2) {
            sender.sendMessage(configManager.getMessage("commands.preset.usage"));
            return;
        }

        switch (args[1].toLowerCase()) {
            case "list":
                sender.sendMessage(configManager.getMessage("commands.preset.list-header"));
                // Built-in presets are listed first, then custom ones; any name whose getPreset
                // returns null is skipped.
                for (String presetName : dataManager.getBuiltInPresetNames()) {
                    BounceBlock preset = dataManager.getPreset(presetName);
                    if (preset != null) {
                        sender.sendMessage(configManager.getMessage("commands.preset.list-entry",
                                "name", presetName,
                                "velocity", Utils.formatNumber(preset.getVerticalVelocity()),
                                "mode", preset.getMode().getDisplayName()));
                    }
                }
                Set<String> customPresets = dataManager.getCustomPresetNames();
                if (!customPresets.isEmpty()) {
                    for (String presetName : customPresets) {
                        BounceBlock preset = dataManager.getPreset(presetName);
                        if (preset != null) {
                            sender.sendMessage(configManager.getMessage("commands.preset.list-entry",
                                    "name", presetName,
                                    "velocity", Utils.formatNumber(preset.getVerticalVelocity()),
                                    "mode", preset.getMode().getDisplayName()));
                        }
                    }
                } else {
                    // The empty message refers only to custom presets, since the built-in ones
                    // were already listed above.
                    sender.sendMessage(configManager.getMessage("commands.preset.list-empty"));
                }
                break;

            case "apply":
                // The order is apply <block> <preset>, so four arguments are needed.
                if (args.length < 4) {
                    sender.sendMessage(configManager.getMessage("commands.preset.usage"));
                    return;
                }
                Material material = Utils.materialFromString(args[2]);
                if (material == null || !dataManager.hasBlock(material)) {
                    sender.sendMessage(configManager.getMessage("commands.preset.block-not-found", "block", args[2]));
                    return;
                }
                // The preset name is lowercased for lookup and for applying, but the replies quote
                // it as typed.
                if (!dataManager.hasPreset(args[3].toLowerCase())) {
                    sender.sendMessage(configManager.getMessage("commands.preset.not-found", "name", args[3]));
                    return;
                }
                dataManager.applyPreset(material, args[3].toLowerCase());
                // applyPreset changes block data, so saveBlocks is called, not savePresets.
                dataManager.saveBlocks();
                sender.sendMessage(configManager.getMessage("commands.preset.applied",
                        "preset", args[3], "block", Utils.getMaterialName(material)));
                break;

            case "save":
                if (args.length < 4) {
                    sender.sendMessage(configManager.getMessage("commands.preset.usage"));
                    return;
                }
                // Save takes the arguments in the reverse order of apply, the name before the
                // block. The name is lowercased so that later lookups, which also lowercase, find
                // it.
                String presetName = args[2].toLowerCase();
                Material sourceMaterial = Utils.materialFromString(args[3]);
                if (sourceMaterial == null || !dataManager.hasBlock(sourceMaterial)) {
                    sender.sendMessage(configManager.getMessage("commands.preset.block-not-found", "block", args[3]));
                    return;
                }
                // This check follows the block lookup, so a missing block is reported first even
                // when the name is also built-in. Built-in names can never be overwritten.
                if (dataManager.isBuiltInPreset(presetName)) {
                    sender.sendMessage(configManager.getMessage("commands.preset.builtin-protected", "name", presetName));
                    return;
                }
                // The source block's current settings become the preset, and only the preset file
                // is saved.
                dataManager.addPreset(presetName, dataManager.getBlock(sourceMaterial));
                dataManager.savePresets();
                sender.sendMessage(configManager.getMessage("commands.preset.saved",
                        "name", presetName, "block", Utils.getMaterialName(sourceMaterial)));
                break;

            case "delete":
                if (args.length < 3) {
                    sender.sendMessage(configManager.getMessage("commands.preset.usage"));
                    return;
                }
                String deleteName = args[2].toLowerCase();
                // Built-in presets cannot be deleted; for other names, removePreset's result
                // decides between deleted and not-found.
                if (dataManager.isBuiltInPreset(deleteName)) {
                    sender.sendMessage(configManager.getMessage("commands.preset.builtin-protected", "name", deleteName));
                    return;
                }
                if (dataManager.removePreset(deleteName)) {
                    // Saved only when something was actually removed.
                    dataManager.savePresets();
                    sender.sendMessage(configManager.getMessage("commands.preset.deleted", "name", deleteName));
                } else {
                    sender.sendMessage(configManager.getMessage("commands.preset.not-found", "name", deleteName));
                }
                break;

            default:
                sender.sendMessage(configManager.getMessage("commands.preset.usage"));
                break;
        }
    }

    /**
     * /bouncepad stats
     */
    private void handleStats(CommandSender sender, String[] args) {
        // Players also see their own bounce count; the console gets a server header with no player
        // line.
        if (sender instanceof Player) {
            Player player = (Player) sender;
            sender.sendMessage(configManager.getMessage("commands.stats.header-player", "player", player.getName()));
            sender.sendMessage(configManager.getMessage("commands.stats.player-bounces", 
                    "value", String.valueOf(dataManager.getPlayerBounces(player.getUniqueId()))));
        } else {
            sender.sendMessage(configManager.getMessage("commands.stats.header-server"));
        }

        sender.sendMessage(configManager.getMessage("commands.stats.total-bounces", 
                "value", String.valueOf(dataManager.getTotalServerBounces())));
        sender.sendMessage(configManager.getMessage("commands.stats.total-blocks", 
                "value", String.valueOf(dataManager.getBlockCount())));

        // When no most-used block is returned the line is left out, so a server with no bounce
        // data shows only the totals.
        Material mostUsed = dataManager.getMostUsedBlock();
        if (mostUsed != null) {
            sender.sendMessage(configManager.getMessage("commands.stats.most-used", 
                    "block", Utils.getMaterialName(mostUsed),
                    "count", String.valueOf(dataManager.getBlockBounces(mostUsed))));
        }
    }

    /**
     * /bouncepad gui
     */
    private void handleGUI(CommandSender sender, String[] args) {
        // This handler uses its own gui.player-only message key, not errors.player-only.
        if (!(sender instanceof Player)) {
            sender.sendMessage(configManager.getMessage("commands.gui.player-only"));
            return;
        }
        plugin.getGuiManager().openGUI((Player) sender, GUIManager.GUIType.MAIN_MENU);
    }

    /**
     * /bouncepad debug
     */
    private void handleDebug(CommandSender sender, String[] args) {
        // Reads the player's position and state, so the console is refused.
        if (!(sender instanceof Player)) {
            sender.sendMessage(configManager.getMessage("errors.player-only"));
            return;
        }

        Player player = (Player) sender;

        sender.sendMessage(configManager.getMessage("commands.debug.header"));
        sender.sendMessage(configManager.getMessage("commands.debug.player", "player", player.getName()));
        sender.sendMessage(configManager.getMessage("commands.debug.location", 
                "world", player.getWorld().getName(),
                "x", String.valueOf(player.getLocation().getBlockX()),
                "y", String.valueOf(player.getLocation().getBlockY()),
                "z", String.valueOf(player.getLocation().getBlockZ())));
        
        // getLocation returns a new Location, so subtracting one from Y gives the block under the
        // player's feet without moving the player.
        Material below = player.getLocation().subtract(0, 1, 0).getBlock().getType();
        sender.sendMessage(configManager.getMessage("commands.debug.block-below", "block", below.name()));
        
        // The debug output checks the block under the feet against registered materials, matching
        // by material alone.
        boolean isBounce = dataManager.hasBlock(below);
        sender.sendMessage(configManager.getMessage("commands.debug.is-bounce-block", 
                "value", isBounce ? "&aYes" : "&cNo"));
        
        if (isBounce) {
            BounceBlock block = dataManager.getBlock(below);
            sender.sendMessage(Utils.colorize("&7Triggers: &e" + block.getTriggersDisplay()));
        }
        
        // The Yes and No values carry colour codes and are passed as placeholders.
        sender.sendMessage(configManager.getMessage("commands.debug.world-allowed", 
                "value", worldManager.isWorldAllowed(player.getWorld()) ? "&aYes" : "&cNo"));
        sender.sendMessage(configManager.getMessage("commands.debug.bouncing-enabled", 
                "value", dataManager.isBouncingEnabled(player.getUniqueId()) ? "&aYes" : "&cNo"));
        // Shows the config default activation mode, not the mode of the block below the player.
        sender.sendMessage(configManager.getMessage("commands.debug.mode", 
                "mode", configManager.getDefaultActivationMode().getDisplayName()));
        // Asks the bounce manager whether fall-damage protection is currently active for this
        // player.
        sender.sendMessage(configManager.getMessage("commands.debug.fall-protection", 
                "value", plugin.getBounceManager().hasFallDamageProtection(player) ? "&aYes" : "&cNo"));
    }

    /**
     * /bouncepad help
     */
    private void handleHelp(CommandSender sender, String[] args) {
        sender.sendMessage(configManager.getMessage("commands.help.header"));
        
        // Each row pairs the usage text shown to the user with the message key of its description.
        String[][] commandList = {
            {"/bp add <block> <velocity>", "commands.help.commands.add"},
            {"/bp remove <block>", "commands.help.commands.remove"},
            {"/bp set <block> <setting> <value>", "commands.help.commands.set"},
            {"/bp list [page]", "commands.help.commands.list"},
            {"/bp info <block>", "commands.help.commands.info"},
            {"/bp mode <mode>", "commands.help.commands.mode"},
            {"/bp toggle [sounds/particles]", "commands.help.commands.toggle"},
            {"/bp preset <sub> [args]", "commands.help.commands.preset"},
            {"/bp world <sub> [args]", "commands.help.commands.world"},
            {"/bp stats", "commands.help.commands.stats"},
            {"/bp reload", "commands.help.commands.reload"},
            {"/bp gui", "commands.help.commands.gui"}
        };

        for (String[] cmd : commandList) {
            // The description key is resolved first, and its text is then placed into the
            // usage-format template together with the usage text.
            sender.sendMessage(configManager.getMessage("commands.help.usage-format", "command", cmd[0], "description", configManager.getMessage(cmd[1])));
        }

        sender.sendMessage(configManager.getMessage("commands.help.footer"));
    }

    /**
     * A sub such as "delete" maps to bouncepad.remove, while "?" has no entry and needs
     * bouncepad.use.
     */
    private boolean hasPerm(CommandSender sender, String sub) {
        String perm = permissions.getOrDefault(sub, "bouncepad.use");
        // bouncepad.admin passes every subcommand, whatever node the table gives.
        return sender.hasPermission(perm) || sender.hasPermission("bouncepad.admin");
    }

}
