/*
 * Decides whether a player may bounce on a configured block, launches them, and tracks per-player
 * bounce state. executeBounce runs a fixed chain of checks, each returning false at the first
 * failure: block enabled, player toggle, world rules, the block's own world list, permission,
 * plate type, and cooldown. Only then does it compute and clamp the velocity and fire an API event
 * that can cancel the bounce or change its velocity and fall protection. After that it applies the
 * launch, fall protection, effects, cooldown and statistics. checkDirectBounce and
 * checkPressurePlateBounce choose the BounceBlock for each trigger, and a per-world activation
 * mode overrides the block's own mode. Four concurrent UUID-keyed collections hold the protection
 * expiries, last bounce material and time, and the currently-bouncing set, and the cleanup methods
 * clear them per player or all at once.
 */
package com.melnetia.bouncepads.bounce;

import com.melnetia.bouncepads.BouncePadsPlugin;
import com.melnetia.bouncepads.api.BouncePadsAPI;
import com.melnetia.bouncepads.managers.ConfigManager;
import com.melnetia.bouncepads.managers.CooldownManager;
import com.melnetia.bouncepads.managers.DataManager;
import com.melnetia.bouncepads.managers.EffectsManager;
import com.melnetia.bouncepads.managers.WorldManager;
import com.melnetia.bouncepads.utils.Utils;

import java.util.Collections;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Map;
import java.util.Set;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;

import org.bukkit.Location;
import org.bukkit.Material;
import org.bukkit.block.Block;
import org.bukkit.block.BlockFace;
import org.bukkit.entity.Player;
import org.bukkit.util.Vector;

/**
 * Manages bounce execution and validation
 */
public class BounceManager {

    /**
     * The manager references below are read once from the plugin, so the plugin must have created
     * them before it constructs this object.
     */
    private final BouncePadsPlugin plugin;
    private final DataManager dataManager;
    private final CooldownManager cooldownManager;
    private final WorldManager worldManager;
    private final EffectsManager effectsManager;
    private final ConfigManager configManager;

    /**
     * Values are absolute expiry times in epoch milliseconds, not durations.
     */
    private final Map<UUID, Long> fallDamageProtection;
    private final Map<UUID, Material> lastBounceMaterial;
    private final Map<UUID, Long> lastBounceTime;
    /**
     * Holds players marked by executeBounce until a delayed task removes them about 100 ticks
     * later.
     */
    private final Set<UUID> currentlyBouncing;

    /**
     * Built once per class load and shared by all instances; it only ever grows in the static
     * block.
     */
    private static final Set<Material> PRESSURE_PLATES = new HashSet<>();

    static {
        // Matching on the name suffix picks up every pressure plate type the running server's
        // Material enum defines, with no hard-coded list.
        for (Material m : Material.values()) {
            if (m.name().endsWith("_PRESSURE_PLATE")) {
                PRESSURE_PLATES.add(m);
            }
        }
    }

    public BounceManager(BouncePadsPlugin plugin) {
        this.plugin = plugin;
        this.dataManager = plugin.getDataManager();
        this.cooldownManager = plugin.getCooldownManager();
        this.worldManager = plugin.getWorldManager();
        this.effectsManager = plugin.getEffectsManager();
        this.configManager = plugin.getConfigManager();

        this.fallDamageProtection = new ConcurrentHashMap<>();
        this.lastBounceMaterial = new ConcurrentHashMap<>();
        this.lastBounceTime = new ConcurrentHashMap<>();
        this.currentlyBouncing = ConcurrentHashMap.newKeySet();
    }

