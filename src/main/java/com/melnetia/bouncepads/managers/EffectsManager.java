package com.melnetia.bouncepads.managers;

import com.melnetia.bouncepads.BouncePadsPlugin;
import com.melnetia.bouncepads.bounce.BounceBlock;
import com.melnetia.bouncepads.utils.Utils;

import java.util.LinkedList;
import java.util.Map;
import java.util.Queue;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;

import org.bukkit.Bukkit;
import org.bukkit.Color;
import org.bukkit.Location;
import org.bukkit.Particle;
import org.bukkit.Sound;
import org.bukkit.entity.Player;
import org.bukkit.scheduler.BukkitTask;

/**
 * Manages all visual and audio effects for bounces.
 * <p>
 * Handles particle trails, launch effects, landing effects,
 * sound playback, and various visual effects.
 */
public class EffectsManager {

    private final BouncePadsPlugin plugin;
    private final ConfigManager configManager;

    // Active trail tasks: Player UUID -> Bukkit Task
    private final Map<UUID, BukkitTask> activeTrails;

    // Block type for trail particles: Player UUID -> BounceBlock
    private final Map<UUID, BounceBlock> trailBlocks;

    // Effect queue, drained a few entries per tick
    private final Queue<ScheduledEffect> effectQueue;

    // Effect processor task
    private BukkitTask effectProcessorTask;

    /**
     * Represents a scheduled effect to be processed.
     */
    private static class ScheduledEffect {
        Location location;
        EffectType type;
        String soundName;
        float volume;
        float pitch;
        String particleName;
        int count;
        double spread;
        Player player; // For player-specific effects

        enum EffectType {
            SOUND, PARTICLE, BOTH
        }
    }

    /**
     * Creates a new EffectsManager instance.
     *
     * @param plugin the BouncePadsPlugin instance
     */
    public EffectsManager(BouncePadsPlugin plugin) {
        this.plugin = plugin;
        this.configManager = plugin.getConfigManager();
        this.activeTrails = new ConcurrentHashMap<>();
        this.trailBlocks = new ConcurrentHashMap<>();
        this.effectQueue = new LinkedList<>();

        // The processor runs from construction onward until stopEffectProcessor or cleanup cancels
        // it.
        startEffectProcessor();
    }

    // ==================== Sound Effects ====================

    /**
     * Plays a bounce sound effect for a player.
     *
     * @param player the player
     * @param block  the bounce block configuration
     */
    public void playBounceSound(Player player, BounceBlock block) {
        if (!configManager.areSoundsEnabled()) {
            return;
        }

        String soundName = block.getSound();
        // A block can disable its sound with an empty name or "NONE", in any case.
        if (soundName == null || soundName.isEmpty() || soundName.equalsIgnoreCase("NONE")) {
            return;
        }

        Sound sound = Utils.soundFromString(soundName);
        if (sound == null) {
            plugin.debug("Invalid sound: %s", soundName);
            return;
        }

        float volume = block.getSoundVolume();
        float pitch = block.getSoundPitch();

        Location location = player.getLocation();

        // Play to the bouncing player
        player.playSound(location, sound, volume, pitch);

        // Play to nearby players (optional)
        if (configManager.playToOthers()) {
            double range = configManager.getHearingRange();
            // Squared distances are compared so that no square root is needed. A range of 16
            // compares against 256.
            double rangeSquared = range * range;

            for (Player nearby : player.getWorld().getPlayers()) {
                // The bouncing player already heard the sound above, so skipping them here
                // prevents it playing twice.
                if (nearby.equals(player)) {
                    continue;
                }

                if (nearby.getLocation().distanceSquared(location) <= rangeSquared) {
                    nearby.playSound(location, sound, volume, pitch);
                }
            }
        }
    }

    /**
     * Plays a sound at a location.
     *
     * @param location the location
     * @param soundName the sound name
     * @param volume the volume
     * @param pitch the pitch
     */
    public void playSound(Location location, String soundName, float volume, float pitch) {
        if (!configManager.areSoundsEnabled()) {
            return;
        }

        Sound sound = Utils.soundFromString(soundName);
        if (sound == null) {
            return;
        }

        location.getWorld().playSound(location, sound, volume, pitch);
    }

