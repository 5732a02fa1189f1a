/*
 * Holds the bounce settings for one material: on/off state, activation triggers, launch physics,
 * cooldown, fall-damage protection, sound, particles and permission, plate and world filters. A
 * block starts from fixed defaults. It can then be overlaid from a map read from YAML, and
 * serialize writes the same kebab-case keys back out, so a save and load round trip keeps the
 * values. calculateVelocity builds the launch vector from the plate multiplier, the direction mode
 * and optional carried momentum. isValidForWorld, isValidPressurePlate and hasPermission are gate
 * checks the caller runs before a bounce, and collection fields are copied on set and clone.
 */
package com.melnetia.bouncepads.bounce;

import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import org.bukkit.Location;
import org.bukkit.Material;
import org.bukkit.configuration.serialization.ConfigurationSerializable;
import org.bukkit.entity.Player;
import org.bukkit.util.Vector;

/**
 * Modelo de datos para un bloque configurado como BounceBlock.
 * Cada propiedad tiene su getter. Soporta serializacion
 * completa a Map para persistencia en YAML.
 */
public class BounceBlock implements ConfigurationSerializable, Cloneable {

    // Identificacion
    private Material material;
    /**
     * When false the block keeps its settings, but isEnabled reports it as off.
     */
    private boolean enabled;

    // Triggers
    private ActivationMode mode;
    /**
     * The four trigger flags are independent; hasAnyTrigger is true when at least one of them is
     * set.
     */
    private boolean triggerOnWalk;
    private boolean triggerOnFall;
    private boolean triggerOnStand;
    private boolean triggerOnJump;

    // Fisica
    private double verticalVelocity;
    /**
     * Length of the horizontal push. VERTICAL_ONLY ignores it, and a value of 0 makes every
     * direction mode launch straight up.
     */
    private double horizontalVelocity;
    private DirectionMode directionMode;
    /**
     * Angle in degrees, read only by FIXED_DIRECTION; 0 points toward +Z.
     */
    private float fixedAngle;
    private boolean preserveMomentum;
    /**
     * Fraction of the player's current X and Z velocity added to the launch when preserveMomentum
     * is on; with 0.5 and a player X velocity of 0.4, the launch gains 0.2 on X.
     */
    private double momentumPreservation;

    // Cooldown y proteccion
    private long cooldownMs;
    private boolean fallDamageProtection;
    /**
     * Length of the fall-damage protection, kept as a number alongside the fallDamageProtection
     * flag.
     */
    private long fallDamageProtectionDuration;

    // Sonido
    private String sound;
    /**
     * Volume and pitch are stored as floats and serialized as numbers.
     */
    private float soundVolume;
    private float soundPitch;

    // Particulas
    private String particle;
    /**
     * Count and spread are read back through Number, so integer or decimal YAML values both load.
     */
    private int particleCount;
    private double particleSpread;

    // Filtros
    private String permission;
    /**
     * An empty list means every pressure plate is accepted, not that none are.
     */
    private List<Material> allowedPressurePlates;
    /**
     * Plates with no entry here use a multiplier of 1.0.
     */
    private Map<Material, Double> plateMultipliers;
    /**
     * A non-empty whitelist takes priority, and the blacklist is then never consulted.
     */
    private List<String> worldWhitelist;
    private List<String> worldBlacklist;

    /**
     * Chooses how the horizontal part of the launch vector is aimed in calculateVelocity.
     */
    public enum DirectionMode {
        VERTICAL_ONLY("Vertical Only"),
        PLAYER_FACING("Player Facing"),
        PLAYER_FACING_HORIZONTAL("Player Facing (Horizontal)"),
        FIXED_DIRECTION("Fixed Direction"),
        AWAY_FROM_CENTER("Away From Center");

        /**
         * Readable label; fromString parses constant names, not these labels.
         */
        private final String displayName;

        DirectionMode(String displayName) {
            this.displayName = displayName;
        }

        public String getDisplayName() {
            return displayName;
        }