    /**
     * Validates and executes a bounce for a player
     */
    public boolean executeBounce(Player player, BounceBlock block, Material pressurePlate) {
        // The checks below are ordered from cheapest block and player state to per-player lookups,
        // and the cooldown check comes last so a rejected bounce never reports a cooldown.
        UUID playerId = player.getUniqueId();

        // Check if block is enabled
        if (!block.isEnabled()) {
            plugin.debug("Bounce cancelled: Block disabled");
            return false;
        }

        // Check if player has bouncing enabled
        if (!dataManager.isBouncingEnabled(playerId)) {
            plugin.debug("Bounce cancelled: Player disabled");
            return false;
        }

        // Check world settings
        if (!worldManager.canBounce(player, player.getLocation())) {
            plugin.debug("Bounce cancelled: World");
            return false;
        }

        // Check if block is valid for this world
        if (!block.isValidForWorld(player.getWorld().getName())) {
            plugin.debug("Bounce cancelled: Block world");
            return false;
        }

        // Check permission
        if (!block.hasPermission(player) && !player.hasPermission("bouncepad.bypass.permission")) {
            sendBlockedMessage(player, "bounce.no-permission-block");
            return false;
        }

        // Check pressure plate validity
        if (pressurePlate != null && !block.isValidPressurePlate(pressurePlate)) {
            plugin.debug("Bounce cancelled: Plate not allowed");
            return false;
        }

        // Check cooldown
        if (!player.hasPermission("bouncepad.bypass.cooldown") &&
                cooldownManager.isOnCooldown(playerId, block.getMaterial())) {
            if (configManager.showCooldownMessage()) {
                long remaining = cooldownManager.getRemainingCooldown(playerId, block.getMaterial());
                sendCooldownMessage(player, remaining);
            }
            // The cooldown sound plays even when the cooldown message is turned off in config.
            effectsManager.playCooldownSound(player);
            return false;
        }

        // Calculate velocity
        Vector velocity = block.calculateVelocity(player, pressurePlate);

        // Clamp velocity to configured maximums
        velocity = clampVelocity(velocity);

        // Fire API event
        boolean protect = block.hasFallDamageProtection();
        if (BouncePadsAPI.isAvailable()) {
            // The activation mode reported to listeners comes only from whether a plate was
            // passed.
            BouncePadsAPI.PlayerBounceEvent event = new BouncePadsAPI.PlayerBounceEvent(
                    player, block, pressurePlate,
                    pressurePlate != null ? ActivationMode.PRESSURE_PLATE : ActivationMode.DIRECT,
                    velocity
            );

            plugin.getServer().getPluginManager().callEvent(event);

            if (event.isCancelled()) {
                plugin.debug("Bounce cancelled by event");
                return false;
            }

            velocity = event.getVelocity();
            protect = event.willApplyFallDamageProtection();
        }

        // Apply velocity
        player.setVelocity(velocity);

        // Mark player as bouncing
        currentlyBouncing.add(playerId);

        // Apply fall damage protection
        if (protect || player.hasPermission("bouncepad.bypass.falldamage")) {
            addFallDamageProtection(player, block.getFallDamageProtectionDuration());
        }

        // Play effects
        if (dataManager.isSoundsEnabled(playerId)) {
            effectsManager.playBounceSound(player, block);
        }

        if (dataManager.isParticlesEnabled(playerId)) {
            effectsManager.playBounceParticles(player, block);
        }

        // Set cooldown
        if (block.getCooldownMs() > 0) {
            cooldownManager.setCooldown(playerId, block.getMaterial(), block.getCooldownMs());
        }

        // Track bounce
        lastBounceMaterial.put(playerId, block.getMaterial());
        lastBounceTime.put(playerId, System.currentTimeMillis());
        // Statistics are counted per player and per material, and only for bounces that passed
        // every check.
        dataManager.incrementBounces(playerId, block.getMaterial());

        plugin.debug("Bounce executed for %s using %s (velocity: %.2f)",
                player.getName(), block.getMaterial().name(), velocity.length());

        // Schedule removal from bouncing set
        plugin.getServer().getScheduler().runTaskLater(plugin, () -> {
            currentlyBouncing.remove(playerId);
        }, 100L); // 5 seconds

        return true;
    }

