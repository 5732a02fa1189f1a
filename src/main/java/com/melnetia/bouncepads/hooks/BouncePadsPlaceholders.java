/*
 * Answers PlaceholderAPI requests for bounce-pad values by matching the lowercased placeholder
 * name against fixed cases and reading the value from the plugin's data, bounce, cooldown, world
 * and config managers. Every request needs a non-null player and a data manager, even for
 * server-wide values such as the block count or mode. Values that depend on a live player answer
 * "N/A" or "None" when the player is offline or the needed manager is missing. Names it doesn't
 * recognise return null.
 */
package com.melnetia.bouncepads.hooks;

import com.melnetia.bouncepads.BouncePadsPlugin;
import com.melnetia.bouncepads.managers.DataManager;

import me.clip.placeholderapi.expansion.PlaceholderExpansion;

import org.bukkit.Material;
import org.bukkit.OfflinePlayer;
import org.bukkit.entity.Player;
import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

/**
 * PlaceholderAPI Expansion for BouncePads.
 * Provides placeholders for player stats and settings.
 *
 * <p>Available Placeholders:</p>
 * <ul>
 *   <li>%bouncepad_enabled% - Whether bouncing is enabled for the player</li>
 *   <li>%bouncepad_total_bounces% - Player's total bounce count</li>
 *   <li>%bouncepad_total_blocks% - Total number of configured bounce blocks</li>
 *   <li>%bouncepad_bounces_[MATERIAL]% - Player's bounces on a specific material</li>
 *   <li>%bouncepad_particles% - Whether particles are enabled</li>
 *   <li>%bouncepad_sounds% - Whether sounds are enabled</li>
 *   <li>%bouncepad_mode% - Current activation mode</li>
 *   <li>%bouncepad_last_block% - Last block the player bounced on</li>
 *   <li>%bouncepad_cooldown% - Remaining cooldown time in seconds</li>
 *   <li>%bouncepad_world_allowed% - Whether player is in allowed world</li>
 *   <li>%bouncepad_server_bounces% - Total server bounces</li>
 * </ul>
 */
public class BouncePadsPlaceholders extends PlaceholderExpansion {

    private final BouncePadsPlugin plugin;

    /**
     * Constructor for BouncePadsPlaceholders.
     *
     * @param plugin the plugin instance
     */
    public BouncePadsPlaceholders(BouncePadsPlugin plugin) {
        this.plugin = plugin;
    }

    @NotNull
    @Override
    public String getIdentifier() {
        // PlaceholderAPI uses this as the prefix, so "%bouncepad_total_bounces%" reaches onRequest
        // with the identifier "total_bounces".
        return "bouncepad";
    }

    @NotNull
    @Override
    public String getAuthor() {
        // Uses "Unknown" when no authors are declared, because get(0) on an empty list would
        // throw.
        return plugin.getDescription().getAuthors().isEmpty()
                ? "Unknown"
                : plugin.getDescription().getAuthors().get(0);
    }

    @NotNull
    @Override
    public String getVersion() {
        return plugin.getDescription().getVersion();
    }

    @Override
    public boolean persist() {
        // Returning true keeps the expansion registered when PlaceholderAPI reloads its
        // expansions.
        return true;
    }

    @Override
    public boolean canRegister() {
        return true;
    }

    @Nullable
    @Override
    public String onRequest(OfflinePlayer offlinePlayer, @NotNull String identifier) {
        // Without a player no case can be answered, so an empty string is returned rather than
        // null.
        if (offlinePlayer == null) {
            return "";
        }

        DataManager dataManager = plugin.getDataManager();
        if (dataManager == null) {
            return "";
        }

        // Only the switch uses the lowercased name; the "bounces_" check in the default branch
        // tests the identifier as given.
        switch (identifier.toLowerCase()) {
            case "enabled":
                return String.valueOf(dataManager.isBouncingEnabled(offlinePlayer.getUniqueId()));

            case "sounds":
                return String.valueOf(dataManager.isSoundsEnabled(offlinePlayer.getUniqueId()));

            case "particles":
                return String.valueOf(dataManager.isParticlesEnabled(offlinePlayer.getUniqueId()));

            case "total_blocks":
                return String.valueOf(dataManager.getBlockCount());

            case "total_bounces":
                return String.valueOf(dataManager.getPlayerBounces(offlinePlayer.getUniqueId()));

            case "server_bounces":
                return String.valueOf(dataManager.getTotalServerBounces());

            case "cooldown":
                if (offlinePlayer.isOnline()) {
                    Player player = offlinePlayer.getPlayer();
                    if (player != null && plugin.getBounceManager() != null) {
                        // The cooldown is looked up for the material of the player's last bounce,
                        // so a player who hasn't bounced yet gets "N/A".
                        Material lastMaterial = plugin.getBounceManager().getLastBounceBlock(player);
                        if (lastMaterial != null && plugin.getCooldownManager() != null) {
                            long remaining = plugin.getCooldownManager().getRemainingCooldown(player.getUniqueId(), lastMaterial);
                            // Converts milliseconds to seconds with one decimal; for example, 1500
                            // remaining gives "1.5s", and 0 or less gives "Ready".
                            return remaining > 0 ? String.format("%.1fs", remaining / 1000.0) : "Ready";
                        }
                    }
                }
                return "N/A";

            case "last_block":
                if (offlinePlayer.isOnline()) {
                    Player player = offlinePlayer.getPlayer();
                    if (player != null && plugin.getBounceManager() != null) {
                        Material lastMaterial = plugin.getBounceManager().getLastBounceBlock(player);
                        // Material.name() gives the enum constant, for example "SLIME_BLOCK".
                        return lastMaterial != null ? lastMaterial.name() : "None";
                    }
                }
                return "None";

            case "world_allowed":
                if (offlinePlayer.isOnline()) {
                    Player player = offlinePlayer.getPlayer();
                    if (player != null && plugin.getWorldManager() != null) {
                        return String.valueOf(plugin.getWorldManager().isWorldAllowed(player.getWorld()));
                    }
                }
                return "N/A";

            case "mode":
                if (plugin.getConfigManager() != null) {
                    // Reports the configured default activation mode, which is the same for every
                    // player.
                    return plugin.getConfigManager().getDefaultActivationMode().getDisplayName();
                }
                return "N/A";

            default:
                // %bouncepad_bounces_[MATERIAL]%
                if (identifier.startsWith("bounces_")) {
                    // substring(8) strips the eight characters of "bounces_", so
                    // "bounces_slime_block" becomes "SLIME_BLOCK" for Material.valueOf.
                    String materialName = identifier.substring(8).toUpperCase();
                    try {
                        Material material = Material.valueOf(materialName);
                        return String.valueOf(dataManager.getPlayerBlockBounces(offlinePlayer.getUniqueId(), material));
                    } catch (IllegalArgumentException e) {
                        // A name that isn't a Material constant reads as zero bounces instead of
                        // falling through to null.
                        return "0";
                    }
                }
                break;
        }

        // Reached only by names that match no case and don't start with "bounces_".
        return null;
    }
}
