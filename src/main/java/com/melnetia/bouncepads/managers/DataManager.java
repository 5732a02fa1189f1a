package com.melnetia.bouncepads.managers;

import com.melnetia.bouncepads.BouncePadsPlugin;
import com.melnetia.bouncepads.api.BouncePadsAPI.BounceBlockChangeEvent;
import com.melnetia.bouncepads.api.BouncePadsAPI.BounceBlockChangeEvent.ChangeType;
import com.melnetia.bouncepads.bounce.BounceBlock;

import java.io.File;
import java.io.IOException;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;

import org.bukkit.Material;
import org.bukkit.configuration.ConfigurationSection;
import org.bukkit.configuration.file.FileConfiguration;
import org.bukkit.configuration.file.YamlConfiguration;

/**
 * Manages all data persistence in the plugin.
 * <p>
 * Handles loading and saving of:
 * - Bounce block configurations
 * - Preset configurations
 * - Player preferences and statistics
 * <p>
 * Uses YAML files for storage.
 */
public class DataManager {

    private final BouncePadsPlugin plugin;
    private final ConfigManager configManager;

    // File objects
    private File dataFolder;
    private File blocksFile;
    private File presetsFile;
    private File playersFile;

    // FileConfiguration objects
    private FileConfiguration blocksConfig;
    private FileConfiguration presetsConfig;
    private FileConfiguration playersConfig;

    // In-memory caches for fast access
    private final Map<Material, BounceBlock> bounceBlocks;
    private final Map<String, BounceBlock> presets;
    private final Map<String, BounceBlock> builtinPresets;
    private final Map<UUID, PlayerData> playerData;

    // Dirty flag for tracking unsaved changes
    private volatile boolean dirty;
    /**
     * Equals the sum of all players' totalBounces at load plus one for every incrementBounces call
     * since then.
     */
    private long totalBounces;

    /**
     * Creates a new DataManager.
     *
     * @param plugin The main plugin instance
     */
    public DataManager(BouncePadsPlugin plugin) {
        this.plugin = plugin;
        // The config manager is captured once here. The is*Enabled methods use it whenever a
        // player has no record.
        this.configManager = plugin.getConfigManager();

        // ConcurrentHashMap rejects null keys and values, so adding a block with a null material
        // or looking up a null key throws NullPointerException rather than returning null.
        this.bounceBlocks = new ConcurrentHashMap<>();
        this.presets = new ConcurrentHashMap<>();
        this.builtinPresets = new ConcurrentHashMap<>();
        this.playerData = new ConcurrentHashMap<>();

        this.dirty = false;
        this.totalBounces = 0;

        // Create data folder
        dataFolder = new File(plugin.getDataFolder(), "data");
        if (!dataFolder.exists()) {
            dataFolder.mkdirs();
        }
    }

    // ==================== INITIALIZATION ====================

    /**
     * Loads all data from storage.
     */
    public void loadAll() {
        loadBlocks();
        loadPresets();
        loadPlayers();
    }

    /**
     * Saves all data to storage.
     */
    public void saveAll() {
        // The flag is cleared before the writes, and a write that fails sets it again, so the
        // next auto-save tries once more.
        dirty = false;
        saveBlocks();
        savePresets();
        savePlayers();
    }

    /**
     * Saves only if data has changed since last save.
     */
    public void saveIfDirty() {
        // Skips all three writes when nothing has called markDirty since the last saveAll.
        if (dirty) {
            saveAll();
        }
    }

    /**
     * Marks data as needing save.
     */
    public void markDirty() {
        dirty = true;
    }

    // ==================== BOUNCE BLOCKS ====================

