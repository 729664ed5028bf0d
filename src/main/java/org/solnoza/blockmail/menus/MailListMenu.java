/*
 * Shows one player's non-archived mail of one type, newest first, as a paged chest menu of 21
 * items per page. setupMenuItems reloads the list, draws the current page into a 3-by-7 block of
 * slots and adds page buttons, the shared navigation buttons and filler. handleClick passes clicks
 * to the shared navigation first, then handles the page buttons at 39 and 41, then maps any
 * remaining slot back to a mail with getMailIndexFromSlot and opens a reading menu for it. A page
 * change updates currentPage and reopens the menu by its id to redraw.
 */
package org.solnoza.blockmail.menus;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;

import org.bukkit.ChatColor;
import org.bukkit.Material;
import org.bukkit.entity.Player;
import org.bukkit.inventory.Inventory;
import org.bukkit.inventory.ItemStack;
import org.solnoza.blockmail.BlockMail;
import org.solnoza.blockmail.data.Mail;
import org.solnoza.blockmail.enums.MailType;

public class MailListMenu extends BaseMenu {
    private final MailType mailType;
    private final List<Mail> mailList;
    private int currentPage;
    /**
     * Three rows of seven columns; columns 7 and 8 of each row are skipped.
     */
    private static final int ITEMS_PER_PAGE = 21; // 3 rows of 7 items
    
    /**
     * REGULAR gets the "normal" id and title; every other type gets the "gift" id and title.
     */
    public MailListMenu(BlockMail plugin, MailType mailType) {
        super(plugin, mailType == MailType.REGULAR ? "mail_list_normal" : "mail_list_gift", 
              ChatColor.BLUE + (mailType == MailType.REGULAR ? "Normal Mail" : "Gift Mail"), 54);
        this.mailType = mailType;
        this.mailList = new ArrayList<>();
        this.currentPage = 0;
    }
    
    @Override
    protected void setupMenuItems(Inventory inventory, Player player) {
        // Load mail for this player
        loadMailForPlayer(player);
        
        // Add mail items
        displayMailItems(inventory);
        
        // Add pagination controls
        addPaginationControls(inventory);
        
        // Add navigation buttons
        addNavigationButtons(inventory, true);
        
        // Fill borders
        addFillerItems(inventory);
    }
    
    private void loadMailForPlayer(Player player) {
        // Cleared and refilled on each setup, so the list reflects the mail manager at the time
        // the menu is drawn.
        mailList.clear();
        List<Mail> playerMail = plugin.getMailManager().getPlayerMail(player.getUniqueId(), mailType);
        
        // Filter out archived mail
        for (Mail mail : playerMail) {
            if (!mail.isArchived()) {
                mailList.add(mail);
            }
        }
        
        // Sort by timestamp (newest first)
        mailList.sort((m1, m2) -> Long.compare(m2.getTimestamp(), m1.getTimestamp()));
    }
    
    private void displayMailItems(Inventory inventory) {
        int startIndex = currentPage * ITEMS_PER_PAGE;
        int endIndex = Math.min(startIndex + ITEMS_PER_PAGE, mailList.size());
        
        // Clear the content slots first (9-29)
        for (int i = 9; i < 30; i++) {
            // Clears slots 9 through 29 only.
            inventory.setItem(i, null);
        }
        
        // Add mail items starting at slot 9, 7 per row
        int slot = 9;
        for (int i = startIndex; i < endIndex; i++) {
            Mail mail = mailList.get(i);
            ItemStack mailItem = createMailItem(mail);
            inventory.setItem(slot, mailItem);
            
            slot++;
            // After the seventh item in a row the slot jumps two ahead, e.g. from 16 to 18, so
            // items fill slots 9-15, 18-24 and 27-33.
            if ((slot - 9) % 9 == 7) {
                slot += 2; // Skip filler slots
            }
        }
        
        // If no mail, show a message
        if (mailList.isEmpty()) {
            ItemStack noMailItem = createMenuItem(Material.BARRIER, 
                ChatColor.GRAY + "No " + mailType.getDisplayName(), 
                ChatColor.DARK_GRAY + "You don't have any " + mailType.getDisplayName().toLowerCase() + " yet.");
            inventory.setItem(22, noMailItem);
        }
    }
    
