// Stand-in for the Bukkit API's World: a flat world (grass at y=64, stone below, air above)
// plus whatever blocks the console sets. Sounds and particles are printed, not rendered.
package org.bukkit;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

import org.bukkit.block.Block;
import org.bukkit.entity.Player;

public class World {
    private final Server server;
    private final String name;
    private final Map<String, Material> changed = new ConcurrentHashMap<>();

    public World(Server server, String name) {
        this.server = server;
        this.name = name;
    }

    public String getName() {
        return name;
    }

    public Block getBlockAt(int x, int y, int z) {
        return new Block(this, x, y, z);
    }

    public Material getType(int x, int y, int z) {
        Material set = changed.get(x + "," + y + "," + z);
        if (set != null) return set;
        return y > 64 ? Material.AIR : y == 64 ? Material.GRASS_BLOCK : Material.STONE;
    }

    public void setType(int x, int y, int z, Material type) {
        changed.put(x + "," + y + "," + z, type);
    }

    public List<Player> getPlayers() {
        List<Player> list = new ArrayList<>();
        for (Player p : server.getOnlinePlayers()) {
            if (p.getWorld() == this) list.add(p);
        }
        return list;
    }

    public void playSound(Location location, Sound sound, float volume, float pitch) {
        // Every player in the world hears the sound, whatever the distance, while the game limits
        // its range by volume.
        for (Player p : getPlayers()) {
            p.playSound(location, sound, volume, pitch);
        }
    }

    public void spawnParticle(Particle particle, Location location, int count, double offsetX, double offsetY,
                              double offsetZ, double extra) {
        spawnParticle(particle, location, count, offsetX, offsetY, offsetZ, extra, null);
    }

    public <T> void spawnParticle(Particle particle, Location location, int count, double offsetX, double offsetY,
                                  double offsetZ, double extra, T data) {
        // Only missing dust data is caught; Bukkit also rejects data of the wrong class.
        if ((particle == Particle.DUST || particle == Particle.DUST_COLOR_TRANSITION) && data == null) {
            throw new IllegalArgumentException("missing required data class " + particle);
        }
        server.print(String.format(java.util.Locale.ROOT, "[particles] %d %s at %s spread %.2f",
                count, particle, location, offsetX));
    }
}
