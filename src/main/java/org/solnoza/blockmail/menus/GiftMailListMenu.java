package org.solnoza.blockmail.menus;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.bukkit.ChatColor;
import org.bukkit.Material;
import org.bukkit.entity.Player;
import org.bukkit.inventory.Inventory;
import org.bukkit.inventory.ItemStack;
import org.bukkit.inventory.meta.ItemMeta;
import org.solnoza.blockmail.BlockMail;
import org.solnoza.blockmail.data.Mail;
import org.solnoza.blockmail.enums.GiftType;
import org.solnoza.blockmail.enums.MailType;

/**
 * Gift mail list menu with enhanced visual display and gift-specific features
 * Shows both read and unread gifts with special theming
 */
public class GiftMailListMenu extends BaseMenu {

    private final Map<GiftType, List<Mail>> giftsByType = new HashMap<>();
    private GiftType selectedGiftType = null;
    /** With no type selected: true shows all gifts together, false the type overview. */
    private boolean viewAll = false;
    private int currentPage = 0;
    private static final int ITEMS_PER_PAGE = 21; // 3 rows of 7 items

    public GiftMailListMenu(BlockMail plugin) {
        super(plugin, "gift_mail_list", ChatColor.LIGHT_PURPLE + "✨ Gift Mail", 54);
    }

    @Override
    protected void setupMenuItems(Inventory inventory, Player player) {
        loadGiftsForPlayer(player);

        if (selectedGiftType == null && !viewAll) {
            // Show gift type selection/overview
            displayGiftTypeSelection(inventory);
        } else {
            // Show gifts of selected type
            displayGiftsOfType(inventory);
        }

        addNavigationButtons(inventory, true);
        addFillerItems(inventory);
    }

    /**
     * Load and categorize all gifts for the player
     */
    private void loadGiftsForPlayer(Player player) {
        // Gifts are rebuilt on every open, so lists reflect archived or new mail. Every GiftType
        // gets a list, even an empty one, so later get() calls never return null.
        giftsByType.clear();

        // Initialize gift type lists
        for (GiftType giftType : GiftType.values()) {
            giftsByType.put(giftType, new ArrayList<>());
        }

        // Load all gift mail for the player
        List<Mail> playerGifts = plugin.getMailManager().getPlayerMail(player.getUniqueId(), MailType.GIFT);

        // Categorize by gift type
        for (Mail mail : playerGifts) {
            // Archived gifts and gifts without a type are left out of every list and of the
            // totals.
            if (!mail.isArchived() && mail.getGiftType() != null) {
                giftsByType.get(mail.getGiftType()).add(mail);
            }
        }

        // Sort gifts by date (newest first) in each category
        for (List<Mail> gifts : giftsByType.values()) {
            // Newest first. The index a click maps to depends on this order matching the order
            // that was displayed.
            gifts.sort((m1, m2) -> Long.compare(m2.getTimestamp(), m1.getTimestamp()));
        }
    }

    /**
     * Display gift type selection interface
     */
    private void displayGiftTypeSelection(Inventory inventory) {
        // Clear content area
        for (int i = 9; i < 45; i++) {
            inventory.setItem(i, null);
        }

        // Title
        ItemStack titleItem = createMenuItem(Material.CHEST,
                ChatColor.LIGHT_PURPLE + "✨ Choose Gift Type",
                ChatColor.GRAY + "Select a gift type to view",
                "",
                ChatColor.YELLOW + "Or click 'View All' to see everything");
        inventory.setItem(13, titleItem);

        // Gift type buttons
        int[] giftSlots = {19, 21, 23, 25, 28, 34}; // Spread out slots for gift types
        GiftType[] giftTypes = GiftType.values();

        for (int i = 0; i < Math.min(giftTypes.length, giftSlots.length); i++) {
            GiftType giftType = giftTypes[i];
            List<Mail> giftsOfType = giftsByType.get(giftType);
            int count = giftsOfType.size();

            ItemStack giftTypeItem = createGiftTypeSelectionItem(giftType, count);
            inventory.setItem(giftSlots[i], giftTypeItem);
        }

        // View All option
        int totalGifts = giftsByType.values().stream().mapToInt(List::size).sum();
        ItemStack viewAllItem = createMenuItem(Material.ENDER_CHEST,
                ChatColor.GOLD + "✨ View All Gifts",
                ChatColor.WHITE + "Total: " + totalGifts + " gifts",
                "",
                ChatColor.YELLOW + "Click to view all gifts together");
        inventory.setItem(31, viewAllItem);
    }