        /**
         * Uppercases the text and turns hyphens and spaces into underscores before valueOf. For
         * example, "player-facing" becomes PLAYER_FACING, while "Player Facing (Horizontal)"
         * becomes PLAYER_FACING_(HORIZONTAL), matches no constant and falls back to VERTICAL_ONLY,
         * as null or empty input also does.
         */
        public static DirectionMode fromString(String str) {
            if (str == null || str.isEmpty()) return VERTICAL_ONLY;
            try {
                return valueOf(str.toUpperCase().replace("-", "_").replace(" ", "_"));
            } catch (IllegalArgumentException e) {
                return VERTICAL_ONLY;
            }
        }

        /**
         * Returns constant names in declaration order, the form that fromString and serialize use.
         */
        public static List<String> getNames() {
            List<String> names = new ArrayList<>();
            for (DirectionMode m : values()) {
                names.add(m.name());
            }
            return names;
        }
    }

    // ========================================
    // CONSTRUCTORES
    // ========================================

    public BounceBlock(Material material) {
        this.material = material;
        applyDefaults();
    }

    /**
     * Uses all defaults except the vertical velocity.
     */
    public BounceBlock(Material material, double velocity) {
        this.material = material;
        applyDefaults();
        // Set after applyDefaults; in the other order the default 1.5 would overwrite the given
        // velocity.
        this.verticalVelocity = velocity;
    }

    /**
     * Builds a block from a saved map; keys missing from the map keep their default values.
     */
    public BounceBlock(Material material, Map<String, Object> map) {
        this.material = material;
        applyDefaults();
        // Defaults must be applied first, because deserializeFromMap only writes the keys that are
        // present.
        deserializeFromMap(map);
    }

    /**
     * Default behaviour is a straight-up launch of 1.5 on fall, with no cooldown, and empty
     * filters that let any plate, world or player through. Each call also creates fresh mutable
     * collections.
     */
    private void applyDefaults() {
        this.enabled = true;
        this.mode = ActivationMode.DIRECT;
        this.triggerOnWalk = false;
        this.triggerOnFall = true;
        this.triggerOnStand = false;
        this.triggerOnJump = false;
        this.verticalVelocity = 1.5;
        this.horizontalVelocity = 0.0;
        this.directionMode = DirectionMode.VERTICAL_ONLY;
        this.fixedAngle = 0.0f;
        this.preserveMomentum = false;
        this.momentumPreservation = 0.5;
        this.cooldownMs = 0;
        this.fallDamageProtection = true;
        this.fallDamageProtectionDuration = 5000;
        this.sound = "ENTITY_SLIME_JUMP";
        this.soundVolume = 1.0f;
        this.soundPitch = 1.0f;
        this.particle = "CLOUD";
        this.particleCount = 10;
        this.particleSpread = 0.5;
        this.permission = "";
        this.allowedPressurePlates = new ArrayList<>();
        this.plateMultipliers = new HashMap<>();
        this.worldWhitelist = new ArrayList<>();
        this.worldBlacklist = new ArrayList<>();
    }

