package com.melnetia.bouncepads.api;

import com.melnetia.bouncepads.BouncePadsPlugin;
import com.melnetia.bouncepads.bounce.ActivationMode;
import com.melnetia.bouncepads.bounce.BounceBlock;
import com.melnetia.bouncepads.bounce.BounceManager;
import com.melnetia.bouncepads.managers.ConfigManager;
import com.melnetia.bouncepads.managers.CooldownManager;
import com.melnetia.bouncepads.managers.DataManager;
import com.melnetia.bouncepads.managers.WorldManager;

import java.util.Collection;
import java.util.Collections;
import java.util.UUID;

import org.bukkit.Location;
import org.bukkit.Material;
import org.bukkit.entity.Player;
import org.bukkit.event.Cancellable;
import org.bukkit.event.Event;
import org.bukkit.event.HandlerList;
import org.bukkit.event.player.PlayerEvent;
import org.bukkit.util.Vector;
import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

/**
 * Public API for the BouncePads plugin.
 * <p>
 * This class provides a clean interface for developers to interact with
 * the BouncePads plugin, including creating bounces, checking configurations,
 * and listening to bounce events.
 * </p>
 *
 * <h3>Usage Example:</h3>
 * <pre>
 * {@code
 * // Check if a player can bounce
 * if (BouncePadsAPI.isAvailable()) {
 *     BouncePadsAPI api = BouncePadsAPI.getInstance();
 *
 *     // Check if a block is a bounce block
 *     if (api.isBounceBlock(Material.SLIME_BLOCK)) {
 *         BounceBlock block = api.getBounceBlock(Material.SLIME_BLOCK);
 *         api.bouncePlayer(player, block);
 *     }
 * }
 * }
 * </pre>
 */
public class BouncePadsAPI {

    /**
     * The singleton instance of the API.
     */
    private static BouncePadsAPI instance;

    /**
     * Whether the API has been initialized.
     */
    private static boolean initialized = false;

    /**
     * The plugin instance.
     */
    private final BouncePadsPlugin plugin;

    /**
     * The bounce manager reference.
     */
    private final BounceManager bounceManager;

    /**
     * The data manager reference.
     */
    private final DataManager dataManager;

    /**
     * The cooldown manager reference.
     */
    private final CooldownManager cooldownManager;

    /**
     * The world manager reference.
     */
    private final WorldManager worldManager;

    /**
     * The config manager reference.
     */
    private final ConfigManager configManager;

    /**
     * Private constructor for singleton pattern.
     *
     * @param plugin the plugin instance
     */
    private BouncePadsAPI(BouncePadsPlugin plugin) {
        // Manager references are read once here and kept for the life of this API object.
        this.plugin = plugin;
        this.bounceManager = plugin.getBounceManager();
        this.dataManager = plugin.getDataManager();
        this.cooldownManager = plugin.getCooldownManager();
        this.worldManager = plugin.getWorldManager();
        this.configManager = plugin.getConfigManager();
    }

    /**
     * Initializes the API. Called internally during plugin enable.
     *
     * @param plugin the plugin instance
     */
    public static void initialize(BouncePadsPlugin plugin) {
        // Later calls do nothing, so the API stays bound to the first plugin and the managers read
        // at that time; initialized is never reset in this class.
        if (initialized) return;

        instance = new BouncePadsAPI(plugin);
        initialized = true;
    }

    /**
     * Gets the API instance.
     * <p>
     * This method should only be called if {@link #isAvailable()} returns true.
     * </p>
     *
     * @return the API instance, or null if not initialized
     */
    public static @Nullable BouncePadsAPI getInstance() {
        return instance;
    }

    /**
     * Checks if the API is available and ready for use.
     *
     * @return true if the API is initialized
     */
    public static boolean isAvailable() {
        // Both the flag and the instance must be set; getInstance() returns null before initialize
        // runs.
        return initialized && instance != null;
    }

    /**
     * Gets the plugin instance.
     *
     * @return the main plugin instance
     */
    public @NotNull BouncePadsPlugin getPlugin() {
        return plugin;
    }

    // ==================== Bounce Block Management ====================

