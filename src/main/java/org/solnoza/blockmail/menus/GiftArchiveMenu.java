package org.solnoza.blockmail.menus;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.stream.Collectors;

import org.bukkit.ChatColor;
import org.bukkit.Material;
import org.bukkit.entity.Player;
import org.bukkit.inventory.Inventory;
import org.bukkit.inventory.ItemStack;
import org.solnoza.blockmail.BlockMail;
import org.solnoza.blockmail.data.Mail;
import org.solnoza.blockmail.enums.GiftType;
import org.solnoza.blockmail.enums.MailType;

/**
 * Archive & History Menu for gifts
 * Displays a player's archived gifts, grouped by gift type
 */
public class GiftArchiveMenu extends BaseMenu {

    private final Map<GiftType, List<Mail>> archivedGiftsByType = new HashMap<>();
    private GiftType selectedGiftType = null;
    private int currentPage = 0;
    private String searchTerm = null;
    /** With no type selected: true shows all archived gifts together, false the type overview. */
    private boolean viewAll = false;
    private static final int ITEMS_PER_PAGE = 21;

    public GiftArchiveMenu(BlockMail plugin) {
        super(plugin, "gift_archive", ChatColor.DARK_PURPLE + "✨ Gift Archive", 54);
    }

    @Override
    protected void setupMenuItems(Inventory inventory, Player player) {
        loadArchivedGifts(player);

        if (selectedGiftType == null && !viewAll) {
            // Show gift type selection for archive
            displayGiftTypeArchiveSelection(inventory);
        } else {
            // Show archived gifts of selected type
            displayArchivedGiftsOfType(inventory);
        }

        addNavigationButtons(inventory, true);
        addFillerItems(inventory);
    }

    /**
     * Load all archived gifts for the player, organized by gift type
     */
    private void loadArchivedGifts(Player player) {
        // The map is rebuilt on every render, so it reflects deletions and changes to the search
        // term.
        archivedGiftsByType.clear();

        // Initialize all gift type lists
        for (GiftType giftType : GiftType.values()) {
            archivedGiftsByType.put(giftType, new ArrayList<>());
        }

        // Load all gifts and filter for archived ones
        List<Mail> playerGifts = plugin.getMailManager().getPlayerMail(player.getUniqueId(), MailType.GIFT);
        for (Mail mail : playerGifts) {
            // Gifts with no gift type are dropped here. Later code calls getGiftType().getIcon()
            // and looks up the map by type, and neither would work without a type.
            if (mail.isArchived() && mail.getGiftType() != null) {
                // The lookup cannot return null, because every GiftType was given a list above.
                archivedGiftsByType.get(mail.getGiftType()).add(mail);
            }
        }

        // Apply search filter if set
        if (searchTerm != null && !searchTerm.trim().isEmpty()) {
            // Subject and sender are lower-cased in the same way, so the match ignores case.
            String lowerSearchTerm = searchTerm.toLowerCase();
            for (GiftType giftType : GiftType.values()) {
                List<Mail> filtered = archivedGiftsByType.get(giftType).stream()
                        .filter(mail -> mail.getSubject().toLowerCase().contains(lowerSearchTerm) ||
                                mail.getSenderName().toLowerCase().contains(lowerSearchTerm))
                        .collect(Collectors.toList());
                archivedGiftsByType.put(giftType, filtered);
            }
        }

        // Sort all lists by date (newest first)
        for (List<Mail> gifts : archivedGiftsByType.values()) {
            // Timestamps are compared in reverse order, so the newest gift comes first.
            gifts.sort((m1, m2) -> Long.compare(m2.getTimestamp(), m1.getTimestamp()));
        }
    }