    /**
     * Reads each key only if present. Numbers go through Number, so "vertical-velocity: 2" loaded
     * as an Integer becomes 2.0. A value of the wrong type, or a null under a boolean key, throws
     * instead of being skipped.
     */
    @SuppressWarnings("unchecked")
    private void deserializeFromMap(Map<String, Object> map) {
        if (map.containsKey("enabled")) this.enabled = (boolean) map.get("enabled");
        if (map.containsKey("mode")) this.mode = ActivationMode.fromString((String) map.get("mode"));
        if (map.containsKey("trigger-on-walk")) this.triggerOnWalk = (boolean) map.get("trigger-on-walk");
        if (map.containsKey("trigger-on-fall")) this.triggerOnFall = (boolean) map.get("trigger-on-fall");
        if (map.containsKey("trigger-on-stand")) this.triggerOnStand = (boolean) map.get("trigger-on-stand");
        if (map.containsKey("trigger-on-jump")) this.triggerOnJump = (boolean) map.get("trigger-on-jump");

        if (map.containsKey("vertical-velocity")) this.verticalVelocity = ((Number) map.get("vertical-velocity")).doubleValue();
        if (map.containsKey("horizontal-velocity")) this.horizontalVelocity = ((Number) map.get("horizontal-velocity")).doubleValue();
        if (map.containsKey("direction-mode")) this.directionMode = DirectionMode.fromString((String) map.get("direction-mode"));
        if (map.containsKey("fixed-angle")) this.fixedAngle = ((Number) map.get("fixed-angle")).floatValue();
        if (map.containsKey("preserve-momentum")) this.preserveMomentum = (boolean) map.get("preserve-momentum");
        if (map.containsKey("momentum-preservation")) this.momentumPreservation = ((Number) map.get("momentum-preservation")).doubleValue();

        if (map.containsKey("cooldown")) this.cooldownMs = ((Number) map.get("cooldown")).longValue();
        if (map.containsKey("fall-damage-protection")) this.fallDamageProtection = (boolean) map.get("fall-damage-protection");
        if (map.containsKey("fall-damage-protection-duration")) this.fallDamageProtectionDuration = ((Number) map.get("fall-damage-protection-duration")).longValue();

        if (map.containsKey("sound")) this.sound = (String) map.get("sound");
        if (map.containsKey("sound-volume")) this.soundVolume = ((Number) map.get("sound-volume")).floatValue();
        if (map.containsKey("sound-pitch")) this.soundPitch = ((Number) map.get("sound-pitch")).floatValue();

        if (map.containsKey("particle")) this.particle = (String) map.get("particle");
        if (map.containsKey("particle-count")) this.particleCount = ((Number) map.get("particle-count")).intValue();
        if (map.containsKey("particle-spread")) this.particleSpread = ((Number) map.get("particle-spread")).doubleValue();

        if (map.containsKey("permission")) this.permission = (String) map.get("permission");

        // Names are matched case-insensitively, so "stone_pressure_plate" maps to
        // STONE_PRESSURE_PLATE. Names that match no Material are dropped, and an empty list leaves
        // every plate allowed.
        if (map.containsKey("allowed-plates")) {
            List<String> plates = (List<String>) map.get("allowed-plates");
            this.allowedPressurePlates = new ArrayList<>();
            for (String plate : plates) {
                try { this.allowedPressurePlates.add(Material.valueOf(plate.toUpperCase())); } catch (IllegalArgumentException ignored) {}
            }
        }
        // Unknown material keys are dropped, but a non-numeric value throws ClassCastException,
        // which the catch does not cover.
        if (map.containsKey("plate-multipliers")) {
            Map<String, Object> multipliers = (Map<String, Object>) map.get("plate-multipliers");
            this.plateMultipliers = new HashMap<>();
            for (Map.Entry<String, Object> entry : multipliers.entrySet()) {
                try {
                    Material mat = Material.valueOf(entry.getKey().toUpperCase());
                    this.plateMultipliers.put(mat, ((Number) entry.getValue()).doubleValue());
                } catch (IllegalArgumentException ignored) {}
            }
        }
        // The loaded lists are copied, so later edits to this block do not reach the map that was
        // passed in.
        if (map.containsKey("world-whitelist")) this.worldWhitelist = new ArrayList<>((List<String>) map.get("world-whitelist"));
        if (map.containsKey("world-blacklist")) this.worldBlacklist = new ArrayList<>((List<String>) map.get("world-blacklist"));
    }

