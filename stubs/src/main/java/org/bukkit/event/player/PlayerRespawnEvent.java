// Stand-in for the Bukkit API's PlayerRespawnEvent.
package org.bukkit.event.player;

import org.bukkit.entity.Player;
import org.bukkit.event.HandlerList;

public class PlayerRespawnEvent extends PlayerEvent {
    private static final HandlerList HANDLERS = new HandlerList();

    /**
     * No respawn location, unlike Bukkit's event.
     */
    public PlayerRespawnEvent(Player who) {
        super(who);
    }

    @Override public HandlerList getHandlers() { return HANDLERS; }
    public static HandlerList getHandlerList() { return HANDLERS; }
}
