/*
 * Builds a 54-slot inventory listing the player's archived mail of one mail type, with paging, a
 * text search, and a view or delete action for each item. Each time setupMenuItems runs,
 * loadArchivedMail refills archivedMail from the mail manager, then filters it and sorts it newest
 * first. The grid, the page buttons and the click handling all index into that list, so a click
 * acts on the list as it stood when the menu was last set up. currentPage and searchTerm stay on
 * the instance between openings, and changing either one is followed by reopening the menu. Search
 * text comes from a chat prompt through the menu manager, which calls setSearchTerm before the
 * archive is reopened.
 */
package org.solnoza.blockmail.menus;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;
import java.util.stream.Collectors;

import org.bukkit.ChatColor;
import org.bukkit.Material;
import org.bukkit.entity.Player;
import org.bukkit.inventory.Inventory;
import org.bukkit.inventory.ItemStack;
import org.solnoza.blockmail.BlockMail;
import org.solnoza.blockmail.data.Mail;
import org.solnoza.blockmail.enums.MailType;

/**
 * Menu for accessing and searching archived mail
 */
public class MailArchiveMenu extends BaseMenu {
    
    /**
     * Fixed at construction. It selects the menu id and title, and which of the player's mail is
     * loaded.
     */
    private final MailType mailType;
    /**
     * The current filtered and sorted view. It is cleared and refilled on every setup, and it is
     * the list that slot-to-index mapping reads from.
     */
    private final List<Mail> archivedMail;
    /**
     * Zero-based page index into archivedMail. It returns to 0 whenever the search term is set or
     * cleared.
     */
    private int currentPage;
    /**
     * Null means no search. Any non-null value, even a blank one, makes the controls show a search
     * as active, but filtering only happens for non-blank text.
     */
    private String searchTerm;
    /**
     * Must agree with the seven-column, three-row layout in displayArchivedMailItems and with
     * getMailIndexFromSlot. Changing only one of them makes clicks land on the wrong mail.
     */
    private static final int ITEMS_PER_PAGE = 21; // 3 rows of 7 items each
    
    /**
     * Any type other than REGULAR gets the gift archive's id and title. The 54 slots make six
     * rows.
     */
    public MailArchiveMenu(BlockMail plugin, MailType mailType) {
        super(plugin, 
              mailType == MailType.REGULAR ? "mail_archive_normal" : "mail_archive_gift",
              ChatColor.DARK_BLUE + (mailType == MailType.REGULAR ? "Normal Mail Archive" : "Gift Mail Archive"), 
              54);
        
        this.mailType = mailType;
        this.archivedMail = new ArrayList<>();
        this.currentPage = 0;
        this.searchTerm = null;
    }
    
    /**
     * The list is loaded first because the controls, the item grid and the page buttons all read
     * its size and contents. The navigation buttons and filler items are added after the menu's
     * own slots.
     */
    @Override
    protected void setupMenuItems(Inventory inventory, Player player) {
        loadArchivedMail(player);
        displayArchiveControls(inventory);
        displayArchivedMailItems(inventory);
        addPaginationControls(inventory);
        addNavigationButtons(inventory, true);
        addFillerItems(inventory);
    }
    
    /**
     * Load archived mail based on search criteria
     */
    private void loadArchivedMail(Player player) {
        // Clearing first stops results from an earlier opening or search from piling up.
        archivedMail.clear();
        
        List<Mail> allMail = plugin.getMailManager().getPlayerMail(player.getUniqueId(), mailType);
        
        // Filter for archived mail
        List<Mail> archived = allMail.stream()
            .filter(Mail::isArchived)
            .collect(Collectors.toList());
        
        // Apply search filter if present
        if (searchTerm != null && !searchTerm.trim().isEmpty()) {
            // Matching is a case-insensitive substring test on subject or sender name. The term is
            // lowercased but not trimmed, so "bob " only matches text that contains the trailing
            // space.
            String lowerSearchTerm = searchTerm.toLowerCase();
            archived = archived.stream()
                .filter(mail -> mail.getSubject().toLowerCase().contains(lowerSearchTerm) ||
                               mail.getSenderName().toLowerCase().contains(lowerSearchTerm))
                .collect(Collectors.toList());
        }
        
        // Sorted descending: compare(m2, m1) puts a mail stamped 200 before one stamped 100.
        archivedMail.addAll(archived);
        
        // Sort by timestamp (newest first)
        archivedMail.sort((m1, m2) -> Long.compare(m2.getTimestamp(), m1.getTimestamp()));
    }
    