    /**
     * Plays a sound to a specific player.
     *
     * @param player the player
     * @param soundName the sound name
     * @param volume the volume
     * @param pitch the pitch
     */
    public void playSoundToPlayer(Player player, String soundName, float volume, float pitch) {
        // Unlike playSound, this does not consult the global sounds setting. The cooldown sound is
        // governed by its own flag only.
        Sound sound = Utils.soundFromString(soundName);
        if (sound == null) {
            return;
        }

        player.playSound(player.getLocation(), sound, volume, pitch);
    }

    /**
     * Plays the cooldown sound when a player is on cooldown.
     *
     * @param player the player
     */
    public void playCooldownSound(Player player) {
        if (!configManager.playCooldownSound()) {
            return;
        }

        String soundName = configManager.getCooldownSound();
        float volume = configManager.getCooldownSoundVolume();
        float pitch = configManager.getCooldownSoundPitch();

        playSoundToPlayer(player, soundName, volume, pitch);
    }

    // ==================== Particle Effects ====================

    /**
     * Plays bounce particles at the player's location.
     *
     * @param player the player
     * @param block  the bounce block configuration
     */
    public void playBounceParticles(Player player, BounceBlock block) {
        if (!configManager.areParticlesEnabled()) {
            return;
        }

        if (!configManager.showParticlesOnLaunch()) {
            return;
        }

        String particleName = block.getParticle();
        if (particleName == null || particleName.isEmpty() || particleName.equalsIgnoreCase("NONE")) {
            return;
        }

        Particle particle = Utils.particleFromString(particleName);
        if (particle == null) {
            plugin.debug("Invalid particle: %s", particleName);
            return;
        }

        // The per-block count is capped by the global limit. A block count of 50 with a limit of
        // 30 spawns 30.
        int count = Math.min(block.getParticleCount(), configManager.getMaxParticlesPerBounce());
        double spread = block.getParticleSpread();

        // Spawn particles at player's feet
        Location location = player.getLocation().add(0, 0.1, 0);

        spawnParticles(location, particle, count, spread);

        // Start trail if configured
        if (configManager.showTrailParticles()) {
            startTrail(player, block);
        }
    }

    /**
     * Plays landing particles at the landing location.
     *
     * @param location the landing location
     * @param block    the bounce block configuration
     */
    public void playLandingParticles(Location location, BounceBlock block) {
        if (!configManager.areParticlesEnabled()) {
            return;
        }

        if (!configManager.showParticlesOnLand()) {
            return;
        }

        String particleName = block.getParticle();
        Particle particle = Utils.particleFromString(particleName);
        if (particle == null) {
            return;
        }

        // Landing uses half the launch count with integer division, capped by the same maximum. A
        // count of 7 gives 3, and a count of 1 gives 0.
        int count = Math.min(block.getParticleCount() / 2, configManager.getMaxParticlesPerBounce());
        double spread = block.getParticleSpread();

        spawnParticles(location, particle, count, spread);
    }

    /**
     * Spawns particles at a location.
     *
     * @param location the location
     * @param particle the particle type
     * @param count    the particle count
     * @param spread   the spread amount
     */
    public void spawnParticles(Location location, Particle particle, int count, double spread) {
        if (location == null || location.getWorld() == null || particle == null) {
            return;
        }

        try {
            // The spread is applied as the offset on all three axes. The trailing 0 is the extra
            // value, which for most particles is speed, so they do not drift.
            if (particle == Particle.DUST) {
                // Dust requires Dust data
                Particle.DustOptions dust = new Particle.DustOptions(Color.WHITE, 1.0f);
                location.getWorld().spawnParticle(particle, location, count, spread, spread, spread, 0, dust);
            } else if (particle == Particle.DUST_COLOR_TRANSITION) {
                // Dust color transition requires DustTransition data
                Particle.DustTransition transition = new Particle.DustTransition(Color.WHITE, Color.GRAY, 1.0f);
                location.getWorld().spawnParticle(particle, location, count, spread, spread, spread, 0, transition);
            } else {
                // Standard particle spawning
                location.getWorld().spawnParticle(particle, location, count, spread, spread, spread, 0);
            }
        } catch (Exception e) {
            // Failures are logged at debug level only, so one bad particle does not abort the
            // caller.
            plugin.debug("Failed to spawn particle %s: %s", particle.name(), e.getMessage());
        }
    }

    /**
     * Spawns particles at a location, resolving the particle type from its name.
     *
     * @param location the location
     * @param particleName the particle name
     * @param count the particle count
     * @param spread the spread amount
     */
    public void spawnParticles(Location location, String particleName, int count, double spread) {
        Particle particle = Utils.particleFromString(particleName);
        if (particle != null) {
            spawnParticles(location, particle, count, spread);
        }
    }