    /**
     * Adds a new bounce block configuration.
     *
     * @param material the block material
     * @param velocity the vertical velocity
     * @return true if the block was added, false if it already exists
     */
    public boolean addBounceBlock(@NotNull Material material, double velocity) {
        // Blocks are unique per material; an existing entry is left unchanged and false is
        // returned.
        if (dataManager.hasBlock(material)) {
            return false;
        }

        // Only the material and vertical velocity are given here.
        BounceBlock block = new BounceBlock(material, velocity);
        dataManager.addBlock(block);
        return true;
    }

    /**
     * Adds a new bounce block configuration.
     *
     * @param block the bounce block configuration
     * @return true if the block was added, false if it already exists
     */
    public boolean addBounceBlock(@NotNull BounceBlock block) {
        // The duplicate check uses the block's material, so a second block for the same material
        // is rejected even if its settings differ.
        if (dataManager.hasBlock(block.getMaterial())) {
            return false;
        }

        dataManager.addBlock(block);
        return true;
    }

    /**
     * Removes a bounce block configuration.
     *
     * @param material the block material
     * @return true if the block was removed
     */
    public boolean removeBounceBlock(@NotNull Material material) {
        return dataManager.removeBlock(material);
    }

    /**
     * Checks if a material is configured as a bounce block.
     *
     * @param material the material to check
     * @return true if it's a bounce block
     */
    public boolean isBounceBlock(@NotNull Material material) {
        return dataManager.hasBlock(material);
    }

    /**
     * Gets a bounce block configuration.
     *
     * @param material the block material
     * @return the bounce block, or null if not found
     */
    public @Nullable BounceBlock getBounceBlock(@NotNull Material material) {
        return dataManager.getBlock(material);
    }

    /**
     * Gets all configured bounce blocks.
     *
     * @return an unmodifiable collection of all bounce blocks
     */
    public @NotNull Collection<BounceBlock> getAllBounceBlocks() {
        // The wrapper stops callers from adding or removing entries, but the BounceBlock objects
        // inside are not wrapped and their setters still work.
        return Collections.unmodifiableCollection(dataManager.getAllBlocks());
    }

    /**
     * Sets the velocity for a bounce block.
     *
     * @param material the block material
     * @param velocity the new velocity
     * @return true if the block was updated
     */
    public boolean setBlockVelocity(@NotNull Material material, double velocity) {
        BounceBlock block = dataManager.getBlock(material);
        if (block == null) return false;

        // The block is changed in place. markDirty lets the auto-save task's saveIfDirty write the
        // change; without it the change waits for the next other save.
        double oldVelocity = block.getVerticalVelocity();
        block.setVerticalVelocity(velocity);
        dataManager.markDirty();
        dataManager.fireBlockChange(BounceBlockChangeEvent.ChangeType.MODIFY, material, block, "velocity", oldVelocity, velocity);
        return true;
    }

    /**
     * Sets whether a bounce block is enabled.
     *
     * @param material the block material
     * @param enabled  whether the block should be enabled
     * @return true if the block was updated
     */
    public boolean setBlockEnabled(@NotNull Material material, boolean enabled) {
        BounceBlock block = dataManager.getBlock(material);
        if (block == null) return false;

        // Same in-place change and dirty marking as setBlockVelocity.
        boolean wasEnabled = block.isEnabled();
        block.setEnabled(enabled);
        dataManager.markDirty();
        dataManager.fireBlockChange(BounceBlockChangeEvent.ChangeType.MODIFY, material, block, "enabled", wasEnabled, enabled);
        return true;
    }

    // ==================== Player Bounce Operations ====================

    /**
     * Makes a player bounce with the specified velocity.
     * <p>
     * This method bypasses normal cooldown and activation mode checks.
     * Fall damage protection is applied for the configured duration.
     * </p>
     *
     * @param player   the player to bounce
     * @param velocity the vertical velocity
     * @return true if the bounce was successful
     */
    public boolean bouncePlayer(@NotNull Player player, double velocity) {
        // setVelocity replaces the player's whole motion, so a velocity of 1.5 becomes (0, 1.5, 0)
        // and any horizontal movement is dropped.
        Vector vector = new Vector(0, velocity, 0);
        return bouncePlayer(player, vector);
    }