    /**
     * Checks if a direct bounce should occur when player steps on a block
     */
    public BounceBlock checkDirectBounce(Player player, Block blockBelow) {
        // A null block, an unconfigured material or a disabled block all yield null, which means
        // no bounce.
        if (blockBelow == null) return null;

        // Check if block is a bounce block
        BounceBlock bounceBlock = dataManager.getBlock(blockBelow.getType());
        if (bounceBlock == null || !bounceBlock.isEnabled()) {
            return null;
        }

        // Check activation mode
        ActivationMode blockMode = bounceBlock.getMode();
        ActivationMode worldMode = worldManager.getWorldActivationMode(player.getWorld().getName());

        // World mode override
        if (worldMode != null) {
            if (!worldMode.allowsDirect()) {
                return null;
            }
        } else {
            // The block's own mode decides; the server default only seeds new blocks
            if (!blockMode.allowsDirect()) {
                return null;
            }
        }

        return bounceBlock;
    }

    /**
     * Checks if a pressure plate bounce should occur
     */
    public BounceBlock checkPressurePlateBounce(Player player, Block pressurePlate) {
        // Only plate materials found by the static scan count, and the bounce block is the one
        // directly beneath the plate.
        if (pressurePlate == null || !isPressurePlate(pressurePlate.getType())) {
            return null;
        }

        Block blockBelow = pressurePlate.getRelative(BlockFace.DOWN);
        BounceBlock bounceBlock = dataManager.getBlock(blockBelow.getType());

        if (bounceBlock == null || !bounceBlock.isEnabled()) {
            return null;
        }

        // Check activation mode
        ActivationMode blockMode = bounceBlock.getMode();
        ActivationMode worldMode = worldManager.getWorldActivationMode(player.getWorld().getName());

        // World mode override
        if (worldMode != null) {
            // The world mode overrides the block mode here too, in the same way as in
            // checkDirectBounce.
            if (!worldMode.allowsPressurePlate()) {
                return null;
            }
        } else {
            // The block's own mode decides; the server default only seeds new blocks
            if (!blockMode.allowsPressurePlate()) {
                return null;
            }
        }

        return bounceBlock;
    }

    /**
     * Gets the bounce block at a location (checks block and the block below)
     */
    public BounceBlock getBounceBlockAt(Location location) {
        // The block at the location is checked first and wins over the block below when both are
        // enabled bounce blocks.
        Block block = location.getBlock();

        // Check current block
        BounceBlock bb = dataManager.getBlock(block.getType());
        if (bb != null && bb.isEnabled()) {
            return bb;
        }

        // Check block below (player might be above the bounce block)
        Block below = block.getRelative(BlockFace.DOWN);
        bb = dataManager.getBlock(below.getType());
        if (bb != null && bb.isEnabled()) {
            return bb;
        }

        return null;
    }

    /**
     * Clamps the velocity vector to configured maximums
     */
    private Vector clampVelocity(Vector velocity) {
        // Each axis is clamped independently to the range from -max to +max. For example, with a
        // horizontal maximum of 2.0, an x of 3.5 becomes 2.0 and a z of -3.0 becomes -2.0. Because
        // the axes are clamped separately, the combined horizontal speed can exceed the horizontal
        // maximum.
        double maxV = configManager.getMaxVerticalVelocity();
        double maxH = configManager.getMaxHorizontalVelocity();

        return new Vector(
                Math.min(Math.max(velocity.getX(), -maxH), maxH),
                Math.min(Math.max(velocity.getY(), -maxV), maxV),
                Math.min(Math.max(velocity.getZ(), -maxH), maxH)
        );
    }

    /**
     * Adds fall damage protection for a player
     */
    public void addFallDamageProtection(Player player, long durationMs) {
        // Each call replaces any earlier expiry, so a later, shorter duration can shorten
        // protection that is still active.
        fallDamageProtection.put(player.getUniqueId(), System.currentTimeMillis() + durationMs);
        plugin.debug("Added fall protection for %s (%dms)", player.getName(), durationMs);
    }

