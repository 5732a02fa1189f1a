package com.melnetia.bouncepads;

import com.melnetia.bouncepads.api.BouncePadsAPI;
import com.melnetia.bouncepads.bounce.BounceManager;
import com.melnetia.bouncepads.commands.CommandManager;
import com.melnetia.bouncepads.commands.TabCompleter;
import com.melnetia.bouncepads.gui.GUIManager;
import com.melnetia.bouncepads.hooks.HookManager;
import com.melnetia.bouncepads.listeners.BounceListener;
import com.melnetia.bouncepads.listeners.GUIListener;
import com.melnetia.bouncepads.listeners.PlayerListener;
import com.melnetia.bouncepads.managers.ConfigManager;
import com.melnetia.bouncepads.managers.CooldownManager;
import com.melnetia.bouncepads.managers.DataManager;
import com.melnetia.bouncepads.managers.EffectsManager;
import com.melnetia.bouncepads.managers.WorldManager;

import java.io.File;
import java.util.logging.Level;

import org.bukkit.Bukkit;
import org.bukkit.command.PluginCommand;
import org.bukkit.plugin.java.JavaPlugin;

/**
 * BouncePads - Bounce Blocks plugin for Minecraft
 *
 * <p>Main plugin class. Sets up the managers, listeners, commands, plugin
 * hooks, the public API and the background cleanup and auto-save tasks.</p>
 */
public class BouncePadsPlugin extends JavaPlugin {

    private static BouncePadsPlugin instance;

    // Managers
    private ConfigManager configManager;
    private DataManager dataManager;
    private BounceManager bounceManager;
    private CooldownManager cooldownManager;
    private WorldManager worldManager;
    private EffectsManager effectsManager;
    private GUIManager guiManager;
    private HookManager hookManager;

    // Server detection
    private boolean isPaperServer;
    private String serverVersion;

    @Override
    public void onEnable() {
        // Set first so getInstance() returns this plugin during every step below.
        instance = this;
        // The start time is taken before any setup, so a start at 1000 ms and an end at 1042 ms
        // logs "Loaded in 42ms".
        long startTime = System.currentTimeMillis();

        // Detect server environment
        detectServerEnvironment();

        // Create necessary directories
        createDataFolders();

        // Save default configs
        saveDefaultConfigs();

        // Initialize managers
        initializeManagers();

        // Initialization failed and the plugin was disabled
        if (!isEnabled()) {
            // Stopping here keeps listeners, commands, the API and timers from being set up on top
            // of managers that may still be null.
            return;
        }

        // Register event listeners
        registerListeners();

        // Register commands
        registerCommands();

        // Setup plugin hooks
        setupHooks();

        // Initialize API
        BouncePadsAPI.initialize(this);

        // Start background tasks
        startTasks();

        long loadTime = System.currentTimeMillis() - startTime;
        logStartup(loadTime);
    }

    /**
     * This also runs after a failed enable, when any manager may be null, so each step checks its
     * own manager and catches its own failure.
     */
    @Override
    public void onDisable() {
        // Save all data
        if (dataManager != null) {
            try {
                // Data is saved before tasks are cancelled and caches cleared; a failed save is
                // only logged, so the rest of shutdown still runs.
                dataManager.saveAll();
            } catch (Exception e) {
                getLogger().warning("Failed to save data on disable: " + e.getMessage());
            }
        }

        // Cancel all tasks
        Bukkit.getScheduler().cancelTasks(this);

        // Clear caches
        if (cooldownManager != null) {
            cooldownManager.cleanup();
        }

        if (bounceManager != null) {
            bounceManager.cleanup();
        }

        // Close any open GUIs
        if (guiManager != null) {
            try {
                guiManager.closeAllGUIs();
            } catch (Exception ignored) {
            }
        }

        // Unhook plugins
        if (hookManager != null) {
            try {
                hookManager.unhookAll();
            } catch (Exception ignored) {
            }
        }

        // Cleared so getInstance() returns null once the plugin is disabled.
        instance = null;
        getLogger().info("BouncePads disabled successfully.");
    }

