package com.melnetia.bouncepads.managers;

import com.melnetia.bouncepads.BouncePadsPlugin;
import com.melnetia.bouncepads.bounce.ActivationMode;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import org.bukkit.Bukkit;
import org.bukkit.Location;
import org.bukkit.World;
import org.bukkit.entity.Player;

/**
 * Manages world-based restrictions and settings.
 * <p>
 * Detects WorldGuard; region checks currently allow everything.
 */
public class WorldManager {

    private final BouncePadsPlugin plugin;
    private final ConfigManager configManager;

    // World restriction mode
    private WorldRestrictionMode globalMode;

    // World whitelist/blacklist
    private final Set<String> worldList;

    // World-specific activation mode overrides
    private final Map<String, ActivationMode> worldModes;

    // World-specific velocity multipliers
    private final Map<String, Double> worldMultipliers;

    // WorldGuard integration
    private boolean worldGuardEnabled;
    private Object worldGuardHook;

    /**
     * World restriction modes.
     */
    public enum WorldRestrictionMode {
        /** No restriction - bounces work in all worlds */
        DISABLED,
        /** Whitelist - bounces only work in listed worlds */
        WHITELIST,
        /** Blacklist - bounces do not work in listed worlds */
        BLACKLIST;

        /**
         * Parses a WorldRestrictionMode from a string.
         */
        public static WorldRestrictionMode fromString(String mode) {
            // A null, empty or unrecognised mode falls back to DISABLED, so a mistyped value lifts
            // all world restrictions. Matching ignores case.
            if (mode == null || mode.isEmpty()) {
                return DISABLED;
            }
            try {
                return WorldRestrictionMode.valueOf(mode.toUpperCase());
            } catch (IllegalArgumentException e) {
                return DISABLED;
            }
        }
    }

    /**
     * Creates a new WorldManager instance.
     *
     * @param plugin the BouncePadsPlugin instance
     */
    public WorldManager(BouncePadsPlugin plugin) {
        this.plugin = plugin;
        this.configManager = plugin.getConfigManager();
        this.globalMode = WorldRestrictionMode.DISABLED;
        this.worldList = new HashSet<>();
        this.worldModes = new HashMap<>();
        this.worldMultipliers = new HashMap<>();
        this.worldGuardEnabled = false;
    }

    /**
     * Loads world configuration from ConfigManager.
     */
    public void loadFromConfig() {
        String modeStr = configManager.getWorldRestrictionMode();
        this.globalMode = WorldRestrictionMode.fromString(modeStr);

        // Load world list
        this.worldList.clear();
        // The list is cleared first so that a reload replaces the previous entries instead of
        // merging with them. The set drops duplicate names.
        List<String> worlds = configManager.getWorldList();
        this.worldList.addAll(worlds);

        // Load world overrides
        this.worldModes.clear();
        this.worldModes.putAll(configManager.getWorldModeOverrides());

        // Load world multipliers
        this.worldMultipliers.clear();
        this.worldMultipliers.putAll(configManager.getWorldMultipliers());

        // Check for WorldGuard
        checkWorldGuard();

        plugin.debug("World manager loaded: mode=%s, worlds=%d, overrides=%d",
            globalMode, worldList.size(), worldModes.size());
    }

    /**
     * Checks if WorldGuard is available.
     */
    private void checkWorldGuard() {
        // Detection checks only whether a plugin with this name is present, and it is re-evaluated
        // on every load.
        if (Bukkit.getPluginManager().getPlugin("WorldGuard") != null) {
            this.worldGuardEnabled = true;
            plugin.getLogger().info("WorldGuard detected, region support enabled.");
        } else {
            this.worldGuardEnabled = false;
        }
    }

    // ==================== World Restriction Checks ====================

    /**
     * Checks if bouncing is allowed in a world.
     *
     * @param worldName the world name
     * @return true if allowed
     */
    public boolean isWorldAllowed(String worldName) {
        return switch (globalMode) {
            case DISABLED -> true;
            // World names must match exactly, including case. An empty whitelist blocks every
            // world, while an empty blacklist allows every world. The mode must not be null,
            // because a switch on null throws NullPointerException.
            case WHITELIST -> worldList.contains(worldName);
            case BLACKLIST -> !worldList.contains(worldName);
        };
    }

    /**
     * Checks if bouncing is allowed in a world.
     *
     * @param world the world
     * @return true if allowed
     */
    public boolean isWorldAllowed(World world) {
        return isWorldAllowed(world.getName());
    }

    /**
     * Checks if bouncing is allowed at a location, considering WorldGuard regions.
     *
     * @param player   the player
     * @param location the location
     * @return true if allowed
     */
    public boolean canBounce(Player player, Location location) {
        // Check bypass permission
        if (player.hasPermission("bouncepad.bypass.world")) {
            // The bypass permission skips both the world check and the region check.
            return true;
        }

        // Check world restriction
        if (!isWorldAllowed(location.getWorld().getName())) {
            return false;
        }

        // Check WorldGuard region
        if (worldGuardEnabled && !isRegionAllowed(location)) {
            return false;
        }

        return true;
    }

    // ==================== World Mode Management ====================

    /**
     * Gets the global world restriction mode.
     *
     * @return the mode
     */
    public WorldRestrictionMode getGlobalMode() {
        return globalMode;
    }

