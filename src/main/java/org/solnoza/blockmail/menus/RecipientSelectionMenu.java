/*
 * Shows the possible recipients as pages of player heads and hands the chosen one to the mail type
 * menu. One instance keeps a SelectionSession for each player UUID, holding that player's
 * recipient list and current page. Each build refetches the list: whitelisted players when a
 * whitelist is on, otherwise online players, with the sender left out and names sorted. The list
 * goes into the session, which clamps the page. Up to 28 heads are drawn into the 4×7 interior of
 * a 54-slot inventory, followed by page arrows, navigation, instructions and filler. A click
 * converts its slot back to a list index using the page. Choosing a recipient or pressing back
 * removes the session. The arrow buttons change the page and reopen the menu.
 */
package org.solnoza.blockmail.menus;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.UUID;

import org.bukkit.ChatColor;
import org.bukkit.Material;
import org.bukkit.OfflinePlayer;
import org.bukkit.entity.Player;
import org.bukkit.inventory.Inventory;
import org.bukkit.inventory.ItemStack;
import org.bukkit.inventory.meta.SkullMeta;
import org.solnoza.blockmail.BlockMail;

/**
 * Menu for selecting mail recipients
 */
public class RecipientSelectionMenu extends BaseMenu {
    
    /**
     * 28 is 4 rows of 7 columns, the inner area of rows 1 to 4, leaving columns 0 and 8 as a
     * border.
     */
    private static final int PLAYERS_PER_PAGE = 28;
    /**
     * Slot 10 is row 1, column 1, and slot 43 is row 4, column 7. The range between them also
     * covers border slots 17, 18, 26, 27, 35 and 36, which getPlayerIndexFromSlot rejects.
     */
    private static final int PLAYER_AREA_START = 10;
    private static final int PLAYER_AREA_END = 43;
    
    // Navigation slots
    private static final int PREVIOUS_PAGE_SLOT = 45;
    /**
     * Slots 45, 49 and 53 are the first, middle and last slots of the bottom row (row 5).
     */
    private static final int NEXT_PAGE_SLOT = 53;
    private static final int PAGE_INFO_SLOT = 49;
    
    // Selection session for each player
    private final Map<UUID, SelectionSession> selectionSessions;
    
    public RecipientSelectionMenu(BlockMail plugin) {
        super(plugin, "recipient_selection", ChatColor.GREEN + "Select Recipient", 54);
        // This single menu object holds every player's session. A session lasts until a recipient
        // is picked, back is pressed, or cleanupSession is called.
        this.selectionSessions = new HashMap<>();
    }
    
    /**
     * The recipient list is fetched again on every build; the session keeps its page.
     */
    @Override
    protected void setupMenuItems(Inventory inventory, Player player) {
        // Get or create session for this player
        SelectionSession session = getOrCreateSession(player);
        
        // Get available players
        List<OfflinePlayer> availableRecipients = getAvailableRecipients(player);
        // Storing the new list also clamps the page. For example, a player on page index 2 whose
        // list drops to 30 names has 2 pages, so the page becomes 1.
        session.setAvailableRecipients(availableRecipients);
        
        // Display current page
        displayPlayerHeads(inventory, session);
        
        // Add pagination controls
        addPaginationControls(inventory, session);
        
        // Add navigation (back button)
        addNavigationButtons(inventory, true);
        
        // Add instructions
        addInstructions(inventory, session);
        
        // Fill empty slots
        addFillerItems(inventory);
    }
    
    @Override
    public void handleClick(Player player, int slot, Inventory inventory) {
        // Handle navigation first
        if (handleNavigationClick(player, slot)) {
            return;
        }
        
        SelectionSession session = selectionSessions.get(player.getUniqueId());
        // A click arriving after the session was removed is ignored.
        if (session == null) return;
        
        // Handle player head clicks
        if (slot >= PLAYER_AREA_START && slot <= PLAYER_AREA_END) {
            // Border slots and empty slots inside this range get a null recipient and do nothing.
            handlePlayerHeadClick(player, slot, session);
            return;
        }
        
        // Handle pagination
        if (slot == PREVIOUS_PAGE_SLOT) {
            // Clicking slot 45 or 53 while no arrow is shown still reaches these handlers, and
            // their bounds checks make such clicks do nothing.
            handlePreviousPageClick(player, session);
        } else if (slot == NEXT_PAGE_SLOT) {
            handleNextPageClick(player, session);
        }
    }
    
    @Override
    protected void handleBackButton(Player player) {
        // Clear session and go back to main menu
        selectionSessions.remove(player.getUniqueId());
        // The session is dropped first, so coming back later starts again at page 0.
        navigateToMenu(player, "main_mail_station");
    }
    
    // ========== SESSION MANAGEMENT ==========
    
