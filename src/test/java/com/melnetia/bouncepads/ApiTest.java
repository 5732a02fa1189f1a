/*
 * Drives the plugin as another plugin would. The nested OtherPlugin listener is registered on the
 * running server and writes every PlayerBounceEvent and BounceBlockChangeEvent into the shared
 * events list, and three static fields tell it whether to cancel a bounce, swap its velocity or
 * override its fall-damage protection. reset() empties that list and those fields before each
 * test, so no test inherits recorded events or interference. Tests issue commands through
 * server.run, read results back through BouncePadsAPI or the command output, and remove any bounce
 * block they added before they end.
 */
package com.melnetia.bouncepads;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.util.ArrayList;
import java.util.List;

import org.bukkit.Bukkit;
import org.bukkit.Material;
import org.bukkit.entity.Player;
import org.bukkit.event.EventHandler;
import org.bukkit.event.Listener;
import org.bukkit.util.Vector;
import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;

import com.melnetia.bouncepads.api.BouncePadsAPI;
import com.melnetia.bouncepads.api.BouncePadsAPI.BounceBlockChangeEvent;
import com.melnetia.bouncepads.api.BouncePadsAPI.PlayerBounceEvent;

/**
 * What another plugin sees: the placeholders through PlaceholderAPI, BouncePadsAPI and its two
 * events. One server for the class, since the API binds to the first plugin that starts.
 */
class ApiTest {
    private static TestServer server;
    private static BouncePadsAPI api;
    /**
     * Entries are kept in firing order, and blockChangeEventsFromCommandsMenusAndTheApi compares
     * that order exactly, so nothing else may add to this list while a test runs.
     */
    private static final List<Object> events = new ArrayList<>();
    private static boolean cancelBounces;
    /**
     * A null here, and in protectOverride below, means the listener leaves that part of the event
     * as the plugin set it.
     */
    private static Vector replacedVelocity;
    private static Boolean protectOverride;

    /** Stands in for another plugin's listener. */
    public static class OtherPlugin implements Listener {
        /**
         * The changes are made inside the event handler, and
         * playerBounceEventCanBeCancelledOrChanged expects a cancel to stop the launch and a
         * replaced velocity to be the one applied.
         */
        @EventHandler
        public void onBounce(PlayerBounceEvent event) {
            // The event is recorded before any change, so a cancelled bounce still shows up in the
            // list.
            events.add(event);
            event.setCancelled(cancelBounces);
            if (replacedVelocity != null) event.setVelocity(replacedVelocity);
            if (protectOverride != null) event.setApplyFallDamageProtection(protectOverride);
        }

        @EventHandler
        public void onChange(BounceBlockChangeEvent event) {
            events.add(event);
        }
    }

    @BeforeAll
    static void startServer() throws Exception {
        server = new TestServer();
        // Fetched once after the server has started and kept for every test in the class.
        api = BouncePadsAPI.getInstance();
        // The listener is registered under the plugin's own instance, so it stays active until the
        // server stops in stopServer.
        Bukkit.getPluginManager().registerEvents(new OtherPlugin(), server.plugin());
        // Steve joins once for the whole class, so his bounce counts, cooldowns and protection
        // carry from one test to the next, and tests clear what they set.
        server.run("join Steve");
    }

    @AfterAll
    static void stopServer() {
        server.stop();
    }

    @BeforeEach
    void reset() {
        // Clearing here keeps the events recorded by one test out of the assertions of the next.
        events.clear();
        cancelBounces = false;
        replacedVelocity = null;
        protectOverride = null;
    }

    private Player steve() {
        return server.server().getPlayerExact("Steve");
    }

    private String parse(String player, String text) {
        // The console echoes the parsed text behind a "Console> " prefix, and stripping it leaves
        // only the replaced text, so "%bouncepad_mode%" comes back as just "Direct".
        return server.run("papi parse " + player + " " + text).trim().replace("Console> ", "");
    }