    /**
     * Display archive control buttons
     */
    private void displayArchiveControls(Inventory inventory) {
        // Search button
        ItemStack searchButton = createMenuItem(Material.SPYGLASS, 
            ChatColor.YELLOW + "Search Archive",
            searchTerm != null ? 
                ChatColor.GREEN + "Current search: " + searchTerm :
                ChatColor.GRAY + "Click to search by sender or subject",
            ChatColor.YELLOW + "Click to open search interface");
        // Slot 1 must match case 1 in handleClick.
        inventory.setItem(1, searchButton);
        
        // Clear search button (if search is active)
        if (searchTerm != null) {
            // This button is placed only while a search is set. handleClick also checks
            // searchTerm, so a click on an empty slot 2 does nothing.
            ItemStack clearSearchButton = createMenuItem(Material.BARRIER, 
                ChatColor.RED + "Clear Search",
                ChatColor.GRAY + "Remove current search filter",
                ChatColor.YELLOW + "Click to show all archived mail");
            inventory.setItem(2, clearSearchButton);
        }
        
        // Archive info
        ItemStack archiveInfo = createMenuItem(Material.ENDER_CHEST,
            ChatColor.AQUA + "Archive Information",
            ChatColor.GRAY + "Total archived: " + archivedMail.size() + " mail(s)",
            searchTerm != null ? 
                ChatColor.GRAY + "Filtered results shown" :
                ChatColor.GRAY + "All archived mail shown");
        // The total counts mail after filtering, so during a search it is the number of matches.
        inventory.setItem(7, archiveInfo);
    }
    
    /**
     * Display archived mail items with pagination
     */
    private void displayArchivedMailItems(Inventory inventory) {
        // Page p covers indices p*21 up to, but not including, min(p*21+21, size). With 50 mails,
        // page 2 shows indices 42 to 49.
        int startIndex = currentPage * ITEMS_PER_PAGE;
        int endIndex = Math.min(startIndex + ITEMS_PER_PAGE, archivedMail.size());
        
        // Clear existing mail items
        for (int i = 9; i < 30; i++) {
            inventory.setItem(i, null);
        }
        
        // Items fill seven columns per row. After slots 9 to 15 the slot reaches 16, where
        // (16-9)%9 is 7, so it jumps to 18; in the same way 25 jumps to 27. That gives rows 9-15,
        // 18-24 and 27-33, for 21 items in all.
        int slot = 9;
        for (int i = startIndex; i < endIndex; i++) {
            Mail mail = archivedMail.get(i);
            ItemStack mailItem = createArchivedMailItem(mail);
            inventory.setItem(slot, mailItem);
            slot++;
            
            // Skip to next row if we're at the end of a row
            if ((slot - 9) % 9 == 7) {
                slot += 2; // Skip edges
            }
        }
        
        // Show message if no archived mail found
        if (archivedMail.isEmpty()) {
            // Shown only when the whole filtered list is empty, at slot 22 in the middle of the
            // grid. With a search set, the message names the term; otherwise it uses the type's
            // display name in lowercase.
            String message = searchTerm != null ? 
                "No mail found matching '" + searchTerm + "'" :
                "No archived " + mailType.getDisplayName().toLowerCase();
                
            ItemStack noMailItem = createMenuItem(Material.BARRIER,
                ChatColor.GRAY + message,
                searchTerm != null ? 
                    ChatColor.DARK_GRAY + "Try a different search term" :
                    ChatColor.DARK_GRAY + "Archived mail will appear here after reading");
            inventory.setItem(22, noMailItem);
        }
    }
    