    private SelectionSession getOrCreateSession(Player player) {
        // The first build for a player creates a session at page 0 with an empty list, and the
        // list is filled immediately afterwards.
        return selectionSessions.computeIfAbsent(player.getUniqueId(), k -> new SelectionSession());
    }
    
    private List<OfflinePlayer> getAvailableRecipients(Player sender) {
        // The set's order is arbitrary, which is why the list is sorted before it is returned.
        Set<OfflinePlayer> recipients = new HashSet<>();
        
        // Check if server has whitelist enabled
        if (plugin.getServer().hasWhitelist()) {
            // Show whitelisted players
            for (OfflinePlayer whitelistedPlayer : plugin.getServer().getWhitelistedPlayers()) {
                // Exclude self and players without names
                if (!whitelistedPlayer.getUniqueId().equals(sender.getUniqueId()) && 
                    whitelistedPlayer.getName() != null && 
                    !whitelistedPlayer.getName().trim().isEmpty()) {
                    // Whitelist entries can be offline players; entries with a null or blank name
                    // are skipped, as is the sender.
                    recipients.add(whitelistedPlayer);
                }
            }
        } else {
            // Show only online players if no whitelist
            for (Player onlinePlayer : plugin.getServer().getOnlinePlayers()) {
                // Exclude self
                if (!onlinePlayer.getUniqueId().equals(sender.getUniqueId())) {
                    // Online players are added without the name check that whitelist entries go
                    // through.
                    recipients.add(onlinePlayer);
                }
            }
        }
        
        // Convert to list and sort by name
        List<OfflinePlayer> sortedRecipients = new ArrayList<>(recipients);
        // Sorting ignores case, so "alex" comes before "Bob", and a null name sorts as "Unknown".
        sortedRecipients.sort((p1, p2) -> {
            String name1 = p1.getName() != null ? p1.getName() : "Unknown";
            String name2 = p2.getName() != null ? p2.getName() : "Unknown";
            return name1.compareToIgnoreCase(name2);
        });
        
        return sortedRecipients;
    }
    
    // ========== DISPLAY LOGIC ==========
    
    private void displayPlayerHeads(Inventory inventory, SelectionSession session) {
        List<OfflinePlayer> recipients = session.getAvailableRecipients();
        int currentPage = session.getCurrentPage();
        
        // Page index 1 covers list indices 28 to 55. With 40 recipients the end is clipped to 40,
        // so 12 heads are shown.
        int startIndex = currentPage * PLAYERS_PER_PAGE;
        int endIndex = Math.min(startIndex + PLAYERS_PER_PAGE, recipients.size());
        
        // Clear the player area
        for (int i = PLAYER_AREA_START; i <= PLAYER_AREA_END; i++) {
            // Only the 28 head slots are cleared, and border slots inside 10 to 43 are left as
            // they are.
            if (isPlayerSlot(i)) {
                inventory.setItem(i, null);
            }
        }
        
        // Place player heads
        int slotIndex = 0;
        for (int i = startIndex; i < endIndex; i++) {
            OfflinePlayer recipient = recipients.get(i);
            int slot = getPlayerSlot(slotIndex);
            
            // A page never holds more than 28 entries, so slotIndex stays within getPlayerSlot's
            // valid range. It only advances when a head is placed.
            if (slot != -1) {
                ItemStack playerHead = createPlayerHead(recipient);
                inventory.setItem(slot, playerHead);
                slotIndex++;
            }
        }
    }
    
    private ItemStack createPlayerHead(OfflinePlayer player) {
        ItemStack head = new ItemStack(Material.PLAYER_HEAD);
        SkullMeta meta = (SkullMeta) head.getItemMeta();
        
        if (meta != null) {
            meta.setOwningPlayer(player);
            
            String playerName = player.getName() != null ? player.getName() : "Unknown Player";
            meta.setDisplayName(ChatColor.YELLOW + playerName);
            
            // Add status information
            List<String> lore = new ArrayList<>();
            
            if (player.isOnline()) {
                lore.add(ChatColor.GREEN + "● Online");
            } else {
                lore.add(ChatColor.RED + "● Offline");
                
                // Show last seen
                if (player.getLastPlayed() > 0) {
                    // The elapsed time is measured from when the menu is built and does not change
                    // while it stays open.
                    long timeSince = System.currentTimeMillis() - player.getLastPlayed();
                    String timeAgo = formatTimeAgo(timeSince);
                    lore.add(ChatColor.GRAY + "Last seen: " + timeAgo + " ago");
                }
            }
            
            lore.add("");
            lore.add(ChatColor.AQUA + "Click to send mail to " + playerName);
            meta.setLore(lore);
            head.setItemMeta(meta);
        }
        
        return head;
    }
    