    /**
     * Loads bounce blocks from file.
     */
    public void loadBlocks() {
        blocksFile = new File(dataFolder, "blocks.yml");
        if (!blocksFile.exists()) {
            // saveResource writes the bundled data/blocks.yml into the plugin folder under the
            // same relative path, which is exactly blocksFile. Passing false means an existing
            // file is never overwritten.
            plugin.saveResource("data/blocks.yml", false);
        }

        // loadConfiguration returns an empty configuration when the file cannot be read or parsed,
        // so a broken file loads zero blocks instead of throwing.
        blocksConfig = YamlConfiguration.loadConfiguration(blocksFile);
        // The map is cleared only after the file is read, so calling this again acts as a full
        // reload. Blocks added in memory but not yet saved are dropped.
        bounceBlocks.clear();

        ConfigurationSection blocksSection = blocksConfig.getConfigurationSection("blocks");
        if (blocksSection != null) {
            for (String key : blocksSection.getKeys(false)) {
                try {
                    // Keys are uppercased to match enum constant names. An unknown name throws
                    // IllegalArgumentException and is logged as an invalid material, and the
                    // remaining keys still load.
                    Material material = Material.valueOf(key.toUpperCase());
                    ConfigurationSection blockSection = blocksSection.getConfigurationSection(key);
                    if (blockSection != null) {
                        // Nested sections are turned into plain maps before they reach the
                        // BounceBlock constructor.
                        Map<String, Object> map = sectionToMap(blockSection);
                        BounceBlock block = new BounceBlock(material, map);
                        bounceBlocks.put(material, block);
                    }
                } catch (IllegalArgumentException e) {
                    plugin.getLogger().warning("Invalid material in blocks.yml: " + key);
                } catch (Exception e) {
                    plugin.getLogger().warning("Failed to load block " + key + ": " + e.getMessage());
                }
            }
        }

        plugin.debug("Loaded %d bounce blocks", bounceBlocks.size());
    }

    /**
     * Converts a ConfigurationSection to a Map.
     */
    private Map<String, Object> sectionToMap(ConfigurationSection section) {
        Map<String, Object> map = new HashMap<>();
        for (String key : section.getKeys(false)) {
            Object value = section.get(key);
            // Nested YAML maps come back from get as ConfigurationSection objects, so they are
            // converted recursively. Lists and scalars pass through unchanged.
            if (value instanceof ConfigurationSection) {
                map.put(key, sectionToMap((ConfigurationSection) value));
            } else {
                map.put(key, value);
            }
        }
        return map;
    }

    /**
     * Saves bounce blocks to file.
     */
    public void saveBlocks() {
        // Returns silently when called before the matching load, because the file and the
        // configuration are only set there.
        if (blocksConfig == null || blocksFile == null) return;

        // Clear existing data
        blocksConfig.set("blocks", null);

        // Serialize all blocks
        for (Map.Entry<Material, BounceBlock> entry : bounceBlocks.entrySet()) {
            // The blocks section was removed just above, so materials no longer in the map
            // disappear from the file. Keys are written with name(), the uppercase form that
            // loadBlocks reads back.
            String path = "blocks." + entry.getKey().name();
            Map<String, Object> serialized = entry.getValue().serialize();
            for (Map.Entry<String, Object> setting : serialized.entrySet()) {
                blocksConfig.set(path + "." + setting.getKey(), setting.getValue());
            }
        }

        try {
            blocksConfig.save(blocksFile);
        } catch (IOException e) {
            // A failed write is logged and leaves the data dirty; the in-memory map keeps its
            // contents.
            plugin.getLogger().severe("Failed to save blocks.yml: " + e.getMessage());
            markDirty();
        }
    }

    /**
     * Adds a bounce block to the manager.
     *
     * @param block The bounce block to add
     */
    public void addBlock(BounceBlock block) {
        bounceBlocks.put(block.getMaterial(), block);
        markDirty();
        fireBlockChange(ChangeType.ADD, block.getMaterial(), block, null, null, null);
    }

    /**
     * Tells other plugins that a bounce block was added, removed or changed. Must run on the main
     * thread, as every caller does.
     */
    public void fireBlockChange(ChangeType type, Material material, BounceBlock block,
                                String setting, Object oldValue, Object newValue) {
        plugin.getServer().getPluginManager().callEvent(
                new BounceBlockChangeEvent(type, material, block, setting, oldValue, newValue));
    }

