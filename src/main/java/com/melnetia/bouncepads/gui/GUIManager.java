/*
 * Builds the plugin's chest-inventory menus for bounce blocks, presets and per-player toggles, and
 * turns clicks and typed chat replies into changes made through DataManager. Each open method
 * fills a fresh Inventory whose BouncePadHolder marks it as one of these menus, while one
 * GUISession per player UUID records the current screen, the block being edited and the list page
 * shown. handleClick routes by that session's type to a per-screen handler, which edits the
 * BounceBlock, saves, fires a change event and reopens a screen. Values that must be typed close
 * the menu and park a ChatInputHandler; handleChatInput runs it once and reopens the screen a few
 * ticks later on the scheduler. The slot numbers each open method fills must stay equal to the
 * ones its click handler checks.
 */
package com.melnetia.bouncepads.gui;

import com.melnetia.bouncepads.BouncePadsPlugin;
import com.melnetia.bouncepads.api.BouncePadsAPI.BounceBlockChangeEvent.ChangeType;
import com.melnetia.bouncepads.bounce.ActivationMode;
import com.melnetia.bouncepads.bounce.BounceBlock;
import com.melnetia.bouncepads.managers.ConfigManager;
import com.melnetia.bouncepads.managers.DataManager;
import com.melnetia.bouncepads.utils.Utils;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;
import java.util.function.Consumer;

import org.bukkit.Bukkit;
import org.bukkit.Material;
import org.bukkit.Sound;
import org.bukkit.entity.Player;
import org.bukkit.event.inventory.ClickType;
import org.bukkit.inventory.Inventory;
import org.bukkit.inventory.InventoryHolder;
import org.bukkit.inventory.ItemStack;
import org.bukkit.inventory.meta.ItemMeta;

/**
 * Manager for all GUI interfaces.
 * Handles GUI creation, interaction, and state management for
 * bounce pad management through a graphical interface.
 */
public class GUIManager {

    /**
     * Kept so handleChatInput can schedule the delayed reopen tasks against this plugin.
     */
    private final BouncePadsPlugin plugin;
    /**
     * Both managers are read once in the constructor, so the plugin must already have created them
     * when this GUIManager is built; since the fields are final, a manager replaced later would
     * not be seen here.
     */
    private final ConfigManager configManager;
    private final DataManager dataManager;

    // Track open GUIs per player
    private final Map<UUID, GUISession> activeSessions;
    /**
     * At most one pending typed-value prompt per player UUID; awaitChatInput overwrites an older
     * one and handleChatInput removes it before running it, so each prompt is answered once.
     */
    private final Map<UUID, ChatInputHandler> awaitingInput;

    // GUI types
    public enum GUIType {
        MAIN_MENU,
        BLOCK_LIST,
        BLOCK_EDIT,
        PRESETS,
        PRESET_APPLY,
        SETTINGS,
        /**
         * No case in openGUI handles this value; the confirmation screen is reached only through
         * openConfirmation, which also stores the callbacks it needs.
         */
        CONFIRMATION,
        MODE_SELECT,
        DIRECTION_SELECT
    }

    public GUIManager(BouncePadsPlugin plugin) {
        this.plugin = plugin;
        this.configManager = plugin.getConfigManager();
        this.dataManager = plugin.getDataManager();
        this.activeSessions = new ConcurrentHashMap<>();
        this.awaitingInput = new ConcurrentHashMap<>();
    }

    // ========== SESSION MANAGEMENT ==========

    public static class GUISession {
        /**
         * Public mutable fields, written by openGUI, openBlockList and openConfirmation and read
         * by the click handlers; a session lives until openGUI replaces it or closeGUI or
         * closeAllGUIs drops it.
         */
        public UUID player;
        public GUIType type;
        /**
         * Target block for the edit, mode, direction and preset-apply screens; null for screens
         * opened without a block, such as the main menu or the settings screen.
         */
        public Material editingBlock;
        public String editingSetting;
        /**
         * One-based page of the block list last shown; openBlockList writes the clamped value here
         * so the previous and next buttons step from the page really displayed.
         */
        public int page;
        public Object extraData;
        /**
         * Set only by openConfirmation; because openGUI always builds a new session, opening any
         * other screen through it drops these callbacks.
         */
        public Runnable onConfirm;
        public Runnable onCancel;

        /**
         * The page starts at 1 so a block list opened through openGUI begins on its first page.
         */
        public GUISession(UUID player, GUIType type) {
            this.player = player;
            this.type = type;
            this.page = 1;
        }
    }

    /**
     * Holds what handleChatInput needs after the menu is closed: the action to run on the typed
     * text, plus the screen and block used to reopen the menu afterwards.
     */
    public static class ChatInputHandler {
        public Consumer<String> callback;
        public String settingType;
        public Material block;
        public GUIType returnTo;

        public ChatInputHandler(Consumer<String> callback, String settingType, Material block, GUIType returnTo) {
            this.callback = callback;
            this.settingType = settingType;
            this.block = block;
            this.returnTo = returnTo;
        }
    }

    // Custom InventoryHolder for tracking our GUIs
    public static class BouncePadHolder implements InventoryHolder {
        /**
         * Fixed when the inventory is made; routing of clicks uses the session's type instead,
         * which openConfirmation can change after creation.
         */
        private final GUIType guiType;
        private Inventory inventory;

        public BouncePadHolder(GUIType guiType) {
            this.guiType = guiType;
        }

        /**
         * Reports the screen kind the inventory was built as, independent of what the player's
         * session currently says.
         */
        public GUIType getGuiType() {
            return guiType;
        }

        @Override
        public Inventory getInventory() {
            // Returns null until createGUI calls setInventory, which it does right after the
            // inventory exists.
            return inventory;
        }

        public void setInventory(Inventory inventory) {
            this.inventory = inventory;
        }
    }

    /**
     * Helper method to save changes and refresh block edit GUI.
     */
    private void saveAndRefresh(Player player, Material block) {
        // Flags block data as changed and writes it, then fires a MODIFY event with no setting
        // name or values, for toggles and click steps that do not name the changed field.
        dataManager.markDirty();
        dataManager.saveBlocks();
        dataManager.fireBlockChange(ChangeType.MODIFY, block, dataManager.getBlock(block), null, null, null);
        // Reopens through openBlockEdit instead of openGUI, so the existing BLOCK_EDIT session and
        // its editingBlock stay in place.
        openBlockEdit(player, block);
    }

    /**
     * Helper method to save changes only.
     */
    private void saveChanges() {
        // Save without an event or reopen; used where the caller fires its own event with old and
        // new values, or where no event is fired at all.
        dataManager.markDirty();
        dataManager.saveBlocks();
    }

    /**
     * Helper method to save and notify.
     */
    private void saveAndNotify(Player player, Material block, String setting, String value) {
        // Used by the chat callbacks: saves, fires a MODIFY event naming the setting and the new
        // value, and confirms to the player; it does not reopen a menu, because handleChatInput
        // schedules that.
        dataManager.markDirty();
        dataManager.saveBlocks();
        dataManager.fireBlockChange(ChangeType.MODIFY, block, dataManager.getBlock(block), setting, null, value);
        // The typed value is echoed as passed in, which for sound and particle is the player's
        // original text rather than the upper-cased form stored.
        player.sendMessage(configManager.getMessage("commands.set.success",
            "setting", setting, "value", value, "block", Utils.getMaterialName(block)));
    }

    /**
     * Open a GUI for a player.
     */
    public void openGUI(Player player, GUIType type) {
        // Shortcut for screens that need no block; the session's editingBlock ends up null.
        openGUI(player, type, null);
    }

