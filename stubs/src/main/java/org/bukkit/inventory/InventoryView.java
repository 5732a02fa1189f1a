// Stand-in for the Bukkit API's InventoryView: what a player has open; the top inventory is null
// when only the player's own inventory is shown.
package org.bukkit.inventory;

public class InventoryView {
    private final Inventory top;

    public InventoryView(Inventory top) {
        this.top = top;
    }

    public Inventory getTopInventory() {
        return top;
    }
}