    /**
     * Removes a bounce block from the manager.
     *
     * @param material The material to remove
     * @return true if removed, false if not found
     */
    public boolean removeBlock(Material material) {
        BounceBlock removed = bounceBlocks.remove(material);
        if (removed != null) {
            markDirty();
            fireBlockChange(ChangeType.REMOVE, material, null, null, null, null);
            return true;
        }
        return false;
    }

    /**
     * Gets a bounce block by material.
     *
     * @param material The block material
     * @return The BounceBlock, or null if not registered
     */
    public BounceBlock getBlock(Material material) {
        return bounceBlocks.get(material);
    }

    /**
     * Checks if a material is a bounce block.
     *
     * @param material The material to check
     * @return true if registered as bounce block
     */
    public boolean hasBlock(Material material) {
        return bounceBlocks.containsKey(material);
    }

    /**
     * Gets all bounce blocks.
     *
     * @return Collection of all BounceBlock instances
     */
    public Collection<BounceBlock> getAllBlocks() {
        // These unmodifiable wrappers are live views. They reflect later additions and removals,
        // and iterating them while the map changes does not throw.
        return Collections.unmodifiableCollection(bounceBlocks.values());
    }

    /**
     * Gets all bounce block materials.
     *
     * @return Set of materials
     */
    public Set<Material> getBlockMaterials() {
        return Collections.unmodifiableSet(bounceBlocks.keySet());
    }

    /**
     * Gets the number of registered bounce blocks.
     *
     * @return Count of blocks
     */
    public int getBlockCount() {
        return bounceBlocks.size();
    }

    // ==================== PRESETS ====================

    /**
     * Loads presets from file.
     */
    public void loadPresets() {
        presetsFile = new File(dataFolder, "presets.yml");
        if (!presetsFile.exists()) {
            plugin.saveResource("data/presets.yml", false);
        }

        presetsConfig = YamlConfiguration.loadConfiguration(presetsFile);
        presets.clear();
        builtinPresets.clear();

        // Load built-in presets
        ConfigurationSection builtinSection = presetsConfig.getConfigurationSection("builtin");
        if (builtinSection != null) {
            for (String name : builtinSection.getKeys(false)) {
                ConfigurationSection presetSection = builtinSection.getConfigurationSection(name);
                if (presetSection != null) {
                    try {
                        BounceBlock preset = createPresetFromSection(presetSection);
                        // Names are lowercased for both maps, so YAML keys that differ only in
                        // case collapse to one entry, and the key read last wins.
                        builtinPresets.put(name.toLowerCase(), preset);
                        presets.put(name.toLowerCase(), preset);
                    } catch (Exception e) {
                        plugin.getLogger().warning("Failed to load built-in preset " + name + ": " + e.getMessage());
                    }
                }
            }
        }

        // Load custom presets
        ConfigurationSection customSection = presetsConfig.getConfigurationSection("custom");
        if (customSection != null) {
            for (String name : customSection.getKeys(false)) {
                ConfigurationSection presetSection = customSection.getConfigurationSection(name);
                if (presetSection != null) {
                    try {
                        BounceBlock preset = createPresetFromSection(presetSection);
                        // Custom presets load after the built-ins. A custom name that matches a
                        // built-in once lowercased therefore replaces it in presets, while the
                        // name stays in builtinPresets.
                        presets.put(name.toLowerCase(), preset);
                    } catch (Exception e) {
                        plugin.getLogger().warning("Failed to load custom preset " + name + ": " + e.getMessage());
                    }
                }
            }
        }

        plugin.debug("Loaded %d presets (%d built-in)", presets.size(), builtinPresets.size());
    }

