/*
 * Runs the /bp admin and player commands and checks both the reply and the lasting effect. Before
 * each test a new server starts on a fresh folder, and it is stopped afterwards. Commands run from
 * the console unless they begin with "as Steve". After matching the message text, tests read the
 * data manager, the config manager or the files under plugins/BouncePads, and they check that
 * refused input leaves the stored data unchanged.
 */
package com.melnetia.bouncepads;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import org.bukkit.Material;
import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;

import com.melnetia.bouncepads.bounce.BounceBlock;

/** The admin and player commands, run from the stand-in console as the README shows. */
class CommandsTest {
    private TestServer server;

    @BeforeEach
    void start() throws Exception {
        server = new TestServer();
    }

    @AfterEach
    void stop() {
        server.stop();
    }

    private BounceBlock block(Material m) {
        // Returns null when the type is not a bounce block.
        return server.plugin().getDataManager().getBlock(m);
    }

    @Test
    void firstStartWritesFilesAndLogsBannerAndStopKeepsData() throws Exception {
        // stop returns the shutdown log, which is checked below for the disable message.
        String log = server.stop();
        String start = server.start();
        // The startup banner of a fresh folder shows no bounce blocks, four built-in presets and
        // PlaceholderAPI detected.
        assertTrue(start.contains("BouncePads v1.0.0") && start.contains("Bounce Blocks: 0")
                && start.contains("Presets: 4") && start.contains("PlaceholderAPI: Enabled"), start);
        for (String f : new String[] {"config.yml", "messages.yml", "data/blocks.yml", "data/presets.yml", "data/players.yml"}) {
            assertTrue(server.folder.resolve("plugins/BouncePads").resolve(f).toFile().isFile(), f);
        }
        assertTrue(log.contains("BouncePads disabled successfully."), log);

        // A block, a custom preset and a player preference are created so the restart below can
        // show that all three were saved.
        server.run("bp add slime_block 2.5", "bp preset save bouncy slime_block", "join Steve", "as Steve bp toggle sounds");
        server.stop();
        String again = server.start();
        // The saved preset brings the count from 4 to 5.
        assertTrue(again.contains("Bounce Blocks: 1") && again.contains("Presets: 5"), again);
        assertEquals(2.5, block(Material.SLIME_BLOCK).getVerticalVelocity());
        assertTrue(server.plugin().getDataManager().hasPreset("bouncy"));
        assertFalse(server.plugin().getDataManager().isSoundsEnabled(server.server().getOfflinePlayer("Steve").getUniqueId()));
    }

    @Test
    void addAndRemove() throws Exception {
        // The mode is an optional third argument, and the reply names it only when it is given, as
        // the honey_block message shows.
        String out = server.run("bp add slime_block 2 pressure_plate", "bp add honey_block 1.5", "bp remove slime_block");
        assertTrue(out.contains("Added Slime Block with velocity 2.0 in Pressure Plate mode."), out);
        assertTrue(out.contains("Added Honey Block with velocity 1.5."), out);
        assertTrue(out.contains("Removed Slime Block."), out);
        assertFalse(server.plugin().getDataManager().hasBlock(Material.SLIME_BLOCK));
        // blocks.yml already holds the new block before any stop, so adding saves at once.
        assertTrue(server.file("data/blocks.yml").contains("HONEY_BLOCK"));
    }

