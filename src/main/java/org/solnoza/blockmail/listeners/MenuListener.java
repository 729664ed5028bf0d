package org.solnoza.blockmail.listeners;

import java.util.function.Consumer;

import org.bukkit.entity.Player;
import org.bukkit.event.EventHandler;
import org.bukkit.event.EventPriority;
import org.bukkit.event.Listener;
import org.bukkit.event.inventory.InventoryClickEvent;
import org.bukkit.event.inventory.InventoryCloseEvent;
import org.bukkit.event.inventory.InventoryDragEvent;
import org.bukkit.event.player.AsyncPlayerChatEvent;
import org.bukkit.inventory.Inventory;
import org.solnoza.blockmail.BlockMail;
import org.solnoza.blockmail.managers.MenuManager;

/**
 * Listens for menu interactions and delegates to appropriate handlers
 */
public class MenuListener implements Listener {
    
    private final BlockMail plugin;
    private final MenuManager menuManager;
    
    public MenuListener(BlockMail plugin) {
        this.plugin = plugin;
        // The menu manager is captured once, so it must exist before this listener is constructed.
        this.menuManager = plugin.getMenuManager();
    }
    
    /**
     * HIGH priority lets this cancel clicks before lower-priority plugins act on them.
     */
    @EventHandler(priority = EventPriority.HIGH)
    public void onInventoryClick(InventoryClickEvent event) {
        if (!(event.getWhoClicked() instanceof Player)) {
            return;
        }
        
        Player player = (Player) event.getWhoClicked();
        
        // Check if the player has a menu open
        if (!menuManager.hasMenuOpen(player)) {
            return;
        }
        
        // Get the current menu type
        String currentMenu = menuManager.getCurrentMenu(player);
        
        // Get the clicked inventory
        Inventory clickedInventory = event.getClickedInventory();
        
        // If clicking outside an inventory
        if (clickedInventory == null) {
            // Clicks outside any inventory would drop the cursor item, so they are blocked while a
            // menu is open.
            event.setCancelled(true);
            return;
        }
        
        // If clicking in the top inventory (our custom menu)
        if (clickedInventory.equals(event.getView().getTopInventory())) {
            event.setCancelled(true);
            
            int slot = event.getSlot();
            // The slot is relative to the clicked inventory, which here is the menu.
            menuManager.handleMenuClick(player, slot);
            
        } 
        // If clicking in player's inventory while our menu is open
        else {
            // Allow certain interactions for specific menus (like item attachment)
            if (shouldPreventPlayerInventoryClick(currentMenu)) {
                // Shift-clicks from the player inventory could move items into the menu, so they
                // are blocked except in menus that allow it.
                event.setCancelled(true);
            }
        }
    }
    
    @EventHandler(priority = EventPriority.HIGH)
    public void onInventoryDrag(InventoryDragEvent event) {
        if (!(event.getWhoClicked() instanceof Player)) {
            return;
        }
        
        Player player = (Player) event.getWhoClicked();
        
        // Check if the player has a menu open
        if (menuManager.hasMenuOpen(player)) {
            // Cancel drag in our menus
            event.setCancelled(true);
        }
    }
    
    /**
     * MONITOR runs last, so menu state is cleared only after other plugins have seen the close.
     */
    @EventHandler(priority = EventPriority.MONITOR)
    public void onInventoryClose(InventoryCloseEvent event) {
        if (!(event.getPlayer() instanceof Player)) {
            return;
        }
        
        Player player = (Player) event.getPlayer();
        
        // If our menu was closed, clean up
        if (menuManager.hasMenuOpen(player)) {
            menuManager.closeMenu(player);
        }
    }
    
    /**
     * A chat line a menu asked for goes to that menu on the main thread and is not shown in chat
     */
    @EventHandler
    public void onPlayerChat(AsyncPlayerChatEvent event) {
        Consumer<String> prompt = menuManager.takeChatPrompt(event.getPlayer());
        if (prompt == null) {
            return;
        }
        event.setCancelled(true);
        String line = event.getMessage().trim();
        plugin.getServer().getScheduler().runTask(plugin, () -> prompt.accept(line));
    }
    
    /**
     * Check if clicking in player's inventory should be prevented for this menu type
     * 
     * @param menuType the current menu type
     * @return true if player inventory clicks should be prevented
     */
    private boolean shouldPreventPlayerInventoryClick(String menuType) {
        // A null menu type would throw here; hasMenuOpen is checked first to avoid reaching this
        // with no menu.
        switch (menuType) {
            case "mail_composition":
            case "item_attachment":
                // Allow player inventory interactions for item attachment and mail composition
                return false;
            
            default:
                // Prevent player inventory interactions for all other menus
                return true;
        }
    }
}