    /**
     * Create an item representation of archived mail
     */
    private ItemStack createArchivedMailItem(Mail mail) {
        // Paper for plain mail; gift mail uses the gift type's own icon when it has one.
        Material material = Material.PAPER;
        if (mail.isGift() && mail.getGiftType() != null) {
            material = mail.getGiftType().getIcon();
        }
        
        String displayName = ChatColor.GRAY + "\ud83d\udcc1 " + mail.getSubject();
        
        List<String> lore = new ArrayList<>();
        lore.add(ChatColor.YELLOW + "From: " + ChatColor.WHITE + mail.getSenderName());
        
        // A new formatter is built for each item. new Date(long) reads the timestamp as epoch
        // milliseconds, and the text uses the JVM's default time zone and locale.
        SimpleDateFormat dateFormat = new SimpleDateFormat("MMM dd, yyyy HH:mm");
        lore.add(ChatColor.YELLOW + "Date: " + ChatColor.WHITE + dateFormat.format(new Date(mail.getTimestamp())));
        
        if (mail.isGift() && mail.getGiftType() != null) {
            lore.add(ChatColor.LIGHT_PURPLE + "Gift Type: " + mail.getGiftType().getDisplayName());
        }
        
        // The line says whether the items were claimed; mail without attachments gets no
        // attachment line.
        if (mail.hasAttachments()) {
            int attachmentCount = mail.getAttachments().size();
            if (mail.areItemsClaimed()) {
                lore.add(ChatColor.GRAY + "Had " + attachmentCount + " attachment(s) (claimed)");
            } else {
                lore.add(ChatColor.GREEN + "Has " + attachmentCount + " unclaimed attachment(s)");
            }
        }
        
        lore.add("");
        lore.add(ChatColor.BLUE + "\u25cf Archived");
        lore.add("");
        lore.add(ChatColor.YELLOW + "Click to view (read-only)");
        lore.add(ChatColor.RED + "Shift+Click to permanently delete");
        
        return createMenuItem(material, displayName, lore);
    }
    
    /**
     * Add pagination controls
     */
    private void addPaginationControls(Inventory inventory) {
        // totalPages is 0 for an empty list, 1 for 1 to 21 mails and 2 for 22 to 42; for 22 mails,
        // ceil(22/21.0) gives 2.
        int totalPages = (int) Math.ceil((double) archivedMail.size() / ITEMS_PER_PAGE);
        
        // Previous page button
        if (currentPage > 0) {
            // The lore names the page the button leads to. On index 2, the third page, it reads
            // "Page 2". Math.max keeps the total shown at 1 or more.
            ItemStack prevButton = createMenuItem(Material.ARROW,
                ChatColor.YELLOW + "\u2190 Previous Page",
                ChatColor.GRAY + "Page " + currentPage + " of " + Math.max(1, totalPages));
            inventory.setItem(39, prevButton);
        }
        
        // Next page button
        if (currentPage < totalPages - 1) {
            // currentPage + 2 is the one-based number of the next page. No next button appears on
            // the last page, or when the list is empty, because totalPages - 1 is then -1.
            ItemStack nextButton = createMenuItem(Material.ARROW,
                ChatColor.YELLOW + "Next Page \u2192",
                ChatColor.GRAY + "Page " + (currentPage + 2) + " of " + totalPages);
            inventory.setItem(41, nextButton);
        }
        
        // Page info
        if (totalPages > 1) {
            // The page indicator appears only when there is more than one page, and it sits
            // between the arrows at 39 and 41.
            ItemStack pageIndicator = createMenuItem(Material.BOOK,
                ChatColor.WHITE + "Page " + (currentPage + 1) + " of " + totalPages,
                ChatColor.GRAY + "Showing " + archivedMail.size() + " archived mail(s)");
            inventory.setItem(40, pageIndicator);
        }
    }
    
    /**
     * Navigation buttons are checked first. Remaining slots go to the search controls, the page
     * arrows or the mail grid, and all of them use archivedMail as it was loaded at the last
     * setup.
     */
    @Override
    public void handleClick(Player player, int slot, Inventory inventory) {
        // A sneaking click deletes, as in the attachment menu
        boolean isShiftClick = player.isSneaking();
        // Handle navigation first
        if (handleNavigationClick(player, slot)) {
            return;
        }
        
        // Handle search controls
        switch (slot) {
            case 1 -> handleSearchClick(player);
            case 2 -> {
                if (searchTerm != null) {
                    handleClearSearchClick(player);
                }
            }
            default -> {
                // Handle pagination
                if (slot == 39 && currentPage > 0) {
                    // Reached only when an earlier page exists. On the first page, a click on slot
                    // 39 falls through to the mail handler, which maps it to -1 and ignores it.
                    currentPage--;
                    openMenu(player);
                } else if (slot == 41) {
                    // Recomputed from the current list with the same formula as
                    // addPaginationControls, so a click on the last page does nothing.
                    int totalPages = (int) Math.ceil((double) archivedMail.size() / ITEMS_PER_PAGE);
                    if (currentPage < totalPages - 1) {
                        currentPage++;
                        openMenu(player);
                    }
                } else {
                    // Handle archived mail clicks
                    handleArchivedMailClick(player, slot, isShiftClick);
                }
            }
        }
    }
    
