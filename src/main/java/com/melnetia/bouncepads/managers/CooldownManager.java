package com.melnetia.bouncepads.managers;

import com.melnetia.bouncepads.BouncePadsPlugin;

import java.util.Map;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;

import org.bukkit.Material;
import org.bukkit.entity.Player;

/**
 * Manages cooldowns for bounce pad usage
 */
public class CooldownManager {

    private final BouncePadsPlugin plugin;

    // Player UUID -> Block Type -> Cooldown end time
    private final Map<UUID, Map<Material, Long>> cooldowns;

    // Player UUID -> global cooldown end time (applies to all block types)
    private final Map<UUID, Long> globalCooldowns;

    /**
     * Constructor
     * @param plugin The main plugin instance
     */
    public CooldownManager(BouncePadsPlugin plugin) {
        this.plugin = plugin;
        this.cooldowns = new ConcurrentHashMap<>();
        this.globalCooldowns = new ConcurrentHashMap<>();
    }

    /**
     * Set cooldown for a player on a specific bounce pad
     * @param player The player UUID
     * @param block The block type
     * @param durationMs Cooldown duration in milliseconds
     */
    public void setCooldown(UUID player, Material block, long durationMs) {
        // Zero or negative durations are ignored and leave any existing cooldown unchanged. A
        // positive duration replaces the old expiry, even with a shorter one.
        if (durationMs <= 0) {
            return;
        }

        // A duration near Long.MAX_VALUE wraps the sum negative, so the cooldown reads as already
        // expired.
        long expiry = System.currentTimeMillis() + durationMs;

        cooldowns.computeIfAbsent(player, k -> new ConcurrentHashMap<>())
                 .put(block, expiry);

        plugin.debug("Set cooldown for %s on %s: %dms", player, block.name(), durationMs);
    }

    /**
     * Set global cooldown for a player (applies to all bounce pads)
     * @param player The player UUID
     * @param durationMs Cooldown duration in milliseconds
     */
    public void setGlobalCooldown(UUID player, long durationMs) {
        if (durationMs <= 0) {
            return;
        }

        long expiry = System.currentTimeMillis() + durationMs;
        // Replaces any earlier global expiry rather than extending it.
        globalCooldowns.put(player, expiry);
    }

    /**
     * Check if a player is on cooldown for a specific bounce pad
     * @param player The player UUID
     * @param block The block type
     * @return true if on cooldown
     */
    public boolean isOnCooldown(UUID player, Material block) {
        // Check global cooldown first
        Long globalExpiry = globalCooldowns.get(player);
        if (globalExpiry != null) {
            // An active global cooldown blocks every block type and returns before the block map
            // is read or pruned.
            if (System.currentTimeMillis() < globalExpiry) {
                return true;
            }
            // Expired, remove it
            globalCooldowns.remove(player);
        }

        // Check specific cooldown
        Map<Material, Long> playerCooldowns = cooldowns.get(player);
        if (playerCooldowns == null) {
            return false;
        }

        Long expiry = playerCooldowns.get(block);
        if (expiry == null) {
            return false;
        }

        if (System.currentTimeMillis() >= expiry) {
            // Expired, remove it
            playerCooldowns.remove(block);
            // Drops the empty inner map so players with no cooldowns leave no entry behind.
            if (playerCooldowns.isEmpty()) {
                cooldowns.remove(player);
            }
            return false;
        }

        return true;
    }

    /**
     * Get remaining cooldown time in milliseconds
     * @param player The player UUID
     * @param block The block type
     * @return Remaining cooldown in milliseconds, or 0 if no cooldown
     */
    public long getRemainingCooldown(UUID player, Material block) {
        long now = System.currentTimeMillis();

        // Check global cooldown
        Long globalExpiry = globalCooldowns.get(player);
        // Read-only: expired entries are not removed here. While a global cooldown is active, its
        // time is returned even if the block cooldown ends later.
        if (globalExpiry != null && now < globalExpiry) {
            return globalExpiry - now;
        }

        // Check specific cooldown
        Map<Material, Long> playerCooldowns = cooldowns.get(player);
        if (playerCooldowns == null) {
            return 0;
        }

        Long expiry = playerCooldowns.get(block);
        if (expiry == null || now >= expiry) {
            return 0;
        }

        return expiry - now;
    }