    /**
     * Sets the global world restriction mode.
     *
     * @param mode the mode
     */
    public void setGlobalMode(WorldRestrictionMode mode) {
        // The mode is held in memory only, and the next loadFromConfig replaces it with the
        // configured mode.
        this.globalMode = mode;
    }

    /**
     * Adds a world to the whitelist or blacklist.
     *
     * @param worldName the world name
     */
    public void addWorld(String worldName) {
        // Like the other setters, this change is replaced on the next loadFromConfig.
        worldList.add(worldName);
    }

    /**
     * Removes a world from the whitelist or blacklist.
     *
     * @param worldName the world name
     * @return true if removed
     */
    public boolean removeWorld(String worldName) {
        return worldList.remove(worldName);
    }

    /**
     * Gets all worlds in the list.
     *
     * @return set of world names
     */
    public Set<String> getWorldList() {
        // A copy is returned so callers cannot change the internal set.
        return new HashSet<>(worldList);
    }

    /**
     * Clears all worlds from the list.
     */
    public void clearWorldList() {
        worldList.clear();
    }

    /**
     * Gets the activation mode override for a world.
     *
     * @param worldName the world name
     * @return the activation mode, or null if no override
     */
    public ActivationMode getWorldActivationMode(String worldName) {
        return worldModes.get(worldName);
    }

    /**
     * Sets the activation mode override for a world.
     *
     * @param worldName the world name
     * @param mode      the activation mode
     */
    public void setWorldActivationMode(String worldName, ActivationMode mode) {
        worldModes.put(worldName, mode);
    }

    /**
     * Removes the activation mode override for a world.
     *
     * @param worldName the world name
     */
    public void removeWorldActivationMode(String worldName) {
        worldModes.remove(worldName);
    }

    /**
     * Gets all world-specific activation mode overrides.
     *
     * @return map of world name to activation mode
     */
    public Map<String, ActivationMode> getWorldModeOverrides() {
        // A copy is returned so callers cannot change the internal overrides.
        return new HashMap<>(worldModes);
    }

    /**
     * Gets the velocity multiplier for a world.
     *
     * @param worldName the world name
     * @return the multiplier (1.0 if not set)
     */
    public double getWorldVelocityMultiplier(String worldName) {
        // Worlds without an entry use a neutral multiplier of 1.0.
        return worldMultipliers.getOrDefault(worldName, 1.0);
    }

    /**
     * Sets the velocity multiplier for a world.
     *
     * @param worldName   the world name
     * @param multiplier  the multiplier
     */
    public void setWorldVelocityMultiplier(String worldName, double multiplier) {
        worldMultipliers.put(worldName, multiplier);
    }

    /**
     * Removes the velocity multiplier for a world.
     *
     * @param worldName the world name
     */
    public void removeWorldVelocityMultiplier(String worldName) {
        worldMultipliers.remove(worldName);
    }

    /**
     * Gets all world-specific velocity multipliers.
     *
     * @return map of world name to multiplier
     */
    public Map<String, Double> getWorldMultipliers() {
        return new HashMap<>(worldMultipliers);
    }

    // ==================== WorldGuard Integration ====================

    /**
     * Checks if WorldGuard is enabled on this server.
     *
     * @return true if WorldGuard is available
     */
    public boolean isWorldGuardEnabled() {
        return worldGuardEnabled;
    }

    /**
     * Checks if bouncing is allowed in a WorldGuard region at a location.
     *
     * @param location the location
     * @return always true; regions are not checked yet
     */
    public boolean isRegionAllowed(Location location) {
        if (!worldGuardEnabled) {
            return true;
        }

        return true;
    }

    /**
     * Gets the velocity multiplier for a WorldGuard region at a location.
     *
     * @param location the location
     * @return always 1.0; region multipliers are not looked up yet
     */
    public double getRegionVelocityMultiplier(Location location) {
        if (!worldGuardEnabled) {
            return 1.0;
        }

        return 1.0;
    }

    /**
     * Gets the effective velocity multiplier for a location.
     * Combines world multiplier with any region multipliers.
     *
     * @param location the location
     * @return the effective multiplier
     */
    public double getEffectiveMultiplier(Location location) {
        double worldMult = getWorldVelocityMultiplier(location.getWorld().getName());
        double regionMult = getRegionVelocityMultiplier(location);
        // The two multipliers are multiplied together. A world value of 1.5 and a region value of
        // 1.0 give 1.5.
        return worldMult * regionMult;
    }

    /**
     * Gets the effective activation mode for a location.
     * Considers world overrides.
     *
     * @param location the location
     * @return the activation mode
     */
    public ActivationMode getEffectiveMode(Location location) {
        // Check world override first
        ActivationMode worldMode = getWorldActivationMode(location.getWorld().getName());
        // A world override takes precedence, and null means the world has no override.
        if (worldMode != null) {
            return worldMode;
        }

        // Fall back to global default
        return configManager.getDefaultActivationMode();
    }

    // ==================== Utility Methods ====================

    /**
     * Gets a list of all worlds on the server.
     *
     * @return list of world names
     */
    public List<String> getAllWorlds() {
        List<String> worlds = new ArrayList<>();
        for (World world : Bukkit.getWorlds()) {
            worlds.add(world.getName());
        }
        return worlds;
    }

    /**
     * Checks if a world exists on the server.
     *
     * @param worldName the world name
     * @return true if the world exists
     */
    public boolean worldExists(String worldName) {
        // Bukkit.getWorld returns null for a name that is not loaded.
        return Bukkit.getWorld(worldName) != null;
    }
}