    /**
     * Creates a preset BounceBlock from a config section.
     */
    private BounceBlock createPresetFromSection(ConfigurationSection section) {
        // STONE is only a placeholder. applyPreset copies settings and never the material, so a
        // preset's material has no effect.
        BounceBlock preset = new BounceBlock(Material.STONE);

        // Every key is optional, and a missing key leaves the BounceBlock default in place.
        if (section.contains("vertical-velocity")) {
            preset.setVerticalVelocity(section.getDouble("vertical-velocity"));
        }
        if (section.contains("horizontal-velocity")) {
            preset.setHorizontalVelocity(section.getDouble("horizontal-velocity"));
        }
        if (section.contains("direction-mode")) {
            preset.setDirectionMode(BounceBlock.DirectionMode.fromString(section.getString("direction-mode")));
        }
        if (section.contains("preserve-momentum")) {
            preset.setPreserveMomentum(section.getBoolean("preserve-momentum"));
        }
        if (section.contains("cooldown")) {
            // The file key is "cooldown" while the setter takes milliseconds, which matches what
            // savePresets writes.
            preset.setCooldownMs(section.getLong("cooldown"));
        }
        if (section.contains("fall-damage-protection")) {
            preset.setFallDamageProtection(section.getBoolean("fall-damage-protection"));
        }
        if (section.contains("sound")) {
            preset.setSound(section.getString("sound"));
        }
        if (section.contains("sound-volume")) {
            // Volume and pitch are read as doubles and narrowed to float here.
            preset.setSoundVolume((float) section.getDouble("sound-volume"));
        }
        if (section.contains("sound-pitch")) {
            preset.setSoundPitch((float) section.getDouble("sound-pitch"));
        }
        if (section.contains("particle")) {
            preset.setParticle(section.getString("particle"));
        }
        if (section.contains("particle-count")) {
            preset.setParticleCount(section.getInt("particle-count"));
        }
        if (section.contains("particle-spread")) {
            preset.setParticleSpread(section.getDouble("particle-spread"));
        }

        return preset;
    }

    /**
     * Saves custom presets to file.
     */
    public void savePresets() {
        if (presetsConfig == null || presetsFile == null) return;

        // Clear custom section and re-add all custom presets
        presetsConfig.set("custom", null);

        for (Map.Entry<String, BounceBlock> entry : presets.entrySet()) {
            // Any key present in builtinPresets is skipped, so only names never loaded from the
            // builtin section are written under custom. The builtin section itself is left exactly
            // as it was read.
            if (builtinPresets.containsKey(entry.getKey())) continue;

            String path = "custom." + entry.getKey();
            BounceBlock preset = entry.getValue();

            presetsConfig.set(path + ".vertical-velocity", preset.getVerticalVelocity());
            presetsConfig.set(path + ".horizontal-velocity", preset.getHorizontalVelocity());
            // Written as the enum constant name, and read back through DirectionMode.fromString
            // when loading.
            presetsConfig.set(path + ".direction-mode", preset.getDirectionMode().name());
            presetsConfig.set(path + ".preserve-momentum", preset.isPreserveMomentum());
            presetsConfig.set(path + ".cooldown", preset.getCooldownMs());
            presetsConfig.set(path + ".fall-damage-protection", preset.hasFallDamageProtection());
            presetsConfig.set(path + ".sound", preset.getSound());
            presetsConfig.set(path + ".sound-volume", preset.getSoundVolume());
            presetsConfig.set(path + ".sound-pitch", preset.getSoundPitch());
            presetsConfig.set(path + ".particle", preset.getParticle());
            presetsConfig.set(path + ".particle-count", preset.getParticleCount());
            presetsConfig.set(path + ".particle-spread", preset.getParticleSpread());
        }

        try {
            presetsConfig.save(presetsFile);
        } catch (IOException e) {
            plugin.getLogger().severe("Failed to save presets.yml: " + e.getMessage());
            markDirty();
        }
    }

    /**
     * Adds a custom preset.
     *
     * @param name   The preset name
     * @param template The BounceBlock template
     */
    public void addPreset(String name, BounceBlock template) {
        // A clone is stored so that later changes to the caller's template do not alter the
        // preset.
        presets.put(name.toLowerCase(), template.clone());
        markDirty();
    }

