package com.melnetia.bouncepads.bounce;

import java.util.ArrayList;
import java.util.List;

/**
 * How a bounce block is triggered: by stepping on the block itself, by a pressure plate on top
 * of it, or by either.
 */
public enum ActivationMode {
    DIRECT("Direct"),
    PRESSURE_PLATE("Pressure Plate"),
    HYBRID("Hybrid");

    private final String displayName;

    ActivationMode(String displayName) {
        this.displayName = displayName;
    }

    public String getDisplayName() {
        return displayName;
    }

    /**
     * HYBRID allows both ways of triggering.
     */
    public boolean allowsDirect() {
        return this != PRESSURE_PLATE;
    }

    public boolean allowsPressurePlate() {
        return this != DIRECT;
    }

    public static ActivationMode fromString(String str) {
        if (str == null || str.isEmpty()) return DIRECT;
        try {
            // Hyphens and spaces become underscores, so "pressure-plate" and "Pressure Plate"
            // both resolve to PRESSURE_PLATE. Null, empty or unknown text falls back to DIRECT.
            return valueOf(normalize(str));
        } catch (IllegalArgumentException e) {
            return DIRECT;
        }
    }

    /**
     * True when fromString would find a mode by name rather than fall back.
     */
    public static boolean isValid(String str) {
        if (str == null) return false;
        for (ActivationMode m : values()) {
            if (m.name().equals(normalize(str))) return true;
        }
        return false;
    }

    private static String normalize(String str) {
        return str.toUpperCase().replace("-", "_").replace(" ", "_");
    }

    /**
     * Returns constant names in lower case, which fromString accepts back.
     */
    public static List<String> getNamesLowercase() {
        List<String> names = new ArrayList<>();
        for (ActivationMode m : values()) {
            names.add(m.name().toLowerCase());
        }
        return names;
    }
}
