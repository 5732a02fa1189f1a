/*
 * Checks how a player's movement turns into launches, refusals and effects. Before each test a new
 * server is started with slime_block registered at velocity 2, placed, and Steve joined, and it is
 * stopped after each test, so no state passes between tests. Movement is simulated with move
 * commands, and the test reads the output: a "[velocity]" line means a launch, and its absence
 * means none happened. Steps that should trigger one after another are separated by pause(),
 * because a new step inside the debounce window would be ignored.
 */
package com.melnetia.bouncepads;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.nio.file.Files;
import java.nio.file.Path;
import java.util.List;
import java.util.Map;

import org.bukkit.Material;
import org.bukkit.entity.Player;
import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;

import com.melnetia.bouncepads.bounce.BounceBlock;

/**
 * Players moving on the stand-in server: a slime block at 0 64 0 with velocity 2, Steve standing
 * on it at 0.5 65 0.5 when he joins, grass all around.
 */
class BounceTest {
    /**
     * The output line for a straight-up launch at the block's velocity 2, printed with two
     * decimals.
     */
    private static final String LAUNCH = "Steve [velocity] (0.00, 2.00, 0.00)";

    private TestServer server;

    @BeforeEach
    void start() throws Exception {
        server = new TestServer();
        // The block is registered before it is placed and before Steve joins, so he starts out
        // standing on a bounce block.
        server.run("bp add slime_block 2", "setblock world 0 64 0 slime_block", "join Steve");
    }

    @AfterEach
    void stop() {
        server.stop();
    }

    private BounceBlock slime() {
        // Returns the live BounceBlock, so setters called on it change later bounces without any
        // command.
        return server.plugin().getDataManager().getBlock(Material.SLIME_BLOCK);
    }

    private Player steve() {
        return server.server().getPlayerExact("Steve");
    }

    /** Longer than the listener's 300 ms debounce. */
    private static void pause() throws InterruptedException {
        Thread.sleep(350);
    }

    /** Steps onto the grass, jumps off it and lands on the block. */
    private String fallOntoBlock() throws InterruptedException {
        // Moving onto the grass first takes Steve off the block, so the landing that follows
        // counts as a new arrival.
        server.run("move Steve 1.5 65 0.5");
        // Rising to 66.5 and dropping to 65 over the block makes the landing a fall, which is the
        // trigger a new block has by default.
        return server.run("move Steve 1.5 66.5 0.5", "move Steve 0.5 65 0.5");
    }

    @Test
    void landingOnTheBlockLaunchesWithSoundAndParticlesAndIsCounted() throws Exception {
        String out = fallOntoBlock();
        // The output is passed as the assertion message so that a failure shows what the server
        // printed.
        assertTrue(out.contains(LAUNCH), out);
        assertTrue(out.contains("Steve [sound] ENTITY_SLIME_JUMP"), out);
        // Ten CLOUD particles appear at the block's centre, 0.1 above its top face: the block is
        // at y 64, so its top is 65 and the particles are at 65.10.
        assertTrue(out.contains("[particles] 10 CLOUD at world (0.50, 65.10, 0.50)"), out);
        // A single landing is counted once for Steve and once for the server.
        assertEquals(1, server.plugin().getDataManager().getPlayerBounces(steve().getUniqueId()));
        assertEquals(1, server.plugin().getDataManager().getTotalServerBounces());
    }