    /**
     * Removes a custom preset.
     *
     * @param name The preset name
     * @return true if removed, false if not found or is built-in
     */
    public boolean removePreset(String name) {
        String key = name.toLowerCase();
        // This check runs before removal, so built-in names are never removed. That includes a
        // custom preset loaded under a built-in name.
        if (builtinPresets.containsKey(key)) {
            return false; // Can't remove built-in presets
        }

        BounceBlock removed = presets.remove(key);
        if (removed != null) {
            markDirty();
            return true;
        }
        return false;
    }

    /**
     * Gets a preset by name.
     *
     * @param name The preset name
     * @return Clone of the preset, or null if not found
     */
    public BounceBlock getPreset(String name) {
        BounceBlock preset = presets.get(name.toLowerCase());
        // Callers get a copy, so changing it never alters the stored preset.
        return preset != null ? preset.clone() : null;
    }

    /**
     * Checks if a preset exists.
     *
     * @param name The preset name
     * @return true if exists
     */
    public boolean hasPreset(String name) {
        return presets.containsKey(name.toLowerCase());
    }

    /**
     * Checks if a preset is built-in.
     *
     * @param name The preset name
     * @return true if built-in
     */
    public boolean isBuiltInPreset(String name) {
        return builtinPresets.containsKey(name.toLowerCase());
    }

    /**
     * Gets all preset names.
     *
     * @return Set of preset names
     */
    public Set<String> getPresetNames() {
        return Collections.unmodifiableSet(presets.keySet());
    }

    /**
     * Gets all built-in preset names.
     *
     * @return Set of built-in preset names
     */
    public Set<String> getBuiltInPresetNames() {
        return Collections.unmodifiableSet(builtinPresets.keySet());
    }

    /**
     * Gets all custom (non-built-in) preset names.
     *
     * @return Set of custom preset names
     */
    public Set<String> getCustomPresetNames() {
        Set<String> custom = new HashSet<>(presets.keySet());
        custom.removeAll(builtinPresets.keySet());
        // Unlike the other name getters, this returns a new modifiable snapshot, not a live view.
        return custom;
    }

    /**
     * Gets the number of presets.
     *
     * @return Count of presets
     */
    public int getPresetCount() {
        return presets.size();
    }

    /**
     * Applies a preset to an existing bounce block.
     *
     * @param material   The target block material
     * @param presetName The preset name to apply
     * @return true if successful
     */
    public boolean applyPreset(Material material, String presetName) {
        // getBlock returns the stored instance, so the setters below change the registered block
        // in place and no put is needed. The preset is a copy and is left unchanged.
        BounceBlock block = getBlock(material);
        BounceBlock preset = getPreset(presetName);

        if (block == null || preset == null) {
            return false;
        }

        // Apply all preset values to the block
        block.setVerticalVelocity(preset.getVerticalVelocity());
        block.setHorizontalVelocity(preset.getHorizontalVelocity());
        block.setDirectionMode(preset.getDirectionMode());
        block.setPreserveMomentum(preset.isPreserveMomentum());
        block.setCooldownMs(preset.getCooldownMs());
        block.setFallDamageProtection(preset.hasFallDamageProtection());
        block.setSound(preset.getSound());
        block.setSoundVolume(preset.getSoundVolume());
        block.setSoundPitch(preset.getSoundPitch());
        block.setParticle(preset.getParticle());
        block.setParticleCount(preset.getParticleCount());
        block.setParticleSpread(preset.getParticleSpread());

        markDirty();
        fireBlockChange(ChangeType.MODIFY, material, block, "preset", null, presetName);
        return true;
    }

    // ==================== PLAYER DATA ====================