    /**
     * Open a GUI for a player with additional data.
     */
    public void openGUI(Player player, GUIType type, Material block) {
        // A new session on every call resets page to 1 and clears any confirmation callbacks from
        // the previous screen.
        GUISession session = new GUISession(player.getUniqueId(), type);
        session.editingBlock = block;
        // Stored before the screen is built, so openBlockList already finds this session and can
        // record the page it shows.
        activeSessions.put(player.getUniqueId(), session);

        // An enum value without a case here, such as CONFIRMATION, still gets a session but opens
        // no inventory.
        switch (type) {
            case MAIN_MENU:
                openMainMenu(player);
                break;
            case BLOCK_LIST:
                openBlockList(player, 1);
                break;
            case BLOCK_EDIT:
                openBlockEdit(player, block);
                break;
            case PRESETS:
                openPresets(player);
                break;
            case PRESET_APPLY:
                openPresetApply(player, block);
                break;
            case SETTINGS:
                openSettings(player);
                break;
            case MODE_SELECT:
                openModeSelect(player, block);
                break;
            case DIRECTION_SELECT:
                openDirectionSelect(player, block);
                break;
        }
    }

    /**
     * Close a player's GUI.
     */
    public void closeGUI(Player player) {
        // Drops both the menu session and any pending chat prompt, so later clicks and chat lines
        // from this player are no longer handled here.
        activeSessions.remove(player.getUniqueId());
        cancelChatInput(player);
    }

    /**
     * Get a player's current session.
     */
    public GUISession getSession(UUID player) {
        // Null when the player has no menu session; every handler that needs one checks for that.
        return activeSessions.get(player);
    }

    /**
     * Check if a player has an open GUI.
     */
    public boolean hasOpenGUI(UUID player) {
        // True from any openGUI call until closeGUI or closeAllGUIs removes the entry, regardless
        // of whether an inventory is actually showing.
        return activeSessions.containsKey(player);
    }

    /**
     * Check if an inventory is one of our plugin GUIs.
     */
    public boolean isOurGUI(Inventory inventory) {
        // A null inventory is treated as not ours instead of failing on getHolder.
        if (inventory == null) return false;
        InventoryHolder holder = inventory.getHolder();
        // Menus are recognised by holder class alone, so titles can change freely without breaking
        // detection.
        return holder instanceof BouncePadHolder;
    }

    /**
     * Close all open GUIs.
     */
    public void closeAllGUIs() {
        // Iterates a copy of the keys so sessions removed while inventories close do not affect
        // which players the loop visits.
        for (UUID playerId : new HashSet<>(activeSessions.keySet())) {
            Player player = Bukkit.getPlayer(playerId);
            // Offline or unknown UUIDs are skipped; their sessions are still discarded by the
            // clear below.
            if (player != null && player.isOnline()) {
                player.closeInventory();
            }
        }
        // Clears both maps after the loop, so no session or prompt survives regardless of what
        // closing the inventories triggered.
        activeSessions.clear();
        awaitingInput.clear();
    }

    // ========== GUI CREATION HELPERS ==========

    private Inventory createGUI(GUIType type, int size, String title) {
        // The holder must exist before the inventory because createInventory takes it; the
        // inventory is then handed back so the holder can return it.
        BouncePadHolder holder = new BouncePadHolder(type);
        Inventory inv = Bukkit.createInventory(holder, size, Utils.colorize(title));
        holder.setInventory(inv);
        return inv;
    }

    /**
     * If the item has no meta, which Bukkit reports as null for air, the plain item is returned
     * without name or lore.
     */
    private ItemStack createButton(Material material, String name, List<String> lore) {
        ItemStack item = new ItemStack(material);
        ItemMeta meta = item.getItemMeta();
        if (meta != null) {
            meta.setDisplayName(Utils.colorize(name));
            meta.setLore(Utils.colorize(lore));
            item.setItemMeta(meta);
        }
        return item;
    }

    private ItemStack createToggle(String name, boolean enabled, List<String> lore) {
        // Lime dye for on and grey dye for off, so the state is visible without reading the lore.
        Material material = enabled ? Material.LIME_DYE : Material.GRAY_DYE;
        ItemStack item = new ItemStack(material);
        ItemMeta meta = item.getItemMeta();
        if (meta != null) {
            String status = enabled ? "&a✓" : "&c✗";
            meta.setDisplayName(Utils.colorize(name + " " + status));
            
            // The status line is always the first lore line, before the caller's own lines.
            List<String> fullLore = new ArrayList<>();
            fullLore.add(Utils.colorize("&7Status: " + (enabled ? "&aEnabled" : "&cDisabled")));
            fullLore.addAll(Utils.colorize(lore));
            
            meta.setLore(fullLore);
            item.setItemMeta(meta);
        }
        return item;
    }

    private ItemStack createFiller() {
        // Material comes from configuration on every call, so a config reload changes fillers on
        // the next screen opened.
        Material material = configManager.getFillerMaterial();
        ItemStack item = new ItemStack(material);
        ItemMeta meta = item.getItemMeta();
        if (meta != null) {
            // A single-space name so hovering the filler shows no item name.
            meta.setDisplayName(" ");
            item.setItemMeta(meta);
        }
        return item;
    }

    private void fillBackground(Inventory inventory) {
        // When filling is turned off in config, unused slots stay empty.
        if (!configManager.fillEmptySlots()) return;
        
        ItemStack filler = createFiller();
        // Covers every slot, so callers must fill before placing buttons or the filler would
        // overwrite them.
        for (int i = 0; i < inventory.getSize(); i++) {
            inventory.setItem(i, filler);
        }
    }

    private void playClickSound(Player player) {
        if (configManager.playGUISounds()) {
            String soundKey = configManager.getGUIClickSound();
            // An unknown sound key gives null and the click is silent instead of failing.
            Sound sound = Utils.soundFromString(soundKey);
            if (sound != null) {
                // Fixed volume 0.5 and pitch 1.0, played at the player's own position.
                player.playSound(player.getLocation(), sound, 0.5f, 1.0f);
            }
        }
    }

    // ========== MAIN MENU ==========

    /**
     * Open the main menu GUI.
     */
    public void openMainMenu(Player player) {
        // Six rows of nine slots; buttons go in slots 20, 22, 24, 30, 32, 49 and 53, the same
        // numbers handleMainMenuClick switches on.
        Inventory gui = createGUI(GUIType.MAIN_MENU, 54, "&8Bounce Pad Manager");

        fillBackground(gui);

        // Bounce Pads List
        gui.setItem(20, createButton(Material.CHEST,
                "&a&lBlock List",
                Arrays.asList(
                        "&7View and manage all",
                        "&7configured bounce blocks.",
                        "",
                        "&7Blocks: &e" + dataManager.getBlockCount(),
                        "",
                        "&eClick to open"
                )));

        // Add New Bounce Pad
        gui.setItem(22, createButton(Material.EMERALD,
                "&b&lAdd Block",
                Arrays.asList(
                        "&7Add a new bounce block",
                        "&7using commands.",
                        "",
                        "&7Use: &e/bp add <block> <velocity>",
                        "",
                        "&eClick for help"
                )));

        // Presets
        gui.setItem(24, createButton(Material.BOOK,
                "&6&lPresets",
                Arrays.asList(
                        "&7View and manage presets.",
                        "",
                        "&7Presets: &e" + dataManager.getPresetCount(),
                        "",
                        "&eClick to open"
                )));

        // Player Settings
        gui.setItem(30, createButton(Material.COMPARATOR,
                "&d&lYour Settings",
                Arrays.asList(
                        "&7Toggle your personal",
                        "&7bounce pad settings.",
                        "",
                        "&eClick to open"
                )));

        // Statistics
        gui.setItem(32, createButton(Material.PAPER,
                "&e&lStatistics",
                Arrays.asList(
                        "&7View bounce statistics.",
                        "",
                        "&7Total Bounces: &a" + dataManager.getTotalServerBounces(),
                        "&7Unique Players: &a" + dataManager.getUniquePlayerCount(),
                        "",
                        "&eClick for more"
                )));

        // Reload (admin only)
        if (player.hasPermission("bouncepad.reload")) {
            // Shown only with the reload permission; without it slot 49 keeps the filler, and the
            // click handler checks the permission again.
            gui.setItem(49, createButton(Material.REDSTONE,
                    "&c&lReload",
                    Arrays.asList(
                            "&7Reload all configurations.",
                            "",
                            "&eClick to reload"
                    )));
        }

        // Close button
        gui.setItem(53, createButton(Material.BARRIER,
                "&c&lClose",
                Collections.singletonList("&7Click to close menu")));

        // The inventory is opened first, then the click sound plays; every open method ends in
        // this order.
        player.openInventory(gui);
        playClickSound(player);
    }