    @Test
    void eachTriggerFiresOnlyWhenTheBlockAllowsIt() throws Exception {
        // With fall turned off, a block on default settings has no trigger left, so neither
        // falling nor walking onto it launches.
        server.run("bp set slime_block fall false", "move Steve 1.5 65 0.5");
        assertFalse(fallOntoBlock().contains("[velocity]"), "fall off");
        pause();
        assertFalse(server.run("move Steve 1.5 65 0.5", "move Steve 0.5 65 0.5").contains("[velocity]"), "walk off");

        server.run("bp set slime_block walk true", "move Steve 1.5 65 0.5");
        // With walk on, a level step from the grass onto the block is enough to launch.
        assertTrue(server.run("move Steve 0.5 65 0.5").contains(LAUNCH), "walk");
        pause();

        server.run("bp set slime_block walk false", "bp set slime_block jump true");
        // Rising from the block and coming back down onto it counts as a jump.
        assertTrue(server.run("move Steve 0.5 66 0.5", "move Steve 0.5 65 0.5").contains(LAUNCH), "jump");
        pause();

        server.run("bp set slime_block jump false", "bp set slime_block stand true", "move Steve 1.5 65 0.5");
        // A stand trigger does not fire at the moment of arrival.
        assertFalse(server.run("move Steve 0.5 65 0.5").contains("[velocity]"), "stand, at once");
        Thread.sleep(550);
        // After 550 ms a move that only turns Steve to yaw 90 keeps him in place, and it launches
        // him because he has now stood there long enough.
        assertTrue(server.run("move Steve 0.5 65 0.5 90 0").contains(LAUNCH), "stand, after half a second");
    }

    @Test
    void directionModesAndTheVelocityClamp() throws Exception {
        // With horizontal 3 and yaw 90, which faces negative x, the push is (-3, 0) no matter the
        // pitch of 30, giving (-3.00, 2.00, 0.00).
        server.run("bp set slime_block horizontal 3", "bp set slime_block direction player_facing_horizontal",
                "move Steve 1.5 65 0.5 90 30");
        assertTrue(server.run("move Steve 1.5 66 0.5 90 30", "move Steve 0.5 65 0.5 90 30")
                .contains("Steve [velocity] (-3.00, 2.00, 0.00)"));
        pause();
        server.run("bp set slime_block direction away_from_center", "move Steve 1.5 65 0.2 90 0");
        // Landing at x 0.8, z 0.2 puts Steve (+0.3, -0.3) from the centre (0.5, 0.5), and that
        // direction normalised and scaled by 3 gives (2.12, -2.12), whatever way he faces.
        assertTrue(server.run("move Steve 1.5 66 0.2 90 0", "move Steve 0.8 65 0.2 90 0")
                .contains("Steve [velocity] (2.12, 2.00, -2.12)"), "away from the block's center, not where Steve looks");
        pause();
        server.run("bp set slime_block direction vertical_only");
        // Set on the object, so the command's range check is skipped, and the launch is still
        // limited to 10.00.
        slime().setVerticalVelocity(14);
        assertTrue(fallOntoBlock().contains("Steve [velocity] (0.00, 10.00, 0.00)"));
        pause();
        server.run("bp set slime_block direction fixed_direction", "bp set slime_block horizontal 8");
        // The horizontal 8 comes out as 5.00 on z, so the horizontal part is limited too, and only
        // the end of the line is matched.
        assertTrue(fallOntoBlock().contains("10.00, 5.00)"));
    }

    @Test
    void pressurePlateLaunchesScaledByItsMultiplierAndOnlyForAllowedPlates() throws Exception {
        server.run("setblock world 0 65 0 heavy_weighted_pressure_plate", "move Steve 1.5 65 0.5");
        // A plate on a block in Direct mode is ignored.
        assertFalse(server.run("move Steve 0.5 65 0.5").contains("[velocity]"), "a Direct block ignores plates");
        pause();

        server.run("bp set slime_block mode pressure_plate", "move Steve 1.5 65 0.5");
        slime().setPlateMultipliers(Map.of(Material.HEAVY_WEIGHTED_PRESSURE_PLATE, 1.5));
        // The heavy plate's multiplier of 1.5 scales the velocity of 2 to 3.00.
        assertTrue(server.run("move Steve 0.5 65 0.5").contains("Steve [velocity] (0.00, 3.00, 0.00)"));
        pause();

        // Once only the stone plate is allowed, the heavy plate on the block no longer triggers
        // anything.
        slime().setAllowedPressurePlates(List.of(Material.STONE_PRESSURE_PLATE));
        server.run("move Steve 1.5 65 0.5");
        assertFalse(server.run("move Steve 0.5 65 0.5").contains("[velocity]"), "plate not allowed");
        pause();

        server.run("setblock world 0 65 0 air", "bp set slime_block mode pressure_plate");
        // With the plate removed, a block in Pressure Plate mode does not launch even on a fall.
        assertFalse(fallOntoBlock().contains("[velocity]"), "a Pressure Plate block needs its plate");
    }