    @Test
    void placeholders() {
        // A 60000 ms cooldown keeps honey_block on cooldown for a minute after the bounce below,
        // which the %bouncepad_cooldown% check then reads.
        server.run("bp add honey_block 2", "bp set honey_block cooldown 60000");
        // An API bounce with the block's settings makes HONEY_BLOCK the last block and gives it a
        // count of 1 for Steve.
        api.bouncePlayer(steve(), api.getBounceBlock(Material.HONEY_BLOCK));
        // Turning sounds off makes %bouncepad_sounds% read false while %bouncepad_particles% stays
        // true.
        server.run("as Steve bp toggle sounds");
        // Total bounces and block count are read from the API rather than written as numbers,
        // because earlier tests on the shared server may already have added to them.
        String expected = "true " + api.getPlayerBounces(steve()) + " false true 1 " + api.getBounceBlockCount()
                + " 0 Direct HONEY_BLOCK true";
        assertEquals(expected,
                parse("Steve", "%bouncepad_enabled% %bouncepad_total_bounces% %bouncepad_sounds% %bouncepad_particles% "
                        + "%bouncepad_bounces_honey_block% %bouncepad_total_blocks% %bouncepad_bounces_nothing% "
                        + "%bouncepad_mode% %bouncepad_last_block% %bouncepad_world_allowed%"));
        // The remaining time is shown with one decimal and an "s", and accepting 59 or 60 allows
        // for the time passed since the bounce, for example "59.8s".
        assertTrue(parse("Steve", "%bouncepad_cooldown%").matches("(59|60)\\.\\ds"));
        assertTrue(parse("Steve", "%bouncepad_server_bounces%").matches("[1-9]\\d*"));
        // Both an unknown bouncepad key and a placeholder with another prefix are left exactly as
        // typed.
        assertEquals("%bouncepad_height% %other_thing%", parse("Steve", "%bouncepad_height% %other_thing%"));
        // A player who never joined gets fixed defaults: enabled, no last block, N/A for cooldown
        // and world, and zero bounces.
        assertEquals("true None N/A N/A 0", parse("Nobody",
                "%bouncepad_enabled% %bouncepad_last_block% %bouncepad_cooldown% %bouncepad_world_allowed% %bouncepad_total_bounces%"));
        // Clearing the minute-long cooldown and removing the block keeps them from reaching later
        // tests on the shared server.
        api.clearAllCooldowns(steve());
        server.run("bp remove honey_block");
    }

    @Test
    void bounceBlocksThroughTheApi() {
        assertTrue(BouncePadsAPI.isAvailable());
        assertTrue(api.addBounceBlock(Material.GOLD_BLOCK, 2.5));
        // Adding a type that is already a bounce block returns false and keeps the first velocity,
        // which is why 2.5 is still read on the next lines.
        assertFalse(api.addBounceBlock(Material.GOLD_BLOCK, 1));
        assertTrue(api.isBounceBlock(Material.GOLD_BLOCK));
        assertEquals(2.5, api.getBounceBlock(Material.GOLD_BLOCK).getVerticalVelocity());
        assertTrue(api.setBlockVelocity(Material.GOLD_BLOCK, 3) && api.setBlockEnabled(Material.GOLD_BLOCK, false));
        // The command output reflects the velocity set through the API, so commands and API work
        // on the same block data.
        assertTrue(server.run("bp info gold_block").contains("Velocity: 3"));
        // Changing a type that is not a bounce block returns false.
        assertFalse(api.setBlockVelocity(Material.IRON_BLOCK, 3));
        assertTrue(api.getAllBounceBlocks().stream().anyMatch(b -> b.getMaterial() == Material.GOLD_BLOCK));
        assertTrue(api.removeBounceBlock(Material.GOLD_BLOCK));
        // A second remove returns false, and getBounceBlock then gives null.
        assertFalse(api.removeBounceBlock(Material.GOLD_BLOCK));
        assertNull(api.getBounceBlock(Material.GOLD_BLOCK));
    }

    @Test
    void playersSettingsCooldownsProtectionWorldsAndStatistics() {
        // A bounce with only a velocity still grants fall-damage protection, as the next assertion
        // shows.
        assertTrue(api.bouncePlayer(steve(), 1.5));
        assertTrue(api.hasFallDamageProtection(steve()));
        api.removeFallDamageProtection(steve());
        assertFalse(api.hasFallDamageProtection(steve()));
        api.addFallDamageProtection(steve(), 60_000);
        // After a minute of protection is added through the API, the damage command reports the
        // fall damage as cancelled.
        assertTrue(server.run("damage Steve fall 4").contains("cancelled"));

        api.setBouncingEnabled(steve(), false);
        assertFalse(api.isBouncingEnabled(steve()));
        api.setBouncingEnabled(steve(), true);

        server.run("bp add iron_block 1", "bp set iron_block cooldown 60000");
        api.bouncePlayer(steve(), api.getBounceBlock(Material.IRON_BLOCK));
        // Requiring more than 50000 of the 60000 ms leaves room for time passed since the bounce.
        assertTrue(api.isOnCooldown(steve(), Material.IRON_BLOCK) && api.getRemainingCooldown(steve(), Material.IRON_BLOCK) > 50_000);
        api.clearCooldown(steve(), Material.IRON_BLOCK);
        assertFalse(api.isOnCooldown(steve(), Material.IRON_BLOCK));

        assertTrue(api.isWorldAllowed("world") && api.canBounceAt(steve(), steve().getLocation()));
        server.run("bp world mode whitelist");
        // The whitelist is empty in this test, so switching to whitelist mode refuses "world"
        // through both isWorldAllowed and canBounceAt.
        assertFalse(api.isWorldAllowed("world") || api.canBounceAt(steve(), steve().getLocation()));
        server.run("bp world mode disabled");
        // Null means "world" has no activation mode of its own configured.
        assertNull(api.getWorldActivationMode("world"));
        assertEquals("DIRECT", api.getDefaultActivationMode().name());

        long before = api.getServerTotalBounces();
        api.bouncePlayer(steve(), api.getBounceBlock(Material.IRON_BLOCK));
        // One bounce through the API raises the server total by exactly one.
        assertEquals(before + 1, api.getServerTotalBounces());
        assertEquals(api.getPlayerBounces(steve()), api.getPlayerBounces(steve().getUniqueId()));
        // The API block count must match the data manager's, so both read the same data.
        assertEquals(server.plugin().getDataManager().getBlockCount(), api.getBounceBlockCount());
        server.run("bp remove iron_block");
    }