    // ========== BLOCK LIST ==========

    /**
     * Open the block list GUI.
     */
    public void openBlockList(Player player, int page) {
        // May be null when this is reached without a session; the page is then just not
        // remembered.
        GUISession session = getSession(player.getUniqueId());

        // Copied into a list so blocks can be picked by index for the current page.
        List<BounceBlock> blockList = new ArrayList<>(dataManager.getAllBlocks());

        int itemsPerPage = 45;
        // Forty-five blocks per page with at least one page; for example 100 blocks give ceil(100
        // / 45) = 3 pages, and 0 blocks still give 1.
        int totalPages = Math.max(1, (int) Math.ceil((double) blockList.size() / itemsPerPage));
        // Out-of-range requests are pulled into range: with 3 pages, page 5 becomes 3 and page 0
        // becomes 1.
        page = Math.max(1, Math.min(page, totalPages));

        // Remember the page actually shown
        if (session != null) {
            session.page = page;
        }

        // The title shows the clamped page and the total, for example Page 3/3.
        Inventory gui = createGUI(GUIType.BLOCK_LIST, 54,
                "&8Bounce Blocks &7- Page " + page + "/" + totalPages);

        // Bottom row for navigation
        for (int i = 45; i < 54; i++) {
            // The bottom row always gets filler, even when fillEmptySlots is off, while the 45
            // block slots above it are never filled.
            gui.setItem(i, createFiller());
        }

        // Add block items
        int startIndex = (page - 1) * itemsPerPage;
        int endIndex = Math.min(startIndex + itemsPerPage, blockList.size());

        for (int i = startIndex; i < endIndex; i++) {
            BounceBlock block = blockList.get(i);
            // Maps the list index to slots 0 to 44, the only slots handleBlockListClick treats as
            // blocks.
            int displaySlot = i - startIndex;
            gui.setItem(displaySlot, createBlockItem(block));
        }

        // Navigation
        if (page > 1) {
            // On the first page slot 45 keeps its filler; clicking it still asks for page 0, which
            // the clamp turns into page 1 again.
            gui.setItem(45, createButton(Material.ARROW,
                    "&e← Previous Page",
                    Collections.singletonList("&7Go to page " + (page - 1))));
        }

        // Slot 49 is the back button on every page.
        gui.setItem(49, createButton(Material.OAK_DOOR,
                "&7← Back",
                Collections.singletonList("&7Return to main menu")));

        // On the last page slot 53 stays filler; clicking it asks for a page past the end, which
        // the clamp turns into the last page.
        if (page < totalPages) {
            gui.setItem(53, createButton(Material.ARROW,
                    "&eNext Page →",
                    Collections.singletonList("&7Go to page " + (page + 1))));
        }

        player.openInventory(gui);
        playClickSound(player);
    }

    private ItemStack createBlockItem(BounceBlock block) {
        // The icon is the configured block's own material, which is how handleBlockListClick later
        // finds the block from the clicked item.
        ItemStack item = new ItemStack(block.getMaterial());
        ItemMeta meta = item.getItemMeta();
        if (meta != null) {
            meta.setDisplayName(Utils.colorize("&e&l" + Utils.getMaterialName(block.getMaterial())));
            
            List<String> lore = new ArrayList<>();
            lore.add(Utils.colorize("&7Velocity: &a" + Utils.formatNumber(block.getVerticalVelocity())));
            lore.add(Utils.colorize("&7Mode: &e" + block.getMode().getDisplayName()));
            lore.add(Utils.colorize("&7Status: " + (block.isEnabled() ? "&aEnabled" : "&cDisabled")));
            lore.add("");
            lore.add(Utils.colorize("&eClick to edit"));
            
            meta.setLore(lore);
            item.setItemMeta(meta);
        }
        return item;
    }

    // ========== BLOCK EDIT ==========

    /**
     * Open the block edit GUI.
     */
    public void openBlockEdit(Player player, Material block) {
        // A null block sends the internal-error message and opens nothing.
        if (block == null) {
            player.sendMessage(configManager.getMessage("errors.internal-error"));
            return;
        }

        // A block with no configuration shows the not-found message instead of an editor.
        BounceBlock bounceBlock = dataManager.getBlock(block);
        if (bounceBlock == null) {
            player.sendMessage(configManager.getMessage("commands.info.not-found",
                "block", Utils.getMaterialName(block)));
            return;
        }

        // The title names the block, but the block actually edited is the session's editingBlock.
        Inventory gui = createGUI(GUIType.BLOCK_EDIT, 54,
                "&8Editing: " + Utils.getMaterialName(block));

        fillBackground(gui);

        // Block info header
        gui.setItem(4, createButton(block,
                "&e&l" + Utils.getMaterialName(block),
                Arrays.asList(
                        "&7Status: " + (bounceBlock.isEnabled() ? "&aEnabled" : "&cDisabled"),
                        "&7Mode: &e" + bounceBlock.getMode().getDisplayName(),
                        "&7Direction: &e" + bounceBlock.getDirectionMode().getDisplayName(),
                        "&7Triggers: &e" + bounceBlock.getTriggersDisplay(),
                        "",
                        "&7Click settings below to edit"
                )));

        // Velocity settings
        gui.setItem(19, createButton(Material.FEATHER,
                "&a&lVertical Velocity",
                Arrays.asList(
                        "&7Current: &a" + Utils.formatNumber(bounceBlock.getVerticalVelocity()),
                        "",
                        "&aLeft-click: &7+0.5",
                        "&cRight-click: &7-0.5",
                        "&eShift-click: &7Enter exact value"
                )));

        // Slots 19 to 25, 29, 31, 33, 38 to 41, 44 and 45 must match the cases in
        // handleBlockEditClick; slots 4 and 37 only show information and have no click case.
        gui.setItem(20, createButton(Material.ARROW,
                "&b&lHorizontal Velocity",
                Arrays.asList(
                        "&7Current: &b" + Utils.formatNumber(bounceBlock.getHorizontalVelocity()),
                        "",
                        "&aLeft-click: &7+0.5",
                        "&cRight-click: &7-0.5",
                        "&eShift-click: &7Enter exact value"
                )));

        // Mode selection
        gui.setItem(21, createButton(Material.LEVER,
                "&6&lActivation Mode",
                Arrays.asList(
                        "&7Current: &6" + bounceBlock.getMode().getDisplayName(),
                        "",
                        "&eClick to change"
                )));

        // Direction mode
        gui.setItem(22, createButton(Material.COMPASS,
                "&d&lDirection Mode",
                Arrays.asList(
                        "&7Current: &d" + bounceBlock.getDirectionMode().getDisplayName(),
                        "",
                        "&eClick to change"
                )));

        // Cooldown
        gui.setItem(23, createButton(Material.CLOCK,
                "&e&lCooldown",
                Arrays.asList(
                        "&7Current: &e" + (bounceBlock.getCooldownMs() > 0 ? bounceBlock.getCooldownMs() + "ms" : "None"),
                        "",
                        "&aLeft-click: &7+500ms",
                        "&cRight-click: &7-500ms",
                        "&eShift-click: &7Enter exact value"
                )));

        // Sound setting
        String soundDisplay = (bounceBlock.getSound() != null && !bounceBlock.getSound().isEmpty()) 
            ? bounceBlock.getSound() : "None";
        // An empty sound string is how none is stored, so both null and empty are shown as None.
        gui.setItem(24, createButton(Material.NOTE_BLOCK,
                "&a&lSound",
                Arrays.asList(
                        "&7Current: &a" + soundDisplay,
                        "",
                        "&eClick to enter sound name",
                        "&7Type 'none' to disable"
                )));

        // Particle setting
        String particleDisplay = (bounceBlock.getParticle() != null && !bounceBlock.getParticle().isEmpty())
            ? bounceBlock.getParticle() : "None";
        // Same display rule as sound: null or empty means None.
        gui.setItem(25, createButton(Material.BLAZE_POWDER,
                "&b&lParticle",
                Arrays.asList(
                        "&7Current: &b" + particleDisplay,
                        "",
                        "&eClick to enter particle name",
                        "&7Type 'none' to disable"
                )));

        // Toggle settings
        gui.setItem(29, createToggle("&c&lFall Damage Protection", bounceBlock.hasFallDamageProtection(),
                Arrays.asList(
                        "&7Prevents fall damage after bounce.",
                        "",
                        "&eClick to toggle"
                )));

        // Slot 31 flips the block's enabled flag; the header in slot 4 shows the same flag as
        // text.
        gui.setItem(31, createToggle("&a&lEnabled", bounceBlock.isEnabled(),
                Arrays.asList(
                        "&7Enable or disable this bounce block.",
                        "",
                        "&eClick to toggle"
                )));

        // Presets quick access
        gui.setItem(33, createButton(Material.BOOK,
                "&6&lApply Preset",
                Arrays.asList(
                        "&7Apply a preset to this block.",
                        "",
                        "&eClick to select preset"
                )));

        // Trigger Settings Section
        gui.setItem(37, createButton(Material.REDSTONE_TORCH,
                "&c&lTrigger Settings",
                Arrays.asList(
                        "&7Configure when this block bounces.",
                        "&7Active: &e" + bounceBlock.getTriggersDisplay(),
                        "",
                        "&7At least one must be enabled!"
                )));

        // Slots 38 to 41 each flip one trigger flag; slot 37 above shows their combined display
        // text.
        gui.setItem(38, createToggle("&6&lOn Fall/Land", bounceBlock.isTriggerOnFall(),
                Arrays.asList(
                        "&7Bounce when player falls/lands",
                        "&7onto this block from above.",
                        "",
                        "&eClick to toggle"
                )));

        gui.setItem(39, createToggle("&a&lOn Walk", bounceBlock.isTriggerOnWalk(),
                Arrays.asList(
                        "&7Bounce when player walks onto",
                        "&7this block from adjacent block.",
                        "",
                        "&eClick to toggle"
                )));

        gui.setItem(40, createToggle("&b&lOn Stand", bounceBlock.isTriggerOnStand(),
                Arrays.asList(
                        "&7Bounce repeatedly while player",
                        "&7stands still on this block.",
                        "",
                        "&eClick to toggle"
                )));

        gui.setItem(41, createToggle("&d&lOn Jump", bounceBlock.isTriggerOnJump(),
                Arrays.asList(
                        "&7Bounce when player jumps while",
                        "&7standing on this block.",
                        "",
                        "&eClick to toggle"
                )));

        // Delete button
        gui.setItem(44, createButton(Material.TNT,
                "&c&lDelete",
                Arrays.asList(
                        "&7Remove this bounce block.",
                        "",
                        "&cClick to delete"
                )));

        // Back button
        gui.setItem(45, createButton(Material.OAK_DOOR,
                "&7← Back",
                Collections.singletonList("&7Return to block list")));

        // Both this method and saveAndRefresh open the editor this way; when called from
        // saveAndRefresh it replaces the editor already showing.
        player.openInventory(gui);
        playClickSound(player);
    }