    // ==================== Trail Effects ====================

    /**
     * Starts a particle trail for a player after bouncing.
     *
     * @param player the player
     * @param block  the bounce block configuration
     */
    public void startTrail(Player player, BounceBlock block) {
        // A player has at most one trail task. The old task is cancelled before its map entry is
        // replaced, because an overwritten task would keep running with no handle left to cancel
        // it. A separate task stops the trail after 100 ticks, which is 5 seconds at 20 ticks per
        // second.
        UUID uuid = player.getUniqueId();

        // Stop any existing trail
        stopTrail(player);

        // Store the block for the trail
        trailBlocks.put(uuid, block);

        // Create trail task
        BukkitTask task = Bukkit.getScheduler().runTaskTimer(plugin, () -> {
            if (!player.isOnline()) {
                stopTrail(player);
                return;
            }

            // The first check runs 2 ticks after the start, so a player who is still on the ground
            // at that moment ends the trail at once.
            if (player.isOnGround()) {
                stopTrail(player);
                return;
            }

            // The block is read from the map on each run rather than taken from the captured
            // parameter. After stopTrail removes the entry, a run that is already under way spawns
            // nothing.
            BounceBlock trailBlock = trailBlocks.get(uuid);
            if (trailBlock != null) {
                spawnTrailParticle(player, trailBlock);
            }
        }, 2L, 2L); // Run every 2 ticks

        activeTrails.put(uuid, task);

        // Auto-stop after 5 seconds, unless a newer bounce has started a trail of its own
        Bukkit.getScheduler().runTaskLater(plugin, () -> {
            if (activeTrails.get(uuid) == task) stopTrail(player);
        }, 100L);
    }

    /**
     * Spawns a single trail particle.
     *
     * @param player the player
     * @param block  the bounce block
     */
    private void spawnTrailParticle(Player player, BounceBlock block) {
        String particleName = block.getParticle();
        Particle particle = Utils.particleFromString(particleName);
        if (particle == null) {
            // CLOUD is used when the block's particle name does not resolve.
            particle = Particle.CLOUD; // Default trail particle
        }

        // The trail spawns half a block above the feet, as 3 particles with a 0.1 spread.
        Location location = player.getLocation().add(0, 0.5, 0);
        spawnParticles(location, particle, 3, 0.1);
    }

    /**
     * Stops trail particles for a player.
     *
     * @param player the player
     */
    public void stopTrail(Player player) {
        UUID uuid = player.getUniqueId();

        // Removing the entry returns the task, so lookup and removal happen in one step. With no
        // active trail, this does nothing.
        BukkitTask task = activeTrails.remove(uuid);
        if (task != null) {
            task.cancel();
        }

        trailBlocks.remove(uuid);
    }

    /**
     * Checks if a player has an active trail.
     *
     * @param player the player
     * @return true if trail is active
     */
    public boolean isTrailActive(Player player) {
        return activeTrails.containsKey(player.getUniqueId());
    }

    // ==================== Visual Effects ====================

    /**
     * Plays a ring effect at a location.
     *
     * @param center       the center location
     * @param particleName the particle name
     * @param radius       the ring radius
     * @param points       the number of points in the ring
     */
    public void playRingEffect(Location center, String particleName, double radius, int points) {
        Particle particle = Utils.particleFromString(particleName);
        if (particle == null) {
            return;
        }

        for (int i = 0; i < points; i++) {
            // The points are evenly spaced around the circle. With 4 points the angles are 0, π/2,
            // π and 3π/2. With 0 points, nothing spawns.
            double angle = 2 * Math.PI * i / points;
            double x = center.getX() + radius * Math.cos(angle);
            double z = center.getZ() + radius * Math.sin(angle);
            Location point = new Location(center.getWorld(), x, center.getY(), z);

            spawnParticles(point, particle, 1, 0);
        }
    }