    @Test
    void fallDamageAfterABounceIsCancelledOnceUntilItExpires() throws Exception {
        fallOntoBlock();
        // The first fall damage after a bounce is cancelled and uses up the protection, so the
        // same damage right after is taken in full.
        assertTrue(server.run("damage Steve fall 6").contains("took no damage (cancelled)"));
        assertTrue(server.run("damage Steve fall 6").contains("took 6 fall damage"));

        pause();
        // A 1 ms duration followed by a 10 ms sleep means the protection from this bounce has
        // already expired when the damage comes.
        slime().setFallDamageProtectionDuration(1);
        fallOntoBlock();
        Thread.sleep(10);
        assertTrue(server.run("damage Steve fall 6").contains("took 6 fall damage"));

        server.run("perm Steve bouncepad.bypass.falldamage true");
        // The bypass permission cancels fall damage even without any protection left.
        assertTrue(server.run("damage Steve fall 6").contains("took no damage (cancelled)"));
    }

    @Test
    void cooldownRefusesInEachDisplayTypeUnlessBypassed() throws Exception {
        // Walk is turned on so that a plain step triggers, and the first step launches and starts
        // the 5000 ms cooldown.
        server.run("bp set slime_block cooldown 5000", "bp set slime_block walk true", "move Steve 1.5 65 0.5");
        assertTrue(server.run("move Steve 0.5 65 0.5").contains(LAUNCH));
        // Each entry pairs a display type with the start of its expected output, and for TITLE the
        // title itself is empty and the wait message follows the separator.
        String[][] types = {{"ACTIONBAR", "Steve [action_bar] Cooldown: "}, {"CHAT", "Steve> [BouncePads] Wait "},
                {"TITLE", "Steve [title]  | [BouncePads] Wait "}};
        for (String[] type : types) {
            // Set through the config manager, which the next refusal must already use without a
            // reload.
            server.plugin().getConfigManager().set("cooldown.display-type", type[0]);
            pause();
            server.run("move Steve 1.5 65 0.5");
            String out = server.run("move Steve 0.5 65 0.5");
            // Each refusal plays the bass note and does not launch.
            assertTrue(out.contains(type[1]) && out.contains("Steve [sound] BLOCK_NOTE_BLOCK_BASS")
                    && !out.contains("[velocity]"), out);
        }
        server.run("perm Steve bouncepad.bypass.cooldown true");
        pause();
        server.run("move Steve 1.5 65 0.5");
        // With the bypass permission, Steve launches while the 5000 ms cooldown is still running.
        assertTrue(server.run("move Steve 0.5 65 0.5").contains(LAUNCH));
    }

    @Test
    void blockPermissionIsCheckedUnlessBypassed() throws Exception {
        server.run("bp set slime_block permission bouncepad.vip");
        String out = fallOntoBlock();
        // Without the block's permission, Steve gets a refusal message and is not launched.
        assertTrue(out.contains("Steve> [BouncePads] You may not use this bounce pad.") && !out.contains("[velocity]"), out);
        pause();
        server.run("perm Steve bouncepad.vip true");
        assertTrue(fallOntoBlock().contains(LAUNCH));
    }

    @Test
    void worldRestrictionsAndBypass() throws Exception {
        server.run("bp world mode blacklist", "bp world add world");
        // The blacklist holds "world", so landing there does nothing.
        assertFalse(fallOntoBlock().contains("[velocity]"), "blacklisted");
        pause();
        server.run("bp world mode whitelist");
        // The same list used as a whitelist now allows "world".
        assertTrue(fallOntoBlock().contains(LAUNCH), "whitelisted");
        pause();
        server.run("bp world remove world", "bp world add world_nether");
        // The whitelist now holds only world_nether, so "world" is refused.
        assertFalse(fallOntoBlock().contains("[velocity]"), "not whitelisted");
        pause();
        server.run("perm Steve bouncepad.bypass.world true");
        assertTrue(fallOntoBlock().contains(LAUNCH), "bypass");
    }