    // ========== PRESETS ==========

    /**
     * Open the presets GUI.
     */
    public void openPresets(Player player) {
        // The click handler for this screen only acts on the back button in slot 49.
        Inventory gui = createGUI(GUIType.PRESETS, 54, "&8Presets");

        fillBackground(gui);

        // Built-in presets first, then custom ones
        Set<String> builtInPresets = dataManager.getBuiltInPresetNames();
        // Built-in presets are placed first, then custom ones continue from the same running slot.
        Set<String> customPresets = dataManager.getCustomPresetNames();

        // Presets fill the inner seven columns of rows two to five, skipping the border: 10 to 16,
        // 19 to 25, 28 to 34 and 37 to 43, which is 28 slots in all.
        int slot = 10;
        for (String presetName : builtInPresets) {
            // Checked before the skip, so after slot 43 is used the next value, 44, ends the loop
            // and the bottom row stays free.
            if (slot >= 44) break; // Leave row for navigation
            // Landing on a right-border slot jumps two ahead to the next row's first inner slot,
            // for example 17 to 19.
            if (slot == 17 || slot == 26 || slot == 35) {
                slot += 2; // Skip border columns
            }

            // A name whose preset cannot be loaded is skipped without using up a slot.
            BounceBlock preset = dataManager.getPreset(presetName);
            if (preset != null) {
                gui.setItem(slot, createButton(Material.ENCHANTED_BOOK,
                        "&6&l" + Utils.capitalize(presetName.replace("_", " ")),
                        Arrays.asList(
                                "&7&o(Built-in preset)",
                                "",
                                "&7Velocity: &e" + Utils.formatNumber(preset.getVerticalVelocity()),
                                "&7Horizontal: &e" + Utils.formatNumber(preset.getHorizontalVelocity()),
                                "&7Sound: &e" + (preset.getSound() != null ? preset.getSound() : "None"),
                                "",
                                "&eClick to view details"
                        )));
                // Advanced only when an item was placed, so skipped presets leave no gaps.
                slot++;
            }
        }

        // Custom presets
        for (String presetName : customPresets) {
            // Same bound as the built-in loop; once 28 slots are used, any further custom presets
            // are not shown.
            if (slot >= 44) break;
            // Same border skip as above.
            if (slot == 17 || slot == 26 || slot == 35) {
                slot += 2;
            }

            // Missing presets are skipped here as well.
            BounceBlock preset = dataManager.getPreset(presetName);
            if (preset != null) {
                gui.setItem(slot, createButton(Material.BOOK,
                        "&a&l" + Utils.capitalize(presetName.replace("_", " ")),
                        Arrays.asList(
                                "&7&o(Custom preset)",
                                "",
                                "&7Velocity: &e" + Utils.formatNumber(preset.getVerticalVelocity()),
                                "&7Horizontal: &e" + Utils.formatNumber(preset.getHorizontalVelocity()),
                                "",
                                "&eLeft-click: Apply",
                                "&cRight-click: Delete"
                        )));
                // Shares the running slot with the built-in loop.
                slot++;
            }
        }

        // Back button
        gui.setItem(49, createButton(Material.OAK_DOOR,
                "&7← Back",
                Collections.singletonList("&7Return to main menu")));

        player.openInventory(gui);
        playClickSound(player);
    }

    /**
     * Open the preset apply GUI for a specific block.
     */
    public void openPresetApply(Player player, Material block) {
        // The block is passed in by openGUI, and the same block is kept on the session as
        // editingBlock for the click handler.
        Inventory gui = createGUI(GUIType.PRESET_APPLY, 54,
                "&8Apply Preset to " + Utils.getMaterialName(block));

        fillBackground(gui);

        // Show all presets
        Set<String> allPresets = dataManager.getPresetNames();
        // Same slot walk as openPresets: 28 inner slots from 10 to 43, skipping the border
        // columns.
        int slot = 10;

        // Built-in and custom presets come from one name set here, in that set's iteration order.
        for (String presetName : allPresets) {
            if (slot >= 44) break;
            if (slot == 17 || slot == 26 || slot == 35) {
                slot += 2;
            }

            BounceBlock preset = dataManager.getPreset(presetName);
            if (preset != null) {
                // The book type only marks built-in versus custom; the click handler accepts both
                // kinds.
                boolean isBuiltIn = dataManager.isBuiltInPreset(presetName);
                // The display name is the capitalised preset name with underscores turned into
                // spaces; handlePresetApplyClick reverses this to find the preset, so the two must
                // stay in step.
                gui.setItem(slot, createButton(
                        isBuiltIn ? Material.ENCHANTED_BOOK : Material.BOOK,
                        "&e&l" + Utils.capitalize(presetName.replace("_", " ")),
                        Arrays.asList(
                                "&7Velocity: &e" + Utils.formatNumber(preset.getVerticalVelocity()),
                                "&7Horizontal: &e" + Utils.formatNumber(preset.getHorizontalVelocity()),
                                "",
                                "&aClick to apply"
                        )));
                // Moves on only after a preset is placed.
                slot++;
            }
        }

        // Back button
        gui.setItem(49, createButton(Material.OAK_DOOR,
                "&7← Back",
                Collections.singletonList("&7Return to block edit")));

        player.openInventory(gui);
        playClickSound(player);
    }