    /**
     * Display gift type selection for archive viewing
     */
    private void displayGiftTypeArchiveSelection(Inventory inventory) {
        // Clear any existing gift items (but keep navigation)
        for (int i = 9; i < 45; i++) {
            inventory.setItem(i, null);
        }

        // Add archive controls
        displayArchiveControls(inventory);

        // Add title
        ItemStack titleItem = createMenuItem(
                Material.ENDER_CHEST,
                ChatColor.DARK_PURPLE + "✨ Gift Archive",
                ChatColor.GRAY + "Select a gift type to view archived gifts",
                "",
                ChatColor.YELLOW + "Or click 'View All' to see everything"
        );
        inventory.setItem(13, titleItem);

        // Display gift type selection items
        int[] giftSlots = {19, 21, 23, 25, 28, 34};
        GiftType[] giftTypes = GiftType.values();

        // Only the first six gift types get a slot. Any types after those are counted in the total
        // but cannot be chosen.
        for (int i = 0; i < Math.min(giftTypes.length, giftSlots.length); i++) {
            GiftType giftType = giftTypes[i];
            List<Mail> archivedGiftsOfType = archivedGiftsByType.get(giftType);
            int count = archivedGiftsOfType.size();

            ItemStack giftTypeItem = createGiftTypeArchiveItem(giftType, count);
            inventory.setItem(giftSlots[i], giftTypeItem);
        }

        // "View All Archived Gifts" option
        int totalArchivedGifts = archivedGiftsByType.values().stream().mapToInt(List::size).sum();
        ItemStack viewAllItem = createMenuItem(
                Material.CHEST,
                ChatColor.GOLD + "✨ View All Archived Gifts",
                ChatColor.WHITE + "Total: " + totalArchivedGifts + " archived gifts",
                "",
                ChatColor.YELLOW + "Click to view all archived gifts together"
        );
        inventory.setItem(31, viewAllItem);
    }

    /**
     * Display archive controls (search, filter, etc.)
     */
    private void displayArchiveControls(Inventory inventory) {
        // Search button
        ItemStack searchButton = createMenuItem(
                Material.SPYGLASS,
                ChatColor.YELLOW + "Search Archive",
                searchTerm != null ? ChatColor.GREEN + "Current search: " + searchTerm :
                        ChatColor.GRAY + "Click to search by sender or subject",
                ChatColor.YELLOW + "Click to open search interface"
        );
        inventory.setItem(1, searchButton);

        // Clear search button (if search is active)
        if (searchTerm != null) {
            ItemStack clearSearchButton = createMenuItem(
                    Material.BARRIER,
                    ChatColor.RED + "Clear Search",
                    ChatColor.GRAY + "Remove current search filter",
                    ChatColor.YELLOW + "Click to show all archived gifts"
            );
            inventory.setItem(2, clearSearchButton);
        }

        // Archive summary
        int totalArchivedGifts = archivedGiftsByType.values().stream().mapToInt(List::size).sum();
        ItemStack historyInfo = createMenuItem(
                Material.BOOK,
                ChatColor.LIGHT_PURPLE + "Gift History",
                ChatColor.GRAY + "Total archived: " + totalArchivedGifts + " gift(s)",
                searchTerm != null ? ChatColor.GRAY + "Filtered results shown" :
                        ChatColor.GRAY + "All archived gifts shown",
                "",
                ChatColor.DARK_PURPLE + "Your complete gift history"
        );
        inventory.setItem(7, historyInfo);
    }

    /**
     * Create gift type archive selection item
     */
    private ItemStack createGiftTypeArchiveItem(GiftType giftType, int count) {
        ChatColor themeColor = plugin.getGiftManager().getGiftThemeColor(giftType);

        String displayName = themeColor + "📁 " + giftType.getDisplayName() + " Archive";

        List<String> lore = new ArrayList<>();
        lore.add(ChatColor.WHITE + "Archived: " + count + " gift(s)");
        lore.add("");
        lore.add(themeColor + "Archive of " + giftType.getDisplayName().toLowerCase() + " gifts");
        lore.add(ChatColor.GRAY + "View your gift history for this occasion");
        lore.add("");

        if (count > 0) {
            lore.add(ChatColor.YELLOW + "Click to view archived gifts!");
        } else {
            lore.add(ChatColor.GRAY + "No archived gifts of this type yet");
        }

        return createMenuItem(giftType.getIcon(), displayName, lore);
    }

    /**
     * Display archived gifts of selected type or all archived gifts
     */
    private void displayArchivedGiftsOfType(Inventory inventory) {
        List<Mail> giftsToShow = selectedGiftType != null ? archivedGiftsByType.get(selectedGiftType) : getAllArchivedGifts();

        // Clear existing gift items
        for (int i = 9; i < 45; i++) {
            inventory.setItem(i, null);
        }

        // Display controls
        displayArchiveControls(inventory);

        // Display title
        String titleText = selectedGiftType != null ?
                plugin.getGiftManager().getGiftThemeColor(selectedGiftType) + "📁 " + selectedGiftType.getDisplayName() + " Archive" :
                ChatColor.GOLD + "📁 All Gift Archives";

        inventory.setItem(4, createMenuItem(Material.ENDER_CHEST, titleText));

        // Display archived gifts
        displayArchivedGiftItems(inventory, giftsToShow);

        // Add pagination if needed
        addPaginationControls(inventory, giftsToShow.size());

        // Add back button to gift types
        ItemStack backToTypesButton = createMenuItem(
                Material.ARROW,
                ChatColor.YELLOW + "← Back to Gift Types",
                ChatColor.GRAY + "Return to gift type archive selection"
        );
        inventory.setItem(45, backToTypesButton);
    }