    /**
     * Loads player data from file.
     */
    public void loadPlayers() {
        playersFile = new File(dataFolder, "players.yml");
        if (!playersFile.exists()) {
            plugin.saveResource("data/players.yml", false);
        }

        playersConfig = YamlConfiguration.loadConfiguration(playersFile);
        playerData.clear();
        // The server total is rebuilt from the stored per-player totals on each load. With two
        // records holding 3 and 5 bounces it starts at 8, and incrementBounces adds to it from
        // there.
        totalBounces = 0;

        ConfigurationSection playersSection = playersConfig.getConfigurationSection("players");
        if (playersSection != null) {
            for (String uuidStr : playersSection.getKeys(false)) {
                try {
                    UUID uuid = UUID.fromString(uuidStr);
                    ConfigurationSection playerSection = playersSection.getConfigurationSection(uuidStr);

                    if (playerSection != null) {
                        PlayerData data = new PlayerData(uuid);
                        data.name = playerSection.getString("name", "");
                        data.bouncingEnabled = playerSection.getBoolean("bouncing-enabled", true);
                        data.soundsEnabled = playerSection.getBoolean("sounds-enabled", true);
                        data.particlesEnabled = playerSection.getBoolean("particles-enabled", true);
                        data.totalBounces = playerSection.getLong("total-bounces", 0);
                        data.lastBounceTime = playerSection.getLong("last-bounce-time", 0);
                        // Records missing timestamps take the current time at load, and that time
                        // is written back on the next save.
                        data.firstJoin = playerSection.getLong("first-join", System.currentTimeMillis());
                        data.lastSeen = playerSection.getLong("last-seen", System.currentTimeMillis());

                        // Load bounce counts per block
                        ConfigurationSection bouncesSection = playerSection.getConfigurationSection("bounces-per-block");
                        if (bouncesSection != null) {
                            for (String matName : bouncesSection.getKeys(false)) {
                                try {
                                    Material mat = Material.valueOf(matName.toUpperCase());
                                    // Unknown material names are dropped one at a time. The inner
                                    // catch keeps the rest of the player's record.
                                    data.bouncesPerBlock.put(mat, bouncesSection.getLong(matName));
                                } catch (IllegalArgumentException ignored) {}
                            }
                        }

                        playerData.put(uuid, data);
                        totalBounces += data.totalBounces;
                    }
                } catch (IllegalArgumentException e) {
                    plugin.getLogger().warning("Invalid UUID in players.yml: " + uuidStr);
                } catch (Exception e) {
                    plugin.getLogger().warning("Failed to load player data for " + uuidStr + ": " + e.getMessage());
                }
            }
        }

        plugin.debug("Loaded %d player records", playerData.size());
    }

    /**
     * Saves player data to file.
     */
    public void savePlayers() {
        if (playersConfig == null || playersFile == null) return;

        // Clearing the section first drops players no longer in the map. Each record, including
        // its per-block counts, is rebuilt in full.
        playersConfig.set("players", null);

        for (Map.Entry<UUID, PlayerData> entry : playerData.entrySet()) {
            String path = "players." + entry.getKey().toString();
            PlayerData data = entry.getValue();

            playersConfig.set(path + ".name", data.name);
            playersConfig.set(path + ".bouncing-enabled", data.bouncingEnabled);
            playersConfig.set(path + ".sounds-enabled", data.soundsEnabled);
            playersConfig.set(path + ".particles-enabled", data.particlesEnabled);
            playersConfig.set(path + ".total-bounces", data.totalBounces);
            playersConfig.set(path + ".last-bounce-time", data.lastBounceTime);
            playersConfig.set(path + ".first-join", data.firstJoin);
            playersConfig.set(path + ".last-seen", data.lastSeen);

            for (Map.Entry<Material, Long> bounce : data.bouncesPerBlock.entrySet()) {
                playersConfig.set(path + ".bounces-per-block." + bounce.getKey().name(), bounce.getValue());
            }
        }

        try {
            playersConfig.save(playersFile);
        } catch (IOException e) {
            plugin.getLogger().severe("Failed to save players.yml: " + e.getMessage());
            markDirty();
        }
    }

    /**
     * Gets or creates player data.
     *
     * @param uuid The player UUID
     * @return PlayerData instance
     */
    public PlayerData getPlayerData(UUID uuid) {
        // computeIfAbsent inserts a fresh record, so the lookup-only methods below use
        // playerData.get to avoid creating records just by asking. A record made here starts from
        // the PlayerData constructor values, with every toggle true, not from the config defaults
        // the is*Enabled methods fall back to.
        return playerData.computeIfAbsent(uuid, PlayerData::new);
    }