    // ========== SETTINGS ==========

    /**
     * Open the player settings GUI.
     */
    public void openSettings(Player player) {
        // All three toggles and the bounce count are read for this player at the moment the screen
        // is built.
        UUID playerId = player.getUniqueId();
        // Four rows of nine slots; toggles at 11, 13 and 15, statistics at 22 and back at 31,
        // matching handleSettingsClick.
        Inventory gui = createGUI(GUIType.SETTINGS, 36, "&8Your Settings");

        fillBackground(gui);

        // Bouncing toggle
        gui.setItem(11, createToggle("&a&lBouncing",
                dataManager.isBouncingEnabled(playerId),
                Arrays.asList(
                        "&7Enable or disable bounce pads",
                        "&7for yourself.",
                        "",
                        "&eClick to toggle"
                )));

        // Sounds toggle
        gui.setItem(13, createToggle("&b&lSounds",
                dataManager.isSoundsEnabled(playerId),
                Arrays.asList(
                        "&7Enable or disable bounce",
                        "&7sound effects.",
                        "",
                        "&eClick to toggle"
                )));

        // Particles toggle
        gui.setItem(15, createToggle("&d&lParticles",
                dataManager.isParticlesEnabled(playerId),
                Arrays.asList(
                        "&7Enable or disable bounce",
                        "&7particle effects.",
                        "",
                        "&eClick to toggle"
                )));

        // Statistics
        gui.setItem(22, createButton(Material.PAPER,
                "&e&lYour Statistics",
                Arrays.asList(
                        "&7Total Bounces: &a" + dataManager.getPlayerBounces(playerId),
                        "",
                        "&7Keep bouncing!"
                )));

        // Back button
        gui.setItem(31, createButton(Material.OAK_DOOR,
                "&7← Back",
                Collections.singletonList("&7Return to main menu")));

        player.openInventory(gui);
        playClickSound(player);
    }

    // ========== MODE SELECT ==========

    /**
     * Open the mode selection GUI.
     */
    public void openModeSelect(Player player, Material block) {
        // Three rows; the three modes sit at slots 11, 13 and 15 and back at 22, matching
        // handleModeSelectClick.
        Inventory gui = createGUI(GUIType.MODE_SELECT, 27, "&8Select Mode");

        fillBackground(gui);

        // When the block is not configured, DIRECT is shown as selected; the click handler then
        // refuses to act because it finds no block.
        BounceBlock bounceBlock = dataManager.getBlock(block);
        // The selected mode's button is lime wool and the others white wool.
        ActivationMode currentMode = bounceBlock != null ? bounceBlock.getMode() : ActivationMode.DIRECT;

        // Direct mode
        gui.setItem(11, createButton(
                currentMode == ActivationMode.DIRECT ? Material.LIME_WOOL : Material.WHITE_WOOL,
                "&a&lDirect",
                Arrays.asList(
                        "&7Step directly on block to bounce.",
                        "",
                        currentMode == ActivationMode.DIRECT ? "&a✓ Currently selected" : "&eClick to select"
                )));

        // Pressure Plate mode
        gui.setItem(13, createButton(
                currentMode == ActivationMode.PRESSURE_PLATE ? Material.LIME_WOOL : Material.WHITE_WOOL,
                "&6&lPressure Plate",
                Arrays.asList(
                        "&7Requires pressure plate on top",
                        "&7of the block to bounce.",
                        "",
                        currentMode == ActivationMode.PRESSURE_PLATE ? "&a✓ Currently selected" : "&eClick to select"
                )));

        // Hybrid mode
        gui.setItem(15, createButton(
                currentMode == ActivationMode.HYBRID ? Material.LIME_WOOL : Material.WHITE_WOOL,
                "&b&lHybrid",
                Arrays.asList(
                        "&7Both direct stepping and",
                        "&7pressure plates work.",
                        "",
                        currentMode == ActivationMode.HYBRID ? "&a✓ Currently selected" : "&eClick to select"
                )));

        // Back button
        gui.setItem(22, createButton(Material.OAK_DOOR,
                "&7← Back",
                Collections.singletonList("&7Return to block edit")));

        player.openInventory(gui);
        playClickSound(player);
    }

    // ========== DIRECTION SELECT ==========

    /**
     * Open the direction mode selection GUI.
     */
    public void openDirectionSelect(Player player, Material block) {
        // Four rows, with the modes in row two and back at slot 31.
        Inventory gui = createGUI(GUIType.DIRECTION_SELECT, 36, "&8Select Direction Mode");

        fillBackground(gui);

        // When the block is not configured, VERTICAL_ONLY is marked as selected.
        BounceBlock bounceBlock = dataManager.getBlock(block);
        BounceBlock.DirectionMode currentMode = bounceBlock != null ? 
                bounceBlock.getDirectionMode() : BounceBlock.DirectionMode.VERTICAL_ONLY;

        // Modes are placed in enum declaration order, so the first mode goes to slot 10, the
        // second to 11, and so on.
        BounceBlock.DirectionMode[] modes = BounceBlock.DirectionMode.values();
        // handleDirectionSelectClick uses the same slot array and enum order to map a click back
        // to a mode; the two must change together.
        int[] slots = {10, 11, 12, 13, 14};

        // Bounded by both arrays, so with more than five modes the extra ones are not shown, and
        // with fewer the spare slots keep filler.
        for (int i = 0; i < modes.length && i < slots.length; i++) {
            BounceBlock.DirectionMode mode = modes[i];
            boolean selected = mode == currentMode;

            gui.setItem(slots[i], createButton(
                    selected ? Material.LIME_WOOL : Material.WHITE_WOOL,
                    "&e&l" + mode.getDisplayName(),
                    Arrays.asList(
                            "&7" + getDirectionDescription(mode),
                            "",
                            selected ? "&a✓ Currently selected" : "&eClick to select"
                    )));
        }

        // Back button
        gui.setItem(31, createButton(Material.OAK_DOOR,
                "&7← Back",
                Collections.singletonList("&7Return to block edit")));

        player.openInventory(gui);
        playClickSound(player);
    }

    /**
     * Only supplies the lore text for each mode's button; it has no effect on how bouncing works.
     */
    private String getDirectionDescription(BounceBlock.DirectionMode mode) {
        switch (mode) {
            case VERTICAL_ONLY:
                return "Straight up bounce";
            case PLAYER_FACING:
                return "Launch in look direction";
            case PLAYER_FACING_HORIZONTAL:
                return "Look direction (horizontal only)";
            case FIXED_DIRECTION:
                return "Always same direction";
            case AWAY_FROM_CENTER:
                return "Away from block center";
            // Any mode without a case here gets an empty description line.
            default:
                return "";
        }
    }

    // ========== CONFIRMATION ==========