    private void addPaginationControls(Inventory inventory, SelectionSession session) {
        int currentPage = session.getCurrentPage();
        int totalPages = session.getTotalPages();
        
        // Previous page button
        if (currentPage > 0) {
            // Display pages count from 1, so from page index 2 (shown as "Page 3") the label reads
            // "Go to page 2", which is the same number as currentPage.
            ItemStack prevButton = createMenuItem(
                Material.ARROW,
                ChatColor.YELLOW + "← Previous Page",
                ChatColor.GRAY + "Go to page " + currentPage
            );
            inventory.setItem(PREVIOUS_PAGE_SLOT, prevButton);
        }
        
        // Next page button
        if (currentPage < totalPages - 1) {
            // currentPage + 2 is the next page in 1-based numbering: page index 0 is shown as page
            // 1 and links to page 2.
            ItemStack nextButton = createMenuItem(
                Material.ARROW,
                ChatColor.YELLOW + "Next Page →",
                ChatColor.GRAY + "Go to page " + (currentPage + 2)
            );
            inventory.setItem(NEXT_PAGE_SLOT, nextButton);
        }
        
        // Page info
        ItemStack pageInfo = createMenuItem(
            Material.PAPER,
            ChatColor.AQUA + "Page " + (currentPage + 1) + " of " + totalPages,
            ChatColor.GRAY + "Showing " + session.getPlayersOnCurrentPage() + " players",
            ChatColor.GRAY + "Total recipients: " + session.getTotalRecipients()
        );
        inventory.setItem(PAGE_INFO_SLOT, pageInfo);
    }
    
    private void addInstructions(Inventory inventory, SelectionSession session) {
        ItemStack instructions = createMenuItem(
            Material.COMPASS,
            ChatColor.AQUA + "Select a Recipient",
            ChatColor.GRAY + "Click on a player's head to send them mail",
            ChatColor.GRAY + "• Green dot = Online player",
            ChatColor.GRAY + "• Red dot = Offline player",
            ChatColor.GRAY + "• Use arrows to navigate pages",
            "",
            ChatColor.YELLOW + "Total players: " + session.getTotalRecipients()
        );
        inventory.setItem(4, instructions); // Top center
    }
    
    // ========== CLICK HANDLERS ==========
    
    private void handlePlayerHeadClick(Player sender, int slot, SelectionSession session) {
        OfflinePlayer recipient = getRecipientFromSlot(slot, session);
        // A null result means the slot is part of the border, or lies past the end of the list on
        // the last page.
        if (recipient == null) return;
        
        // Check if trying to send to self
        if (recipient.getUniqueId().equals(sender.getUniqueId())) {
            sendErrorMessage(sender, "You cannot send mail to yourself!");
            return;
        }
        
        // Clear the session
        selectionSessions.remove(sender.getUniqueId());
        
        // Show selected recipient confirmation
        sendMessage(sender, "Selected recipient: " + ChatColor.YELLOW + 
                   (recipient.getName() != null ? recipient.getName() : "Unknown Player"));
        
        // Proceed to mail type selection
        MailTypeSelectionMenu mailTypeMenu = getMailTypeSelectionMenu();
        // The menu manager may have no handler registered under "mail_type_selection", which
        // leaves this null.
        if (mailTypeMenu != null) {
            // Only the recipient's UUID is passed on; the session has already been removed, so
            // this menu keeps nothing further for the sender.
            mailTypeMenu.openForRecipient(sender, recipient.getUniqueId());
        } else {
            sendErrorMessage(sender, "Mail type selection is not available!");
            sender.closeInventory();
        }
    }
    
    private void handlePreviousPageClick(Player player, SelectionSession session) {
        // The bounds are checked both here and inside the session, so an extra click on the first
        // page does nothing.
        if (session.getCurrentPage() > 0) {
            session.previousPage();
            // Reopening rebuilds the whole menu, which refetches the recipients and clamps the
            // page again.
            openMenu(player); // Refresh
        }
    }
    
    private void handleNextPageClick(Player player, SelectionSession session) {
        if (session.getCurrentPage() < session.getTotalPages() - 1) {
            session.nextPage();
            openMenu(player); // Refresh
        }
    }
    
    private OfflinePlayer getRecipientFromSlot(int slot, SelectionSession session) {
        int playerIndex = getPlayerIndexFromSlot(slot);
        if (playerIndex == -1) return null;
        
        int currentPage = session.getCurrentPage();
        // Slot 20 is row 2, column 2, which is index 8. On page index 1 it points to list entry
        // 36.
        int actualIndex = currentPage * PLAYERS_PER_PAGE + playerIndex;
        
        List<OfflinePlayer> recipients = session.getAvailableRecipients();
        // The index can run past the list when the last page is only partly filled.
        if (actualIndex >= 0 && actualIndex < recipients.size()) {
            return recipients.get(actualIndex);
        }
        
        return null;
    }
    