    /**
     * Create gift type selection item
     */
    private ItemStack createGiftTypeSelectionItem(GiftType giftType, int count) {
        ChatColor themeColor = plugin.getGiftManager().getGiftThemeColor(giftType);
        String displayName = themeColor + "✨ " + giftType.getDisplayName();

        List<String> lore = new ArrayList<>();
        lore.add(ChatColor.WHITE + "Count: " + count + " gift(s)");
        lore.add("");

        // Add gift-specific visual indicators
        lore.addAll(plugin.getGiftManager().getGiftVisualIndicators(giftType));
        lore.add("");

        if (count > 0) {
            lore.add(ChatColor.YELLOW + "Click to view these gifts!");
        } else {
            lore.add(ChatColor.GRAY + "No gifts of this type yet");
        }

        return createMenuItem(giftType.getIcon(), displayName, lore);
    }

    /**
     * Display gifts of a specific type or all gifts
     */
    private void displayGiftsOfType(Inventory inventory) {
        List<Mail> giftsToShow = selectedGiftType != null ?
                giftsByType.get(selectedGiftType) : getAllGifts();

        // Clear content area
        for (int i = 9; i < 45; i++) {
            inventory.setItem(i, null);
        }

        // Title with selected gift type
        String titleText = selectedGiftType != null ?
                plugin.getGiftManager().getGiftThemeColor(selectedGiftType) + "✨ " + selectedGiftType.getDisplayName() + " Gifts" :
                ChatColor.GOLD + "✨ All Gifts";

        ItemStack titleItem = createMenuItem(Material.CHEST, titleText);
        inventory.setItem(4, titleItem);

        // Display gifts with pagination
        displayGiftItems(inventory, giftsToShow);

        // Pagination controls
        addPaginationControls(inventory, giftsToShow.size());

        // Back to gift types button
        ItemStack backToTypesButton = createMenuItem(Material.ARROW,
                ChatColor.YELLOW + "← Back to Gift Types",
                ChatColor.GRAY + "Return to gift type selection");
        inventory.setItem(45, backToTypesButton);
    }

    /**
     * Get all gifts combined from all types
     */
    private List<Mail> getAllGifts() {
        List<Mail> allGifts = new ArrayList<>();
        for (List<Mail> gifts : giftsByType.values()) {
            allGifts.addAll(gifts);
        }
        // Sort by date
        allGifts.sort((m1, m2) -> Long.compare(m2.getTimestamp(), m1.getTimestamp()));
        return allGifts;
    }

