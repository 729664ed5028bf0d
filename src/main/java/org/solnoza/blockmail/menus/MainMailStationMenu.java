/*
 * Builds the three-row mail station menu and routes its clicks. setupMenuItems places a send-mail
 * button at slot 12 and an information item at slot 4, then adds navigation buttons and filler.
 * The button's look depends on the sender permission. handleClick lets the base navigation handler
 * see each click first, and only slot 12 leads anywhere else. That click checks the permission
 * again before moving to the "recipient_selection" menu.
 */
package org.solnoza.blockmail.menus;

import org.bukkit.ChatColor;
import org.bukkit.Material;
import org.bukkit.entity.Player;
import org.bukkit.inventory.Inventory;
import org.bukkit.inventory.ItemStack;
import org.solnoza.blockmail.BlockMail;

/**
 * Main menu for mail stations - handles the primary interface for players
 */
public class MainMailStationMenu extends BaseMenu {
    
    // Menu slot definitions
    private static final int SEND_MAIL_SLOT = 12;
    /**
     * Slot 4 is the centre of the top row, and slot 12 is the fourth slot of the middle row.
     */
    private static final int INFO_SLOT = 4;
    
    public MainMailStationMenu(BlockMail plugin) {
        // A size of 27 gives three rows of nine, so both slot constants must stay within 0 to 26.
        super(plugin, "main_mail_station", ChatColor.BLUE + "Mail Station", 27);
    }
    
    @Override
    protected void setupMenuItems(Inventory inventory, Player player) {
        // Main send mail button
        setupMainOptions(inventory, player);
        
        // Information item
        addInformationItem(inventory);
        
        // Navigation buttons
        addNavigationButtons(inventory, false);
        
        // Fill empty slots
        addFillerItems(inventory);
    }
    
    @Override
    public void handleClick(Player player, int slot, Inventory inventory) {
        // Handle navigation first
        if (handleNavigationClick(player, slot)) {
            // A click consumed by navigation never reaches the switch, so a navigation button
            // placed on slot 12 would take priority over Send Mail.
            return;
        }
        
        // Handle menu-specific clicks
        switch (slot) {
            case SEND_MAIL_SLOT:
                handleSendMailClick(player);
                break;
            default:
                // No action for other slots
                break;
        }
    }
    
    private void setupMainOptions(Inventory inventory, Player player) {
        // Send mail button
        if (hasPermission(player, "blockmail.player.send")) {
            // This check only decides which item is drawn; the click itself is guarded separately
            // in handleSendMailClick.
            ItemStack sendMailItem = createMenuItem(
                Material.WRITABLE_BOOK,
                ChatColor.GREEN + "Send Mail",
                ChatColor.GRAY + "Send a message to another player",
                ChatColor.GRAY + "• Write books with custom messages",
                ChatColor.GRAY + "• Attach items to your mail",
                ChatColor.GRAY + "• Send gifts for special occasions",
                "",
                ChatColor.YELLOW + "Click to start composing mail"
            );
            
            inventory.setItem(SEND_MAIL_SLOT, sendMailItem);
        } else {
            // Show disabled button if no permission
            ItemStack disabledItem = createMenuItem(
                Material.GRAY_DYE,
                ChatColor.GRAY + "Send Mail",
                ChatColor.RED + "You don't have permission to send mail"
            );
            // The grayed button sits on the same slot, so clicking it still routes to
            // handleSendMailClick.
            inventory.setItem(SEND_MAIL_SLOT, disabledItem);
        }
    }
    
    private void addInformationItem(Inventory inventory) {
        ItemStack infoItem = createMenuItem(
            Material.PAPER,
            ChatColor.AQUA + "Mail System Information",
            ChatColor.GRAY + "Welcome to the BlockMail system!",
            "",
            ChatColor.YELLOW + "How it works:",
            ChatColor.GRAY + "• Use mail stations to send messages",
            ChatColor.GRAY + "• Set up your personal mailbox chest",
            ChatColor.GRAY + "• Receive notifications when mail arrives",
            ChatColor.GRAY + "• Attach items and send special gifts",
            "",
            ChatColor.GREEN + "Get started by clicking 'Send Mail'!"
        );
        
        inventory.setItem(INFO_SLOT, infoItem);
    }
    
    private void handleSendMailClick(Player player) {
        // Check permission
        if (!hasPermission(player, "blockmail.player.send")) {
            // This catches clicks on the grayed button, and also a permission that was removed
            // after the menu was built.
            sendErrorMessage(player, "You don't have permission to send mail!");
            return;
        }
        
        // Navigate to recipient selection
        navigateToMenu(player, "recipient_selection");
    }
}