    /**
     * Detects the server environment (Paper vs Spigot) and version.
     */
    private void detectServerEnvironment() {
        // Get server version
        String bukkitVersion = Bukkit.getBukkitVersion();
        // Bukkit version strings carry a build suffix after the first dash, so
        // "1.20.4-R0.1-SNAPSHOT" becomes "1.20.4"; a string without a dash is kept whole.
        serverVersion = bukkitVersion.split("-")[0];

        // Check if running on Paper
        isPaperServer = false;
        try {
            // Only Paper provides this class, so loading it succeeds on Paper and throws
            // ClassNotFoundException on Spigot, leaving the flag false.
            Class.forName("io.papermc.paper.event.player.AsyncChatEvent");
            isPaperServer = true;
        } catch (ClassNotFoundException ignored) {
            // Not running on Paper
        }

        if (configManager != null && configManager.isDebugEnabled()) {
            getLogger().info("Server Version: " + serverVersion);
            getLogger().info("Server Type: " + (isPaperServer ? "Paper" : "Spigot"));
        }
    }

    /**
     * Creates the necessary data folder structure.
     */
    private void createDataFolders() {
        if (!getDataFolder().exists()) {
            getDataFolder().mkdirs();
        }

        File dataFolder = new File(getDataFolder(), "data");
        if (!dataFolder.exists()) {
            dataFolder.mkdirs();
        }
    }

    /**
     * Saves default configuration files if they don't exist.
     */
    private void saveDefaultConfigs() {
        // Ensure config.yml exists
        saveDefaultConfig();

        // Ensure messages.yml exists
        File messagesFile = new File(getDataFolder(), "messages.yml");
        // saveResource with replace false still logs a warning when the file already exists, so
        // each file is checked first and user edits are kept.
        if (!messagesFile.exists()) {
            saveResource("messages.yml", false);
        }

        // Ensure data files exist
        File dataFolder = new File(getDataFolder(), "data");
        if (!new File(dataFolder, "blocks.yml").exists()) {
            saveResource("data/blocks.yml", false);
        }
        if (!new File(dataFolder, "presets.yml").exists()) {
            saveResource("data/presets.yml", false);
        }
        if (!new File(dataFolder, "players.yml").exists()) {
            saveResource("data/players.yml", false);
        }
    }

    /**
     * Initializes all manager instances in correct order.
     */
    private void initializeManagers() {
        // Everything sits in one try block, so the first exception ends construction; managers
        // built before it stay assigned and later ones stay null.
        try {
            // Configuration must be loaded first
            configManager = new ConfigManager(this);
            configManager.loadAll();

            // Data manager
            dataManager = new DataManager(this);
            dataManager.loadAll();

            // World manager
            worldManager = new WorldManager(this);
            worldManager.loadFromConfig();

            // Cooldown manager
            cooldownManager = new CooldownManager(this);

            // Effects manager
            effectsManager = new EffectsManager(this);

            // Bounce manager
            bounceManager = new BounceManager(this);

            // GUI manager
            guiManager = new GUIManager(this);

            // Hook manager
            hookManager = new HookManager(this);

        } catch (Exception e) {
            getLogger().log(Level.SEVERE, "Failed to initialize managers!", e);
            // disablePlugin runs onDisable right away and makes isEnabled() false, which is what
            // onEnable checks before registering anything else.
            Bukkit.getPluginManager().disablePlugin(this);
        }
    }

    /**
     * Registers all event listeners.
     */
    private void registerListeners() {
        // Main listeners
        Bukkit.getPluginManager().registerEvents(new BounceListener(this), this);
        Bukkit.getPluginManager().registerEvents(new PlayerListener(this), this);
        Bukkit.getPluginManager().registerEvents(new GUIListener(this), this);
    }

    /**
     * Registers plugin commands.
     */
    private void registerCommands() {
        CommandManager commandManager = new CommandManager(this);
        TabCompleter tabCompleter = new TabCompleter(this);

        // getCommand returns null when the command is not declared in plugin.yml; the plugin then
        // stays enabled without the command.
        PluginCommand command = getCommand("bouncepad");
        if (command != null) {
            command.setExecutor(commandManager);
            command.setTabCompleter(tabCompleter);
        } else {
            getLogger().warning("Failed to register command 'bouncepad'!");
        }
    }

    /**
     * Sets up integrations with other plugins.
     */
    private void setupHooks() {
        // hookManager is non-null here because onEnable returns before this step when any manager
        // failed to build.
        hookManager.setupHooks();
    }