    /**
     * Open a confirmation dialog.
     */
    public void openConfirmation(Player player, String message, Runnable onConfirm, Runnable onCancel) {
        // The callbacks are kept on the player's current session, which now describes this
        // screen so that handleClick routes its clicks here. When there is no session they are
        // not stored anywhere.
        GUISession session = getSession(player.getUniqueId());
        if (session != null) {
            session.type = GUIType.CONFIRMATION;
            session.onConfirm = onConfirm;
            session.onCancel = onCancel;
        }

        // The given message appears both in the title and as the name of the paper item in slot
        // 13.
        Inventory gui = createGUI(GUIType.CONFIRMATION, 27, "&8Confirm: " + message);

        fillBackground(gui);

        // Confirm button
        gui.setItem(11, createButton(Material.LIME_WOOL,
                "&a&lConfirm",
                Arrays.asList(
                        "&7Click to confirm this action.",
                        "",
                        "&a✓ Yes, proceed"
                )));

        // Message display
        gui.setItem(13, createButton(Material.PAPER,
                "&e&l" + message,
                Arrays.asList(
                        "&7Are you sure you want to",
                        "&7proceed with this action?",
                        "",
                        "&cThis cannot be undone!"
                )));

        // Cancel button
        gui.setItem(15, createButton(Material.RED_WOOL,
                "&c&lCancel",
                Arrays.asList(
                        "&7Click to cancel this action.",
                        "",
                        "&c✗ No, go back"
                )));

        // Slots 11 and 15 are the only ones handleConfirmationClick acts on.
        player.openInventory(gui);
        playClickSound(player);
    }
    // ========== CLICK HANDLING ==========

    /**
     * Handle a click in a GUI.
     * @return true if the click was handled
     */
    public boolean handleClick(Player player, int slot, ClickType clickType, ItemStack clickedItem) {
        // Without a session the click is reported as not handled.
        GUISession session = getSession(player.getUniqueId());
        if (session == null) return false;

        // Routes by the session's type, not by the inventory holder, so a confirmation opened over
        // the editor sends clicks to the confirmation handler.
        switch (session.type) {
            case MAIN_MENU:
                return handleMainMenuClick(player, slot);
            case BLOCK_LIST:
                return handleBlockListClick(player, slot, clickType, clickedItem);
            case BLOCK_EDIT:
                return handleBlockEditClick(player, slot, clickType);
            case PRESETS:
                return handlePresetsClick(player, slot, clickType, clickedItem);
            case PRESET_APPLY:
                return handlePresetApplyClick(player, slot, clickedItem);
            case SETTINGS:
                return handleSettingsClick(player, slot);
            case CONFIRMATION:
                return handleConfirmationClick(player, slot);
            case MODE_SELECT:
                return handleModeSelectClick(player, slot);
            case DIRECTION_SELECT:
                return handleDirectionSelectClick(player, slot);
            default:
                return false;
        }
    }

    /**
     * Slot numbers must match those placed by openMainMenu; any other slot returns false.
     */
    private boolean handleMainMenuClick(Player player, int slot) {
        switch (slot) {
            case 20: // Block List
                // Opening through openGUI gives the list a fresh session that starts on page 1.
                openGUI(player, GUIType.BLOCK_LIST);
                return true;
            case 22: // Add New
                player.closeInventory();
                // Blocks are added by command, so this closes the menu and sends the settings list
                // message instead of opening another screen.
                player.sendMessage(configManager.getMessage("commands.set.settings-list"));
                return true;
            case 24: // Presets
                openGUI(player, GUIType.PRESETS);
                return true;
            case 30: // Settings
                openGUI(player, GUIType.SETTINGS);
                return true;
            case 32: // Statistics
                player.closeInventory();
                // Runs the command as the player, so the command's own permission checks still
                // apply.
                Bukkit.dispatchCommand(player, "bouncepad stats");
                return true;
            case 49: // Reload
                // Checked again because slot 49 holds filler for players without the permission;
                // the click is still reported as handled so nothing else acts on it.
                if (player.hasPermission("bouncepad.reload")) {
                    player.closeInventory();
                    Bukkit.dispatchCommand(player, "bouncepad reload");
                }
                return true;
            case 53: // Close
                player.closeInventory();
                return true;
        }
        // Filler and empty slots are left unhandled.
        return false;
    }

    private boolean handleBlockListClick(Player player, int slot, ClickType clickType, ItemStack clickedItem) {
        // The page stored on the session is the base for the previous and next buttons.
        GUISession session = getSession(player.getUniqueId());
        if (session == null) return false;

        // On the first page slot 45 holds filler; page 0 is then clamped back to 1 and the same
        // page reopens.
        if (slot == 45) { // Previous page
            openBlockList(player, session.page - 1);
            return true;
        }

        if (slot == 49) { // Back
            openGUI(player, GUIType.MAIN_MENU);
            return true;
        }

        // On the last page slot 53 is filler; the page beyond the end is clamped back and the same
        // page reopens.
        if (slot == 53) { // Next page
            openBlockList(player, session.page + 1);
            return true;
        }

        // Only the 45 block slots count, so a bottom-row filler whose material is also a
        // configured block never opens an editor.
        if (slot < 45 && clickedItem != null && !clickedItem.getType().isAir()) {
            Material material = clickedItem.getType();
            // The clicked item's material is the lookup key; an unconfigured material leaves the
            // click unhandled.
            if (dataManager.hasBlock(material)) {
                openGUI(player, GUIType.BLOCK_EDIT, material);
                return true;
            }
        }

        return false;
    }