    /**
     * Display gift items with pagination
     */
    private void displayGiftItems(Inventory inventory, List<Mail> gifts) {
        // Pages hold 21 gifts, so page 2 (currentPage 1) shows list indexes 21 to 41, capped at
        // the list size.
        int startIndex = currentPage * ITEMS_PER_PAGE;
        int endIndex = Math.min(startIndex + ITEMS_PER_PAGE, gifts.size());

        int slot = 10; // Start position for gifts

        for (int i = startIndex; i < endIndex; i++) {
            Mail gift = gifts.get(i);
            ItemStack giftItem = createEnhancedGiftItem(gift);
            inventory.setItem(slot, giftItem);

            // Move to next slot (spread out the display)
            slot++;
            // Each row uses 7 columns starting at slot 10, so after slot 16 the index jumps to 19,
            // then 28. That gives rows 10-16, 19-25 and 28-34.
            if ((slot - 10) % 9 == 7) {
                slot += 2; // Skip to next row
            }
            // The layout wraps at 34 to 37, which is past the last used slot (34), so 21 items
            // never reach this limit. It only stops a larger page size from writing into the
            // navigation rows.
            if (slot >= 38) { // Don't go past row 3
                break;
            }
        }

        // Show empty message if no gifts
        if (gifts.isEmpty()) {
            String noGiftsMessage = selectedGiftType != null ?
                    "No " + selectedGiftType.getDisplayName().toLowerCase() + " gifts yet" :
                    "No gifts yet";

            ItemStack noGiftsItem = createMenuItem(Material.BARRIER,
                    ChatColor.GRAY + "No Gifts",
                    ChatColor.DARK_GRAY + noGiftsMessage,
                    "",
                    ChatColor.DARK_GRAY + "Gifts will appear here when received");
            inventory.setItem(22, noGiftsItem);
        }
    }

    /**
     * Create enhanced gift item with full gift details
     */
    private ItemStack createEnhancedGiftItem(Mail gift) {
        ItemStack giftIcon = plugin.getGiftManager().createGiftIcon(gift.getGiftType(), gift);

        // Append the received date to the existing lore
        if (giftIcon.hasItemMeta() && giftIcon.getItemMeta().hasLore()) {
            ItemMeta meta = giftIcon.getItemMeta();
            List<String> lore = new ArrayList<>(meta.getLore());

            // Add date information
            SimpleDateFormat dateFormat = new SimpleDateFormat("MMM dd, yyyy HH:mm");
            ChatColor themeColor = plugin.getGiftManager().getGiftThemeColor(gift.getGiftType());
            lore.add(themeColor + "Received: " + ChatColor.WHITE + dateFormat.format(new Date(gift.getTimestamp())));

            meta.setLore(lore);
            giftIcon.setItemMeta(meta);
        }

        return giftIcon;
    }

    /**
     * Add pagination controls
     */
    private void addPaginationControls(Inventory inventory, int totalItems) {
        // For example, 22 gifts gives ceil(22/21) = 2 pages. 0 gifts gives 0 pages, so no controls
        // are shown.
        int totalPages = (int) Math.ceil((double) totalItems / ITEMS_PER_PAGE);

        // Previous page
        if (currentPage > 0) {
            ItemStack prevButton = createMenuItem(Material.ARROW,
                    ChatColor.YELLOW + "← Previous Page",
                    ChatColor.GRAY + "Page " + currentPage + " of " + Math.max(1, totalPages));
            inventory.setItem(48, prevButton);
        }

        // Next page
        if (currentPage < totalPages - 1) {
            ItemStack nextButton = createMenuItem(Material.ARROW,
                    ChatColor.YELLOW + "Next Page →",
                    ChatColor.GRAY + "Page " + (currentPage + 2) + " of " + totalPages);
            inventory.setItem(50, nextButton);
        }

        // Page info
        if (totalPages > 1) {
            ItemStack pageIndicator = createMenuItem(Material.BOOK,
                    ChatColor.WHITE + "Page " + (currentPage + 1) + " of " + totalPages,
                    ChatColor.GRAY + "Showing " + totalItems + " gift(s)");
            inventory.setItem(49, pageIndicator);
        }
    }