    @Test
    void addAndRemoveRefuseBadInput() throws Exception {
        // stone is added first so that the duplicate check further down has a block to find.
        server.run("bp add stone 1");
        assertTrue(server.run("bp add nosuchblock 1").contains("'nosuchblock' is not a solid block."));
        assertTrue(server.run("bp add torch 1").contains("'torch' is not a solid block."));
        // An unknown name, a non-solid block and an item that is not a block all get the same "not
        // a solid block" reply.
        assertTrue(server.run("bp add feather 1").contains("'feather' is not a solid block."));
        // Velocities must lie from 0.1 to 10.0, so 10.5 is too high and 0.05 too low.
        assertTrue(server.run("bp add dirt 10.5").contains("'10.5' is not a velocity from 0.1 to 10.0."));
        assertTrue(server.run("bp add dirt 0.05").contains("'0.05' is not a velocity"));
        assertTrue(server.run("bp add dirt high").contains("'high' is not a velocity"));
        assertTrue(server.run("bp add dirt 1 sideways").contains("'sideways' is not a mode"));
        assertTrue(server.run("bp add stone 2").contains("Stone is already a bounce block."));
        // A missing velocity gives the usage line, not an error about the block.
        assertTrue(server.run("bp add dirt").contains("Usage: /bp add"));
        assertTrue(server.run("bp remove dirt").contains("'dirt' is not a bounce block."));
        // Only stone got added, so none of the refused commands changed the data.
        assertEquals(1, server.plugin().getDataManager().getBlockCount());
    }

    @Test
    void setChangesEachSettingAndSavesIt() throws Exception {
        server.run("bp add slime_block 2");
        // "player-facing" with a hyphen is read as PLAYER_FACING, "none" stores an empty particle,
        // "5s" becomes 5 × 1000 = 5000 ms, and "no" and "yes" are accepted as booleans.
        String out = server.run("bp set slime_block velocity 3.5", "bp set slime_block horizontal 1.25",
                "bp set slime_block direction player-facing", "bp set slime_block mode hybrid",
                "bp set slime_block sound entity_player_levelup", "bp set slime_block particle none",
                "bp set slime_block cooldown 5s", "bp set slime_block falldamage no", "bp set slime_block enabled false",
                "bp set slime_block permission bouncepad.vip", "bp set slime_block walk true",
                "bp set slime_block fall false", "bp set slime_block stand yes", "bp set slime_block jump true");
        assertTrue(out.contains("Set cooldown of Slime Block to 5000ms."), out);
        BounceBlock b = block(Material.SLIME_BLOCK);
        assertEquals(3.5, b.getVerticalVelocity());
        assertEquals(1.25, b.getHorizontalVelocity());
        assertEquals(BounceBlock.DirectionMode.PLAYER_FACING, b.getDirectionMode());
        assertEquals("HYBRID", b.getMode().name());
        assertEquals("ENTITY_PLAYER_LEVELUP", b.getSound());
        assertEquals("", b.getParticle());
        assertEquals(5000, b.getCooldownMs());
        assertFalse(b.hasFallDamageProtection());
        assertFalse(b.isEnabled());
        assertEquals("bouncepad.vip", b.getPermission());
        // Walk, stand and jump were turned on and fall turned off, the reverse of a new block's
        // defaults.
        assertTrue(b.isTriggerOnWalk() && !b.isTriggerOnFall() && b.isTriggerOnStand() && b.isTriggerOnJump());
        // The cooldown is saved to the file in milliseconds.
        assertTrue(server.file("data/blocks.yml").contains("cooldown: 5000"));
    }

    @Test
    void setRefusesUnknownSettingsAndBadValues() throws Exception {
        server.run("bp add slime_block 2");
        assertTrue(server.run("bp set slime_block bounciness 3").contains("'bounciness' is not a setting."));
        for (String bad : new String[] {"velocity fast", "horizontal x", "mode upward", "sound boing",
                "particle glitter", "cooldown soon"}) {
            String out = server.run("bp set slime_block " + bad);
            // Each refusal names the setting, taken as the first word, so "velocity fast" must say
            // "is not a valid value for velocity".
            assertTrue(out.contains("is not a valid value for " + bad.split(" ")[0]), out);
        }
        assertTrue(server.run("bp set stone velocity 2").contains("'stone' is not a bounce block."));
        assertTrue(server.run("bp set slime_block velocity").contains("Usage: /bp set"));
        // The velocity and cooldown keep their earlier values after every refusal.
        assertEquals(2.0, block(Material.SLIME_BLOCK).getVerticalVelocity());
        assertEquals(0, block(Material.SLIME_BLOCK).getCooldownMs());
    }