    /**
     * A LinkedHashMap keeps the keys in a fixed order in the saved YAML. Enums and materials are
     * written by name(), which is the form the loading code parses back.
     */
    @Override
    public Map<String, Object> serialize() {
        Map<String, Object> map = new LinkedHashMap<>();
        map.put("enabled", enabled);
        map.put("mode", mode.name());
        map.put("trigger-on-walk", triggerOnWalk);
        map.put("trigger-on-fall", triggerOnFall);
        map.put("trigger-on-stand", triggerOnStand);
        map.put("trigger-on-jump", triggerOnJump);
        map.put("vertical-velocity", verticalVelocity);
        map.put("horizontal-velocity", horizontalVelocity);
        map.put("direction-mode", directionMode.name());
        map.put("fixed-angle", fixedAngle);
        map.put("preserve-momentum", preserveMomentum);
        map.put("momentum-preservation", momentumPreservation);
        map.put("cooldown", cooldownMs);
        map.put("fall-damage-protection", fallDamageProtection);
        map.put("fall-damage-protection-duration", fallDamageProtectionDuration);
        map.put("sound", sound);
        map.put("sound-volume", soundVolume);
        map.put("sound-pitch", soundPitch);
        map.put("particle", particle);
        map.put("particle-count", particleCount);
        map.put("particle-spread", particleSpread);
        map.put("permission", permission);

        // Plates are converted to their names so the YAML holds plain strings.
        List<String> plates = new ArrayList<>();
        for (Material plate : allowedPressurePlates) plates.add(plate.name());
        map.put("allowed-plates", plates);

        // Keys become material names, in this map's iteration order.
        Map<String, Double> mults = new LinkedHashMap<>();
        for (Map.Entry<Material, Double> entry : plateMultipliers.entrySet()) {
            mults.put(entry.getKey().name(), entry.getValue());
        }
        map.put("plate-multipliers", mults);

        // The live world lists are placed in the map without copying, so changing the returned
        // lists changes this block.
        map.put("world-whitelist", worldWhitelist);
        map.put("world-blacklist", worldBlacklist);
        return map;
    }

    // ========================================
    // METODOS DE VALIDACION
    // ========================================

    public boolean isValidForWorld(String worldName) {
        // With whitelist [a] and blacklist [a], world "a" passes and world "b" fails, because only
        // the whitelist is checked; with whitelist [] and blacklist [a], "a" fails and "b" passes.
        if (!worldWhitelist.isEmpty()) return worldWhitelist.contains(worldName);
        if (!worldBlacklist.isEmpty()) return !worldBlacklist.contains(worldName);
        return true;
    }

    /**
     * Returns true for any plate, including null, when the list is empty.
     */
    public boolean isValidPressurePlate(Material plate) {
        if (allowedPressurePlates.isEmpty()) return true;
        return allowedPressurePlates.contains(plate);
    }

    /**
     * Returns 1.0 for plates without an entry, so unlisted plates keep the base velocities.
     */
    public double getPlateMultiplier(Material plate) {
        return plateMultipliers.getOrDefault(plate, 1.0);
    }

    /**
     * The steps run in order: scale both speeds by the plate multiplier, aim the horizontal part
     * by direction mode with Y set to the vertical speed, then optionally add part of the player's
     * current X/Z velocity.
     */
    public Vector calculateVelocity(Player player, Material plate) {
        double vertical = verticalVelocity;
        double horizontal = horizontalVelocity;

        // A null plate skips scaling; with vertical 1.5 and a multiplier of 2.0, vertical becomes
        // 3.0.
        if (plate != null) {
            double multiplier = getPlateMultiplier(plate);
            vertical *= multiplier;
            horizontal *= multiplier;
        }

        Vector velocity;
        switch (directionMode) {
            case PLAYER_FACING:
                // The look direction is a unit vector that includes pitch, and its Y is then
                // replaced. Looking 45 degrees down with horizontal 1.0 therefore gives an X/Z
                // length of about 0.707.
                velocity = player.getLocation().getDirection().multiply(horizontal).setY(vertical);
                break;
            case PLAYER_FACING_HORIZONTAL:
                // Flattening and renormalizing gives the full horizontal length whatever the
                // pitch. Looking straight up or down leaves a zero vector, and the guard keeps
                // normalize from dividing by zero and producing NaN.
                Vector horizDir = player.getLocation().getDirection();
                horizDir.setY(0);
                if (horizDir.lengthSquared() > 0) horizDir.normalize();
                velocity = horizDir.multiply(horizontal).setY(vertical);
                break;
            case FIXED_DIRECTION:
                double radians = Math.toRadians(fixedAngle);
                // Uses the same convention as Minecraft yaw. An angle of 0 gives (0, v, h) toward
                // +Z, and 90 gives (-h, v, 0) toward -X.
                velocity = new Vector(-Math.sin(radians) * horizontal, vertical, Math.cos(radians) * horizontal);
                break;
            case AWAY_FROM_CENTER:
                // The direction runs from the center of the block column the player stands in
                // to the player, flat. A player right at the center gets no push.
                Location at = player.getLocation();
                // getBlockX floors the coordinate. At x 10.8 the center is 10.5 and the offset is
                // 0.3; at x -0.2 the block is -1, the center is -0.5 and the offset is again 0.3.
                Vector awayDir = new Vector(at.getX() - (at.getBlockX() + 0.5), 0, at.getZ() - (at.getBlockZ() + 0.5));
                // The same zero-length guard as the horizontal-facing case; a player at the exact
                // center keeps a zero X/Z push.
                if (awayDir.lengthSquared() > 0) awayDir.normalize();
                velocity = awayDir.multiply(horizontal).setY(vertical);
                break;
            case VERTICAL_ONLY:
            default:
                // Any mode not listed above also lands here and launches straight up.
                velocity = new Vector(0, vertical, 0);
                break;
        }

        // Only X and Z get the carried momentum; Y stays exactly as computed from the vertical
        // speed.
        if (preserveMomentum && player.getVelocity().lengthSquared() > 0) {
            Vector pv = player.getVelocity();
            velocity.setX(velocity.getX() + pv.getX() * momentumPreservation);
            velocity.setZ(velocity.getZ() + pv.getZ() * momentumPreservation);
        }

        return velocity;
    }

