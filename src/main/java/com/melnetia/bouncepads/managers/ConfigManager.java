package com.melnetia.bouncepads.managers;

import com.melnetia.bouncepads.BouncePadsPlugin;
import com.melnetia.bouncepads.bounce.ActivationMode;
import com.melnetia.bouncepads.utils.Utils;

import java.io.File;
import java.io.IOException;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

import org.bukkit.Material;
import org.bukkit.configuration.ConfigurationSection;
import org.bukkit.configuration.file.FileConfiguration;
import org.bukkit.configuration.file.YamlConfiguration;

/**
 * Manages all configuration operations
 */
public class ConfigManager {

    /**
     * Loads config.yml and messages.yml. Frequently read settings are copied into fields by
     * loadAll, while the sectioned getters further down read the live config on every call.
     */
    private final BouncePadsPlugin plugin;
    private File configFile;
    private File messagesFile;
    private FileConfiguration config;
    private FileConfiguration messages;
    /**
     * Holds finished messages, with prefix substituted and colours applied, keyed by path. It is
     * emptied by loadMessages and clearMessageCache.
     */
    private final Map<String, String> messageCache;

    // Cached values for performance
    private String prefix;
    /**
     * These fields change only in cacheConfigValues. A set() call is not reflected here until
     * loadAll runs again.
     */
    private boolean pluginEnabled;
    private boolean debugEnabled;
    private boolean metricsEnabled;
    private boolean updateCheckEnabled;
    private ActivationMode defaultActivationMode;

    // Default bounce settings
    private double defaultVelocity;
    private double defaultHorizontalVelocity;
    private long defaultCooldown;
    private boolean defaultFallDamageProtection;
    private String defaultSound;
    private String defaultParticle;

    // Velocity limits
    private double maxVerticalVelocity;
    private double maxHorizontalVelocity;

    // Performance settings
    private long cleanupInterval;
    private long autoSaveInterval;
    private double movementThreshold;
    /**
     * Rebuilt in place on each load, so views handed out by getPlateMultipliers show later
     * reloads.
     */
    private Map<Material, Double> plateMultipliers;

    /**
     * Constructor
     *
     * @param plugin The main plugin instance
     */
    public ConfigManager(BouncePadsPlugin plugin) {
        this.plugin = plugin;
        this.messageCache = new ConcurrentHashMap<>();
        this.plateMultipliers = new HashMap<>();
    }

    /**
     * Load both config and messages
     */
    public void loadAll() {
        // Config must be loaded before cacheConfigValues reads it. Messages load before any
        // getMessage call, because that uses the prefix set there.
        loadConfig();
        loadMessages();
        cacheConfigValues();
    }

    /**
     * Load the config.yml file
     */
    public void loadConfig() {
        configFile = new File(plugin.getDataFolder(), "config.yml");

        if (!configFile.exists()) {
            // Copies the bundled config.yml only when none exists. An edited file is never
            // overwritten.
            plugin.saveDefaultConfig();
        }

        config = YamlConfiguration.loadConfiguration(configFile);

        // Apply defaults if needed
        plugin.reloadConfig();
        config = plugin.getConfig();
    }

    /**
     * Load the messages.yml file
     */
    public void loadMessages() {
        messagesFile = new File(plugin.getDataFolder(), "messages.yml");

        if (!messagesFile.exists()) {
            // false keeps an existing file. The resource must be packaged in the jar, or Bukkit
            // throws IllegalArgumentException.
            plugin.saveResource("messages.yml", false);
        }

        messages = YamlConfiguration.loadConfiguration(messagesFile);

        // Clear message cache
        messageCache.clear();

        // Cache prefix
        prefix = Utils.colorize(messages.getString("prefix", "&8[&bBouncePads&8] "));
    }