    @Test
    void listPagesOfTenClampedToTheRangeAndInfoShowsEverySetting() throws Exception {
        // Twelve blocks at ten per page make two pages: ten lines on page 1 and two on page 2.
        String[] blocks = {"stone", "dirt", "cobblestone", "sand", "glass", "oak_planks", "oak_log", "bedrock",
                "obsidian", "slime_block", "honey_block", "diamond_block"};
        for (String b : blocks) server.run("bp add " + b + " 1");
        String first = server.run("bp list");
        assertTrue(first.contains("(page 1/2)") && first.contains("Use /bp list <page> for more."), first);
        assertEquals(10, first.lines().filter(l -> l.contains(" - velocity ")).count());
        assertEquals(2, server.run("bp list 2").lines().filter(l -> l.contains(" - velocity ")).count());
        // A page number below 1 shows page 1, one above the last shows the last page, and text
        // that is not a number falls back to page 1.
        assertTrue(server.run("bp list 0").contains("(page 1/2)"));
        assertTrue(server.run("bp list 99").contains("(page 2/2)"));
        assertTrue(server.run("bp list two").contains("(page 1/2)"));
        // With ten blocks left there is a single page, so the hint about more pages is left out.
        server.run("bp remove dirt", "bp remove sand");
        String single = server.run("bp list");
        assertTrue(single.contains("(page 1/1)") && !single.contains("for more"), single);

        String info = server.run("bp info slime_block");
        // These are the defaults of a block added with only a velocity.
        for (String line : new String[] {"Status: Enabled", "Velocity: 1", "Horizontal: 0", "Direction: Vertical Only",
                "Mode: Direct", "Triggers: Fall", "Cooldown: None", "Fall damage protection: Enabled",
                "Sound: ENTITY_SLIME_JUMP", "Particle: CLOUD", "Permission: None"}) {
            assertTrue(info.contains(line), line + " in " + info);
        }
        assertTrue(server.run("bp info emerald_block").contains("'emerald_block' is not a bounce block."));
    }

    @Test
    void modeIsShownSetAndKeptAcrossReload() throws Exception {
        assertTrue(server.run("bp mode").contains("Default activation mode: Direct"));
        // The hyphenated form is accepted and saved to config.yml as the constant name
        // PRESSURE_PLATE.
        assertTrue(server.run("bp mode pressure-plate").contains("Default activation mode set to Pressure Plate."));
        assertTrue(server.file("config.yml").contains("default-mode: PRESSURE_PLATE"));
        assertTrue(server.run("bp mode sideways").contains("'sideways' is not a mode"));
        server.run("bp reload");
        // The chosen mode is read back from the file after a reload.
        assertEquals("PRESSURE_PLATE", server.plugin().getConfigManager().getDefaultActivationMode().name());
    }

    @Test
    void reloadRereadsConfigMessagesAndData() throws Exception {
        server.run("bp add slime_block 2");
        java.nio.file.Path plugin = server.folder.resolve("plugins/BouncePads");
        // Three files are edited on disk, and the reload must take up all three: the message text,
        // the new maximum velocity of 4.0 and the emptied block list.
        java.nio.file.Files.writeString(plugin.resolve("messages.yml"),
                server.file("messages.yml").replace("Reloaded in", "Fresh config in"));
        java.nio.file.Files.writeString(plugin.resolve("config.yml"),
                server.file("config.yml").replace("max-vertical: 10.0", "max-vertical: 4.0"));
        java.nio.file.Files.writeString(plugin.resolve("data/blocks.yml"), "blocks: {}\n");
        assertTrue(server.run("bp reload").contains("Fresh config in"));
        assertEquals(4.0, server.plugin().getConfigManager().getMaxVerticalVelocity());
        assertEquals(0, server.plugin().getDataManager().getBlockCount());
    }