    @Test
    void playerBounceEventCanBeCancelledOrChanged() throws Exception {
        // The emerald block sits at 0 64 0 in hybrid mode with a stone plate on top at 0 65 0, and
        // Steve is first moved onto the grass beside it so the next move counts as stepping onto
        // the plate.
        server.run("bp add emerald_block 2", "setblock world 0 64 0 emerald_block", "bp set emerald_block mode hybrid",
                "setblock world 0 65 0 stone_pressure_plate", "move Steve 1.5 65 0.5");
        cancelBounces = true;
        // With cancelBounces set, the listener cancels the event and no velocity line appears in
        // the output.
        assertFalse(server.run("move Steve 0.5 65 0.5").contains("[velocity]"));
        PlayerBounceEvent seen = (PlayerBounceEvent) events.stream().filter(e -> e instanceof PlayerBounceEvent).findFirst().get();
        assertEquals(Material.EMERALD_BLOCK, seen.getBlock());
        assertEquals(Material.STONE_PRESSURE_PLATE, seen.getPressurePlate());
        // The event reports the trigger that fired, PRESSURE_PLATE, although the block itself is
        // set to HYBRID.
        assertEquals("PRESSURE_PLATE", seen.getActivationMode().name());

        cancelBounces = false;
        replacedVelocity = new Vector(0, 4, 1);
        protectOverride = false;
        // Protection is removed beforehand, so any protection found after the bounce could only
        // come from this bounce.
        api.removeFallDamageProtection(steve());
        // Waits out the debounce left by the cancelled attempt so that the next step is handled.
        Thread.sleep(350);
        server.run("move Steve 1.5 65 0.5");
        // The launch printed is exactly the replacement velocity (0, 4, 1), not the block's own
        // velocity of 2.
        assertTrue(server.run("move Steve 0.5 65 0.5").contains("Steve [velocity] (0.00, 4.00, 1.00)"));
        // protectOverride is false, so the bounce grants no protection.
        assertFalse(api.hasFallDamageProtection(steve()));
        // Puts the grass back at 0 64 0 and clears the plate, leaving the world as the other tests
        // expect.
        server.run("setblock world 0 65 0 air", "setblock world 0 64 0 grass_block", "bp remove emerald_block");
    }

    @Test
    void blockChangeEventsFromCommandsMenusAndTheApi() {
        // Adding, changing the velocity and applying a preset each fire one change event, giving
        // the first three entries expected below.
        server.run("bp add lime_wool 2", "bp set lime_wool velocity 3", "bp preset apply lime_wool light");
        api.setBlockEnabled(Material.LIME_WOOL, false);
        server.run("bp remove lime_wool");
        // The API's add and remove fire the same ADD and REMOVE events as the commands do.
        api.addBounceBlock(Material.RED_WOOL, 1);
        api.removeBounceBlock(Material.RED_WOOL);
        List<String> seen = new ArrayList<>();
        for (Object e : events) {
            // No bounce happens in this test, so every recorded event is a change event, and a
            // bounce event here would make this cast throw.
            BounceBlockChangeEvent c = (BounceBlockChangeEvent) e;
            seen.add(c.getChangeType() + " " + c.getMaterial() + " " + c.getChangedSetting() + " " + c.getOldValue()
                    + " " + c.getNewValue() + " " + (c.getBounceBlock() != null));
        }
        // A MODIFY event names the setting with its old and new values, a preset change has no old
        // value, and a REMOVE event carries no BounceBlock, which is why its last field is false.
        assertEquals(List.of("ADD LIME_WOOL null null null true", "MODIFY LIME_WOOL velocity 2.0 3.0 true",
                "MODIFY LIME_WOOL preset null light true", "MODIFY LIME_WOOL enabled true false true",
                "REMOVE LIME_WOOL null null null false", "ADD RED_WOOL null null null true",
                "REMOVE RED_WOOL null null null false"), seen);

        events.clear();
        // Op status lets Steve open the menu, and the clicks in this sequence end in a mode change
        // for lime_wool.
        server.run("bp add lime_wool 2", "op Steve", "as Steve bp gui", "click Steve 20", "click Steve 0", "click Steve 21",
                "click Steve 13", "close Steve");
        // Only the last recorded event is examined, and it must be the change from DIRECT to
        // PRESSURE_PLATE made in the menu.
        BounceBlockChangeEvent modeChange = (BounceBlockChangeEvent) events.get(events.size() - 1);
        assertEquals("mode DIRECT PRESSURE_PLATE", modeChange.getChangedSetting() + " " + modeChange.getOldValue() + " "
                + modeChange.getNewValue());
        server.run("bp remove lime_wool");
    }
}