    /**
     * Plays a spiral effect rising from a location.
     *
     * @param start        the start location
     * @param particleName the particle name
     * @param height       the spiral height
     * @param points       the number of points
     */
    public void playSpiralEffect(Location start, String particleName, double height, int points) {
        Particle particle = Utils.particleFromString(particleName);
        if (particle == null) {
            return;
        }

        double radius = 0.5;

        for (int i = 0; i < points; i++) {
            // Progress runs from 0 up to (points-1)/points and never reaches 1, so the top point
            // sits just below the full height. With height 2 and 20 points, the last y is 1.9. An
            // angle of 4π gives two full turns.
            double progress = (double) i / points;
            double angle = 4 * Math.PI * progress;
            double y = height * progress;

            double x = start.getX() + radius * Math.cos(angle);
            double z = start.getZ() + radius * Math.sin(angle);
            // Each point is scheduled i/2 ticks later using integer division, so consecutive
            // points share a tick. For example, 20 points are spread over 10 ticks.
            Location point = new Location(start.getWorld(), x, start.getY() + y, z);

            // Schedule particle spawn with slight delay
            Bukkit.getScheduler().runTaskLater(plugin, () -> {
                spawnParticles(point, particle, 1, 0);
            }, i / 2);
        }
    }

    /**
     * Plays a burst effect at a location.
     *
     * @param center       the center location
     * @param particleName the particle name
     * @param count        the particle count
     */
    public void playBurstEffect(Location center, String particleName, int count) {
        Particle particle = Utils.particleFromString(particleName);
        if (particle == null) {
            return;
        }

        spawnParticles(center, particle, count, 1.0);
    }

    // ==================== Effect Queue Processing ====================

    /**
     * Starts the per-tick effect processor.
     */
    private void startEffectProcessor() {
        // This runs every tick, starting one tick after creation.
        effectProcessorTask = Bukkit.getScheduler().runTaskTimer(plugin, () -> {
            processEffectQueue();
        }, 1L, 1L);
    }

    /**
     * Stops the per-tick effect processor.
     */
    public void stopEffectProcessor() {
        if (effectProcessorTask != null) {
            effectProcessorTask.cancel();
            // Setting the field to null turns a repeated call into a no-op.
            effectProcessorTask = null;
        }
    }

    /**
     * Processes up to ten queued effects per tick.
     */
    private void processEffectQueue() {
        int processed = 0;
        int maxPerTick = 10;

        // At most ten effects run per tick and the rest wait. For example, 25 queued effects take
        // three ticks to drain.
        while (!effectQueue.isEmpty() && processed < maxPerTick) {
            ScheduledEffect effect = effectQueue.poll();
            if (effect != null) {
                executeEffect(effect);
                processed++;
            }
        }
    }

    /**
     * Executes a scheduled effect.
     *
     * @param effect the effect to execute
     */
    private void executeEffect(ScheduledEffect effect) {
        switch (effect.type) {
            case SOUND:
                playSound(effect.location, effect.soundName, effect.volume, effect.pitch);
                break;
            case PARTICLE:
                spawnParticles(effect.location, effect.particleName, effect.count, effect.spread);
                break;
            case BOTH:
                playSound(effect.location, effect.soundName, effect.volume, effect.pitch);
                spawnParticles(effect.location, effect.particleName, effect.count, effect.spread);
                break;
        }
    }

    /**
     * Queues a sound and particle effect to be processed on a later tick.
     *
     * @param location the location
     * @param sound    the sound name
     * @param volume   the sound volume
     * @param pitch    the sound pitch
     * @param particle the particle name
     * @param count    the particle count
     * @param spread   the particle spread
     */
    public void queueEffect(Location location, String sound, float volume, float pitch, String particle, int count, double spread) {
        ScheduledEffect effect = new ScheduledEffect();
        effect.location = location;
        // Queued effects are always BOTH, so every entry plays a sound and spawns particles.
        effect.type = ScheduledEffect.EffectType.BOTH;
        effect.soundName = sound;
        effect.volume = volume;
        effect.pitch = pitch;
        effect.particleName = particle;
        effect.count = count;
        effect.spread = spread;

        // Nothing plays here. The effect runs on a later tick, and only while the processor task
        // is running.
        effectQueue.offer(effect);
    }

    // ==================== Utility Methods ====================

    /**
     * Stops all active effects for a player.
     *
     * @param player the player
     */
    public void stopAllEffects(Player player) {
        stopTrail(player);
    }

    /**
     * Cleans up all active effects and resources.
     */
    public void cleanup() {
        // Stop all trails
        for (BukkitTask task : activeTrails.values()) {
            // Each timer must be cancelled. Clearing the map alone would leave the scheduled tasks
            // running.
            task.cancel();
        }
        activeTrails.clear();
        trailBlocks.clear();

        // Stop effect processor
        stopEffectProcessor();

        // Clear queue
        effectQueue.clear();
    }
}