    @Test
    void toggleFlipsThePlayersOwnPreferences() throws Exception {
        server.run("join Steve");
        // Toggling with no argument switches bouncing off, particles switches particles off, all
        // switches everything back on, sounds switches sounds off, and "loud" gives the usage
        // line.
        String out = server.run("as Steve bp toggle", "as Steve bp toggle particles", "as Steve bp toggle all",
                "as Steve bp toggle sounds", "as Steve bp toggle loud");
        assertTrue(out.contains("Bouncing disabled.") && out.contains("Bounce particles disabled.")
                && out.contains("Bouncing, sounds and particles enabled.") && out.contains("Bounce sounds disabled.")
                && out.contains("Usage: /bp toggle"), out);
        var data = server.plugin().getDataManager();
        var id = server.server().getOfflinePlayer("Steve").getUniqueId();
        // The end state is bouncing and particles on and sounds off.
        assertTrue(data.isBouncingEnabled(id) && data.isParticlesEnabled(id) && !data.isSoundsEnabled(id));
        // The console has no player preferences, so it is refused.
        assertTrue(server.run("bp toggle").contains("Only players can do that."));
    }

    @Test
    void worldListAddRemoveAndMode() throws Exception {
        String out = server.run("bp world mode whitelist", "bp world add world_nether", "bp world list");
        assertTrue(out.contains("World restriction mode set to WHITELIST.") && out.contains("Added world_nether to the whitelist.")
                && out.contains("Mode: WHITELIST") && out.contains("Worlds: world_nether"), out);
        assertTrue(server.plugin().getWorldManager().isWorldAllowed("world_nether"));
        // Under a whitelist that does not include "world", that world is refused.
        assertFalse(server.plugin().getWorldManager().isWorldAllowed("world"));
        assertTrue(server.run("bp world remove world_nether").contains("Removed world_nether from the list."));
        assertTrue(server.run("bp world list").contains("Worlds: none"));
    }

    @Test
    void worldRefusesUnknownWorldsAndMissingArguments() throws Exception {
        assertTrue(server.run("bp world add atlantis").contains("There is no world named 'atlantis'."));
        // Removing a world that is not on the list is refused.
        assertTrue(server.run("bp world remove world").contains("world is not on the list."));
        assertTrue(server.run("bp world add").contains("Usage: /bp world"));
        // An unknown world action gives the same usage line as a missing argument.
        assertTrue(server.run("bp world spin").contains("Usage: /bp world"));
        // None of the refused commands added a world.
        assertTrue(server.plugin().getWorldManager().getWorldList().isEmpty());
    }

    @Test
    void presetsListApplySaveAndDelete() throws Exception {
        server.run("bp add slime_block 2");
        String list = server.run("bp preset list");
        assertTrue(list.contains("super_jump - velocity 4") && list.contains("No custom presets."), list);
        // Preset names are matched without regard to case, so "Super_Jump" applies super_jump and
        // sets the velocity to 4 and its launch sound.
        assertTrue(server.run("bp preset apply slime_block Super_Jump").contains("Applied preset Super_Jump to Slime Block."));
        assertEquals(4.0, block(Material.SLIME_BLOCK).getVerticalVelocity());
        assertEquals("ENTITY_FIREWORK_ROCKET_LAUNCH", block(Material.SLIME_BLOCK).getSound());
        // The new preset name is stored in lower case, so "Rocket" is saved as rocket.
        assertTrue(server.run("bp preset save Rocket slime_block").contains("Saved the settings of Slime Block as preset rocket."));
        assertTrue(server.file("data/presets.yml").contains("rocket:"));
        assertTrue(server.run("bp preset list").contains("rocket - velocity 4"));
        assertTrue(server.run("bp preset delete rocket").contains("Deleted preset rocket."));
        assertFalse(server.file("data/presets.yml").contains("rocket:"));
    }

