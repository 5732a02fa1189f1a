// Stand-in for the Bukkit API's PlayerTeleportEvent.
package org.bukkit.event.player;

import org.bukkit.entity.Player;
import org.bukkit.event.HandlerList;
import org.bukkit.Location;

public class PlayerTeleportEvent extends PlayerMoveEvent {
    private static final HandlerList HANDLERS = new HandlerList();

    public enum TeleportCause {
        /**
         * Bukkit's TeleportCause has more constants, such as SPECTATE and END_GATEWAY.
         */
        ENDER_PEARL, CHORUS_FRUIT, COMMAND, PLUGIN, NETHER_PORTAL, END_PORTAL, UNKNOWN
    }

    private final TeleportCause cause;

    public PlayerTeleportEvent(Player who, Location from, Location to, TeleportCause cause) {
        super(who, from, to);
        this.cause = cause;
    }

    public TeleportCause getCause() { return cause; }

    @Override public HandlerList getHandlers() { return HANDLERS; }
    public static HandlerList getHandlerList() { return HANDLERS; }
}