    private boolean handleBlockEditClick(Player player, int slot, ClickType clickType) {
        GUISession session = getSession(player.getUniqueId());
        if (session == null) return false;

        // The block chosen when the editor was opened through openGUI; every case below acts on
        // it.
        Material block = session.editingBlock;
        // If the block was removed in the meantime the click is not handled.
        BounceBlock bounceBlock = dataManager.getBlock(block);
        if (bounceBlock == null) return false;

        switch (slot) {
            case 19: // Vertical velocity
                // Shift-clicks ask for an exact value in chat; any other click adjusts by a fixed
                // step.
                if (clickType.isShiftClick()) {
                    awaitChatInput(player, "velocity", block, GUIType.BLOCK_EDIT, input -> {
                        try {
                            // Text that is not a number is answered with the invalid-value
                            // message.
                            double value = Double.parseDouble(input);
                            // Typed values keep the clicks' lower bound of 0.1 and must be finite.
                            if (!(value >= 0.1) || Double.isInfinite(value)) throw new NumberFormatException(input);
                            // The lambda keeps the BounceBlock looked up at click time, so the
                            // typed value goes to that same object.
                            bounceBlock.setVerticalVelocity(value);
                            // The reply confirms the value, and handleChatInput reopens the editor
                            // a few ticks later.
                            saveAndNotify(player, block, "velocity", String.valueOf(value));
                        } catch (NumberFormatException e) {
                            player.sendMessage(configManager.getMessage("commands.set.invalid-value",
                                "setting", "velocity", "value", input));
                        }
                    });
                } else {
                    // Only a plain left-click adds 0.5; every other non-shift click, right-click
                    // included, subtracts 0.5.
                    double change = clickType == ClickType.LEFT ? 0.5 : -0.5;
                    // Never drops below 0.1: for example 0.4 with a right-click gives -0.1, which
                    // is raised to 0.1.
                    bounceBlock.setVerticalVelocity(Math.max(0.1, bounceBlock.getVerticalVelocity() + change));
                    saveAndRefresh(player, block);
                }
                return true;

            case 20: // Horizontal velocity
                if (clickType.isShiftClick()) {
                    awaitChatInput(player, "horizontal", block, GUIType.BLOCK_EDIT, input -> {
                        try {
                            // Parsed the same way as the vertical value, with 0 as the lower
                            // bound.
                            double value = Double.parseDouble(input);
                            // Typed values keep the clicks' lower bound of 0 and must be finite.
                            if (!(value >= 0) || Double.isInfinite(value)) throw new NumberFormatException(input);
                            // Same captured block object as the vertical case.
                            bounceBlock.setHorizontalVelocity(value);
                            saveAndNotify(player, block, "horizontal", String.valueOf(value));
                        } catch (NumberFormatException e) {
                            player.sendMessage(configManager.getMessage("commands.set.invalid-value",
                                "setting", "horizontal", "value", input));
                        }
                    });
                } else {
                    double change = clickType == ClickType.LEFT ? 0.5 : -0.5;
                    // Floors at 0: for example 0.3 with a right-click gives -0.2, stored as 0.
                    bounceBlock.setHorizontalVelocity(Math.max(0, bounceBlock.getHorizontalVelocity() + change));
                    saveAndRefresh(player, block);
                }
                return true;

            case 21: // Mode
                // Opened through openGUI, so the new session carries the block as editingBlock for
                // handleModeSelectClick.
                openGUI(player, GUIType.MODE_SELECT, block);
                return true;

            case 22: // Direction mode
                // Same as the mode case, for the direction screen.
                openGUI(player, GUIType.DIRECTION_SELECT, block);
                return true;

            case 23: // Cooldown
                if (clickType.isShiftClick()) {
                    awaitChatInput(player, "cooldown", block, GUIType.BLOCK_EDIT, input -> {
                        try {
                            // parseLong accepts only whole numbers, so input like 1.5 gives the
                            // invalid-value message.
                            long value = Long.parseLong(input);
                            // A negative number is stored as 0.
                            bounceBlock.setCooldownMs(Math.max(0, value));
                            saveAndNotify(player, block, "cooldown", value + "ms");
                        } catch (NumberFormatException e) {
                            player.sendMessage(configManager.getMessage("commands.set.invalid-value",
                                "setting", "cooldown", "value", input));
                        }
                    });
                } else {
                    // Left-click adds 500 ms and any other non-shift click subtracts 500 ms.
                    long change = clickType == ClickType.LEFT ? 500 : -500;
                    // Floors at 0: for example 300 ms with a right-click gives -200, stored as 0,
                    // which the editor then shows as None.
                    bounceBlock.setCooldownMs(Math.max(0, bounceBlock.getCooldownMs() + change));
                    saveAndRefresh(player, block);
                }
                return true;

            case 24: // Sound
                awaitChatInput(player, "sound", block, GUIType.BLOCK_EDIT, input -> {
                    // The word none, in any case, turns sound off; any other text is upper-cased
                    // and must pass the sound check.
                    if (input.equalsIgnoreCase("none") || Utils.isValidSound(input.toUpperCase())) {
                        // None is stored as an empty string, which openBlockEdit shows as None.
                        bounceBlock.setSound(input.equalsIgnoreCase("none") ? "" : input.toUpperCase());
                        // The confirmation message echoes the text exactly as the player typed it.
                        saveAndNotify(player, block, "sound", input);
                    } else {
                        player.sendMessage(configManager.getMessage("commands.set.invalid-value",
                            "setting", "sound", "value", input));
                    }
                });
                return true;

            case 25: // Particle
                awaitChatInput(player, "particle", block, GUIType.BLOCK_EDIT, input -> {
                    // Same rule as sound: none in any case turns it off, other names are
                    // upper-cased and checked.
                    if (input.equalsIgnoreCase("none") || Utils.isValidParticle(input.toUpperCase())) {
                        // None is stored as an empty string here as well.
                        bounceBlock.setParticle(input.equalsIgnoreCase("none") ? "" : input.toUpperCase());
                        saveAndNotify(player, block, "particle", input);
                    } else {
                        player.sendMessage(configManager.getMessage("commands.set.invalid-value",
                            "setting", "particle", "value", input));
                    }
                });
                return true;

            case 29: // Fall damage protection
                // Each toggle flips the current flag, then saves and redraws the editor with the
                // new state.
                bounceBlock.setFallDamageProtection(!bounceBlock.hasFallDamageProtection());
                saveAndRefresh(player, block);
                return true;

            case 31: // Enabled
                // Flips the enabled flag, then saves and redraws the editor.
                bounceBlock.setEnabled(!bounceBlock.isEnabled());
                saveAndRefresh(player, block);
                return true;

            case 33: // Presets
                // Opened through openGUI, so the preset screen's session carries the block.
                openGUI(player, GUIType.PRESET_APPLY, block);
                return true;

            case 38: // Trigger on fall/land
                // Each trigger case flips one flag independently of the other three.
                bounceBlock.setTriggerOnFall(!bounceBlock.isTriggerOnFall());
                saveAndRefresh(player, block);
                return true;

            case 39: // Trigger on walk
                // Flips the walk trigger only.
                bounceBlock.setTriggerOnWalk(!bounceBlock.isTriggerOnWalk());
                saveAndRefresh(player, block);
                return true;

            case 40: // Trigger on stand
                // Flips the stand trigger only.
                bounceBlock.setTriggerOnStand(!bounceBlock.isTriggerOnStand());
                saveAndRefresh(player, block);
                return true;

            case 41: // Trigger on jump
                // Flips the jump trigger only.
                bounceBlock.setTriggerOnJump(!bounceBlock.isTriggerOnJump());
                saveAndRefresh(player, block);
                return true;

            case 44: // Delete
                // Nothing is removed yet; openConfirmation turns the current session into a
                // confirmation holding both callbacks.
                openConfirmation(player, "Delete " + Utils.getMaterialName(block),
                        () -> {
                            // Runs only when the player clicks confirm, and removes the block
                            // captured at the time the delete was clicked.
                            dataManager.removeBlock(block);
                            saveChanges();
                            player.sendMessage(configManager.getMessage("commands.remove.success",
                                "block", Utils.getMaterialName(block)));
                            // Opened through openGUI, which also replaces the confirmation
                            // session.
                            openGUI(player, GUIType.BLOCK_LIST);
                        },
                        () -> openGUI(player, GUIType.BLOCK_EDIT, block));
                // Cancelling reopens the editor for the same block.
                return true;

            case 45: // Back
                openGUI(player, GUIType.BLOCK_LIST);
                return true;
        }

        return false;
    }

    private boolean handlePresetsClick(Player player, int slot, ClickType clickType, ItemStack clickedItem) {
        // Only the back button is handled on this screen; clicks on preset books return false.
        if (slot == 49) { // Back
            openGUI(player, GUIType.MAIN_MENU);
            return true;
        }
        return false;
    }

    private boolean handlePresetApplyClick(Player player, int slot, ItemStack clickedItem) {
        // The session supplies the block the preset is applied to.
        GUISession session = getSession(player.getUniqueId());
        if (session == null) return false;

        if (slot == 49) { // Back
            // Goes back to the editor of the same block through a fresh session.
            openGUI(player, GUIType.BLOCK_EDIT, session.editingBlock);
            return true;
        }

        // Only book or enchanted-book items are presets; fillers and the back button are not.
        if (clickedItem != null && (clickedItem.getType() == Material.BOOK || clickedItem.getType() == Material.ENCHANTED_BOOK)) {
            // Extract preset name from display name
            if (clickedItem.hasItemMeta() && clickedItem.getItemMeta().hasDisplayName()) {
                String displayName = clickedItem.getItemMeta().getDisplayName();
                // Reverses the button's name format: for example, stripped text Super Jump becomes
                // super_jump.
                String presetName = Utils.stripColor(displayName).toLowerCase().replace(" ", "_");
                
                // Names that do not match an existing preset leave the click unhandled.
                if (dataManager.hasPreset(presetName)) {
                    // Applies the preset and saves; this path fires no change event of its own.
                    dataManager.applyPreset(session.editingBlock, presetName);
                    saveChanges();
                    player.sendMessage(configManager.getMessage("commands.preset.applied",
                        "preset", presetName, "block", Utils.getMaterialName(session.editingBlock)));
                    // Reopening through openGUI shows the block with the preset's values applied.
                    openGUI(player, GUIType.BLOCK_EDIT, session.editingBlock);
                    return true;
                }
            }
        }

        return false;
    }