    @Test
    void builtInPresetsCannotBeOverwrittenOrDeletedAndBadNamesAreRefused() throws Exception {
        server.run("bp add slime_block 2");
        // "LIGHT" is lower-cased to the built-in preset light, which cannot be overwritten, so its
        // velocity stays 1.0.
        assertTrue(server.run("bp preset save LIGHT slime_block").contains("The built-in preset light cannot be changed or deleted."));
        assertTrue(server.run("bp preset delete super_jump").contains("The built-in preset super_jump cannot be changed or deleted."));
        assertEquals(1.0, server.plugin().getDataManager().getPreset("light").getVerticalVelocity());
        assertTrue(server.run("bp preset apply slime_block nothing").contains("There is no preset named 'nothing'."));
        assertTrue(server.run("bp preset apply stone light").contains("'stone' is not a bounce block."));
        assertTrue(server.run("bp preset save mine stone").contains("'stone' is not a bounce block."));
        assertTrue(server.run("bp preset delete nothing").contains("There is no preset named 'nothing'."));
        assertTrue(server.run("bp preset apply slime_block").contains("Usage: /bp preset"));
        // The refused delete leaves super_jump in presets.yml.
        assertTrue(server.file("data/presets.yml").contains("super_jump:"));
    }

    @Test
    void statsAndDebug() throws Exception {
        server.run("bp add slime_block 2", "setblock world 0 64 0 slime_block", "join Steve");
        // The count is raised directly in the data manager, so the stats show exactly one bounce
        // without a launch.
        server.plugin().getDataManager().incrementBounces(server.server().getOfflinePlayer("Steve").getUniqueId(), Material.SLIME_BLOCK);
        String stats = server.run("as Steve bp stats");
        assertTrue(stats.contains("Statistics for Steve") && stats.contains("Your bounces: 1") && stats.contains("Total bounces: 1")
                && stats.contains("Bounce blocks: 1") && stats.contains("Most used: Slime Block (1 bounces)"), stats);
        // Run from the console, stats shows the server figures rather than a player's.
        assertTrue(server.run("bp stats").contains("Server Statistics"));
        // debug needs op, and it reports the block coordinates 0 65 0 for Steve standing at 0.5 65
        // 0.5.
        String debug = server.run("op Steve", "as Steve bp debug");
        assertTrue(debug.contains("Location: world 0 65 0") && debug.contains("Block below: SLIME_BLOCK")
                && debug.contains("Bounce block: Yes") && debug.contains("Triggers: Fall") && debug.contains("World allowed: Yes")
                && debug.contains("Bouncing enabled: Yes") && debug.contains("Default mode: Direct")
                && debug.contains("Fall protection: No"), debug);
        assertTrue(server.run("bp debug").contains("Only players can do that."));
    }

    @Test
    void helpBareCommandAndRefusals() throws Exception {
        String help = server.run("bp help");
        assertTrue(help.contains("BouncePads Help") && help.contains("/bp add <block> <velocity> - Make a block type a bounce pad"), help);
        // A bare /bp from the console shows the help.
        assertTrue(server.run("bp").contains("BouncePads Help"));
        server.run("join Steve");
        // A player with the menu permission gets the menu from a bare /bp.
        String menu = server.run("as Steve bp", "inv Steve");
        assertTrue(menu.contains("Steve sees 'Bounce Pad Manager'"), menu);
        server.run("close Steve", "perm Steve bouncepad.gui false");
        // Without bouncepad.gui, a bare /bp gives the help instead.
        assertTrue(server.run("as Steve bp").contains("BouncePads Help"));
        assertTrue(server.run("as Steve bp add stone 1").contains("You do not have permission to do that."));
        assertTrue(server.run("as Steve bp reload").contains("You do not have permission to do that."));
        // list needs no admin permission, and it reports that there are no blocks.
        assertTrue(server.run("as Steve bp list").contains("No bounce blocks yet."));
        server.run("perm Steve bouncepad.admin true");
        // bouncepad.admin is enough to add a block.
        assertTrue(server.run("as Steve bp add stone 1").contains("Added Stone"));
        assertTrue(server.run("bp jump").contains("Unknown subcommand 'jump'."));
    }