    /**
     * Handle search button click
     */
    private void handleSearchClick(Player player) {
        // The menu is closed so the player can type the term in chat.
        player.closeInventory();
        sendMessage(player, "Type your search term in chat (sender name or subject):");
        sendMessage(player, "Type 'cancel' to return to archive without searching");

        // The player's next chat line is the search term ("cancel" sets none); the archive then
        // reopens with it through the menu manager
        plugin.getMenuManager().awaitChatLine(player, term -> {
            // The comparison ignores case, so "CANCEL" also keeps the existing search. The archive
            // reopens in both cases.
            if (!term.equalsIgnoreCase("cancel")) {
                setSearchTerm(term);
            }
            plugin.getMenuManager().openMenu(player, getMenuId());
        });
    }
    
    /**
     * Handle clear search button click
     */
    private void handleClearSearchClick(Player player) {
        searchTerm = null;
        // The page goes back to 0 because the unfiltered list has different pages from the
        // filtered one.
        currentPage = 0;
        openMenu(player);
        sendMessage(player, "Search filter cleared");
    }
    
    /**
     * Handle clicks on archived mail items
     */
    private void handleArchivedMailClick(Player player, int slot, boolean isShiftClick) {
        // An index of -1, or one past the list such as an empty grid slot on the last page, is
        // ignored.
        int mailIndex = getMailIndexFromSlot(slot);
        if (mailIndex >= 0 && mailIndex < archivedMail.size()) {
            Mail mail = archivedMail.get(mailIndex);

            if (isShiftClick) {
                // Permanent deletion
                handlePermanentDelete(player, mail);
            } else {
                // View mail (read-only)
                openArchivedMailView(player, mail);
            }
        }
    }
    
    /**
     * Handle permanent deletion of archived mail
     */
    private void handlePermanentDelete(Player player, Mail mail) {
        // Deletion uses the player id and the mail id. The message uses the subject from the Mail
        // object already in hand.
        plugin.getMailManager().deleteMail(player.getUniqueId(), mail.getId());
        sendMessage(player, "Mail permanently deleted: " + mail.getSubject());
        
        // Refresh the menu
        openMenu(player);
    }
    
    /**
     * Open archived mail in read-only view
     */
    private void openArchivedMailView(Player player, Mail mail) {
        // A new reading menu is built for each click and registered for this player before it is
        // opened by its id.
        ArchivedMailReadingMenu readingMenu = new ArchivedMailReadingMenu(plugin, mail);
        plugin.getMenuManager().registerMenu(player, readingMenu);
        plugin.getMenuManager().openMenu(player, readingMenu.getMenuId());
    }
    
    /**
     * Get mail index from slot click
     */
    private int getMailIndexFromSlot(int slot) {
        // Only slots 9–33 map to mail; anything else returns -1.
        if (slot < 9 || slot > 33) return -1;
        
        // Rows are 9 slots wide, so slot 19 gives row 1, col 1, itemInPage 8, plus 21 per earlier
        // page.
        int row = (slot - 9) / 9;
        int col = (slot - 9) % 9;
        
        // Columns 7 and 8 of each row are the edge slots that the display skips, so slots 16 and
        // 17 return -1.
        if (col > 6) return -1; // Filler columns
        
        int pageOffset = currentPage * ITEMS_PER_PAGE;
        int itemInPage = row * 7 + col;
        
        return pageOffset + itemInPage;
    }
    
    /**
     * Set search term and reset to the first page
     */
    public void setSearchTerm(String searchTerm) {
        // Filtering does not happen here. It is applied the next time the menu is set up.
        this.searchTerm = searchTerm;
        this.currentPage = 0; // Reset to first page
    }
    
    /**
     * Back goes to the personal mailbox for both the regular and the gift archive.
     */
    @Override
    protected void handleBackButton(Player player) {
        // Return to the personal mailbox
        navigateToMenu(player, "personal_mailbox");
    }
}