    /**
     * Makes a player bounce with the specified velocity vector.
     * <p>
     * This method bypasses normal cooldown and activation mode checks.
     * Fall damage protection is applied for the configured duration.
     * </p>
     *
     * @param player   the player to bounce
     * @param velocity the velocity vector
     * @return true if the bounce was successful
     */
    public boolean bouncePlayer(@NotNull Player player, @NotNull Vector velocity) {
        try {
            // Velocity is set before protection is added, so an exception from setVelocity leaves
            // the player unprotected. Any exception makes the call return false.
            player.setVelocity(velocity);

            // Apply fall damage protection
            long duration = configManager.getFallDamageProtectionDuration();
            bounceManager.addFallDamageProtection(player, duration);

            return true;
        } catch (Exception e) {
            return false;
        }
    }

    /**
     * Makes a player bounce using a specific bounce block configuration.
     *
     * @param player      the player to bounce
     * @param bounceBlock the bounce block configuration
     * @return true if the bounce was successful
     */
    public boolean bouncePlayer(@NotNull Player player, @NotNull BounceBlock bounceBlock) {
        // Unlike the velocity overloads, this one delegates the whole bounce to the bounce
        // manager, with null as the third argument.
        return bounceManager.executeBounce(player, bounceBlock, null);
    }

    // ==================== Player Settings ====================

    /**
     * Checks if a player has bouncing enabled.
     *
     * @param player the player to check
     * @return true if bouncing is enabled for the player
     */
    public boolean isBouncingEnabled(@NotNull Player player) {
        // Settings are keyed by UUID, so they survive a change of player name.
        return dataManager.isBouncingEnabled(player.getUniqueId());
    }

    /**
     * Sets whether bouncing is enabled for a player.
     *
     * @param player  the player
     * @param enabled whether bouncing should be enabled
     */
    public void setBouncingEnabled(@NotNull Player player, boolean enabled) {
        dataManager.setBouncingEnabled(player.getUniqueId(), enabled);
    }

    // ==================== Cooldown Management ====================

    /**
     * Checks if a player is on cooldown for a specific bounce block.
     *
     * @param player the player to check
     * @param block  the bounce block material
     * @return true if the player is on cooldown
     */
    public boolean isOnCooldown(@NotNull Player player, @NotNull Material block) {
        return cooldownManager.isOnCooldown(player.getUniqueId(), block);
    }

    /**
     * Gets the remaining cooldown time.
     *
     * @param player the player to check
     * @param block  the bounce block material
     * @return the remaining cooldown
     */
    public long getRemainingCooldown(@NotNull Player player, @NotNull Material block) {
        return cooldownManager.getRemainingCooldown(player.getUniqueId(), block);
    }

    /**
     * Clears a player's cooldown for a specific block.
     *
     * @param player the player
     * @param block  the bounce block material
     */
    public void clearCooldown(@NotNull Player player, @NotNull Material block) {
        cooldownManager.clearCooldown(player.getUniqueId(), block);
    }

    /**
     * Clears all cooldowns for a player.
     *
     * @param player the player
     */
    public void clearAllCooldowns(@NotNull Player player) {
        cooldownManager.clearAllCooldowns(player.getUniqueId());
    }

    // ==================== Fall Damage Protection ====================

    /**
     * Adds fall damage protection to a player.
     *
     * @param player     the player to protect
     * @param durationMs duration in milliseconds
     */
    public void addFallDamageProtection(@NotNull Player player, long durationMs) {
        bounceManager.addFallDamageProtection(player, durationMs);
    }

    /**
     * Checks if a player has fall damage protection.
     *
     * @param player the player to check
     * @return true if the player has protection
     */
    public boolean hasFallDamageProtection(@NotNull Player player) {
        return bounceManager.hasFallDamageProtection(player);
    }

    /**
     * Removes fall damage protection from a player.
     *
     * @param player the player
     */
    public void removeFallDamageProtection(@NotNull Player player) {
        bounceManager.removeFallDamageProtection(player);
    }

    // ==================== World & Activation Checks ====================

    /**
     * Checks if a world allows bouncing.
     *
     * @param worldName the world name
     * @return true if bouncing is allowed in the world
     */
    public boolean isWorldAllowed(@NotNull String worldName) {
        return worldManager.isWorldAllowed(worldName);
    }

    /**
     * Checks if bouncing is allowed at a specific location.
     *
     * @param player   the player
     * @param location the location to check
     * @return true if bouncing is allowed
     */
    public boolean canBounceAt(@NotNull Player player, @NotNull Location location) {
        return worldManager.canBounce(player, location);
    }