    private boolean handleSettingsClick(Player player, int slot) {
        UUID playerId = player.getUniqueId();

        switch (slot) {
            case 11: // Bouncing
                // Each toggle reads the current state, flips it, stores it and writes player data
                // at once.
                boolean bouncing = !dataManager.isBouncingEnabled(playerId);
                dataManager.setBouncingEnabled(playerId, bouncing);
                dataManager.savePlayers();
                player.sendMessage(configManager.getMessage(
                    bouncing ? "commands.toggle.bouncing-enabled" : "commands.toggle.bouncing-disabled"));
                // Redraws through openSettings directly, keeping the current SETTINGS session.
                openSettings(player);
                return true;

            case 13: // Sounds
                boolean sounds = !dataManager.isSoundsEnabled(playerId);
                // Same pattern as bouncing: flip, store, save, then tell the player.
                dataManager.setSoundsEnabled(playerId, sounds);
                dataManager.savePlayers();
                player.sendMessage(configManager.getMessage(
                    sounds ? "commands.toggle.sounds-enabled" : "commands.toggle.sounds-disabled"));
                openSettings(player);
                return true;

            case 15: // Particles
                boolean particles = !dataManager.isParticlesEnabled(playerId);
                // Same pattern for particles.
                dataManager.setParticlesEnabled(playerId, particles);
                dataManager.savePlayers();
                player.sendMessage(configManager.getMessage(
                    particles ? "commands.toggle.particles-enabled" : "commands.toggle.particles-disabled"));
                openSettings(player);
                return true;

            case 31: // Back
                // Returns to the main menu through a fresh session.
                openGUI(player, GUIType.MAIN_MENU);
                return true;
        }

        return false;
    }

    private boolean handleConfirmationClick(Player player, int slot) {
        GUISession session = getSession(player.getUniqueId());
        if (session == null) return false;

        // Only the two wool buttons act; the message item and fillers return false.
        switch (slot) {
            case 11: // Confirm
                if (session.onConfirm != null) {
                    // The callback decides what opens next; the delete confirm, for example, opens
                    // the block list.
                    session.onConfirm.run();
                }
                return true;
            case 15: // Cancel
                if (session.onCancel != null) {
                    // The delete cancel callback reopens the block editor.
                    session.onCancel.run();
                } else {
                    // Without a cancel callback the confirmation just closes.
                    player.closeInventory();
                }
                return true;
        }

        return false;
    }

    private boolean handleModeSelectClick(Player player, int slot) {
        GUISession session = getSession(player.getUniqueId());
        if (session == null) return false;

        Material block = session.editingBlock;
        BounceBlock bounceBlock = dataManager.getBlock(block);
        if (bounceBlock == null) return false;

        // Stays null for slots that are not a mode button, so those clicks fall through to false.
        ActivationMode selectedMode = null;

        switch (slot) {
            case 11: // Direct
                selectedMode = ActivationMode.DIRECT;
                break;
            case 13: // Pressure Plate
                selectedMode = ActivationMode.PRESSURE_PLATE;
                break;
            case 15: // Hybrid
                selectedMode = ActivationMode.HYBRID;
                break;
            case 22: // Back
                // Returns to the editor without changing the mode.
                openGUI(player, GUIType.BLOCK_EDIT, block);
                return true;
        }

        if (selectedMode != null) {
            // The old mode is read before the change so the event can report old and new values.
            ActivationMode oldMode = bounceBlock.getMode();
            bounceBlock.setMode(selectedMode);
            // Saved before the event fires, so listeners see data already written.
            saveChanges();
            dataManager.fireBlockChange(ChangeType.MODIFY, block, bounceBlock, "mode", oldMode, selectedMode);
            player.sendMessage(configManager.getMessage("commands.set.success",
                "setting", "mode", "value", selectedMode.getDisplayName(),
                "block", Utils.getMaterialName(block)));
            // Redraws the editor through a fresh session showing the new mode.
            openGUI(player, GUIType.BLOCK_EDIT, block);
            return true;
        }

        return false;
    }

    private boolean handleDirectionSelectClick(Player player, int slot) {
        GUISession session = getSession(player.getUniqueId());
        if (session == null) return false;

        Material block = session.editingBlock;
        BounceBlock bounceBlock = dataManager.getBlock(block);
        if (bounceBlock == null) return false;

        // Back is checked before the mode lookup, so it works for any block.
        if (slot == 31) { // Back
            openGUI(player, GUIType.BLOCK_EDIT, block);
            return true;
        }

        // Must equal the slots and enum order in openDirectionSelect so that each slot maps to the
        // mode shown there.
        BounceBlock.DirectionMode[] modes = BounceBlock.DirectionMode.values();
        int[] slots = {10, 11, 12, 13, 14};

        for (int i = 0; i < slots.length && i < modes.length; i++) {
            if (slot == slots[i]) {
                // The old mode is kept for the event, as in the mode handler.
                BounceBlock.DirectionMode oldMode = bounceBlock.getDirectionMode();
                bounceBlock.setDirectionMode(modes[i]);
                saveChanges();
                // Saved first, then the event fires with the direction setting name and its old
                // and new values.
                dataManager.fireBlockChange(ChangeType.MODIFY, block, bounceBlock, "direction", oldMode, modes[i]);
                player.sendMessage(configManager.getMessage("commands.set.success",
                    "setting", "direction", "value", modes[i].getDisplayName(),
                    "block", Utils.getMaterialName(block)));
                // Redraws the editor with the new direction.
                openGUI(player, GUIType.BLOCK_EDIT, block);
                return true;
            }
        }

        return false;
    }
    // ========== CHAT INPUT HANDLING ==========

    /**
     * Start waiting for chat input from a player.
     */
    public void awaitChatInput(Player player, String settingType, Material block,
                               GUIType returnTo, Consumer<String> callback) {
        // The menu is closed before the handler is stored; if closing leads to closeGUI, which
        // clears awaitingInput, this order keeps the new handler.
        player.closeInventory();
        
        ChatInputHandler handler = new ChatInputHandler(callback, settingType, block, returnTo);
        // Replaces any earlier pending prompt for this player.
        awaitingInput.put(player.getUniqueId(), handler);
        
        // Only a prompt is sent; the reply is picked up by handleChatInput.
        player.sendMessage(configManager.getMessage("gui.actions.enter-value"));
    }

    /**
     * Handle chat input from a player.
     * @return true if the input was handled
     */
    public boolean handleChatInput(Player player, String message) {
        // Removing first means the handler is used exactly once, even if the callback fails or the
        // player sends another message.
        ChatInputHandler handler = awaitingInput.remove(player.getUniqueId());
        // Returns false for players with no pending prompt, so their chat is not handled here.
        if (handler == null) return false;

        // Check for cancel
        if (message.equalsIgnoreCase("cancel")) {
            // The word cancel, in any case, skips the callback, so none of the setting callbacks
            // ever receive it as a value.
            player.sendMessage(configManager.getMessage("gui.actions.cancelled"));
            // Reopen the GUI
            Bukkit.getScheduler().runTaskLater(plugin, () -> {
                // Reopens the saved screen and block through openGUI after 3 ticks; runTaskLater
                // runs this on the main server thread.
                openGUI(player, handler.returnTo, handler.block);
            }, 3L);
            return true;
        }

        // Process the input
        handler.callback.accept(message);

        // Reopen GUI after a short delay
        Bukkit.getScheduler().runTaskLater(plugin, () -> {
            // Reopens 5 ticks after the callback, about a quarter second at 20 ticks per second;
            // this runs even when the value was rejected, so the player is returned to the menu
            // either way.
            openGUI(player, handler.returnTo, handler.block);
        }, 5L);

        // The message counts as handled whether or not the callback accepted it.
        return true;
    }

    /**
     * Check if a player is awaiting chat input.
     */
    public boolean isAwaitingInput(UUID playerId) {
        // True between awaitChatInput and the next chat message, cancelChatInput, closeGUI or
        // closeAllGUIs.
        return awaitingInput.containsKey(playerId);
    }

    /**
     * Cancel awaiting input for a player.
     */
    public void cancelChatInput(Player player) {
        // Drops the prompt without running its callback or reopening a menu.
        awaitingInput.remove(player.getUniqueId());
    }
}
