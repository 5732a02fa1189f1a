package com.melnetia.bouncepads.utils;

import java.text.DecimalFormat;
import java.text.DecimalFormatSymbols;
import java.util.ArrayList;
import java.util.List;
import java.util.Locale;

import net.md_5.bungee.api.ChatMessageType;
import net.md_5.bungee.api.chat.TextComponent;

import org.bukkit.ChatColor;
import org.bukkit.Material;
import org.bukkit.Particle;
import org.bukkit.Sound;
import org.bukkit.entity.Player;

/**
 * Static helpers shared by the commands, menus and managers: colour codes, names, number and
 * duration parsing, and the action bar and title.
 */
public final class Utils {

    private static final DecimalFormat NUMBER = new DecimalFormat("0.##", DecimalFormatSymbols.getInstance(Locale.ROOT));

    private Utils() {
    }

    /**
     * Turns &amp; colour codes into section-sign codes.
     */
    public static String colorize(String text) {
        return text == null ? "" : ChatColor.translateAlternateColorCodes('&', text);
    }

    public static List<String> colorize(List<String> lines) {
        List<String> colored = new ArrayList<>();
        for (String line : lines) {
            colored.add(colorize(line));
        }
        return colored;
    }

    public static String stripColor(String text) {
        return ChatColor.stripColor(text);
    }

    /**
     * Upper-cases the first letter of each word, so "super jump" becomes "Super Jump".
     */
    public static String capitalize(String text) {
        StringBuilder out = new StringBuilder();
        for (String word : text.split(" ", -1)) {
            if (out.length() > 0) out.append(' ');
            if (!word.isEmpty()) out.append(Character.toUpperCase(word.charAt(0))).append(word.substring(1).toLowerCase());
        }
        return out.toString();
    }

    /**
     * SLIME_BLOCK is shown as "Slime Block".
     */
    public static String getMaterialName(Material material) {
        return capitalize(material.name().toLowerCase().replace("_", " "));
    }

    /**
     * Up to two decimals with trailing zeros dropped: 1.5, 2, 3.25.
     */
    public static String formatNumber(double value) {
        synchronized (NUMBER) {
            return NUMBER.format(value);
        }
    }

    /**
     * Reads "slime_block", "Slime Block", "slime-block" or "minecraft:slime_block"; null when
     * there is no such material.
     */
    public static Material materialFromString(String input) {
        if (input == null || input.isEmpty()) return null;
        String name = input.toUpperCase(Locale.ROOT).replace("MINECRAFT:", "").replace("-", "_").replace(" ", "_");
        try {
            return Material.valueOf(name);
        } catch (IllegalArgumentException e) {
            return null;
        }
    }

    /**
     * A bounce block must be a solid block a player can stand on.
     */
    public static boolean isValidBounceBlock(Material material) {
        return material != null && material.isBlock() && material.isSolid() && !material.isAir();
    }

    public static Sound soundFromString(String name) {
        if (name == null || name.isEmpty()) return null;
        try {
            return Sound.valueOf(name.toUpperCase(Locale.ROOT));
        } catch (IllegalArgumentException e) {
            return null;
        }
    }

    public static Particle particleFromString(String name) {
        if (name == null || name.isEmpty()) return null;
        try {
            return Particle.valueOf(name.toUpperCase(Locale.ROOT));
        } catch (IllegalArgumentException e) {
            return null;
        }
    }

    public static boolean isValidSound(String name) {
        return soundFromString(name) != null;
    }

    public static boolean isValidParticle(String name) {
        return particleFromString(name) != null;
    }

    public static List<String> getAllSounds() {
        List<String> names = new ArrayList<>();
        for (Sound s : Sound.values()) names.add(s.name());
        return names;
    }

    public static List<String> getAllParticles() {
        List<String> names = new ArrayList<>();
        for (Particle p : Particle.values()) names.add(p.name());
        return names;
    }

    public static int parseInt(String text, int fallback) {
        try {
            return Integer.parseInt(text.trim());
        } catch (NumberFormatException | NullPointerException e) {
            return fallback;
        }
    }

    /**
     * Reads a duration such as 500ms, 5s, 1.5s, 1m or 1h into milliseconds; a bare number is
     * milliseconds. Returns -1 when the text cannot be read.
     */
    public static long parseDuration(String text) {
        if (text == null) return -1;
        String t = text.trim().toLowerCase(Locale.ROOT);
        long unit = 1;
        if (t.endsWith("ms")) {
            t = t.substring(0, t.length() - 2);
        } else if (t.endsWith("s")) {
            unit = 1000;
            t = t.substring(0, t.length() - 1);
        } else if (t.endsWith("m")) {
            unit = 60_000;
            t = t.substring(0, t.length() - 1);
        } else if (t.endsWith("h")) {
            unit = 3_600_000;
            t = t.substring(0, t.length() - 1);
        }
        try {
            double value = Double.parseDouble(t);
            return value < 0 || Double.isNaN(value) || Double.isInfinite(value) ? -1 : Math.round(value * unit);
        } catch (NumberFormatException e) {
            return -1;
        }
    }

    /**
     * Sends already-coloured text to the action bar.
     */
    public static void sendActionBarRaw(Player player, String message) {
        player.spigot().sendMessage(ChatMessageType.ACTION_BAR, TextComponent.fromLegacyText(message));
    }

    public static void sendTitle(Player player, String title, String subtitle, int fadeIn, int stay, int fadeOut) {
        player.sendTitle(title, subtitle, fadeIn, stay, fadeOut);
    }
}
