package com.melnetia.bouncepads.hooks;

import com.melnetia.bouncepads.BouncePadsPlugin;

import java.util.HashMap;
import java.util.Map;

import org.bukkit.Bukkit;
import org.bukkit.OfflinePlayer;
import org.bukkit.entity.Player;

/**
 * Manager for plugin hooks and integrations.
 * Handles PlaceholderAPI, WorldGuard, and other optional dependencies.
 */
public class HookManager {

    private final BouncePadsPlugin plugin;
    private boolean placeholderAPIEnabled;
    private boolean worldGuardEnabled;
    private boolean vaultEnabled;

    // Placeholder expansion instance
    private Object placeholderExpansion;

    /**
     * Constructor for HookManager.
     *
     * @param plugin the plugin instance
     */
    public HookManager(BouncePadsPlugin plugin) {
        this.plugin = plugin;
        this.placeholderAPIEnabled = false;
        this.worldGuardEnabled = false;
        this.vaultEnabled = false;
    }

    /**
     * Setup all available hooks.
     */
    public void setupHooks() {
        setupPlaceholderAPI();
        setupWorldGuard();
        setupVault();

        // Runs after all three setups so the log shows the final flags. "Not Found" is also
        // printed when a plugin was present but hooking failed.
        logHookStatus();
    }

    /**
     * Remove all hooks (for plugin disable).
     */
    public void unhookAll() {
        // Unregister PlaceholderAPI expansion
        if (placeholderExpansion != null) {
            try {
                // unregister is looked up by reflection, and any failure is ignored so the disable
                // sequence always continues.
                placeholderExpansion.getClass()
                        .getMethod("unregister")
                        .invoke(placeholderExpansion);
            } catch (Exception ignored) {
            }
            placeholderExpansion = null;
        }

        // Once cleared, processPlaceholders returns text unchanged.
        placeholderAPIEnabled = false;
    }

    /**
     * Setup PlaceholderAPI hook.
     */
    private void setupPlaceholderAPI() {
        // This only checks that a plugin with this name is present. It does not check whether
        // PlaceholderAPI is enabled.
        if (Bukkit.getPluginManager().getPlugin("PlaceholderAPI") == null) {
            placeholderAPIEnabled = false;
            return;
        }

        try {
            // Register our placeholder expansion
            placeholderExpansion = new BouncePadsPlaceholders(plugin);
            ((BouncePadsPlaceholders) placeholderExpansion).register();
            placeholderAPIEnabled = true;
            plugin.getLogger().info("PlaceholderAPI hook enabled!");
        } catch (NoClassDefFoundError | Exception e) {
            placeholderAPIEnabled = false;
            plugin.getLogger().warning("Failed to hook into PlaceholderAPI: " + e.getMessage());
        }
    }

    /**
     * Check if PlaceholderAPI is enabled.
     *
     * @return true if enabled
     */
    public boolean isPlaceholderAPIEnabled() {
        return placeholderAPIEnabled;
    }

    /**
     * Process placeholders in a string.
     *
     * @param player the player context
     * @param text   the text to process
     * @return processed text
     */
    public String processPlaceholders(Player player, String text) {
        // Returns the input as-is, including null, when there is no hook, player or text.
        if (!placeholderAPIEnabled || player == null || text == null) {
            return text;
        }

        try {
            // Call PlaceholderAPI via reflection
            Class<?> papiClass = Class.forName("me.clip.placeholderapi.PlaceholderAPI");
            return (String) papiClass.getMethod("setPlaceholders", OfflinePlayer.class, String.class)
                    .invoke(null, player, text);
        } catch (Exception e) {
            return text;
        }
    }

    /**
     * Setup WorldGuard hook.
     */
    private void setupWorldGuard() {
        if (Bukkit.getPluginManager().getPlugin("WorldGuard") == null) {
            worldGuardEnabled = false;
            return;
        }

        try {
            // Check if WorldGuard classes exist
            Class.forName("com.sk89q.worldguard.WorldGuard");
            worldGuardEnabled = true;
            plugin.getLogger().info("WorldGuard hook enabled!");
        } catch (ClassNotFoundException e) {
            worldGuardEnabled = false;
            plugin.getLogger().warning("WorldGuard found but version not supported.");
        }
    }

    /**
     * Check if WorldGuard is enabled.
     *
     * @return true if enabled
     */
    public boolean isWorldGuardEnabled() {
        return worldGuardEnabled;
    }

    /**
     * Setup Vault hook.
     */
    private void setupVault() {
        if (Bukkit.getPluginManager().getPlugin("Vault") == null) {
            vaultEnabled = false;
            return;
        }

        try {
            vaultEnabled = true;
            plugin.getLogger().info("Vault hook enabled!");
        } catch (Exception e) {
            vaultEnabled = false;
        }
    }

    /**
     * Check if Vault is enabled.
     *
     * @return true if enabled
     */
    public boolean isVaultEnabled() {
        return vaultEnabled;
    }

    /**
     * Get hook status for all plugins.
     *
     * @return status map
     */
    public Map<String, Boolean> getHookStatus() {
        // A fresh map is built on each call, so callers may modify it.
        Map<String, Boolean> status = new HashMap<>();
        status.put("PlaceholderAPI", placeholderAPIEnabled);
        status.put("WorldGuard", worldGuardEnabled);
        status.put("Vault", vaultEnabled);
        return status;
    }

    /**
     * Log hook status.
     */
    public void logHookStatus() {
        plugin.getLogger().info("Plugin Hooks:");
        plugin.getLogger().info("  - PlaceholderAPI: " + (placeholderAPIEnabled ? "Enabled" : "Not Found"));
        plugin.getLogger().info("  - WorldGuard: " + (worldGuardEnabled ? "Enabled" : "Not Found"));
        plugin.getLogger().info("  - Vault: " + (vaultEnabled ? "Enabled" : "Not Found"));
    }
}