    /**
     * A null or empty permission string lets every player use the block.
     */
    public boolean hasPermission(Player player) {
        if (permission == null || permission.isEmpty()) return true;
        return player.hasPermission(permission);
    }

    /**
     * When this returns false, no activation event is enabled on the block.
     */
    public boolean hasAnyTrigger() {
        return triggerOnWalk || triggerOnFall || triggerOnStand || triggerOnJump;
    }

    /**
     * Labels always appear in the fixed order Fall, Walk, Stand, Jump, whatever order they were
     * set in; with none set the text is "None".
     */
    public String getTriggersDisplay() {
        List<String> active = new ArrayList<>();
        if (triggerOnFall) active.add("Fall");
        if (triggerOnWalk) active.add("Walk");
        if (triggerOnStand) active.add("Stand");
        if (triggerOnJump) active.add("Jump");
        return active.isEmpty() ? "None" : String.join(", ", active);
    }

    /**
     * super.clone copies fields shallowly, so the four collections are copied again. Without that,
     * editing the clone's filters would also change the original. Material, enum and String fields
     * are immutable and can be shared.
     */
    @Override
    public BounceBlock clone() {
        try {
            BounceBlock cloned = (BounceBlock) super.clone();
            cloned.allowedPressurePlates = new ArrayList<>(allowedPressurePlates);
            cloned.plateMultipliers = new HashMap<>(plateMultipliers);
            cloned.worldWhitelist = new ArrayList<>(worldWhitelist);
            cloned.worldBlacklist = new ArrayList<>(worldBlacklist);
            return cloned;
        } catch (CloneNotSupportedException e) {
            throw new RuntimeException(e);
        }
    }

    // ========================================
    // SETTERS (fluent API para configuracion)
    // ========================================

