/*
 * Builds the three-row personal mailbox hub and turns clicks into sub-menus. Each build reads the
 * player's unread counts for REGULAR and GIFT mail from the mail manager and shows them on the
 * buttons at slots 10 and 16. Slots 12, 13 and 14 hold fixed archive and folder buttons.
 * handleClick creates a new menu instance for each click and registers it for the clicking player.
 * It then opens that menu by its ID, always after registering it. The slot numbers in
 * setupMenuItems and the case labels in handleClick must be kept in step.
 */
package org.solnoza.blockmail.menus;

import org.bukkit.ChatColor;
import org.bukkit.Material;
import org.bukkit.entity.Player;
import org.bukkit.inventory.Inventory;
import org.bukkit.inventory.ItemStack;
import org.solnoza.blockmail.BlockMail;
import org.solnoza.blockmail.enums.MailType;

/**
 * Personal mailbox menu - main hub for player mail management
 */
public class PersonalMailboxMenu extends BaseMenu {
    
    public PersonalMailboxMenu(BlockMail plugin) {
        super(plugin, "personal_mailbox", ChatColor.BLUE + "Personal Mailbox", 27);
    }
    
    @Override
    protected void setupMenuItems(Inventory inventory, Player player) {
        // Get unread counts
        int regularCount = plugin.getMailManager().getUnreadCount(player.getUniqueId(), MailType.REGULAR);
        // Both counts are fetched on every build, so they reflect the mailbox at the moment the
        // menu is opened.
        int giftCount = plugin.getMailManager().getUnreadCount(player.getUniqueId(), MailType.GIFT);
        
        // Setup main options
        ItemStack normalMailButton = createNormalMailButton(regularCount);
        // These literal slots repeat the case labels in handleClick, so moving a button here means
        // changing its case too.
        inventory.setItem(10, normalMailButton);
        
        ItemStack giftMailButton = createGiftMailButton(giftCount);
        inventory.setItem(16, giftMailButton);
        
        // Archive and folder doors, slots 12, 13 and 14 as in handleClick
        inventory.setItem(12, createMenuItem(Material.ENDER_CHEST, ChatColor.AQUA + "Mail Archive", "",
            ChatColor.YELLOW + "Click to view your archived mail"));
        inventory.setItem(13, createMenuItem(Material.BOOKSHELF, ChatColor.GOLD + "Mail Folders", "",
            ChatColor.YELLOW + "Click to organize and search your mail"));
        inventory.setItem(14, createMenuItem(Material.ENDER_CHEST, ChatColor.DARK_PURPLE + "Gift Archive", "",
            ChatColor.YELLOW + "Click to view your archived gifts"));
        
        // Setup navigation
        addNavigationButtons(inventory, false);
        addFillerItems(inventory);
    }
    
    private ItemStack createNormalMailButton(int unreadCount) {
        String displayName = ChatColor.WHITE + "Normal Mail";
        // A count of 3 gives "(3 unread)", while zero or any negative value falls through to the
        // gray "(No new mail)" line.
        String countText = unreadCount > 0 ? 
            ChatColor.GREEN + "(" + unreadCount + " unread)" : 
            ChatColor.GRAY + "(No new mail)";
        
        return createMenuItem(Material.PAPER, displayName, countText, "", 
            ChatColor.YELLOW + "Click to view your regular mail");
    }
    
    private ItemStack createGiftMailButton(int unreadCount) {
        String displayName = ChatColor.LIGHT_PURPLE + "Gift Mail";
        // Same rule as the normal button: only a positive count shows a number, otherwise "(No new
        // gifts)".
        String countText = unreadCount > 0 ? 
            ChatColor.GREEN + "(" + unreadCount + " unread)" : 
            ChatColor.GRAY + "(No new gifts)";
        
        return createMenuItem(Material.CHEST, displayName, countText, "", 
            ChatColor.YELLOW + "Click to view your gift mail");
    }
    
    @Override
    public void handleClick(Player player, int slot, Inventory inventory) {
        // Handle navigation first
        if (handleNavigationClick(player, slot)) {
            // Navigation runs first, so a navigation button on slot 10, 12, 13, 14 or 16 would
            // shadow the mailbox action.
            return;
        }
        
        switch (slot) {
            case 10: // Normal Mail
                handleNormalMailClick(player);
                break;
                
            case 16: // Gift Mail
                handleGiftMailClick(player);
                break;
                
            case 12: // Mail Archive
                // A new archive menu is built on each click, fixed to REGULAR mail.
                MailArchiveMenu mailArchiveMenu = new MailArchiveMenu(plugin, MailType.REGULAR);
                plugin.getMenuManager().registerMenu(player, mailArchiveMenu);
                plugin.getMenuManager().openMenu(player, mailArchiveMenu.getMenuId());
                break;
                
            case 13: // Mail Folders, with the player's search menu that its Search button opens
                // Both the search and folder menus are registered for this player, but only the
                // folder menu is opened here.
                plugin.getMenuManager().registerMenu(player, new MailSearchMenu(plugin, player, plugin.getSearchManager()));
                MailFolderMenu folderMenu = new MailFolderMenu(plugin, player, plugin.getFolderManager());
                plugin.getMenuManager().registerMenu(player, folderMenu);
                plugin.getMenuManager().openMenu(player, folderMenu.getMenuId());
                break;
                
            case 14: // Gift Archive
                // The gift archive takes no mail type, unlike the regular archive above.
                GiftArchiveMenu giftArchiveMenu = new GiftArchiveMenu(plugin);
                plugin.getMenuManager().registerMenu(player, giftArchiveMenu);
                plugin.getMenuManager().openMenu(player, giftArchiveMenu.getMenuId());
                break;
                
            default:
                // No action for other slots
                break;
        }
    }
    
    private void handleNormalMailClick(Player player) {
        // Create and register mail list menu for regular mail
        MailListMenu mailListMenu = new MailListMenu(plugin, MailType.REGULAR);
        plugin.getMenuManager().registerMenu(player, mailListMenu);
        plugin.getMenuManager().openMenu(player, mailListMenu.getMenuId());
    }
    
    private void handleGiftMailClick(Player player) {
        // Create and register gift mail list menu
        GiftMailListMenu giftMailListMenu = new GiftMailListMenu(plugin);
        plugin.getMenuManager().registerMenu(player, giftMailListMenu);
        plugin.getMenuManager().openMenu(player, giftMailListMenu.getMenuId());
    }
}
