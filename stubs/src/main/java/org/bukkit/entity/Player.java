// Stand-in for the Bukkit API's Player: a console-driven player. It does not move by itself
// (no physics); what it is sent, hears and sees is printed with its name in front.
package org.bukkit.entity;

import java.nio.charset.StandardCharsets;
import java.util.HashMap;
import java.util.Locale;
import java.util.Map;
import java.util.UUID;

import net.md_5.bungee.api.ChatMessageType;
import net.md_5.bungee.api.chat.BaseComponent;

import org.bukkit.GameMode;
import org.bukkit.Location;
import org.bukkit.OfflinePlayer;
import org.bukkit.Server;
import org.bukkit.Sound;
import org.bukkit.World;
import org.bukkit.event.inventory.InventoryCloseEvent;
import org.bukkit.event.player.PlayerGameModeChangeEvent;
import org.bukkit.inventory.Inventory;
import org.bukkit.inventory.InventoryView;
import org.bukkit.util.Vector;

public class Player implements HumanEntity, OfflinePlayer {
    private final Server server;
    private final String name;
    private final UUID uuid;
    private final Map<String, Boolean> permissions = new HashMap<>();
    private final Spigot spigot = new Spigot();
    private boolean online;
    private boolean op;
    private Location location;
    private Vector velocity = new Vector(0, 0, 0);
    private GameMode gameMode = GameMode.SURVIVAL;
    private Inventory openInventory;

    public Player(Server server, String name) {
        this.server = server;
        this.name = name;
        // Offline-mode UUIDs: the same name always gets the same UUID.
        this.uuid = UUID.nameUUIDFromBytes(("OfflinePlayer:" + name).getBytes(StandardCharsets.UTF_8));
    }

    public void connect(Location at) {
        online = true;
        location = at;
        velocity = new Vector(0, 0, 0);
    }

    public void disconnect() {
        online = false;
    }

    @Override public UUID getUniqueId() { return uuid; }
    @Override public String getName() { return name; }
    @Override public boolean isOnline() { return online; }
    @Override public Player getPlayer() { return online ? this : null; }
    @Override public Location getLocation() { return location.clone(); }
    @Override public World getWorld() { return location.getWorld(); }

    /** Moves the player without any event, as the server does before it fires one. */
    public void setLocation(Location location) {
        this.location = location.clone();
    }

    /** On the ground when the feet are at a whole y just above a solid block. */
    public boolean isOnGround() {
        return location.getY() == Math.floor(location.getY())
                && location.clone().subtract(0, 1, 0).getBlock().getType().isSolid();
    }

    public boolean isFlying() { return false; }
    public boolean isGliding() { return false; }
    public Vector getVelocity() { return velocity.clone(); }

    public void setVelocity(Vector velocity) {
        this.velocity = velocity.clone();
        server.print(name + " [velocity] " + velocity);
    }

    /** The velocity a move gives the player: the step from the old location to the new one. */
    public void setMotion(Vector velocity) {
        this.velocity = velocity;
    }

    public boolean isOp() { return op; }
    public void setOp(boolean op) { this.op = op; }

    public void setPermission(String node, boolean value) {
        permissions.put(node, value);
    }

    @Override
    public boolean hasPermission(String node) {
        Boolean set = permissions.get(node);
        return set != null ? set : server.getPluginManager().getDefaultPermission(node, op);
    }

    @Override
    public void sendMessage(String message) {
        server.print(name + "> " + message);
    }

    public void sendTitle(String title, String subtitle, int fadeIn, int stay, int fadeOut) {
        server.print(name + " [title] " + title + " | " + subtitle);
    }

    public void playSound(Location at, Sound sound, float volume, float pitch) {
        server.print(String.format(Locale.ROOT, "%s [sound] %s volume %.2f pitch %.2f", name, sound, volume, pitch));
    }

    public void setGameMode(GameMode mode) {
        PlayerGameModeChangeEvent event = new PlayerGameModeChangeEvent(this, mode);
        server.getPluginManager().callEvent(event);
        if (!event.isCancelled()) gameMode = mode;
    }

    public InventoryView getOpenInventory() {
        return new InventoryView(openInventory);
    }

    @Override
    public void openInventory(Inventory inventory) {
        closeInventory();
        openInventory = inventory;
    }

    @Override
    public void closeInventory() {
        Inventory old = openInventory;
        if (old != null) {
            server.getPluginManager().callEvent(new InventoryCloseEvent(this, old));
            if (openInventory == old) openInventory = null;
        }
    }

    public Spigot spigot() {
        return spigot;
    }

    /** The Spigot extras of a player: here, the action bar. */
    public class Spigot {
        public void sendMessage(ChatMessageType type, BaseComponent... components) {
            server.print(name + " [" + type.name().toLowerCase(Locale.ROOT) + "] "
                    + BaseComponent.toLegacyText(components));
        }
    }
}