    /**
     * Checks if a player has fall damage protection
     */
    public boolean hasFallDamageProtection(Player player) {
        Long expiry = fallDamageProtection.get(player.getUniqueId());
        if (expiry == null) return false;

        // Expired entries are removed lazily on lookup. At the exact expiry millisecond the player
        // still counts as protected.
        if (System.currentTimeMillis() > expiry) {
            fallDamageProtection.remove(player.getUniqueId());
            return false;
        }

        return true;
    }

    /**
     * Removes fall damage protection
     */
    public void removeFallDamageProtection(Player player) {
        fallDamageProtection.remove(player.getUniqueId());
    }

    /**
     * Cleans up expired fall damage protection entries
     */
    public void cleanupExpiredProtection() {
        long now = System.currentTimeMillis();
        // Sweeps entries that were never looked up again after expiring, which the lazy removal in
        // hasFallDamageProtection would otherwise leave behind.
        fallDamageProtection.entrySet().removeIf(e -> e.getValue() < now);
    }

    /**
     * Checks if a material is a pressure plate
     */
    public static boolean isPressurePlate(Material material) {
        return PRESSURE_PLATES.contains(material);
    }

    /**
     * Gets all pressure plate materials
     */
    public static Set<Material> getPressurePlates() {
        // Callers get a read-only view, so the shared static set cannot be changed through this
        // method.
        return Collections.unmodifiableSet(PRESSURE_PLATES);
    }

    /**
     * Checks if a player is currently bouncing
     */
    public boolean isBouncing(Player player) {
        return currentlyBouncing.contains(player.getUniqueId());
    }

    /**
     * Gets the last bounced block for a player
     */
    public Material getLastBounceBlock(Player player) {
        return lastBounceMaterial.get(player.getUniqueId());
    }

    /**
     * Gets the last bounce time for a player
     */
    public Long getLastBounceTime(Player player) {
        // Returns null if the player has not bounced or their data was cleaned up.
        return lastBounceTime.get(player.getUniqueId());
    }

    /**
     * Cleans up player data
     */
    public void cleanup(Player player) {
        // Clears all four per-player collections, so afterwards the player has no fall protection
        // and no last-bounce data until they bounce again.
        UUID uuid = player.getUniqueId();
        fallDamageProtection.remove(uuid);
        lastBounceMaterial.remove(uuid);
        lastBounceTime.remove(uuid);
        currentlyBouncing.remove(uuid);
    }

    /**
     * Cleans up all data
     */
    public void cleanup() {
        fallDamageProtection.clear();
        lastBounceMaterial.clear();
        lastBounceTime.clear();
        currentlyBouncing.clear();
    }

    private void sendCooldownMessage(Player player, long remainingMs) {
        String displayType = configManager.getCooldownDisplayType();

        // Milliseconds are shown as seconds with one decimal, for example 1500 becomes "1.5".
        String formattedTime = String.format("%.1f", remainingMs / 1000.0);
        Map<String, String> placeholders = new HashMap<>();
        placeholders.put("time", formattedTime);

        // Matching ignores case. Any display type other than these three sends nothing, although
        // executeBounce still plays the cooldown sound.
        switch (displayType.toUpperCase()) {
            case "ACTIONBAR":
                Utils.sendActionBarRaw(player, configManager.getMessage("bounce.cooldown-actionbar",
                        placeholders));
                break;
            case "CHAT":
                player.sendMessage(configManager.getMessage("bounce.cooldown",
                        placeholders));
                break;
            case "TITLE":
                // The title variant uses the same chat message key with an empty string before it,
                // not the action-bar key.
                Utils.sendTitle(player, "",
                        configManager.getMessage("bounce.cooldown",
                                placeholders),
                        0, 30, 10);
                break;
        }
    }

    private void sendBlockedMessage(Player player, String messagePath) {
        String message = configManager.getMessage(messagePath);
        // A null or empty configured message suppresses the notice, so the bounce is refused
        // without any chat output.
        if (message != null && !message.isEmpty()) {
            player.sendMessage(message);
        }
    }
}