    /**
     * Gets the activation mode for a world.
     *
     * @param worldName the world name
     * @return the activation mode, or null if using default
     */
    public @Nullable ActivationMode getWorldActivationMode(@NotNull String worldName) {
        return worldManager.getWorldActivationMode(worldName);
    }

    /**
     * Gets the global default activation mode.
     *
     * @return the default activation mode
     */
    public @NotNull ActivationMode getDefaultActivationMode() {
        return configManager.getDefaultActivationMode();
    }

    // ==================== Statistics ====================

    /**
     * Gets the total bounce count for a player.
     *
     * @param player the player
     * @return the bounce count
     */
    public long getPlayerBounces(@NotNull Player player) {
        // Delegates to the UUID overload's data lookup with the player's UUID.
        return dataManager.getPlayerBounces(player.getUniqueId());
    }

    /**
     * Gets the total bounce count for a player by UUID.
     *
     * @param uuid the player's UUID
     * @return the bounce count
     */
    public long getPlayerBounces(@NotNull UUID uuid) {
        return dataManager.getPlayerBounces(uuid);
    }

    /**
     * Gets the total server-wide bounce count.
     *
     * @return the total bounces
     */
    public long getServerTotalBounces() {
        return dataManager.getTotalServerBounces();
    }

    /**
     * Gets the total number of configured bounce blocks.
     *
     * @return the block count
     */
    public int getBounceBlockCount() {
        return dataManager.getBlockCount();
    }

    // ==================== Events ====================

    /**
     * Event fired when a player triggers a bounce.
     * <p>
     * This event can be cancelled to prevent the bounce from occurring.
     * The velocity can also be modified before the bounce is applied.
     * </p>
     *
     * <h3>Usage Example:</h3>
     * <pre>
     * {@code
     * @EventHandler
     * public void onPlayerBounce(PlayerBounceEvent event) {
     *     Player player = event.getPlayer();
     *
     *     // Cancel bounce for specific players
     *     if (player.hasPermission("myplugin.nobounce")) {
     *         event.setCancelled(true);
     *         return;
     *     }
     *
     *     // Modify velocity
     *     event.setVelocity(event.getVelocity().multiply(1.5));
     * }
     * }
     * </pre>
     */
    public static class PlayerBounceEvent extends PlayerEvent implements Cancellable {

        /**
         * Bukkit needs a static HandlerList per event class and a static getHandlerList() method;
         * without that method, registering a listener for this event fails.
         */
        private static final HandlerList HANDLERS = new HandlerList();

        private boolean cancelled;
        private final BounceBlock bounceBlock;
        private final Material pressurePlate;
        private final ActivationMode activationMode;
        private Vector velocity;
        private boolean applyFallDamageProtection;

        /**
         * Creates a new PlayerBounceEvent.
         *
         * @param player         the player bouncing
         * @param bounceBlock    the bounce block configuration
         * @param activationMode the activation mode used
         * @param velocity       the calculated velocity
         */
        public PlayerBounceEvent(@NotNull Player player,
                                 @NotNull BounceBlock bounceBlock,
                                 @NotNull ActivationMode activationMode,
                                 @NotNull Vector velocity) {
            // There is no pressure plate for this constructor, so getPressurePlate() returns null.
            this(player, bounceBlock, null, activationMode, velocity);
        }

        /**
         * Creates a new PlayerBounceEvent with pressure plate info.
         *
         * @param player         the player bouncing
         * @param bounceBlock    the bounce block configuration
         * @param pressurePlate  the pressure plate used (can be null)
         * @param activationMode the activation mode used
         * @param velocity       the calculated velocity
         */
        public PlayerBounceEvent(@NotNull Player player,
                                 @NotNull BounceBlock bounceBlock,
                                 @Nullable Material pressurePlate,
                                 @NotNull ActivationMode activationMode,
                                 @NotNull Vector velocity) {
            // super(player) uses the non-async constructor, so this event must be fired on the
            // main server thread.
            super(player);
            this.bounceBlock = bounceBlock;
            this.pressurePlate = pressurePlate;
            this.activationMode = activationMode;
            // The vector is stored without copying. setVerticalVelocity changes this same object,
            // so code that passed it in will see the new Y value.
            this.velocity = velocity;
            // The default comes from the block's setting; listeners can override it with
            // setApplyFallDamageProtection.
            this.applyFallDamageProtection = bounceBlock.hasFallDamageProtection();
            this.cancelled = false;
        }

