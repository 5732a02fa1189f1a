// Stand-in for the Bukkit API's Particle: the particles this project's files and tests name.
package org.bukkit;

/**
 * Far fewer constants than Bukkit's Particle, and the dust options have no getters.
 */
public enum Particle {
    CLOUD, DUST, DUST_COLOR_TRANSITION, FLAME, HAPPY_VILLAGER, END_ROD, PORTAL, FIREWORK, EXPLOSION,
    HEART, CRIT, SMOKE, ITEM_SLIME, SPLASH, TOTEM_OF_UNDYING, WITCH, NOTE;

    public static class DustOptions {
        private final Color color;
        private final float size;

        public DustOptions(Color color, float size) {
            this.color = color;
            this.size = size;
        }
    }

    public static class DustTransition extends DustOptions {
        private final Color toColor;

        public DustTransition(Color fromColor, Color toColor, float size) {
            super(fromColor, size);
            this.toColor = toColor;
        }
    }
}