    /**
     * Get all archived gifts across all types
     */
    private List<Mail> getAllArchivedGifts() {
        List<Mail> allArchivedGifts = new ArrayList<>();
        for (List<Mail> gifts : archivedGiftsByType.values()) {
            allArchivedGifts.addAll(gifts);
        }
        // The type lists are each sorted already, but joining them breaks the order, so the merged
        // list is sorted again.
        allArchivedGifts.sort((m1, m2) -> Long.compare(m2.getTimestamp(), m1.getTimestamp()));
        return allArchivedGifts;
    }

    /**
     * Display individual archived gift items
     */
    private void displayArchivedGiftItems(Inventory inventory, List<Mail> gifts) {
        // Example: page 2 starts at index 42 and ends at min(63, size).
        int startIndex = currentPage * ITEMS_PER_PAGE;
        int endIndex = Math.min(startIndex + ITEMS_PER_PAGE, gifts.size());

        int slot = 10; // Start from second row
        for (int i = startIndex; i < endIndex; i++) {
            Mail gift = gifts.get(i);

            ItemStack giftItem = createArchivedGiftItem(gift);
            inventory.setItem(slot, giftItem);

            slot++;
            // Slot advances within a 9-wide grid and jumps 2 after 7 items per row, so the gifts
            // fill 10-16, 19-25 and 28-34. Example: after slot 16, slot becomes 17, (17-10)%9 is
            // 7, so it jumps to 19.
            if ((slot - 10) % 9 == 7) slot += 2; // Skip border slots
            // The grid holds 21 slots, which matches ITEMS_PER_PAGE, so the loop stops at 38 only
            // after a full page has been drawn.
            if (slot >= 38) break; // Don't go past the content area
        }

        // Display empty message if no gifts
        if (gifts.isEmpty()) {
            String message = searchTerm != null ?
                    "No archived gifts found matching '" + searchTerm + "'" :
                    (selectedGiftType != null ?
                            "No archived " + selectedGiftType.getDisplayName().toLowerCase() + " gifts yet" :
                            "No archived gifts yet");

            ItemStack noGiftsItem = createMenuItem(
                    Material.BARRIER,
                    ChatColor.GRAY + message,
                    searchTerm != null ? ChatColor.DARK_GRAY + "Try a different search term" :
                            ChatColor.DARK_GRAY + "Archived gifts will appear here after claiming items"
            );
            // Slot 22 falls in the middle of the content grid.
            inventory.setItem(22, noGiftsItem);
        }
    }

    /**
     * Create archived gift item
     */
    private ItemStack createArchivedGiftItem(Mail gift) {
        Material material = gift.getGiftType().getIcon();

        // Use gift theme colors and formatting
        ChatColor themeColor = plugin.getGiftManager().getGiftThemeColor(gift.getGiftType());

        String displayName = themeColor + "📁 " + plugin.getGiftManager().getGiftArchiveFormat(gift);

        List<String> lore = new ArrayList<>();
        lore.add(ChatColor.YELLOW + "From: " + ChatColor.WHITE + gift.getSenderName());

        // Format date
        SimpleDateFormat dateFormat = new SimpleDateFormat("MMM dd, yyyy HH:mm");
        lore.add(themeColor + "Received: " + ChatColor.WHITE + dateFormat.format(new Date(gift.getTimestamp())));

        lore.add(ChatColor.LIGHT_PURPLE + "Gift Type: " + themeColor + gift.getGiftType().getDisplayName());

        // Add gift visual indicators
        List<String> giftIndicators = plugin.getGiftManager().getGiftVisualIndicators(gift.getGiftType());
        if (!giftIndicators.isEmpty()) {
            lore.add("");
            lore.addAll(giftIndicators);
        }

        // Show what was in the gift
        if (gift.hasAttachments()) {
            int attachmentCount = gift.getAttachments().size();
            if (gift.areItemsClaimed()) {
                lore.add("");
                lore.add(ChatColor.GRAY + "Had " + attachmentCount + " gift item(s) (claimed)");
            } else {
                lore.add("");
                lore.add(ChatColor.GREEN + "Has " + attachmentCount + " unclaimed gift item(s)");
            }
        }

        // Add archival indicator
        lore.add("");
        lore.add(themeColor + "● Archived Gift");
        lore.add("");
        lore.add(ChatColor.YELLOW + "Click to view gift history");
        lore.add(ChatColor.RED + "Shift+Click to permanently delete");

        return createMenuItem(material, displayName, lore);
    }