    /**
     * Marks individual player data for saving.
     *
     * @param uuid The player UUID
     */
    public void savePlayerData(UUID uuid) {
        // Mark for save - actual file write happens in savePlayers()
        PlayerData data = playerData.get(uuid);
        // Only an existing record marks data dirty. The file is written later by savePlayers.
        if (data != null) {
            markDirty();
        }
    }

    /**
     * Updates player's last seen time and name.
     *
     * @param uuid The player UUID
     * @param name The player name
     */
    public void updatePlayer(UUID uuid, String name) {
        // Creates the record if it is missing, so every name update is kept.
        PlayerData data = getPlayerData(uuid);
        data.name = name;
        data.lastSeen = System.currentTimeMillis();
        markDirty();
    }

    /**
     * Checks if player has bouncing enabled.
     *
     * @param uuid The player UUID
     * @return true if enabled
     */
    public boolean isBouncingEnabled(UUID uuid) {
        // With no record, the config default answers and no record is created.
        PlayerData data = playerData.get(uuid);
        if (data == null) {
            return configManager.getDefaultBouncingEnabled();
        }
        return data.bouncingEnabled;
    }

    /**
     * Sets player's bouncing enabled state.
     *
     * @param uuid    The player UUID
     * @param enabled Enabled state
     */
    public void setBouncingEnabled(UUID uuid, boolean enabled) {
        getPlayerData(uuid).bouncingEnabled = enabled;
        markDirty();
    }

    /**
     * Checks if player has sounds enabled.
     *
     * @param uuid The player UUID
     * @return true if enabled
     */
    public boolean isSoundsEnabled(UUID uuid) {
        PlayerData data = playerData.get(uuid);
        if (data == null) {
            return configManager.getDefaultSoundsEnabled();
        }
        return data.soundsEnabled;
    }

    /**
     * Sets player's sounds enabled state.
     *
     * @param uuid    The player UUID
     * @param enabled Enabled state
     */
    public void setSoundsEnabled(UUID uuid, boolean enabled) {
        getPlayerData(uuid).soundsEnabled = enabled;
        markDirty();
    }

    /**
     * Checks if player has particles enabled.
     *
     * @param uuid The player UUID
     * @return true if enabled
     */
    public boolean isParticlesEnabled(UUID uuid) {
        PlayerData data = playerData.get(uuid);
        if (data == null) {
            return configManager.getDefaultParticlesEnabled();
        }
        return data.particlesEnabled;
    }

    /**
     * Sets player's particles enabled state.
     *
     * @param uuid    The player UUID
     * @param enabled Enabled state
     */
    public void setParticlesEnabled(UUID uuid, boolean enabled) {
        getPlayerData(uuid).particlesEnabled = enabled;
        markDirty();
    }

    /**
     * Increments player's bounce count.
     *
     * @param uuid  The player UUID
     * @param block The block bounced from
     */
    public void incrementBounces(UUID uuid, Material block) {
        PlayerData data = getPlayerData(uuid);
        data.totalBounces++;
        // The first bounce on a material inserts 1, and later ones add 1 to the stored count.
        data.bouncesPerBlock.merge(block, 1L, Long::sum);
        data.lastBounceTime = System.currentTimeMillis();
        // The server total moves with each increment, so it stays equal to the loaded sum plus the
        // bounces since load.
        totalBounces++;
        markDirty();
    }

    /**
     * Gets player's total bounce count.
     *
     * @param uuid The player UUID
     * @return Total bounces
     */
    public long getPlayerBounces(UUID uuid) {
        PlayerData data = playerData.get(uuid);
        return data != null ? data.totalBounces : 0;
    }