    @Test
    void perWorldActivationModeOverridesTheBlocks() throws Exception {
        Path config = server.folder.resolve("plugins/BouncePads/config.yml");
        // The empty world-modes map in the saved config is replaced with an entry giving "world"
        // the mode PRESSURE_PLATE, and the reload below reads it.
        Files.writeString(config, Files.readString(config).replace("world-modes: {}", "world-modes:\n    world: PRESSURE_PLATE"));
        server.run("bp reload");
        // The world's mode wins over the block's Direct mode, so landing directly on the block is
        // refused.
        assertFalse(fallOntoBlock().contains("[velocity]"), "direct landing in a plate-only world");
        pause();
        server.run("setblock world 0 65 0 stone_pressure_plate", "move Steve 1.5 65 0.5");
        // In the same world a plate on top of the Direct block does launch.
        assertTrue(server.run("move Steve 0.5 65 0.5").contains(LAUNCH), "plate on a Direct block");
    }

    @Test
    void joinRecordsThePlayerAndLeavingOrChangingStateClearsProtection() throws Exception {
        // A tick is run before the player record is read.
        server.tick(1);
        assertEquals("Steve", server.plugin().getDataManager().getPlayerData(steve().getUniqueId()).name);
        var bounce = server.plugin().getBounceManager();
        var cooldowns = server.plugin().getCooldownManager();
        String[] clearing = {"tp Steve world 5 65 5", "tp Steve world_nether 0 65 0", "gamemode Steve creative",
                "respawn Steve", "kick Steve", "quit Steve"};
        for (String verb : clearing) {
            // Kick and quit take Steve offline, so he joins again before the next action.
            if (server.server().getPlayerExact("Steve") == null) server.run("join Steve");
            bounce.addFallDamageProtection(steve(), 60_000);
            cooldowns.setCooldown(steve().getUniqueId(), Material.SLIME_BLOCK, 60_000);
            server.run(verb);
            // Checked through the offline player, because Steve may have left by this point.
            assertFalse(bounce.hasFallDamageProtection(server.server().getOfflinePlayer("Steve")), verb);
        }
        // The last action is quit, and it clears the cooldown set just before it.
        assertFalse(cooldowns.isOnCooldown(server.server().getOfflinePlayer("Steve").getUniqueId(), Material.SLIME_BLOCK), "quit clears cooldowns");
        server.run("join Steve");
        bounce.addFallDamageProtection(steve(), 60_000);
        // A teleport caused by an ender pearl leaves protection in place, unlike a plain teleport.
        server.run("tp Steve world 3 65 3 ender_pearl");
        assertTrue(bounce.hasFallDamageProtection(steve()), "an ender pearl keeps protection");
    }

    @Test
    void trailFollowsTheLaunchedPlayerUntilItLands() throws Exception {
        // Set through the config manager so the bounce below starts a trail.
        server.plugin().getConfigManager().set("particles.show-trail", true);
        fallOntoBlock();
        server.run("move Steve 0.5 70 0.5");
        // Two ticks after Steve is moved to y 70, three CLOUD particles appear at his position
        // raised by 0.5, that is 70.50.
        assertTrue(server.tick(2).contains("[particles] 3 CLOUD at world (0.50, 70.50, 0.50)"));
        server.run("move Steve 4.5 65 4.5");
        server.tick(2);
        // After he lands on the ground at 4.5 65 4.5 and the trail winds down, the next four ticks
        // produce no particles and the trail is reported inactive.
        assertFalse(server.tick(4).contains("[particles]"));
        assertFalse(server.plugin().getEffectsManager().isTrailActive(steve()));
    }
}
