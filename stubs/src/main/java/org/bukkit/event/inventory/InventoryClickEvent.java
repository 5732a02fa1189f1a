// Stand-in for the Bukkit API's InventoryClickEvent: a click on a slot of the open (top) inventory.
package org.bukkit.event.inventory;

import org.bukkit.entity.HumanEntity;
import org.bukkit.event.Cancellable;
import org.bukkit.event.Event;
import org.bukkit.event.HandlerList;
import org.bukkit.inventory.Inventory;
import org.bukkit.inventory.ItemStack;

public class InventoryClickEvent extends Event implements Cancellable {
    private static final HandlerList HANDLERS = new HandlerList();

    private final HumanEntity who;
    private final Inventory inventory;
    private final int rawSlot;
    private final ClickType click;
    private boolean cancelled;

    public InventoryClickEvent(HumanEntity who, Inventory inventory, int rawSlot, ClickType click) {
        this.who = who;
        this.inventory = inventory;
        this.rawSlot = rawSlot;
        this.click = click;
    }

    public HumanEntity getWhoClicked() { return who; }
    public Inventory getInventory() { return inventory; }

    /** The top inventory for a slot inside it; null for a slot outside it. */
    public Inventory getClickedInventory() {
        // Slots past the top inventory give null here, where Bukkit gives the bottom inventory.
        return rawSlot >= 0 && rawSlot < inventory.getSize() ? inventory : null;
    }

    public int getRawSlot() { return rawSlot; }
    /**
     * Bukkit converts bottom-inventory raw slots; this stub returns the raw slot unchanged.
     */
    public int getSlot() { return rawSlot; }
    public ClickType getClick() { return click; }

    public ItemStack getCurrentItem() {
        return getClickedInventory() == null ? null : inventory.getItem(rawSlot);
    }

    @Override public boolean isCancelled() { return cancelled; }
    @Override public void setCancelled(boolean cancel) { cancelled = cancel; }
    @Override public HandlerList getHandlers() { return HANDLERS; }
    public static HandlerList getHandlerList() { return HANDLERS; }
}