    /**
     * Cache frequently used config values for performance
     */
    private void cacheConfigValues() {
        // General
        pluginEnabled = config.getBoolean("general.enabled", true);
        debugEnabled = config.getBoolean("general.debug", false);
        metricsEnabled = config.getBoolean("general.metrics", true);
        updateCheckEnabled = config.getBoolean("general.check-updates", true);

        // Activation mode
        String modeStr = config.getString("activation.default-mode", "DIRECT");
        defaultActivationMode = ActivationMode.fromString(modeStr);

        // Default bounce settings
        defaultVelocity = config.getDouble("defaults.vertical-velocity", 1.5);
        defaultHorizontalVelocity = config.getDouble("defaults.horizontal-velocity", 0.0);
        defaultCooldown = config.getLong("defaults.cooldown", 0);
        defaultFallDamageProtection = config.getBoolean("defaults.fall-damage-protection", true);
        defaultSound = config.getString("defaults.sound", "ENTITY_SLIME_JUMP");
        defaultParticle = config.getString("defaults.particle", "CLOUD");

        // Velocity limits
        maxVerticalVelocity = config.getDouble("velocity.max-vertical", 10.0);
        maxHorizontalVelocity = config.getDouble("velocity.max-horizontal", 5.0);

        // Performance settings
        cleanupInterval = config.getLong("performance.cleanup-interval", 1200);
        // Minutes are converted to ticks at 20 ticks per second, e.g. 5 * 60 * 20 = 6000 ticks.
        autoSaveInterval = config.getLong("performance.auto-save-interval", 5) * 60 * 20; // Minutes to ticks
        movementThreshold = config.getDouble("performance.movement-threshold", 0.1);

        // Load pressure plate multipliers
        plateMultipliers.clear();
        ConfigurationSection platesSection = config.getConfigurationSection("activation.pressure-plate.plate-multipliers");
        if (platesSection != null) {
            for (String key : platesSection.getKeys(false)) {
                try {
                    // Keys are upper-cased, so "stone_pressure_plate" matches. Unknown material
                    // names are skipped silently, and a non-numeric value falls back to 1.0.
                    Material material = Material.valueOf(key.toUpperCase());
                    double multiplier = platesSection.getDouble(key, 1.0);
                    plateMultipliers.put(material, multiplier);
                } catch (IllegalArgumentException e) {
                    // Invalid material - skip
                }
            }
        }
    }

    /**
     * Save the config.yml file
     */
    public void saveConfig() {
        // Failures are logged, not thrown. The caller cannot tell whether the write succeeded.
        try {
            config.save(configFile);
        } catch (IOException e) {
            plugin.getLogger().severe("Failed to save config.yml: " + e.getMessage());
        }
    }

    /**
     * Save the messages.yml file
     */
    public void saveMessages() {
        try {
            messages.save(messagesFile);
        } catch (IOException e) {
            plugin.getLogger().severe("Failed to save messages.yml: " + e.getMessage());
        }
    }

    /**
     * Get the plugin prefix (cached)
     *
     * @return The prefix
     */
    public String getPrefix() {
        return prefix;
    }

    /**
     * Get a message from messages.yml with caching
     *
     * @param path The message path
     * @return The message (or empty if missing)
     */
    public String getMessage(String path) {
        // Check cache first
        String cached = messageCache.get(path);
        // A hit returns the already prefixed and colorized text.
        if (cached != null) {
            return cached;
        }

        // Load from file
        String message = messages.getString(path);
        // Missing paths are not cached, so each call logs again and returns "".
        if (message == null) {
            plugin.debug("Missing message: " + path);
            return "";
        }

        // Replace prefix placeholder
        message = message.replace("{prefix}", prefix);

        // Colorize
        message = Utils.colorize(message);

        // Cache it
        messageCache.put(path, message);

        return message;
    }

