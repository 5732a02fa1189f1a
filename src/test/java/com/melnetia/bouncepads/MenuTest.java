/*
 * Drives the plugin's chest menus through console lines: "as Steve bp gui" opens the main menu,
 * "click Steve <slot> [type]" presses a slot, "chat" answers prompts and "close" shuts the
 * inventory. Each test runs on a fresh TestServer where the slime block is already added with 2
 * and Steve has joined and been opped. Results are checked three ways: through the colour-stripped
 * title of Steve's top inventory, through the BounceBlock and GUI session state read from the
 * plugin, and through the YAML files under the plugin folder, which show that changes reach disk
 * without a separate save step.
 */
package com.melnetia.bouncepads;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import org.bukkit.Material;
import org.bukkit.entity.Player;
import org.bukkit.inventory.Inventory;
import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;

import com.melnetia.bouncepads.bounce.BounceBlock;
import com.melnetia.bouncepads.utils.Utils;

/** The chest menus, clicked from the stand-in console; Steve has every permission. */
class MenuTest {
    private TestServer server;

    @BeforeEach
    void start() throws Exception {
        server = new TestServer();
        server.run("bp add slime_block 2", "join Steve", "op Steve");
    }

    @AfterEach
    void stop() {
        server.stop();
    }

    private Player steve() {
        return server.server().getPlayerExact("Steve");
    }

    private String title() {
        Inventory open = steve().getOpenInventory().getTopInventory();
        // A null top inventory is read as "no menu open", which the tests use to see that a button
        // closed the screen; colour codes are stripped so titles compare as plain text.
        return open == null ? null : Utils.stripColor(open.getTitle());
    }

    private BounceBlock slime() {
        return server.plugin().getDataManager().getBlock(Material.SLIME_BLOCK);
    }

    private boolean hasSession() {
        return server.plugin().getGuiManager().hasOpenGUI(steve().getUniqueId());
    }

    /** Opens the edit screen of the slime block through the main menu and block list. */
    private void openEdit() {
        // Slot 20 of the main menu opens the block list, and slot 0 is its first entry, the slime
        // block, which is the only block the setup adds.
        server.run("as Steve bp gui", "click Steve 20", "click Steve 0");
        assertEquals("Editing: Slime Block", title());
    }

    @Test
    void mainMenuButtonsOpenTheirScreens() {
        // Each row holds the main-menu slot, the title it should open and the back-button slot on
        // that screen: 49 on the lists, 31 on the settings screen.
        String[][] buttons = {{"20", "Bounce Blocks - Page 1/1", "49"}, {"24", "Presets", "49"}, {"30", "Your Settings", "31"}};
        server.run("as Steve bp gui");
        assertEquals("Bounce Pad Manager", title());
        for (String[] b : buttons) {
            // "(cancelled)" in the click report shows that the menu cancels the click, so the item
            // stays in place.
            assertTrue(server.run("click Steve " + b[0]).contains("clicked slot " + b[0] + " (cancelled)"));
            assertEquals(b[1], title());
            server.run("click Steve " + b[2]);
            assertEquals("Bounce Pad Manager", title());
        }
        // Slot 32 prints Steve's statistics and closes the menu instead of opening another screen.
        assertTrue(server.run("click Steve 32").contains("Statistics for Steve"));
        assertNull(title());
        // For an op, slot 49 reloads the plugin; slot 53 closes the menu.
        String reload = server.run("as Steve bp gui", "click Steve 49");
        assertTrue(reload.contains("Reloaded in"), reload);
        server.run("as Steve bp gui", "click Steve 53");
        assertNull(title());
    }

    @Test
    void aPlayerWithoutReloadPermissionSeesNoReloadButton() {
        // Alex is never opped, so the reload slot holds a filler pane and clicking it does not
        // reload.
        server.run("join Alex", "as Alex bp gui");
        Inventory menu = server.server().getPlayerExact("Alex").getOpenInventory().getTopInventory();
        assertEquals(Material.GRAY_STAINED_GLASS_PANE, menu.getItem(49).getType());
        assertFalse(server.run("click Alex 49").contains("Reloaded"));
    }

