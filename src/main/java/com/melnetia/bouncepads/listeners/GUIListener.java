package com.melnetia.bouncepads.listeners;

import com.melnetia.bouncepads.BouncePadsPlugin;
import com.melnetia.bouncepads.gui.GUIManager;

import org.bukkit.Bukkit;
import org.bukkit.entity.Player;
import org.bukkit.event.EventHandler;
import org.bukkit.event.EventPriority;
import org.bukkit.event.Listener;
import org.bukkit.event.inventory.InventoryClickEvent;
import org.bukkit.event.inventory.InventoryCloseEvent;
import org.bukkit.event.player.AsyncPlayerChatEvent;

/**
 * Hands the server's inventory and chat events to the GUIManager.
 */
public class GUIListener implements Listener {

    private final BouncePadsPlugin plugin;
    private final GUIManager guiManager;

    public GUIListener(BouncePadsPlugin plugin) {
        this.plugin = plugin;
        this.guiManager = plugin.getGuiManager();
    }

    /**
     * Every click in one of our menus is cancelled, so no item can be taken; clicks in the
     * menu's own slots go on to the manager.
     */
    @EventHandler(priority = EventPriority.HIGH)
    public void onInventoryClick(InventoryClickEvent event) {
        if (!(event.getWhoClicked() instanceof Player player)) return;
        if (!guiManager.isOurGUI(event.getInventory())) return;

        event.setCancelled(true);
        if (event.getClickedInventory() != event.getInventory()) return;

        guiManager.handleClick(player, event.getRawSlot(), event.getClick(), event.getCurrentItem());
    }

    /**
     * A close also fires when one menu screen replaces another and when a chat prompt closes the
     * menu, so the session ends only if, a tick later, the player has none of our menus open and
     * no prompt pending.
     */
    @EventHandler
    public void onInventoryClose(InventoryCloseEvent event) {
        if (!(event.getPlayer() instanceof Player player)) return;
        if (!guiManager.isOurGUI(event.getInventory())) return;

        Bukkit.getScheduler().runTask(plugin, () -> {
            if (!guiManager.isOurGUI(player.getOpenInventory().getTopInventory())
                    && !guiManager.isAwaitingInput(player.getUniqueId())) {
                guiManager.closeGUI(player);
            }
        });
    }

    /**
     * The answer to a pending prompt is hidden from the chat and handled on the main thread.
     */
    @EventHandler(priority = EventPriority.LOWEST)
    public void onChat(AsyncPlayerChatEvent event) {
        Player player = event.getPlayer();
        if (!guiManager.isAwaitingInput(player.getUniqueId())) return;

        event.setCancelled(true);
        String message = event.getMessage();
        Bukkit.getScheduler().runTask(plugin, () -> guiManager.handleChatInput(player, message));
    }
}