    /**
     * Get a message with placeholder replacements
     *
     * @param path The message path
     * @param placeholders Placeholder names without braces mapped to values (e.g., "player" -> "Steve")
     * @return The formatted message
     */
    public String getMessage(String path, Map<String, String> placeholders) {
        // This variant bypasses the cache and builds the message on every call. getRawMessage
        // yields "" for a missing path, which returns "" here.
        String message = getRawMessage(path);
        if (message == null || message.isEmpty()) {
            return "";
        }

        // Replace prefix
        message = message.replace("{prefix}", messages.getString("prefix", "&8[&bBouncePads&8] "));

        // Replace all placeholders
        for (Map.Entry<String, String> entry : placeholders.entrySet()) {
            // Values are inserted before colorizing, so colour codes inside values also take
            // effect. For example, "{prefix}Hi {player}" with player -> "Steve" becomes the prefix
            // followed by "Hi Steve".
            message = message.replace("{" + entry.getKey() + "}", entry.getValue());
        }

        return Utils.colorize(message);
    }

    /**
     * Get a message with varargs placeholders (simpler API)
     *
     * @param path The message path
     * @param pairs Key-value pairs, keys without braces (e.g., "player", "Steve", "age", "20")
     * @return The formatted message
     */
    public String getMessage(String path, String... pairs) {
        Map<String, String> placeholders = new HashMap<>();
        // Pairs are read as key, value. With an odd count the last key is ignored, e.g. "player",
        // "Steve", "age" keeps only player. An empty array gives no replacements.
        for (int i = 0; i < pairs.length - 1; i += 2) {
            placeholders.put(pairs[i], pairs[i + 1]);
        }
        return getMessage(path, placeholders);
    }

    /**
     * Get raw message without prefix or colorization
     *
     * @param path The message path
     * @return The raw message
     */
    public String getRawMessage(String path) {
        // Returns "" for a missing path, with no prefix substitution and no colours.
        return messages.getString(path, "");
    }

    /**
     * Get a list of messages
     *
     * @param path The message path
     * @return The message list
     */
    public List<String> getMessageList(String path) {
        // Bukkit returns an empty list for a missing path, so the result is never null.
        return Utils.colorize(messages.getStringList(path));
    }

    /**
     * Clear the message cache (call after reload)
     */
    public void clearMessageCache() {
        // Only the cache is cleared. The prefix keeps the value from the last loadMessages.
        messageCache.clear();
    }

    // ===== Cached Getters =====

    public boolean isPluginEnabled() {
        return pluginEnabled;
    }

    public boolean isDebugEnabled() {
        return debugEnabled;
    }

    public boolean isMetricsEnabled() {
        return metricsEnabled;
    }

    public boolean isUpdateCheckEnabled() {
        return updateCheckEnabled;
    }

    public ActivationMode getDefaultActivationMode() {
        return defaultActivationMode;
    }

    public double getDefaultVelocity() {
        return defaultVelocity;
    }

    public double getDefaultHorizontalVelocity() {
        return defaultHorizontalVelocity;
    }

    public long getDefaultCooldown() {
        return defaultCooldown;
    }

    public boolean isDefaultFallDamageProtection() {
        return defaultFallDamageProtection;
    }

    public String getDefaultSound() {
        return defaultSound;
    }

    public String getDefaultParticle() {
        return defaultParticle;
    }

    public double getMaxVerticalVelocity() {
        return maxVerticalVelocity;
    }

    public double getMaxHorizontalVelocity() {
        return maxHorizontalVelocity;
    }

    public long getCleanupInterval() {
        return cleanupInterval;
    }

    public long getAutoSaveInterval() {
        return autoSaveInterval;
    }

    public double getMovementThreshold() {
        return movementThreshold;
    }

    public Map<Material, Double> getPlateMultipliers() {
        // Read-only view of the live map. It reflects later reloads, and callers cannot modify it.
        return Collections.unmodifiableMap(plateMultipliers);
    }

    /**
     * Get the multiplier for a specific pressure plate type
     *
     * @param plate The pressure plate material
     * @return The multiplier (default 1.0 if not configured)
     */
    public double getPlateMultiplier(Material plate) {
        // Plates not listed in the config use 1.0.
        return plateMultipliers.getOrDefault(plate, 1.0);
    }