    /**
     * Add pagination controls if needed
     */
    private void addPaginationControls(Inventory inventory, int totalItems) {
        // The division is done in double, so a partial last page still counts. Example: 22 items
        // gives 2 pages, and 0 items gives 0 pages.
        int totalPages = (int) Math.ceil((double) totalItems / ITEMS_PER_PAGE);

        if (currentPage > 0) {
            ItemStack prevButton = createMenuItem(
                    Material.ARROW,
                    ChatColor.YELLOW + "← Previous Page",
                    ChatColor.GRAY + "Page " + currentPage + " of " + Math.max(1, totalPages)
            );
            inventory.setItem(48, prevButton);
        }

        // With 0 total pages this reads currentPage < -1, so no next button appears.
        if (currentPage < totalPages - 1) {
            ItemStack nextButton = createMenuItem(
                    Material.ARROW,
                    ChatColor.YELLOW + "Next Page →",
                    ChatColor.GRAY + "Page " + (currentPage + 2) + " of " + totalPages
            );
            inventory.setItem(50, nextButton);
        }

        if (totalPages > 1) {
            ItemStack pageIndicator = createMenuItem(
                    Material.BOOK,
                    ChatColor.WHITE + "Page " + (currentPage + 1) + " of " + totalPages,
                    ChatColor.GRAY + "Showing " + totalItems + " archived gift(s)"
            );
            inventory.setItem(49, pageIndicator);
        }
    }

    @Override
    public void handleClick(Player player, int slot, Inventory inventory) {
        // A sneaking click deletes, as in the attachment menu
        boolean isShiftClick = player.isSneaking();

        // Handle navigation buttons first
        if (handleNavigationClick(player, slot)) {
            return;
        }

        // Handle special buttons
        switch (slot) {
            case 1: // Search button
                handleSearchClick(player);
                return;
            case 2: // Clear search button
                if (searchTerm != null) {
                    handleClearSearchClick(player);
                }
                return;
        }

        // Handle back button to gift types
        if (slot == 45 && (selectedGiftType != null || viewAll)) {
            selectedGiftType = null;
            viewAll = false;
            currentPage = 0;
            openMenu(player); // Refresh the menu
            return;
        }

        // If we're viewing archived gifts of a type, or all of them
        if (selectedGiftType != null || viewAll) {
            // Handle pagination
            if (slot == 48 && currentPage > 0) {
                currentPage--;
                openMenu(player); // Refresh the menu
                return;
            } else if (slot == 50) {
                // The per-type list, or all archived gifts under View All. The page count is
                // recomputed from the lists loaded by the last openMenu.
                List<Mail> giftsToShow = selectedGiftType != null ? archivedGiftsByType.get(selectedGiftType) : getAllArchivedGifts();
                int totalPages = (int) Math.ceil((double) giftsToShow.size() / ITEMS_PER_PAGE);

                if (currentPage < totalPages - 1) {
                    currentPage++;
                    openMenu(player); // Refresh the menu
                }
                return;
            }

            // Check if clicked on an archived gift
            handleArchivedGiftClick(player, slot, isShiftClick);

        } else {
            // We're on the gift type selection screen
            handleGiftTypeArchiveSelection(player, slot);
        }
    }

    /**
     * Handle gift type selection for archive viewing
     */
    private void handleGiftTypeArchiveSelection(Player player, int slot) {
        // Gift type items
        int[] giftSlots = {19, 21, 23, 25, 28, 34};
        GiftType[] giftTypes = GiftType.values();

        for (int i = 0; i < Math.min(giftTypes.length, giftSlots.length); i++) {
            if (slot == giftSlots[i]) {
                selectedGiftType = giftTypes[i];
                currentPage = 0;
                openMenu(player); // Refresh to show archived gifts of selected type
                return;
            }
        }

        // "View All Archived Gifts" option
        if (slot == 31) {
            // This clears the type and shows all archived gifts together.
            displayAllArchivedGifts(player);
            return;
        }
    }

    /**
     * Reset the type selection and reopen the menu showing all archived gifts
     */
    private void displayAllArchivedGifts(Player player) {
        selectedGiftType = null;
        viewAll = true;
        currentPage = 0;
        openMenu(player);
    }