    /**
     * Gets player's bounce count for a specific block.
     *
     * @param uuid  The player UUID
     * @param block The block material
     * @return Bounce count
     */
    public long getPlayerBlockBounces(UUID uuid, Material block) {
        PlayerData data = playerData.get(uuid);
        if (data == null) return 0;
        return data.bouncesPerBlock.getOrDefault(block, 0L);
    }

    /**
     * Updates a player's last seen time when their session ends.
     *
     * @param uuid The player UUID
     */
    public void cleanupPlayer(UUID uuid) {
        // The record stays in memory and only its last-seen time changes. An unknown UUID is
        // ignored.
        PlayerData data = playerData.get(uuid);
        if (data != null) {
            data.lastSeen = System.currentTimeMillis();
            markDirty();
        }
    }

    // ==================== STATISTICS ====================

    /**
     * Gets total server-wide bounces.
     *
     * @return Total bounce count
     */
    public long getTotalServerBounces() {
        return totalBounces;
    }

    /**
     * Gets the most used bounce block type.
     *
     * @return Most used material, or null if none
     */
    public Material getMostUsedBlock() {
        // The ranking sums bouncesPerBlock across players, not totalBounces, so it reflects only
        // counts stored per material.
        Map<Material, Long> counts = new HashMap<>();
        for (PlayerData data : playerData.values()) {
            for (Map.Entry<Material, Long> entry : data.bouncesPerBlock.entrySet()) {
                counts.merge(entry.getKey(), entry.getValue(), Long::sum);
            }
        }

        // An empty map gives null. On a tie the winner depends on HashMap iteration order.
        return counts.entrySet().stream()
                .max(Map.Entry.comparingByValue())
                .map(Map.Entry::getKey)
                .orElse(null);
    }

    /**
     * Gets total bounces for a specific block type.
     *
     * @param block The block material
     * @return Total bounce count
     */
    public long getBlockBounces(Material block) {
        long total = 0;
        for (PlayerData data : playerData.values()) {
            total += data.bouncesPerBlock.getOrDefault(block, 0L);
        }
        return total;
    }

    /**
     * Gets the top bouncers.
     *
     * @param limit Maximum number of entries
     * @return Sorted list of UUID and bounce count
     */
    public List<Map.Entry<UUID, Long>> getTopBouncers(int limit) {
        List<Map.Entry<UUID, Long>> list = new ArrayList<>();
        for (PlayerData data : playerData.values()) {
            list.add(Map.entry(data.uuid, data.totalBounces));
        }
        // Sorts descending by total. Long.compare is used because subtracting two longs could
        // overflow for large counts.
        list.sort((a, b) -> Long.compare(b.getValue(), a.getValue()));

        // A limit above the player count returns everyone, so limit 10 with 4 players returns 4
        // entries. A negative limit throws IndexOutOfBoundsException.
        return list.subList(0, Math.min(limit, list.size()));
    }

    /**
     * Gets the number of unique players with data.
     *
     * @return Player count
     */
    public int getUniquePlayerCount() {
        return playerData.size();
    }

    /**
     * Data class for player preferences and statistics.
     */
    public static class PlayerData {
        /**
         * Fields are public and written directly by DataManager. bouncesPerBlock is a plain
         * HashMap, unlike the manager's concurrent maps.
         */
        public UUID uuid;
        public String name;
        public boolean bouncingEnabled;
        public boolean soundsEnabled;
        public boolean particlesEnabled;
        public long totalBounces;
        public Map<Material, Long> bouncesPerBlock;
        public long lastBounceTime;
        public long firstJoin;
        public long lastSeen;

        public PlayerData(UUID uuid) {
            this.uuid = uuid;
            this.name = "";
            this.bouncingEnabled = true;
            this.soundsEnabled = true;
            this.particlesEnabled = true;
            this.totalBounces = 0;
            this.bouncesPerBlock = new HashMap<>();
            this.lastBounceTime = 0;
            // A new record gets the current time as both its first join and its last seen.
            this.firstJoin = System.currentTimeMillis();
            this.lastSeen = System.currentTimeMillis();
        }
    }
}
