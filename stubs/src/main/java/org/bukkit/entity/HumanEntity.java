// Stand-in for the Bukkit API's HumanEntity.
package org.bukkit.entity;

import org.bukkit.command.CommandSender;
import org.bukkit.inventory.Inventory;

public interface HumanEntity extends Entity, CommandSender {
    void openInventory(Inventory inventory);

    void closeInventory();
}
