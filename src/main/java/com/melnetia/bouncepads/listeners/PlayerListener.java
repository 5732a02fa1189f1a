package com.melnetia.bouncepads.listeners;

import com.melnetia.bouncepads.BouncePadsPlugin;
import com.melnetia.bouncepads.bounce.BounceManager;
import com.melnetia.bouncepads.gui.GUIManager;
import com.melnetia.bouncepads.managers.ConfigManager;
import com.melnetia.bouncepads.managers.CooldownManager;
import com.melnetia.bouncepads.managers.DataManager;
import com.melnetia.bouncepads.managers.EffectsManager;

import java.util.UUID;

import org.bukkit.entity.Player;
import org.bukkit.event.EventHandler;
import org.bukkit.event.EventPriority;
import org.bukkit.event.Listener;
import org.bukkit.event.player.PlayerChangedWorldEvent;
import org.bukkit.event.player.PlayerGameModeChangeEvent;
import org.bukkit.event.player.PlayerJoinEvent;
import org.bukkit.event.player.PlayerKickEvent;
import org.bukkit.event.player.PlayerQuitEvent;
import org.bukkit.event.player.PlayerRespawnEvent;
import org.bukkit.event.player.PlayerTeleportEvent;

/**
 * Resets per-player bounce state whenever a player leaves, is kicked, changes world, respawns,
 * teleports or switches to creative or spectator, so fall protection and effects don't outlive the
 * situation that granted them.
 */
public class PlayerListener implements Listener {

    private final BouncePadsPlugin plugin;
    private final DataManager dataManager;
    private final CooldownManager cooldownManager;
    private final BounceManager bounceManager;
    private final EffectsManager effectsManager;
    private final GUIManager guiManager;
    private final ConfigManager configManager;

    /**
     * Managers are read once here, so the plugin must create them before this listener. A manager
     * replaced later is not seen. The handlers tolerate a null GUI or effects manager but not the
     * others.
     */
    public PlayerListener(BouncePadsPlugin plugin) {
        this.plugin = plugin;
        this.dataManager = plugin.getDataManager();
        this.cooldownManager = plugin.getCooldownManager();
        this.bounceManager = plugin.getBounceManager();
        this.effectsManager = plugin.getEffectsManager();
        this.guiManager = plugin.getGuiManager();
        this.configManager = plugin.getConfigManager();
    }

    /**
     * Handle player join - update player data
     *
     * @param event The join event
     */
    @EventHandler(priority = EventPriority.NORMAL)
    public void onPlayerJoin(PlayerJoinEvent event) {
        Player player = event.getPlayer();
        UUID uuid = player.getUniqueId();

        // Update player data asynchronously
        plugin.getServer().getScheduler().runTaskAsynchronously(plugin, () -> {
            dataManager.updatePlayer(uuid, player.getName());
            plugin.debug("Loaded data for player: %s", player.getName());
        });

        // Admins only: placeholder for an update check
        if (configManager.isUpdateCheckEnabled() && player.hasPermission("bouncepad.admin")) {
            // Update check would happen here
            plugin.debug("Admin %s joined, update check would occur here", player.getName());
        }
    }

    /**
     * Handle player quit - save data and cleanup
     *
     * @param event The quit event
     */
    @EventHandler(priority = EventPriority.NORMAL)
    public void onPlayerQuit(PlayerQuitEvent event) {
        Player player = event.getPlayer();
        UUID uuid = player.getUniqueId();

        // Close any open GUI
        if (guiManager != null) {
            // Closing only when a GUI is registered as open. Chat input is cancelled regardless,
            // since it can be pending with no GUI shown.
            if (guiManager.hasOpenGUI(uuid)) {
                guiManager.closeGUI(player);
            }
        }

        // Cancel any pending chat input
        if (guiManager != null) {
            guiManager.cancelChatInput(player);
        }

        // Clear cooldowns
        cooldownManager.clearAllCooldowns(uuid);

        // Cleanup bounce manager
        bounceManager.cleanup(player);

        // Stop any effects
        if (effectsManager != null) {
            effectsManager.stopAllEffects(player);
        }

        // Save player data asynchronously
        if (configManager.savePlayerPreferences()) {
            // Save and cleanup share one task so the data is written before it is dropped. The
            // player has already left, so the task works from the captured UUID.
            plugin.getServer().getScheduler().runTaskAsynchronously(plugin, () -> {
                dataManager.savePlayerData(uuid);
                dataManager.cleanupPlayer(uuid);
                plugin.debug("Saved and cleaned up data for player: %s", player.getName());
            });
        }
    }