    /**
     * Starts background tasks.
     */
    private void startTasks() {
        // Cleanup expired cooldowns and protection periods
        long cleanupInterval = configManager.getCleanupInterval();
        // Intervals are scheduler ticks and are used for both the first delay and the period; 0 or
        // less turns the task off. For example, 1200 runs about once a minute at 20 ticks per
        // second.
        if (cleanupInterval > 0) {
            // This timer runs on the main thread, so its cleanup never runs at the same time as
            // bounce handling.
            Bukkit.getScheduler().runTaskTimer(this, () -> {
                cooldownManager.cleanupExpired();
                bounceManager.cleanupExpiredProtection();
            }, cleanupInterval, cleanupInterval);
        }

        // Auto-save data
        long autoSaveInterval = configManager.getAutoSaveInterval();
        if (autoSaveInterval > 0) {
            // The save runs off the main thread, so saveIfDirty may run while main-thread code is
            // changing the data it writes.
            Bukkit.getScheduler().runTaskTimerAsynchronously(this, () -> {
                dataManager.saveIfDirty();
            }, autoSaveInterval, autoSaveInterval);
        }
    }

    /**
     * Logs startup information.
     */
    private void logStartup(long loadTime) {
        getLogger().info("========================================");
        getLogger().info(" BouncePads v" + getDescription().getVersion());
        getLogger().info(" Server: " + (isPaperServer ? "Paper" : "Spigot") + " " + serverVersion);
        getLogger().info(" Bounce Blocks: " + dataManager.getBlockCount());
        getLogger().info(" Presets: " + dataManager.getPresetCount());
        getLogger().info(" Loaded in " + loadTime + "ms");
        getLogger().info("========================================");
    }

    /**
     * Reloads the plugin configuration and data.
     *
     * @return true if reload was successful
     */
    public boolean reload() {
        // The first exception ends the reload and returns false; steps that already ran stay
        // applied.
        try {
            long startTime = System.currentTimeMillis();

            // Reload configuration
            reloadConfig();
            configManager.loadAll();

            // Reload data
            dataManager.loadAll();

            // Reload world settings
            worldManager.loadFromConfig();

            // Clear cooldowns
            cooldownManager.clearAllCooldowns();

            // Re-setup hooks
            hookManager.setupHooks();

            long loadTime = System.currentTimeMillis() - startTime;

            if (configManager.isDebugEnabled()) {
                getLogger().info("Reloaded in " + loadTime + "ms");
            }

            return true;
        } catch (Exception e) {
            getLogger().log(Level.SEVERE, "Failed to reload plugin!", e);
            return false;
        }
    }

    /**
     * Gets the plugin instance.
     *
     * @return the plugin instance
     */
    public static BouncePadsPlugin getInstance() {
        return instance;
    }

    /**
     * Gets the configuration manager.
     *
     * @return the ConfigManager
     */
    public ConfigManager getConfigManager() {
        return configManager;
    }

    /**
     * Gets the data manager.
     *
     * @return the DataManager
     */
    public DataManager getDataManager() {
        return dataManager;
    }

    /**
     * Gets the bounce manager.
     *
     * @return the BounceManager
     */
    public BounceManager getBounceManager() {
        return bounceManager;
    }

    /**
     * Gets the cooldown manager.
     *
     * @return the CooldownManager
     */
    public CooldownManager getCooldownManager() {
        return cooldownManager;
    }

    /**
     * Gets the world manager.
     *
     * @return the WorldManager
     */
    public WorldManager getWorldManager() {
        return worldManager;
    }

    /**
     * Gets the effects manager.
     *
     * @return the EffectsManager
     */
    public EffectsManager getEffectsManager() {
        return effectsManager;
    }

    /**
     * Gets the GUI manager.
     *
     * @return the GUIManager
     */
    public GUIManager getGuiManager() {
        return guiManager;
    }

    /**
     * Gets the hook manager.
     *
     * @return the HookManager
     */
    public HookManager getHookManager() {
        return hookManager;
    }

    /**
     * Checks if the server is running Paper.
     *
     * @return true if Paper, false if Spigot
     */
    public boolean isPaperServer() {
        return isPaperServer;
    }

    /**
     * Gets the server version string.
     *
     * @return the version string (e.g., "1.20.4")
     */
    public String getServerVersion() {
        return serverVersion;
    }

    /**
     * Logs a debug message if debug mode is enabled.
     *
     * @param message the message to log in debug
     */
    public void debug(String message) {
        // configManager is null before initialization and after a failed one, so debug calls there
        // log nothing.
        if (configManager != null && configManager.isDebugEnabled()) {
            getLogger().info("[DEBUG] " + message);
        }
    }

    /**
     * Logs a formatted debug message if debug mode is enabled.
     *
     * @param message the message to log in debug
     * @param args    format arguments
     */
    public void debug(String message, Object... args) {
        if (configManager != null && configManager.isDebugEnabled()) {
            // Formatting happens only when debug is on; a format string that does not match args
            // throws IllegalFormatException here.
            getLogger().info("[DEBUG] " + String.format(message, args));
        }
    }

}