    private ItemStack createMailItem(Mail mail) {
        // Read mail shows as paper and unread as a map, unless a gift type overrides it.
        Material material = mail.isRead() ? Material.PAPER : Material.MAP;
        
        // For gift mail, try to use the gift icon as the material
        if (mail.isGift() && mail.getGiftType() != null) {
            material = mail.getGiftType().getIcon();
        }
        
        String displayName = mail.isRead() ? 
            ChatColor.GRAY + mail.getSubject() : 
            ChatColor.WHITE + "✉ " + mail.getSubject();
        
        List<String> lore = new ArrayList<>();
        lore.add(ChatColor.YELLOW + "From: " + ChatColor.WHITE + mail.getSenderName());
        
        // Format timestamp
        SimpleDateFormat dateFormat = new SimpleDateFormat("MMM dd, yyyy HH:mm");
        lore.add(ChatColor.YELLOW + "Date: " + ChatColor.WHITE + dateFormat.format(new Date(mail.getTimestamp())));
        
        if (mail.isGift() && mail.getGiftType() != null) {
            lore.add(ChatColor.LIGHT_PURPLE + "Gift Type: " + mail.getGiftType().getDisplayName());
        }
        
        if (mail.hasAttachments()) {
            int attachmentCount = mail.getAttachments().size();
            lore.add(ChatColor.GREEN + "Attachments: " + attachmentCount + " item(s)");
            // The claim status is shown only for mail that has attachments.
            if (!mail.areItemsClaimed()) {
                lore.add(ChatColor.GOLD + "Items ready to claim!");
            } else {
                lore.add(ChatColor.GRAY + "Items already claimed");
            }
        }
        
        lore.add("");
        if (!mail.isRead()) {
            lore.add(ChatColor.AQUA + "● Unread");
        } else {
            lore.add(ChatColor.GRAY + "● Read");
        }
        
        lore.add("");
        lore.add(ChatColor.YELLOW + "Click to open this mail");
        
        return createMenuItem(material, displayName, lore);
    }
    
    private void addPaginationControls(Inventory inventory) {
        // With no mail this is 0, so neither the next button nor the page indicator appears.
        int totalPages = (int) Math.ceil((double) mailList.size() / ITEMS_PER_PAGE);
        
        // Previous page button
        if (currentPage > 0) {
            // The lore names the page this button leads to: currentPage is zero-based, so from
            // currentPage 2 (third page) it reads "Page 2".
            ItemStack prevButton = createMenuItem(Material.ARROW, 
                ChatColor.YELLOW + "← Previous Page", 
                ChatColor.GRAY + "Page " + currentPage + " of " + Math.max(1, totalPages));
            inventory.setItem(39, prevButton);
        }
        
        // Next page button
        if (currentPage < totalPages - 1) {
            ItemStack nextButton = createMenuItem(Material.ARROW, 
                ChatColor.YELLOW + "Next Page →", 
                ChatColor.GRAY + "Page " + (currentPage + 2) + " of " + totalPages);
            inventory.setItem(41, nextButton);
        }
        
        // Page indicator
        if (totalPages > 1) {
            ItemStack pageIndicator = createMenuItem(Material.BOOK, 
                ChatColor.WHITE + "Page " + (currentPage + 1) + " of " + totalPages,
                ChatColor.GRAY + "Showing " + mailList.size() + " mail(s)");
            inventory.setItem(40, pageIndicator);
        }
    }
    
    @Override
    public void handleClick(Player player, int slot, Inventory inventory) {
        // Handle navigation buttons
        if (handleNavigationClick(player, slot)) {
            return;
        }
        
        // Handle pagination
        if (slot == 39 && currentPage > 0) {
            // Previous page
            currentPage--;
            plugin.getMenuManager().openMenu(player, this.getMenuId());
            return;
        } else if (slot == 41) {
            // Next page
            int totalPages = (int) Math.ceil((double) mailList.size() / ITEMS_PER_PAGE);
            if (currentPage < totalPages - 1) {
                currentPage++;
                plugin.getMenuManager().openMenu(player, this.getMenuId());
            }
            // Slot 41 always ends handling here, whether or not a later page exists.
            return;
        }
        
        // Handle mail item clicks
        handleMailItemClick(player, slot);
    }
    
    private void handleMailItemClick(Player player, int slot) {
        // The index is bounds-checked against the list, so a blank slot on the last page opens
        // nothing.
        int mailIndex = getMailIndexFromSlot(slot);
        if (mailIndex >= 0 && mailIndex < mailList.size()) {
            Mail mail = mailList.get(mailIndex);
            MailReadingMenu readingMenu = new MailReadingMenu(plugin, mail);
            // A new reading menu is made and registered for each click, then opened by its own id.
            plugin.getMenuManager().registerMenu(player, readingMenu);
            plugin.getMenuManager().openMenu(player, readingMenu.getMenuId());
        }
    }
    
    private int getMailIndexFromSlot(int slot) {
        // Convert slot to mail index considering filler items
        if (slot < 9 || slot > 33) return -1;
        
        int row = (slot - 9) / 9;
        int col = (slot - 9) % 9;
        
        // Skip the filler columns 7 and 8
        if (col > 6) return -1;
        
        int pageOffset = currentPage * ITEMS_PER_PAGE;
        // Example: slot 20 is row 1, col 2, giving item 1*7 + 2 = 9 within the page.
        int itemInPage = row * 7 + col;
        
        return pageOffset + itemInPage;
    }
    
    @Override
    protected void handleBackButton(Player player) {
        // The back button leads to the personal mailbox rather than to a previous menu.
        navigateToMenu(player, "personal_mailbox");
    }
}
