package org.solnoza.blockmail.interfaces;

import org.bukkit.entity.Player;
import org.bukkit.inventory.Inventory;

/**
 * Base interface for all interactive menus
 */
public interface MenuHandler {
    
    /**
     * Open this menu for a player
     */
    void openMenu(Player player);
    
    /**
     * Handle a click event in this menu
     */
    void handleClick(Player player, int slot, Inventory inventory);
    
    /**
     * Close this menu for a player
     */
    void closeMenu(Player player);
    
    /**
     * Get the menu title
     */
    String getMenuTitle();
    
    /**
     * Get the menu size (number of slots)
     */
    int getMenuSize();
}