        /**
         * Gets the material that was stepped on.
         *
         * @return the block material
         */
        public @NotNull Material getBlock() {
            return bounceBlock.getMaterial();
        }

        /**
         * Gets the bounce block configuration.
         *
         * @return the bounce block
         */
        public @NotNull BounceBlock getBounceBlock() {
            return bounceBlock;
        }

        /**
         * Gets the pressure plate material (if applicable).
         *
         * @return the pressure plate material, or null
         */
        public @Nullable Material getPressurePlate() {
            return pressurePlate;
        }

        /**
         * Gets the activation mode used.
         *
         * @return the activation mode
         */
        public @NotNull ActivationMode getActivationMode() {
            return activationMode;
        }

        /**
         * Gets a copy of the velocity vector to be applied.
         *
         * @return the velocity
         */
        public @NotNull Vector getVelocity() {
            // A copy is returned, so changing it has no effect on the bounce; listeners must call
            // setVelocity or setVerticalVelocity.
            return velocity.clone();
        }

        /**
         * Sets the velocity vector to be applied.
         *
         * @param velocity the new velocity
         */
        public void setVelocity(@NotNull Vector velocity) {
            // Stored as given, so later changes the caller makes to this vector still change the
            // bounce.
            this.velocity = velocity;
        }

        /**
         * Gets the vertical velocity component.
         *
         * @return the Y velocity
         */
        public double getVerticalVelocity() {
            return velocity.getY();
        }

        /**
         * Sets the vertical velocity component.
         *
         * @param velocity the Y velocity
         */
        public void setVerticalVelocity(double velocity) {
            // Changes the stored vector in place; the X and Z components stay as they are.
            this.velocity.setY(velocity);
        }

        /**
         * Gets the horizontal velocity magnitude.
         *
         * @return the horizontal velocity
         */
        public double getHorizontalVelocity() {
            // Horizontal speed is sqrt(x² + z²) and ignores Y; (3, 10, 4) gives 5.
            return Math.sqrt(velocity.getX() * velocity.getX() + velocity.getZ() * velocity.getZ());
        }

        /**
         * Checks if fall damage protection will be applied.
         *
         * @return true if protection will be applied
         */
        public boolean willApplyFallDamageProtection() {
            return applyFallDamageProtection;
        }

        /**
         * Sets whether fall damage protection should be applied.
         *
         * @param apply true to apply protection
         */
        public void setApplyFallDamageProtection(boolean apply) {
            this.applyFallDamageProtection = apply;
        }

        @Override
        public boolean isCancelled() {
            return cancelled;
        }

        @Override
        public void setCancelled(boolean cancel) {
            this.cancelled = cancel;
        }

        @Override
        public @NotNull HandlerList getHandlers() {
            return HANDLERS;
        }

        /**
         * Gets the handler list.
         *
         * @return the handler list
         */
        public static @NotNull HandlerList getHandlerList() {
            return HANDLERS;
        }
    }

    /**
     * Event fired when a bounce block is added, removed, or modified.
     * <p>
     * The event provides information about what changed and allows developers to
     * react to changes in the bounce block configuration.
     * </p>
     * <p>
     * <strong>Change Types:</strong>
     * <ul>
     *   <li>{@link ChangeType#ADD} - A new bounce block was added</li>
     *   <li>{@link ChangeType#REMOVE} - A bounce block was removed</li>
     *   <li>{@link ChangeType#MODIFY} - A bounce block's settings were changed</li>
     * </ul>
     * </p>
     *
     * <h3>Usage Example:</h3>
     * <pre>
     * {@code
     * @EventHandler
     * public void onBounceBlockChange(BounceBlockChangeEvent event) {
     *     switch (event.getChangeType()) {
     *         case ADD:
     *             // A new bounce block was added
     *             getLogger().info("bounce_added material=" + event.getMaterial());
     *             break;
     *
     *         case REMOVE:
     *             // A bounce block was removed
     *             getLogger().info("bounce_removed material=" + event.getMaterial());
     *             break;
     *
     *         case MODIFY:
     *             // A bounce block setting was changed
     *             getLogger().info("bounce_modified material=" + event.getMaterial()
     *                 + " setting=" + event.getChangedSetting()
     *                 + " oldValue=" + event.getOldValue()
     *                 + " newValue=" + event.getNewValue());
     *             break;
     *     }
     * }
     * }
     * </pre>
     *
     * <p><strong>Note:</strong> This event is not cancellable.</p>
     */
    public static class BounceBlockChangeEvent extends Event {