    // ===== Cooldown Settings =====

    public boolean showCooldownMessage() {
        // Getters from here on read the config on each call, so set() takes effect at once without
        // a reload.
        return config.getBoolean("cooldown.show-cooldown-message", true);
    }

    public String getCooldownDisplayType() {
        return config.getString("cooldown.display-type", "ACTIONBAR");
    }

    public boolean showRemainingTime() {
        return config.getBoolean("cooldown.show-remaining-time", true);
    }

    public boolean playCooldownSound() {
        return config.getBoolean("cooldown.play-cooldown-sound", true);
    }

    public String getCooldownSound() {
        return config.getString("cooldown.cooldown-sound", "BLOCK_NOTE_BLOCK_BASS");
    }

    public float getCooldownSoundVolume() {
        // Volume and pitch are stored as doubles and narrowed to float for sound playback.
        return (float) config.getDouble("cooldown.cooldown-sound-volume", 0.5);
    }

    public float getCooldownSoundPitch() {
        return (float) config.getDouble("cooldown.cooldown-sound-pitch", 0.5);
    }

    // ===== Sound Settings =====

    public boolean areSoundsEnabled() {
        return config.getBoolean("sounds.enabled", true);
    }

    public boolean playToOthers() {
        return config.getBoolean("sounds.play-to-others", true);
    }

    public double getHearingRange() {
        return config.getDouble("sounds.hearing-range", 16.0);
    }

    // ===== Particle Settings =====

    public boolean areParticlesEnabled() {
        return config.getBoolean("particles.enabled", true);
    }

    public boolean showParticlesOnLaunch() {
        return config.getBoolean("particles.show-on-launch", true);
    }

    public boolean showParticlesOnLand() {
        return config.getBoolean("particles.show-on-land", false);
    }

    public boolean showTrailParticles() {
        return config.getBoolean("particles.show-trail", false);
    }

    public int getMaxParticlesPerBounce() {
        return config.getInt("particles.max-per-bounce", 50);
    }

    // ===== Player Default Settings =====

    public boolean getDefaultBouncingEnabled() {
        return config.getBoolean("player-defaults.bouncing-enabled", true);
    }

    public boolean getDefaultSoundsEnabled() {
        return config.getBoolean("player-defaults.sounds-enabled", true);
    }

    public boolean getDefaultParticlesEnabled() {
        return config.getBoolean("player-defaults.particles-enabled", true);
    }

    public boolean savePlayerPreferences() {
        return config.getBoolean("player-defaults.save-preferences", true);
    }

    // ===== GUI Settings =====

    public boolean isGUIEnabled() {
        return config.getBoolean("gui.enabled", true);
    }

    public int getBlocksPerPage() {
        return config.getInt("gui.blocks-per-page", 45);
    }

    public boolean playGUISounds() {
        return config.getBoolean("gui.play-sounds", true);
    }

    public String getGUIClickSound() {
        return config.getString("gui.click-sound", "UI_BUTTON_CLICK");
    }

    public boolean fillEmptySlots() {
        return config.getBoolean("gui.fill-empty-slots", true);
    }

    public Material getFillerMaterial() {
        String mat = config.getString("gui.filler-material", "GRAY_STAINED_GLASS_PANE");
        try {
            // Falls back to gray glass when the configured name is not a Material.
            return Material.valueOf(mat.toUpperCase());
        } catch (IllegalArgumentException e) {
            return Material.GRAY_STAINED_GLASS_PANE;
        }
    }

    // ===== World Settings =====

    public String getWorldRestrictionMode() {
        return config.getString("world-restrictions.mode", "DISABLED");
    }

    public List<String> getWorldList() {
        return config.getStringList("world-restrictions.worlds");
    }