    @Test
    void blockListPagesOfFortyFiveAtBothEnds() {
        // Adds every other material that Utils accepts, each with 1, so that the list exceeds the
        // 45 entries one page holds.
        for (Material m : Material.values()) {
            if (Utils.isValidBounceBlock(m) && m != Material.SLIME_BLOCK) server.run("bp add " + m.name() + " 1");
        }
        assertTrue(server.plugin().getDataManager().getBlockCount() > 45);
        server.run("as Steve bp gui", "click Steve 20");
        assertEquals("Bounce Blocks - Page 1/2", title());
        // Slot 45 is the previous-page button; on page 1 it leaves the page unchanged, as slot 53
        // does on the last page below.
        server.run("click Steve 45");
        assertEquals("Bounce Blocks - Page 1/2", title());
        server.run("click Steve 53");
        assertEquals("Bounce Blocks - Page 2/2", title());
        Inventory page2 = steve().getOpenInventory().getTopInventory();
        // Page 2 fills slots from 0 with the entries after the first 45: with 60 blocks, 15 items
        // fill slots 0 to 14 and slot 15 is empty.
        int onPage2 = server.plugin().getDataManager().getBlockCount() - 45;
        assertTrue(page2.getItem(onPage2 - 1) != null && page2.getItem(onPage2) == null);
        server.run("click Steve 53");
        assertEquals("Bounce Blocks - Page 2/2", title());
        Material first = page2.getItem(0).getType();
        server.run("click Steve 0");
        assertEquals("Editing: " + Utils.getMaterialName(first), title());
    }

    @Test
    void editScreenChangesAreSavedAtOnce() throws Exception {
        openEdit();
        // Starting from the 2 given to bp add, one left click on slot 19 is expected to give a
        // vertical velocity of 2.5, a step of 0.5; slots 29, 31 and 38 to 41 are single toggles
        // whose results are the flags asserted below.
        server.run("click Steve 19 LEFT", "click Steve 20 LEFT", "click Steve 20 LEFT", "click Steve 20 RIGHT",
                "click Steve 23 LEFT", "click Steve 23 LEFT", "click Steve 23 RIGHT", "click Steve 29", "click Steve 31",
                "click Steve 38", "click Steve 39", "click Steve 40", "click Steve 41");
        assertEquals("Editing: Slime Block", title());
        BounceBlock b = slime();
        assertEquals(2.5, b.getVerticalVelocity());
        assertEquals(0.5, b.getHorizontalVelocity());
        assertEquals(500, b.getCooldownMs());
        assertFalse(b.hasFallDamageProtection() || b.isEnabled() || b.isTriggerOnFall());
        assertTrue(b.isTriggerOnWalk() && b.isTriggerOnStand() && b.isTriggerOnJump());
        // No save command is run, so this file content shows that each click writes
        // data/blocks.yml at once.
        String saved = server.file("data/blocks.yml");
        assertTrue(saved.contains("vertical-velocity: 2.5") && saved.contains("cooldown: 500") && saved.contains("trigger-on-jump: true"), saved);

        server.run("click Steve 19 RIGHT", "click Steve 19 RIGHT", "click Steve 19 RIGHT", "click Steve 19 RIGHT",
                "click Steve 19 RIGHT", "click Steve 19 RIGHT");
        // Six 0.5 steps down from 2.5 would reach -0.5, but the expected 0.1 requires the value to
        // stop at that floor; the tolerance absorbs rounding from repeated double arithmetic.
        assertEquals(0.1, b.getVerticalVelocity(), 1e-9);
    }

    @Test
    void modeDirectionAndPresetScreens() throws Exception {
        openEdit();
        server.run("click Steve 21");
        assertEquals("Select Mode", title());
        // Slot 15 of the mode screen picks Hybrid and returns to the edit screen.
        assertTrue(server.run("click Steve 15").contains("Set mode of Slime Block to Hybrid."));
        assertEquals("Editing: Slime Block", title());
        server.run("click Steve 22");
        assertEquals("Select Direction Mode", title());
        server.run("click Steve 12");
        // Slot 12 of the direction screen picks PLAYER_FACING_HORIZONTAL, and the choice is
        // written to blocks.yml straight away.
        assertEquals(BounceBlock.DirectionMode.PLAYER_FACING_HORIZONTAL, slime().getDirectionMode());
        assertTrue(server.file("data/blocks.yml").contains("direction-mode: PLAYER_FACING_HORIZONTAL"));

        server.run("click Steve 33");
        assertEquals("Apply Preset to Slime Block", title());
        Inventory presets = steve().getOpenInventory().getTopInventory();
        // The preset slot is looked up by display name rather than fixed; if no item is named
        // Super Jump, slot stays -1 and the click assertion below fails.
        int slot = -1;
        for (int i = 0; i < presets.getSize(); i++) {
            if (presets.getItem(i) != null && Utils.stripColor(presets.getItem(i).getItemMeta().getDisplayName()).equals("Super Jump")) slot = i;
        }
        assertTrue(server.run("click Steve " + slot).contains("Applied preset super_jump to Slime Block."));
        assertEquals(4.0, slime().getVerticalVelocity());
        assertEquals("Editing: Slime Block", title());
    }