    @Override
    public void handleClick(Player player, int slot, Inventory inventory) {
        if (handleNavigationClick(player, slot)) {
            return;
        }

        // Handle back to gift types button
        if (slot == 45 && (selectedGiftType != null || viewAll)) {
            selectedGiftType = null;
            viewAll = false;
            currentPage = 0;
            plugin.getMenuManager().openMenu(player, getMenuId());
            return;
        }

        // Paging and gift clicks respond while a type or "View All" is shown; otherwise clicks
        // go to type selection.
        if (selectedGiftType != null || viewAll) {
            // Handle pagination in gift view
            if (slot == 48 && currentPage > 0) {
                currentPage--;
                plugin.getMenuManager().openMenu(player, getMenuId());
            } else if (slot == 50) {
                // Gifts are re-read from giftsByType, which was filled when the menu was last
                // built. The page count therefore matches the page the player sees.
                List<Mail> giftsToShow = selectedGiftType != null ? giftsByType.get(selectedGiftType) : getAllGifts();
                int totalPages = (int) Math.ceil((double) giftsToShow.size() / ITEMS_PER_PAGE);
                if (currentPage < totalPages - 1) {
                    currentPage++;
                    plugin.getMenuManager().openMenu(player, getMenuId());
                }
            } else {
                handleGiftItemClick(player, slot);
            }
        } else {
            // Handle gift type selection
            handleGiftTypeSelection(player, slot);
        }
    }

    /**
     * Handle gift type selection clicks
     */
    private void handleGiftTypeSelection(Player player, int slot) {
        int[] giftSlots = {19, 21, 23, 25, 28, 34};
        GiftType[] giftTypes = GiftType.values();

        // This must stay in step with the slots in displayGiftTypeSelection, or clicks select the
        // wrong type.
        for (int i = 0; i < Math.min(giftTypes.length, giftSlots.length); i++) {
            if (slot == giftSlots[i]) {
                selectedGiftType = giftTypes[i];
                currentPage = 0;
                plugin.getMenuManager().openMenu(player, getMenuId());
                return;
            }
        }

        // Handle View All
        if (slot == 31) {
            selectedGiftType = null;
            displayAllGifts(player);
            return;
        }
    }

    /**
     * Clear the selected type, reset the page and reopen the menu showing all gifts
     */
    private void displayAllGifts(Player player) {
        selectedGiftType = null;
        viewAll = true;
        currentPage = 0;
        plugin.getMenuManager().openMenu(player, getMenuId());
    }

    /**
     * Handle gift item clicks
     */
    private void handleGiftItemClick(Player player, int slot) {
        List<Mail> giftsToShow = selectedGiftType != null ?
                giftsByType.get(selectedGiftType) : getAllGifts();

        // Calculate which gift was clicked
        int giftIndex = getGiftIndexFromSlot(slot);
        if (giftIndex >= 0 && giftIndex < giftsToShow.size()) {
            Mail gift = giftsToShow.get(giftIndex);

            // Open gift reading menu
            MailReadingMenu readingMenu = new MailReadingMenu(plugin, gift);
            plugin.getMenuManager().registerMenu(player, readingMenu);
            plugin.getMenuManager().openMenu(player, readingMenu.getMenuId());
        }
    }

    /**
     * Get gift index from slot number
     */
    private int getGiftIndexFromSlot(int slot) {
        // This is the inverse of the layout in displayGiftItems: row = (slot-10)/9 and col =
        // (slot-10)%9. For example, slot 21 on page 1 gives row 1, col 2, item 9, so index 21+9 =
        // 30. Both methods must change together.
        if (slot < 10 || slot >= 38) return -1;

        int row = (slot - 10) / 9;
        int col = (slot - 10) % 9;

        // Columns 7 and 8 are the gap slots (17, 18, 26, 27, 35, 36) between rows. They hold no
        // gift.
        if (col >= 7) return -1; // Only 7 columns used

        int pageOffset = currentPage * ITEMS_PER_PAGE;
        int itemInPage = row * 7 + col;

        return pageOffset + itemInPage;
    }

    @Override
    protected void handleBackButton(Player player) {
        navigateToMenu(player, "personal_mailbox");
    }

    /**
     * Set which gift type to display initially
     */
    public void setSelectedGiftType(GiftType giftType) {
        this.selectedGiftType = giftType;
        this.currentPage = 0;
    }

    /**
     * Get currently selected gift type
     */
    public GiftType getSelectedGiftType() {
        return selectedGiftType;
    }
}