    /**
     * Handle search button click
     */
    private void handleSearchClick(Player player) {
        // The inventory is closed so the player can type in chat.
        player.closeInventory();

        sendMessage(player, ChatColor.LIGHT_PURPLE + "Type your search term in chat (sender name or subject):");
        sendMessage(player, ChatColor.GRAY + "Type 'cancel' to return to archive without searching");

        // The player's next chat line is the search term ("cancel" sets none); the archive then
        // reopens with it through the menu manager
        plugin.getMenuManager().awaitChatLine(player, term -> {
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
        currentPage = 0;

        openMenu(player); // Refresh with cleared search
        sendMessage(player, ChatColor.LIGHT_PURPLE + "Search filter cleared");
    }

    /**
     * Handle archived gift item clicks
     */
    private void handleArchivedGiftClick(Player player, int slot, boolean isShiftClick) {
        // The index is resolved against the lists built by the last loadArchivedGifts call, so it
        // relies on the page on screen matching that load.
        List<Mail> giftsToShow = selectedGiftType != null ? archivedGiftsByType.get(selectedGiftType) : getAllArchivedGifts();

        // Calculate which gift was clicked
        int giftIndex = getGiftIndexFromSlot(slot);
        if (giftIndex >= 0 && giftIndex < giftsToShow.size()) {
            Mail gift = giftsToShow.get(giftIndex);

            if (isShiftClick) {
                // Shift-click to permanently delete
                handlePermanentGiftDelete(player, gift);
            } else {
                // Regular click to view gift details
                openArchivedGiftView(player, gift);
            }
        }
    }

    /**
     * Handle permanent gift deletion
     */
    private void handlePermanentGiftDelete(Player player, Mail gift) {
        // The deletion runs before the menu refreshes, so the refreshed menu no longer loads the
        // gift.
        plugin.getMailManager().deleteMail(player.getUniqueId(), gift.getId());

        ChatColor themeColor = plugin.getGiftManager().getGiftThemeColor(gift.getGiftType());
        sendMessage(player, themeColor + "Gift permanently deleted: " + ChatColor.WHITE + gift.getSubject());
        sendMessage(player, ChatColor.GRAY + "(" + gift.getGiftType().getDisplayName() + " from " + gift.getSenderName() + ")");

        openMenu(player); // Refresh to remove deleted gift
    }

    /**
     * Open archived gift view menu
     */
    private void openArchivedGiftView(Player player, Mail gift) {
        // Use the archived mail reading menu for consistency
        ArchivedMailReadingMenu readingMenu = new ArchivedMailReadingMenu(plugin, gift);
        // The reading menu is registered before it opens, so the menu manager can route its
        // clicks.
        plugin.getMenuManager().registerMenu(player, readingMenu);
        plugin.getMenuManager().openMenu(player, readingMenu.getMenuId());
    }

    /**
     * Get gift index from inventory slot
     */
    private int getGiftIndexFromSlot(int slot) {
        // Gift slots are: 10-16, 19-25, 28-34 (excluding border slots)
        if (slot >= 10 && slot < 38) {
            // This maps a slot back to its list index and must mirror the layout in
            // displayArchivedGiftItems. Example: slot 21 gives row 1 and col 2, so on page 0 the
            // index is 9; on page 1 it is 30.
            int row = (slot - 10) / 9;
            int col = (slot - 10) % 9;
            // Columns 7 and 8 of each row are border slots. A slot such as 17 lands in one of them
            // and is rejected here.
            if (col >= 7) return -1; // Border slots

            int pageOffset = currentPage * ITEMS_PER_PAGE;
            int itemInPage = row * 7 + col;
            return pageOffset + itemInPage;
        }
        return -1;
    }

    /**
     * Set search term for filtering
     */
    public void setSearchTerm(String searchTerm) {
        this.searchTerm = searchTerm;
        // The page is reset because the filtered list may be shorter than the old page offset.
        this.currentPage = 0; // Reset to first page when searching
    }

    /**
     * Set selected gift type for viewing
     */
    public void setSelectedGiftType(GiftType giftType) {
        this.selectedGiftType = giftType;
        // The page is reset so a page from the last type cannot point past the end of this type's
        // list.
        this.currentPage = 0; // Reset to first page
    }

    /**
     * Get currently selected gift type
     */
    public GiftType getSelectedGiftType() {
        return selectedGiftType;
    }

    @Override
    protected void handleBackButton(Player player) {
        navigateToMenu(player, "personal_mailbox");
    }
}