    public BounceBlock setEnabled(boolean v) { this.enabled = v; return this; }
    /**
     * Each of these setters returns this so calls can be chained; they store the value as given,
     * without range checks.
     */
    public BounceBlock setMode(ActivationMode v) { this.mode = v; return this; }
    public BounceBlock setTriggerOnWalk(boolean v) { this.triggerOnWalk = v; return this; }
    public BounceBlock setTriggerOnFall(boolean v) { this.triggerOnFall = v; return this; }
    public BounceBlock setTriggerOnStand(boolean v) { this.triggerOnStand = v; return this; }
    public BounceBlock setTriggerOnJump(boolean v) { this.triggerOnJump = v; return this; }
    public BounceBlock setVerticalVelocity(double v) { this.verticalVelocity = v; return this; }
    public BounceBlock setHorizontalVelocity(double v) { this.horizontalVelocity = v; return this; }
    public BounceBlock setDirectionMode(DirectionMode v) { this.directionMode = v; return this; }
    public BounceBlock setFixedAngle(float v) { this.fixedAngle = v; return this; }
    public BounceBlock setPreserveMomentum(boolean v) { this.preserveMomentum = v; return this; }
    public BounceBlock setCooldownMs(long v) { this.cooldownMs = v; return this; }
    public BounceBlock setFallDamageProtection(boolean v) { this.fallDamageProtection = v; return this; }
    public BounceBlock setFallDamageProtectionDuration(long v) { this.fallDamageProtectionDuration = v; return this; }
    public BounceBlock setSound(String v) { this.sound = v; return this; }
    public BounceBlock setSoundVolume(float v) { this.soundVolume = v; return this; }
    public BounceBlock setSoundPitch(float v) { this.soundPitch = v; return this; }
    public BounceBlock setParticle(String v) { this.particle = v; return this; }
    public BounceBlock setParticleCount(int v) { this.particleCount = v; return this; }
    public BounceBlock setParticleSpread(double v) { this.particleSpread = v; return this; }
    public BounceBlock setPermission(String v) { this.permission = v; return this; }
    /**
     * The collection setters return void and copy their input, so the caller's list or map can
     * change later without affecting this block.
     */
    public void setAllowedPressurePlates(List<Material> v) { this.allowedPressurePlates = new ArrayList<>(v); }
    public void setPlateMultipliers(Map<Material, Double> v) { this.plateMultipliers = new HashMap<>(v); }
    public void setWorldWhitelist(List<String> v) { this.worldWhitelist = new ArrayList<>(v); }
    public void setWorldBlacklist(List<String> v) { this.worldBlacklist = new ArrayList<>(v); }

    // ========================================
    // GETTERS
    // ========================================

    public Material getMaterial() { return material; }
    public boolean isEnabled() { return enabled; }
    public ActivationMode getMode() { return mode; }
    public boolean isTriggerOnWalk() { return triggerOnWalk; }
    public boolean isTriggerOnFall() { return triggerOnFall; }
    public boolean isTriggerOnStand() { return triggerOnStand; }
    public boolean isTriggerOnJump() { return triggerOnJump; }
    public double getVerticalVelocity() { return verticalVelocity; }
    public double getHorizontalVelocity() { return horizontalVelocity; }
    public DirectionMode getDirectionMode() { return directionMode; }
    public float getFixedAngle() { return fixedAngle; }
    public boolean isPreserveMomentum() { return preserveMomentum; }
    public double getMomentumPreservation() { return momentumPreservation; }
    public long getCooldownMs() { return cooldownMs; }
    public boolean hasFallDamageProtection() { return fallDamageProtection; }
    public long getFallDamageProtectionDuration() { return fallDamageProtectionDuration; }
    public String getSound() { return sound; }
    public float getSoundVolume() { return soundVolume; }
    public float getSoundPitch() { return soundPitch; }
    public String getParticle() { return particle; }
    public int getParticleCount() { return particleCount; }
    public double getParticleSpread() { return particleSpread; }
    public String getPermission() { return permission; }
    /**
     * Callers get read-only views. Writes through them throw, but the views still reflect later
     * changes made through the setters or through deserialization.
     */
    public List<Material> getAllowedPressurePlates() { return Collections.unmodifiableList(allowedPressurePlates); }
    public Map<Material, Double> getPlateMultipliers() { return Collections.unmodifiableMap(plateMultipliers); }
    public List<String> getWorldWhitelist() { return Collections.unmodifiableList(worldWhitelist); }
    public List<String> getWorldBlacklist() { return Collections.unmodifiableList(worldBlacklist); }

    /**
     * Shows only material, enabled state, triggers and vertical velocity, not the full
     * configuration.
     */
    @Override
    public String toString() {
        return "BounceBlock{material=" + material + ", enabled=" + enabled +
                ", triggers=" + getTriggersDisplay() +
                ", velocity=" + verticalVelocity + "}";
    }
}