    @Test
    void deleteAsksForConfirmation() {
        openEdit();
        // Slot 44 asks for confirmation; there slot 15 cancels and keeps the block, while slot 11
        // removes it and opens the block list, which reads Page 1/1 even with no blocks left.
        server.run("click Steve 44");
        assertEquals("Confirm: Delete Slime Block", title());
        server.run("click Steve 15");
        assertEquals("Editing: Slime Block", title());
        assertTrue(server.plugin().getDataManager().hasBlock(Material.SLIME_BLOCK));
        server.run("click Steve 44");
        assertTrue(server.run("click Steve 11").contains("Removed Slime Block."));
        assertFalse(server.plugin().getDataManager().hasBlock(Material.SLIME_BLOCK));
        assertEquals("Bounce Blocks - Page 1/1", title());
    }

    @Test
    void chatPromptsApplyRefuseOrCancel() throws Exception {
        openEdit();
        // A shift-left click on slot 19 asks for the value in chat and closes the menu.
        String asked = server.run("click Steve 19 SHIFT_LEFT");
        assertTrue(asked.contains("Type the new value in chat") && title() == null, asked);
        server.tick(1);
        // The typed answer is consumed, not broadcast, and its result is reported only on the next
        // tick rather than during the chat line itself.
        String answered = server.run("chat Steve 3.25");
        assertFalse(answered.contains("<Steve>"), "the answer is not shown in chat");
        assertTrue(server.tick(1).contains("Set velocity of Slime Block to 3.25."));
        assertEquals(3.25, slime().getVerticalVelocity());
        assertTrue(server.file("data/blocks.yml").contains("vertical-velocity: 3.25"));
        // A few ticks later the edit screen reopens without any further click.
        server.tick(5);
        assertEquals("Editing: Slime Block", title());

        server.run("click Steve 23 SHIFT_RIGHT", "chat Steve soon");
        assertTrue(server.tick(1).contains("'soon' is not a valid value for cooldown."));
        server.tick(5);
        // Slot 24 prompts for the sound; typing CANCEL leaves the sound unchanged.
        server.run("click Steve 24", "chat Steve CANCEL");
        assertTrue(server.tick(4).contains("Cancelled; nothing was changed."));
        assertEquals("ENTITY_SLIME_JUMP", slime().getSound());
        assertEquals("Editing: Slime Block", title());
        // Slot 25 prompts for the particle; the lower-case answer is stored as FLAME.
        server.run("click Steve 25", "chat Steve flame");
        server.tick(6);
        assertEquals("FLAME", slime().getParticle());
        // With no prompt pending, chat is shown normally again.
        assertTrue(server.run("chat Steve hello").contains("<Steve> hello"));
    }

    @Test
    void sessionSurvivesScreenChangesAndPromptsButNotARealClose() {
        openEdit();
        server.tick(1);
        assertTrue(hasSession());
        server.run("click Steve 19 LEFT");
        server.tick(1);
        assertTrue(hasSession(), "saveAndRefresh keeps the session");
        server.run("click Steve 23 SHIFT_LEFT");
        server.tick(1);
        // Closing the menu to show a prompt keeps Steve marked as awaiting input.
        assertTrue(server.plugin().getGuiManager().isAwaitingInput(steve().getUniqueId()), "prompt survives its close");
        server.run("chat Steve 1000");
        server.tick(6);
        assertEquals(1000, slime().getCooldownMs());
        // A close by the player ends the session, and a later click finds no inventory open.
        server.run("close Steve");
        server.tick(1);
        assertFalse(hasSession());
        assertTrue(server.run("click Steve 0").contains("has no inventory open"));
    }

    @Test
    void yourSettingsTogglesAreSavedAtOnce() throws Exception {
        // Slot 30 opens Your Settings, where slots 11, 13 and 15 toggle bouncing, sounds and
        // particles; each click reports the change and writes data/players.yml at once, and the
        // screen stays open.
        server.run("as Steve bp gui", "click Steve 30");
        String out = server.run("click Steve 11", "click Steve 13", "click Steve 15");
        assertTrue(out.contains("Bouncing disabled.") && out.contains("Bounce sounds disabled.")
                && out.contains("Bounce particles disabled."), out);
        String saved = server.file("data/players.yml");
        assertTrue(saved.contains("bouncing-enabled: false") && saved.contains("sounds-enabled: false")
                && saved.contains("particles-enabled: false"), saved);
        assertEquals("Your Settings", title());
    }
}