    // ========== UTILITY METHODS ==========
    
    private boolean isPlayerSlot(int slot) {
        return getPlayerIndexFromSlot(slot) != -1;
    }
    
    private int getPlayerSlot(int index) {
        // An index outside 0 to 27 has no slot, which is marked by -1.
        if (index < 0 || index >= PLAYERS_PER_PAGE) return -1;
        
        // Calculate row and column for 4x7 layout
        int row = index / 7;
        int col = index % 7;
        int actualRow = row + 1; // Start from row 1 (0-indexed)
        int actualCol = col + 1; // Start from col 1 (leave border)
        
        // Index 8 is row 1, column 1, which moves to row 2, column 2, giving slot 2 × 9 + 2 = 20.
        // This is the inverse of getPlayerIndexFromSlot.
        return actualRow * 9 + actualCol;
    }
    
    private int getPlayerIndexFromSlot(int slot) {
        // Slot 17 is row 1, column 8, and slot 45 is row 5, so both are outside the grid and
        // return -1.
        int row = slot / 9;
        int col = slot % 9;
        
        // Check if slot is in valid range (rows 1-4, cols 1-7)
        if (row < 1 || row > 4 || col < 1 || col > 7) return -1;
        
        // Convert to index: (row - 1) * 7 + (col - 1)
        return (row - 1) * 7 + (col - 1);
    }
    
    private String formatTimeAgo(long milliseconds) {
        // Each unit uses integer division. For example, 90,061,000 ms gives 90,061 s, then 1,501
        // min, then 25 h, then 1 day, so the text is "1 day".
        long seconds = milliseconds / 1000;
        long minutes = seconds / 60;
        long hours = minutes / 60;
        long days = hours / 24;
        
        if (days > 0) {
            return days + " day" + (days == 1 ? "" : "s");
        } else if (hours > 0) {
            return hours + " hour" + (hours == 1 ? "" : "s");
        } else if (minutes > 0) {
            return minutes + " minute" + (minutes == 1 ? "" : "s");
        } else {
            // Anything under a minute is shown in seconds, including "0 seconds".
            return seconds + " second" + (seconds == 1 ? "" : "s");
        }
    }
    
    /**
     * Removes the player's selection session
     */
    public void cleanupSession(Player player) {
        // This is public so code outside the menu can drop a session, for example when a player
        // leaves without picking anyone.
        selectionSessions.remove(player.getUniqueId());
    }
    
    private MailTypeSelectionMenu getMailTypeSelectionMenu() {
        // The menu is looked up by ID on each selection rather than stored in a field.
        return (MailTypeSelectionMenu) plugin.getMenuManager().getMenuHandler("mail_type_selection");
    }
    
    // ========== SESSION CLASS ==========
    
    /**
     * Selection session data for a player
     */
    private static class SelectionSession {
        /**
         * Each build replaces this list with the fresh recipient list.
         */
        private List<OfflinePlayer> availableRecipients;
        /**
         * This is a zero-based page index. setAvailableRecipients keeps it no higher than the last
         * page.
         */
        private int currentPage;
        
        public SelectionSession() {
            this.availableRecipients = new ArrayList<>();
            this.currentPage = 0;
        }
        
        public List<OfflinePlayer> getAvailableRecipients() {
            return availableRecipients;
        }
        
        public void setAvailableRecipients(List<OfflinePlayer> recipients) {
            // The list is stored as given, not copied.
            this.availableRecipients = recipients;
            // The page is kept, but never past the last page of the new list.
            this.currentPage = Math.min(currentPage, getTotalPages() - 1);
        }
        
        public int getCurrentPage() {
            return currentPage;
        }
        
        public void setCurrentPage(int page) {
            // Negative values become 0, but there is no upper limit here, unlike in
            // setAvailableRecipients.
            this.currentPage = Math.max(0, page);
        }
        
        public void nextPage() {
            if (currentPage < getTotalPages() - 1) {
                currentPage++;
            }
        }
        
        public void previousPage() {
            if (currentPage > 0) {
                currentPage--;
            }
        }
        
        public int getTotalRecipients() {
            return availableRecipients.size();
        }
        
        public int getTotalPages() {
            // 0 recipients give 1 page, 28 give 1, and 29 give 2. Because the minimum is 1,
            // clamping the page never makes it negative.
            return Math.max(1, (int) Math.ceil((double) availableRecipients.size() / PLAYERS_PER_PAGE));
        }
        
        public int getPlayersOnCurrentPage() {
            int startIndex = currentPage * PLAYERS_PER_PAGE;
            int endIndex = Math.min(startIndex + PLAYERS_PER_PAGE, availableRecipients.size());
            // This returns 0 instead of a negative number if the page start lies past the end of
            // the list.
            return Math.max(0, endIndex - startIndex);
        }
    }
}