    /**
     * Handle world change - clear fall damage protection, check permissions
     *
     * @param event The world change event
     */
    @EventHandler(priority = EventPriority.NORMAL)
    public void onWorldChange(PlayerChangedWorldEvent event) {
        Player player = event.getPlayer();
        String newWorld = player.getWorld().getName();
        String oldWorld = event.getFrom().getName();

        plugin.debug("Player %s changed world: %s -> %s", player.getName(), oldWorld, newWorld);

        // Check world restrictions
        boolean worldAllowed = plugin.getWorldManager().isWorldAllowed(newWorld);

        // Both branches clear protection (if configured) and stop effects. Only a disallowed world
        // adds a message.
        if (!worldAllowed) {
            // Clear fall damage protection if configured
            if (configManager.clearProtectionOnWorldChange()) {
                bounceManager.removeFallDamageProtection(player);
            }

            // Stop any active effects
            if (effectsManager != null) {
                effectsManager.stopAllEffects(player);
            }

            // Notify the player unless they can bypass world restrictions
            if (!player.hasPermission("bouncepad.bypass.world")) {
                player.sendMessage(configManager.getMessage("bounce.world-disabled"));
            }
        } else {
            // Clear fall damage protection if configured
            if (configManager.clearProtectionOnWorldChange()) {
                bounceManager.removeFallDamageProtection(player);
            }

            // Stop any active effects
            if (effectsManager != null) {
                effectsManager.stopAllEffects(player);
            }
        }
    }

    /**
     * Handle player respawn - clear bounce state
     *
     * @param event The respawn event
     */
    @EventHandler(priority = EventPriority.NORMAL)
    public void onPlayerRespawn(PlayerRespawnEvent event) {
        Player player = event.getPlayer();

        // Clear all bounce-related states
        bounceManager.removeFallDamageProtection(player);

        // Stop any effects
        if (effectsManager != null) {
            effectsManager.stopAllEffects(player);
        }

        plugin.debug("Cleared bounce states for respawned player: %s", player.getName());
    }

    /**
     * Handle player teleport - clear fall damage protection, effects
     *
     * @param event The teleport event
     */
    @EventHandler(priority = EventPriority.MONITOR, ignoreCancelled = true)
    public void onPlayerTeleport(PlayerTeleportEvent event) {
        Player player = event.getPlayer();

        // Clear fall damage protection if configured
        if (configManager.clearProtectionOnTeleport()) {
            // Check if it was an ender pearl or chorus fruit (allow those)
            PlayerTeleportEvent.TeleportCause cause = event.getCause();
            // Ender pearl and chorus fruit teleports keep fall protection. Effects are stopped for
            // every cause.
            if (cause != PlayerTeleportEvent.TeleportCause.ENDER_PEARL &&
                    cause != PlayerTeleportEvent.TeleportCause.CHORUS_FRUIT) {
                bounceManager.removeFallDamageProtection(player);
            }
        }

        // Stop any active effects
        if (effectsManager != null) {
            effectsManager.stopAllEffects(player);
        }
    }

    /**
     * Handle gamemode change - clear protection when switching to spectator/creative
     *
     * @param event The gamemode change event
     */
    @EventHandler(priority = EventPriority.NORMAL)
    public void onGameModeChange(PlayerGameModeChangeEvent event) {
        Player player = event.getPlayer();

        // Clear protection in creative/spectator
        switch (event.getNewGameMode()) {
            case CREATIVE:
            case SPECTATOR:
                bounceManager.removeFallDamageProtection(player);
                if (effectsManager != null) {
                    effectsManager.stopAllEffects(player);
                }
                break;
            default:
                break;
        }
    }

    /**
     * Handle player kick - cleanup
     *
     * @param event The kick event
     */
    @EventHandler(priority = EventPriority.MONITOR, ignoreCancelled = true)
    public void onPlayerKick(PlayerKickEvent event) {
        Player player = event.getPlayer();
        UUID uuid = player.getUniqueId();

        // Close GUI
        if (guiManager != null) {
            // Unlike on quit, the GUI is closed without checking that one is open.
            guiManager.closeGUI(player);
            guiManager.cancelChatInput(player);
        }

        // Clear cooldowns
        cooldownManager.clearAllCooldowns(uuid);

        // Cleanup bounce manager
        bounceManager.cleanup(player);

        // Stop effects
        if (effectsManager != null) {
            effectsManager.stopAllEffects(player);
        }
    }
}