    @Test
    void tabCompletion() throws Exception {
        server.run("bp add slime_block 2", "join Steve");
        // An empty argument lists every subcommand in a fixed order.
        assertTrue(server.run("tab Steve bp ").contains("[add, remove, set, list, info, mode, reload, toggle, world, preset, stats, gui, help, debug]"));
        assertTrue(server.run("tab Steve bp a").contains("[add]"));
        assertTrue(server.run("tab Steve bp add slime").contains("[slime_block]"));
        assertTrue(server.run("tab Steve bp add stone 2 h").contains("[hybrid]"));
        assertTrue(server.run("tab Steve bp set s").contains("[slime_block]"));
        // A prefix completes to every setting it matches, so "f" gives both fall and falldamage.
        assertTrue(server.run("tab Steve bp set slime_block f").contains("[fall, falldamage]"));
        assertTrue(server.run("tab Steve bp set slime_block direction player").contains("[player_facing, player_facing_horizontal]"));
        // Sounds are suggested as enum names in upper case, even after a lower-case prefix.
        assertTrue(server.run("tab Steve bp set slime_block sound entity_slime").contains("[ENTITY_SLIME_JUMP, ENTITY_SLIME_SQUISH]"));
        assertTrue(server.run("tab Steve bp set slime_block jump ").contains("[true, false]"));
        // The prefix "world_" leaves out "world" itself.
        assertTrue(server.run("tab Steve bp world add world_").contains("[world_nether, world_the_end]"));
        assertTrue(server.run("tab Steve bp preset apply slime_block super").contains("[super_jump]"));
        // A free-form argument suggests the placeholder <name>.
        assertTrue(server.run("tab Steve bp preset save ").contains("[<name>]"));
        assertTrue(server.run("tab Steve bp stats St").contains("[Steve]"));
        assertTrue(server.run("tab Steve bp toggle p").contains("[particles]"));
        // An unknown subcommand offers no suggestions.
        assertTrue(server.run("tab Steve bp unknown ").contains("[]"));
    }

    @Test
    void autoSaveWritesChangedDataOnItsInterval() throws Exception {
        server.run("join Steve", "as Steve bp toggle particles");
        server.tick(20);
        // The toggle is not written to players.yml within 20 ticks.
        assertFalse(server.file("data/players.yml").contains("particles-enabled: false"));
        server.tick(6000);
        // After 6000 ticks, five minutes at 20 ticks per second, the changed preference is
        // written.
        assertTrue(server.file("data/players.yml").contains("particles-enabled: false"));
    }

    @Test
    void cleanupDropsExpiredCooldownsAndProtection() throws Exception {
        server.run("join Steve");
        var steve = server.server().getPlayerExact("Steve");
        // A 1 ms cooldown and 1 ms of protection expire during the 5 ms sleep, while the 600000 ms
        // honey_block cooldown does not.
        server.plugin().getCooldownManager().setCooldown(steve.getUniqueId(), Material.SLIME_BLOCK, 1);
        server.plugin().getBounceManager().addFallDamageProtection(steve, 1);
        server.plugin().getCooldownManager().setCooldown(steve.getUniqueId(), Material.HONEY_BLOCK, 600_000);
        Thread.sleep(5);
        server.tick(1200);
        // The clean-up run within the 1200 ticks drops only the expired entries, leaving the
        // honey_block cooldown as the single one.
        assertEquals(1, server.plugin().getCooldownManager().getCooldownCount());
        assertFalse(server.plugin().getBounceManager().hasFallDamageProtection(steve));
    }
}
