// Stand-in for the Bukkit API's Color: an RGB value.
package org.bukkit;

public final class Color {
    public static final Color WHITE = new Color(0xFFFFFF);
    public static final Color GRAY = new Color(0x808080);

    private final int rgb;

    private Color(int rgb) {
        this.rgb = rgb;
    }
}