    /**
     * Clear cooldown for a player on a specific bounce pad
     * @param player The player UUID
     * @param block The block type
     */
    public void clearCooldown(UUID player, Material block) {
        Map<Material, Long> playerCooldowns = cooldowns.get(player);
        if (playerCooldowns != null) {
            playerCooldowns.remove(block);
            if (playerCooldowns.isEmpty()) {
                cooldowns.remove(player);
            }
        }
    }

    /**
     * Clear all cooldowns for a player
     * @param player The player UUID
     */
    public void clearAllCooldowns(UUID player) {
        cooldowns.remove(player);
        globalCooldowns.remove(player);
    }

    /**
     * Clear all cooldowns
     */
    public void clearAllCooldowns() {
        cooldowns.clear();
        globalCooldowns.clear();
    }

    /**
     * Check if a player has bypass permission
     * @param player The player
     * @return true if player can bypass cooldowns
     */
    public boolean hasBypass(Player player) {
        // isOnCooldown does not consult this, so callers must check the bypass themselves.
        return player.hasPermission("bouncepad.bypass.cooldown");
    }

    /**
     * Clean up expired cooldowns
     */
    public void cleanupExpired() {
        long now = System.currentTimeMillis();
        int cleaned = 0;

        // Clean up specific cooldowns
        for (Map.Entry<UUID, Map<Material, Long>> entry : cooldowns.entrySet()) {
            Map<Material, Long> playerCooldowns = entry.getValue();

            // Strict less-than keeps an entry whose expiry equals now until the next pass, though
            // isOnCooldown already treats that entry as expired.
            playerCooldowns.entrySet().removeIf(e -> e.getValue() < now);

            if (playerCooldowns.isEmpty()) {
                // Removing keys while iterating a ConcurrentHashMap is allowed; its iterators do
                // not throw ConcurrentModificationException.
                cooldowns.remove(entry.getKey());
            }

            // Counts each player map visited, not entries removed.
            cleaned++;
        }

        // Clean up global cooldowns
        globalCooldowns.entrySet().removeIf(e -> e.getValue() < now);

        if (cleaned > 0 && plugin.getConfigManager().isDebugEnabled()) {
            plugin.debug("Cleaned up expired cooldowns");
        }
    }

    /**
     * Get formatted remaining cooldown time
     * @param player The player UUID
     * @param block The block type
     * @return Formatted time string (e.g., "2.5s")
     */
    public String formatCooldown(UUID player, Material block) {
        long remaining = getRemainingCooldown(player, block);

        if (remaining <= 0) {
            return "0s";
        }

        double seconds = remaining / 1000.0;
        // For example, 2500 ms gives "2.5s". The default locale may print a comma as the decimal
        // separator.
        return String.format("%.1fs", seconds);
    }

    /**
     * Get cooldown progress (0.0 to 1.0)
     * @param player The player UUID
     * @param block The block type
     * @param totalDuration Total cooldown duration in milliseconds
     * @return Progress value
     */
    public double getCooldownProgress(UUID player, Material block, long totalDuration) {
        long remaining = getRemainingCooldown(player, block);

        // Reports complete when there is no cooldown, and also when the total is zero or negative,
        // which avoids dividing by zero.
        if (remaining <= 0 || totalDuration <= 0) {
            return 1.0; // No cooldown
        }

        // For example, a total of 3000 and 1200 remaining gives an elapsed time of 1800 and a
        // progress of 0.6. If the remaining time exceeds the total, the result clamps to 0.0.
        double elapsed = totalDuration - remaining;
        return Math.min(1.0, Math.max(0.0, elapsed / totalDuration));
    }

    /**
     * Get number of active cooldowns
     * @return Total number of cooldowns being tracked
     */
    public int getCooldownCount() {
        int count = 0;

        for (Map<Material, Long> playerCooldowns : cooldowns.values()) {
            count += playerCooldowns.size();
        }

        // Each global cooldown counts as one, whatever the number of block types.
        count += globalCooldowns.size();

        return count;
    }

    /**
     * Get the number of cooldowns tracked for a player
     * @param player The player UUID
     * @return Number of block cooldowns plus one if a global cooldown is tracked
     */
    public int getPlayerCooldownCount(UUID player) {
        int count = 0;

        Map<Material, Long> playerCooldowns = cooldowns.get(player);
        if (playerCooldowns != null) {
            count += playerCooldowns.size();
        }

        if (globalCooldowns.containsKey(player)) {
            count++;
        }

        return count;
    }

    /**
     * Clean up manager resources
     */
    public void cleanup() {
        cooldowns.clear();
        globalCooldowns.clear();
    }
}