        /**
         * Separate from PlayerBounceEvent's list, so listeners for one event never receive the
         * other.
         */
        private static final HandlerList HANDLERS = new HandlerList();

        /**
         * Types of changes that can occur to bounce blocks.
         */
        public enum ChangeType {
            /**
             * A new bounce block was added to the configuration.
             */
            ADD,

            /**
             * A bounce block was removed from the configuration.
             */
            REMOVE,

            /**
             * A bounce block's settings were modified.
             */
            MODIFY
        }

        private final ChangeType changeType;
        private final Material material;
        private final BounceBlock bounceBlock;
        private final String changedSetting;
        /**
         * The old and new values are typed Object; a listener has to cast them according to
         * getChangedSetting().
         */
        private final Object oldValue;
        private final Object newValue;

        /**
         * Creates a new BounceBlockChangeEvent for add/remove operations.
         *
         * @param changeType  the type of change (ADD or REMOVE)
         * @param material    the material that was added or removed
         * @param bounceBlock the bounce block configuration (null for REMOVE)
         */
        public BounceBlockChangeEvent(@NotNull ChangeType changeType,
                                      @NotNull Material material,
                                      @Nullable BounceBlock bounceBlock) {
            // The setting name and the old and new values are all null for ADD and REMOVE.
            this(changeType, material, bounceBlock, null, null, null);
        }

        /**
         * Creates a new BounceBlockChangeEvent for add/remove/modify operations.
         *
         * @param changeType     the type of change (ADD, REMOVE, or MODIFY)
         * @param material       the material that was changed
         * @param bounceBlock    the bounce block configuration (null for REMOVE)
         * @param changedSetting the name of the changed setting (null for ADD/REMOVE)
         * @param oldValue       the old value of the setting (null for ADD/REMOVE)
         * @param newValue       the new value of the setting (null for ADD/REMOVE)
         */
        public BounceBlockChangeEvent(@NotNull ChangeType changeType,
                                      @NotNull Material material,
                                      @Nullable BounceBlock bounceBlock,
                                      @Nullable String changedSetting,
                                      @Nullable Object oldValue,
                                      @Nullable Object newValue) {
            // Values are stored as given. Nothing checks that they match the change type, so
            // listeners should not count on MODIFY always naming a setting.
            this.changeType = changeType;
            this.material = material;
            this.bounceBlock = bounceBlock;
            this.changedSetting = changedSetting;
            this.oldValue = oldValue;
            this.newValue = newValue;
        }

        /**
         * Gets the type of change that occurred.
         *
         * @return the change type (ADD, REMOVE, or MODIFY)
         */
        public @NotNull ChangeType getChangeType() {
            return changeType;
        }

        /**
         * Gets the material that was changed.
         *
         * @return the affected material
         */
        public @NotNull Material getMaterial() {
            return material;
        }

        /**
         * Gets the bounce block configuration.
         * <p>
         * This is null for REMOVE operations.
         * </p>
         *
         * @return the bounce block configuration, or null if removed
         */
        public @Nullable BounceBlock getBounceBlock() {
            return bounceBlock;
        }

        /**
         * Gets the name of the setting that was changed.
         * <p>
         * For ADD and REMOVE operations, this returns null.
         * </p>
         *
         * @return the changed setting name, or null for ADD/REMOVE
         */
        public @Nullable String getChangedSetting() {
            return changedSetting;
        }

        /**
         * Gets the old value of the changed setting.
         * <p>
         * For ADD and REMOVE operations, this returns null.
         * </p>
         *
         * @return the old setting value, or null for ADD/REMOVE
         */
        public @Nullable Object getOldValue() {
            return oldValue;
        }

        /**
         * Gets the new value of the changed setting.
         * <p>
         * For ADD and REMOVE operations, this returns null.
         * </p>
         *
         * @return the new setting value, or null for ADD/REMOVE
         */
        public @Nullable Object getNewValue() {
            return newValue;
        }

        @Override
        public @NotNull HandlerList getHandlers() {
            return HANDLERS;
        }

        /**
         * Gets the handler list.
         *
         * @return the handler list
         */
        public static @NotNull HandlerList getHandlerList() {
            return HANDLERS;
        }
    }

}