    public Map<String, ActivationMode> getWorldModeOverrides() {
        // Built fresh on every call. Each world's mode string goes through
        // ActivationMode.fromString.
        Map<String, ActivationMode> overrides = new HashMap<>();
        ConfigurationSection section = config.getConfigurationSection("world-restrictions.world-modes");
        if (section != null) {
            for (String world : section.getKeys(false)) {
                String modeStr = section.getString(world);
                overrides.put(world, ActivationMode.fromString(modeStr));
            }
        }
        return overrides;
    }

    public Map<String, Double> getWorldMultipliers() {
        // Built fresh on every call. A non-numeric entry yields 1.0.
        Map<String, Double> multipliers = new HashMap<>();
        ConfigurationSection section = config.getConfigurationSection("world-restrictions.world-multipliers");
        if (section != null) {
            for (String world : section.getKeys(false)) {
                multipliers.put(world, section.getDouble(world, 1.0));
            }
        }
        return multipliers;
    }

    // ===== Fall Damage Settings =====

    public boolean isGlobalFallDamageProtection() {
        return config.getBoolean("fall-damage.global-protection", true);
    }

    public long getFallDamageProtectionDuration() {
        return config.getLong("fall-damage.protection-duration", 5000);
    }

    public boolean clearProtectionOnTeleport() {
        return config.getBoolean("fall-damage.clear-on-teleport", true);
    }

    public boolean clearProtectionOnWorldChange() {
        return config.getBoolean("fall-damage.clear-on-world-change", true);
    }

    // ===== Pressure Plate Settings =====

    public boolean isPressurePlatePlayerOnly() {
        return config.getBoolean("activation.pressure-plate.player-only", true);
    }

    public boolean detectPlateType() {
        return config.getBoolean("activation.pressure-plate.detect-plate-type", true);
    }

    public List<Material> getAllowedPlates() {
        List<String> plates = config.getStringList("activation.pressure-plate.allowed-plates");
        List<Material> materials = new ArrayList<>();

        for (String plate : plates) {
            try {
                // Invalid names are dropped. A missing list gives an empty result.
                materials.add(Material.valueOf(plate.toUpperCase()));
            } catch (IllegalArgumentException e) {
                // Invalid material - skip
            }
        }

        return materials;
    }

    // ===== Raw Config Access (use sparingly) =====

    /**
     * Get the raw config (use only when cached getters aren't available)
     *
     * @return The config
     */
    public FileConfiguration getConfig() {
        // Returns the live object, so changes made through it are shared with every getter.
        return config;
    }

    /**
     * Get the raw messages (use only when getMessage() isn't available)
     *
     * @return The messages config
     */
    public FileConfiguration getMessages() {
        return messages;
    }

    /**
     * Get a config value directly (avoid using for frequent lookups - cache instead)
     *
     * @param path The config path
     * @return The value
     */
    public Object get(String path) {
        return config.get(path);
    }

    /**
     * Get a config value with default (avoid for frequent lookups)
     *
     * @param path The config path
     * @param defaultValue The default value
     * @return The value
     */
    public Object get(String path, Object defaultValue) {
        return config.get(path, defaultValue);
    }

    /**
     * Set a config value
     *
     * @param path The path
     * @param value The value
     */
    public void set(String path, Object value) {
        // Changes memory only. saveConfig writes it to disk, and the cached fields stay stale
        // until loadAll.
        config.set(path, value);
    }

    public boolean getDefaultTriggerOnWalk() {
        return config.getBoolean("trigger-defaults.trigger-on-walk", false);
    }

    public boolean getDefaultTriggerOnFall() {
        return config.getBoolean("trigger-defaults.trigger-on-fall", true);
    }

    public boolean getDefaultTriggerOnStand() {
        return config.getBoolean("trigger-defaults.trigger-on-stand", false);
    }

    public boolean getDefaultTriggerOnJump() {
        return config.getBoolean("trigger-defaults.trigger-on-jump", false);
    }
}
