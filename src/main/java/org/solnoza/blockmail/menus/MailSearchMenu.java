/*
 * Builds a six-row mail search screen for one player: the top rows hold filter, action and page
 * buttons, and the lower rows show one page of matching mails. Each instance keeps its own
 * criteria and last result list, so the filters and the current page last across redraws. Clicks
 * either change the criteria and reopen the menu, or ask MailSearchManager for results and reset
 * to the first page. Clicking a result opens a new reading menu for that mail. The sender,
 * subject, content and date filters only print chat hints here, because their values come from
 * text commands through getCurrentCriteria.
 */
package org.solnoza.blockmail.menus;

import java.time.Instant;
import java.time.LocalDateTime;
import java.time.ZoneId;
import java.time.format.DateTimeFormatter;
import java.util.Arrays;
import java.util.List;
import java.util.Set;

import org.bukkit.Material;
import org.bukkit.entity.Player;
import org.bukkit.inventory.Inventory;
import org.bukkit.inventory.ItemStack;
import org.bukkit.inventory.meta.ItemMeta;
import org.solnoza.blockmail.BlockMail;
import org.solnoza.blockmail.data.Mail;
import org.solnoza.blockmail.enums.MailType;
import org.solnoza.blockmail.managers.MailSearchManager;

public class MailSearchMenu extends BaseMenu {
    /**
     * The player bound at construction; every handler below messages and searches for this player,
     * not the player argument passed to handleClick.
     */
    private final Player player;
    private final MailSearchManager searchManager;
    /**
     * Null until the first search, which is what separates the "no search performed" grid from the
     * "no results found" grid.
     */
    private List<Mail> searchResults;
    /**
     * Zero-based page index into searchResults; pages are RESULTS_PER_PAGE long, so page 1 starts
     * at result 21.
     */
    private int currentPage = 0;
    private final MailSearchManager.SearchCriteria currentCriteria;
    
    /**
     * Must not exceed RESULT_SLOTS.length (21), or mails past the last slot would be counted in a
     * page but never drawn.
     */
    private static final int RESULTS_PER_PAGE = 21;
    private static final int SENDER_SEARCH_SLOT = 10;
    private static final int SUBJECT_SEARCH_SLOT = 11;
    private static final int CONTENT_SEARCH_SLOT = 12;
    private static final int TYPE_FILTER_SLOT = 13;
    private static final int DATE_FILTER_SLOT = 14;
    private static final int STATUS_FILTER_SLOT = 15;
    private static final int SORT_SLOT = 16;
    private static final int SEARCH_BUTTON_SLOT = 22;
    private static final int CLEAR_BUTTON_SLOT = 20;
    private static final int BACK_BUTTON_SLOT = 18;
    private static final int PREV_PAGE_SLOT = 45;
    private static final int NEXT_PAGE_SLOT = 53;
    private static final int PAGE_INFO_SLOT = 49;
    
    /**
     * Slots 45, 49 and 53 are skipped because they hold the page buttons and the page info item.
     * The order of this array fixes the order in which mails fill the grid, left to right and top
     * to bottom.
     */
    private static final int[] RESULT_SLOTS = {
        27, 28, 29, 30, 31, 32, 33, 34, 35,
        36, 37, 38, 39, 40, 41, 42, 43, 44,
        46, 47, 48
    };
    
    public MailSearchMenu(BlockMail plugin, Player player, MailSearchManager searchManager) {
        // 54 slots gives six rows of nine, so slots 0 to 53 are valid.
        super(plugin, "mail_search", "Mail Search", 54);
        this.player = player;
        this.searchManager = searchManager;
        // A fresh criteria object per menu instance, so filters are not shared between players or
        // menus.
        this.currentCriteria = new MailSearchManager.SearchCriteria();
    }
    
    @Override
    protected void setupMenuItems(Inventory inventory, Player player) {
        setupSearchCriteriaButtons(inventory);
        setupActionButtons(inventory);
        setupNavigationButtons(inventory);
        
        // Runs after all buttons are placed, so only the unused slots of the first three rows (0
        // to 26) get filler.
        for (int i = 0; i < 27; i++) {
            if (inventory.getItem(i) == null) {
                inventory.setItem(i, FILLER_ITEM);
            }
        }
        
        // Until the first search the grid shows the "no search" state, then the current page of
        // results.
        if (searchResults == null) {
            showEmptyResults(inventory);
        } else {
            displaySearchResults(inventory);
        }
    }
    
    private void setupSearchCriteriaButtons(Inventory inventory) {
        ItemStack senderButton = new ItemStack(Material.PLAYER_HEAD);
        ItemMeta senderMeta = senderButton.getItemMeta();
        senderMeta.setDisplayName("§6Search by Sender");
        senderMeta.setLore(Arrays.asList(
            "§7Current: §f" + (currentCriteria.getSenderName() != null ? currentCriteria.getSenderName() : "Any"),
            "",
            "§7Click to set sender name",
            "§7Right-click to clear"
        ));
        senderButton.setItemMeta(senderMeta);
        inventory.setItem(SENDER_SEARCH_SLOT, senderButton);
        
        ItemStack subjectButton = new ItemStack(Material.NAME_TAG);
        ItemMeta subjectMeta = subjectButton.getItemMeta();
        subjectMeta.setDisplayName("§6Search by Subject");
        subjectMeta.setLore(Arrays.asList(
            "§7Current: §f" + (currentCriteria.getSubjectKeyword() != null ? currentCriteria.getSubjectKeyword() : "Any"),
            "",
            "§7Click to set subject keyword",
            "§7Right-click to clear"
        ));
        subjectButton.setItemMeta(subjectMeta);
        inventory.setItem(SUBJECT_SEARCH_SLOT, subjectButton);
        
        ItemStack contentButton = new ItemStack(Material.WRITABLE_BOOK);
        ItemMeta contentMeta = contentButton.getItemMeta();
        contentMeta.setDisplayName("§6Search by Content");
        contentMeta.setLore(Arrays.asList(
            "§7Current: §f" + (currentCriteria.getContentKeyword() != null ? currentCriteria.getContentKeyword() : "Any"),
            "",
            "§7Click to set content keyword",
            "§7Right-click to clear"
        ));
        contentButton.setItemMeta(contentMeta);
        inventory.setItem(CONTENT_SEARCH_SLOT, contentButton);
        
        // Only GIFT gets a chest; no filter and every other type show paper.
        Material typeMaterial = currentCriteria.getMailType() == MailType.GIFT ? Material.CHEST : Material.PAPER;
        ItemStack typeButton = new ItemStack(typeMaterial);
        ItemMeta typeMeta = typeButton.getItemMeta();
        typeMeta.setDisplayName("§6Filter by Type");
        typeMeta.setLore(Arrays.asList(
            "§7Current: §f" + (currentCriteria.getMailType() != null ? currentCriteria.getMailType().name() : "All Types"),
            "",
            "§7Click to cycle through types",
            "§7Right-click to clear"
        ));
        typeButton.setItemMeta(typeMeta);
        inventory.setItem(TYPE_FILTER_SLOT, typeButton);
        
        ItemStack dateButton = new ItemStack(Material.CLOCK);
        ItemMeta dateMeta = dateButton.getItemMeta();
        dateMeta.setDisplayName("§6Filter by Date");
        String dateRange = "Any Date";
        // A single bound is enough to show a range; the missing side reads "Start" or "End".
        if (currentCriteria.getDateFrom() != null || currentCriteria.getDateTo() != null) {
            DateTimeFormatter formatter = DateTimeFormatter.ofPattern("MM/dd/yyyy");
            String from = currentCriteria.getDateFrom() != null ? currentCriteria.getDateFrom().format(formatter) : "Start";
            String to = currentCriteria.getDateTo() != null ? currentCriteria.getDateTo().format(formatter) : "End";
            dateRange = from + " - " + to;
        }
        dateMeta.setLore(Arrays.asList(
            "§7Current: §f" + dateRange,
            "",
            "§7Click to set date range",
            "§7Right-click to clear"
        ));
        dateButton.setItemMeta(dateMeta);
        inventory.setItem(DATE_FILTER_SLOT, dateButton);
        
        // Gray means no status filter, green means read only, and red means unread only.
        ItemStack statusButton = new ItemStack(
            currentCriteria.getReadStatus() == null ? Material.GRAY_DYE : 
            (currentCriteria.getReadStatus() ? Material.GREEN_DYE : Material.RED_DYE)
        );
        ItemMeta statusMeta = statusButton.getItemMeta();
        statusMeta.setDisplayName("§6Filter by Status");
        String status = currentCriteria.getReadStatus() == null ? "All" :
            (currentCriteria.getReadStatus() ? "Read Only" : "Unread Only");
        statusMeta.setLore(Arrays.asList(
            "§7Current: §f" + status,
            "",
            "§7Click to cycle through statuses",
            "§7Right-click to clear"
        ));
        statusButton.setItemMeta(statusMeta);
        inventory.setItem(STATUS_FILTER_SLOT, statusButton);
        
        ItemStack sortButton = new ItemStack(Material.HOPPER);
        ItemMeta sortMeta = sortButton.getItemMeta();
        sortMeta.setDisplayName("§6Sort Order");
        sortMeta.setLore(Arrays.asList(
            "§7Current: §f" + currentCriteria.getSortOrder().getDisplayName(),
            "",
            "§7Click to cycle through sort options"
        ));
        sortButton.setItemMeta(sortMeta);
        inventory.setItem(SORT_SLOT, sortButton);
    }
    
    private void setupActionButtons(Inventory inventory) {
        ItemStack searchButton = new ItemStack(Material.COMPASS);
        ItemMeta searchMeta = searchButton.getItemMeta();
        searchMeta.setDisplayName("§aSearch Mail");
        searchMeta.setLore(Arrays.asList("§7Click to perform search"));
        searchButton.setItemMeta(searchMeta);
        inventory.setItem(SEARCH_BUTTON_SLOT, searchButton);
        
        ItemStack clearButton = new ItemStack(Material.BUCKET);
        ItemMeta clearMeta = clearButton.getItemMeta();
        clearMeta.setDisplayName("§cClear Filters");
        clearMeta.setLore(Arrays.asList("§7Reset all search criteria"));
        clearButton.setItemMeta(clearMeta);
        inventory.setItem(CLEAR_BUTTON_SLOT, clearButton);
        
        ItemStack backButton = new ItemStack(Material.ARROW);
        ItemMeta backMeta = backButton.getItemMeta();
        backMeta.setDisplayName("§7Back to Mail Menu");
        backButton.setItemMeta(backMeta);
        inventory.setItem(BACK_BUTTON_SLOT, backButton);
    }
    
    private void setupNavigationButtons(Inventory inventory) {
        ItemStack prevButton = new ItemStack(Material.ARROW);
        ItemMeta prevMeta = prevButton.getItemMeta();
        prevMeta.setDisplayName("§7Previous Page");
        prevButton.setItemMeta(prevMeta);
        inventory.setItem(PREV_PAGE_SLOT, prevButton);
        
        ItemStack nextButton = new ItemStack(Material.ARROW);
        ItemMeta nextMeta = nextButton.getItemMeta();
        nextMeta.setDisplayName("§7Next Page");
        nextButton.setItemMeta(nextMeta);
        inventory.setItem(NEXT_PAGE_SLOT, nextButton);
        
        updatePageInfo(inventory);
    }
    
    private void updatePageInfo(Inventory inventory) {
        ItemStack pageInfo = new ItemStack(Material.PAPER);
        ItemMeta pageMeta = pageInfo.getItemMeta();
        
        if (searchResults != null && !searchResults.isEmpty()) {
            // Rounds up so a partial last page counts, e.g. 45 results give ceil(45 / 21) = 3
            // pages, shown as "Page 1 of 3" on the first page.
            int totalPages = (int) Math.ceil((double) searchResults.size() / RESULTS_PER_PAGE);
            pageMeta.setDisplayName("§6Page " + (currentPage + 1) + " of " + totalPages);
            pageMeta.setLore(Arrays.asList(
                "§7Showing " + searchResults.size() + " results",
                "§7" + RESULTS_PER_PAGE + " results per page"
            ));
        } else {
            pageMeta.setDisplayName("§7No Results");
            pageMeta.setLore(Arrays.asList("§7Perform a search to see results"));
        }
        
        pageInfo.setItemMeta(pageMeta);
        inventory.setItem(PAGE_INFO_SLOT, pageInfo);
    }
    
    private void showEmptyResults(Inventory inventory) {
        // Resets every result slot first so mails drawn by an earlier search do not stay visible.
        for (int slot : RESULT_SLOTS) {
            inventory.setItem(slot, FILLER_ITEM);
        }
        
        ItemStack noResults = new ItemStack(Material.BARRIER);
        ItemMeta noResultsMeta = noResults.getItemMeta();
        noResultsMeta.setDisplayName("§7No Search Performed");
        noResultsMeta.setLore(Arrays.asList(
            "§7Set your search criteria above",
            "§7and click the search button"
        ));
        noResults.setItemMeta(noResultsMeta);
        // Slot 40 is the middle of the second result row, one of the RESULT_SLOTS.
        inventory.setItem(40, noResults);
    }
    
    private void displaySearchResults(Inventory inventory) {
        // Clears the whole grid each time, so a short last page leaves filler in the slots after
        // its last mail.
        for (int slot : RESULT_SLOTS) {
            inventory.setItem(slot, FILLER_ITEM);
        }
        
        if (searchResults == null || searchResults.isEmpty()) {
            ItemStack noResults = new ItemStack(Material.BARRIER);
            ItemMeta noResultsMeta = noResults.getItemMeta();
            noResultsMeta.setDisplayName("§7No Results Found");
            noResultsMeta.setLore(Arrays.asList(
                "§7Try adjusting your search criteria",
                "§7or clearing filters"
            ));
            noResults.setItemMeta(noResultsMeta);
            inventory.setItem(40, noResults);
            return;
        }
        
        // Example: with 45 results on page index 2, startIndex is 42 and endIndex is min(63, 45) =
        // 45, so mails 42 to 44 fill slots 27, 28 and 29.
        int startIndex = currentPage * RESULTS_PER_PAGE;
        int endIndex = Math.min(startIndex + RESULTS_PER_PAGE, searchResults.size());
        
        for (int i = startIndex, slotIndex = 0; i < endIndex && slotIndex < RESULT_SLOTS.length; i++, slotIndex++) {
            Mail mail = searchResults.get(i);
            ItemStack mailItem = createMailDisplayItem(mail);
            inventory.setItem(RESULT_SLOTS[slotIndex], mailItem);
        }
        
        // Called again after setupNavigationButtons already drew it; both calls read the same
        // fields, so the item is the same.
        updatePageInfo(inventory);
    }
    
    private ItemStack createMailDisplayItem(Mail mail) {
        Material material = mail.getType() == MailType.GIFT ? Material.CHEST : Material.PAPER;
        ItemStack item = new ItemStack(material);
        ItemMeta meta = item.getItemMeta();
        
        // The mark before the subject shows read status: a green check for read, a red cross for
        // unread.
        String readStatus = mail.isRead() ? "§a✓" : "§c✗";
        meta.setDisplayName(readStatus + " §f" + mail.getSubject());
        
        meta.setLore(Arrays.asList(
            "§7From: §f" + mail.getSenderName(),
            "§7Date: §f" + formatTimestamp(mail.getTimestamp()),
            "§7Type: §f" + mail.getType().name(),
            mail.getGiftType() != null ? "§7Gift: §f" + mail.getGiftType().name() : "",
            "§7Attachments: §f" + (mail.getAttachments() != null ? mail.getAttachments().size() : 0),
            "",
            "§7Click to read this mail"
        ));
        
        item.setItemMeta(meta);
        return item;
    }
    
    private String formatTimestamp(long timestamp) {
        // The stored value is epoch milliseconds and is shown in the server's default time zone as
        // month/day/year with a 24-hour time.
        LocalDateTime dateTime = LocalDateTime.ofInstant(Instant.ofEpochMilli(timestamp), ZoneId.systemDefault());
        return dateTime.format(DateTimeFormatter.ofPattern("MM/dd/yyyy HH:mm"));
    }
    
    /**
     * Buttons are matched before falling through to result lookup, so any slot that is also a
     * button never reaches handleResultClick. The handlers that change filters, results or the
     * page redraw the menu to show them.
     */
    @Override
    public void handleClick(Player player, int slot, Inventory inventory) {
        if (slot == SENDER_SEARCH_SLOT) {
            handleSenderSearch();
        } else if (slot == SUBJECT_SEARCH_SLOT) {
            handleSubjectSearch();
        } else if (slot == CONTENT_SEARCH_SLOT) {
            handleContentSearch();
        } else if (slot == TYPE_FILTER_SLOT) {
            handleTypeFilter();
        } else if (slot == DATE_FILTER_SLOT) {
            handleDateFilter();
        } else if (slot == STATUS_FILTER_SLOT) {
            handleStatusFilter();
        } else if (slot == SORT_SLOT) {
            handleSortOrder();
        } else if (slot == SEARCH_BUTTON_SLOT) {
            performSearch();
        } else if (slot == CLEAR_BUTTON_SLOT) {
            clearFilters();
        } else if (slot == BACK_BUTTON_SLOT) {
            plugin.getMenuManager().openMenu(player, "personal_mailbox");
        } else if (slot == PREV_PAGE_SLOT) {
            previousPage();
        } else if (slot == NEXT_PAGE_SLOT) {
            nextPage();
        } else {
            handleResultClick(slot);
        }
    }
    
    /**
     * The criteria the text filter commands (/mail search ...) set
     */
    public MailSearchManager.SearchCriteria getCurrentCriteria() {
        return currentCriteria;
    }
    
    private void handleSenderSearch() {
        // Lists the distinct senders of this player's mail as a comma-separated line; an empty set
        // prints an empty list.
        Set<String> senders = searchManager.getUniqueSenders(player.getUniqueId());
        player.sendMessage("§6Available senders: §f" + String.join(", ", senders));
        player.sendMessage("§7Use /mail search sender <name> to set sender filter");
    }
    
    private void handleSubjectSearch() {
        player.sendMessage("§7Use /mail search subject <keyword> to set subject filter");
    }
    
    private void handleContentSearch() {
        player.sendMessage("§7Use /mail search content <keyword> to set content filter");
    }
    
    private void handleTypeFilter() {
        // Cycles no filter, then REGULAR, then GIFT, then back to no filter; any other type also
        // resets to no filter.
        if (currentCriteria.getMailType() == null) {
            currentCriteria.setMailType(MailType.REGULAR);
        } else if (currentCriteria.getMailType() == MailType.REGULAR) {
            currentCriteria.setMailType(MailType.GIFT);
        } else {
            currentCriteria.setMailType(null);
        }
        // Reopens the menu so the button shows the new value; the result list is not refreshed
        // until the search button is clicked.
        openMenu(player);
    }
    
    private void handleDateFilter() {
        player.sendMessage("§7Use /mail search date <from> <to> to set date range");
        player.sendMessage("§7Format: YYYY-MM-DD (e.g., 2024-01-01)");
    }
    
    private void handleStatusFilter() {
        // Cycles all, then unread only (false), then read only (true), then back to all.
        if (currentCriteria.getReadStatus() == null) {
            currentCriteria.setReadStatus(false);
        } else if (!currentCriteria.getReadStatus()) {
            currentCriteria.setReadStatus(true);
        } else {
            currentCriteria.setReadStatus(null);
        }
        openMenu(player);
    }
    
    private void handleSortOrder() {
        MailSearchManager.SortOrder[] orders = MailSearchManager.SortOrder.values();
        // Steps to the next constant in declaration order and wraps to the first after the last; a
        // value not found gives index -1, so the next index is 0.
        int currentIndex = Arrays.asList(orders).indexOf(currentCriteria.getSortOrder());
        int nextIndex = (currentIndex + 1) % orders.length;
        currentCriteria.setSortOrder(orders[nextIndex]);
        openMenu(player);
    }
    
    private void performSearch() {
        // Runs with the criteria as they are now, including values set by commands since the menu
        // opened.
        searchResults = searchManager.searchMail(player.getUniqueId(), currentCriteria);
        // Back to the first page, since the old page index may be past the end of a shorter result
        // list.
        currentPage = 0;
        player.sendMessage("§aSearch completed! Found " + searchResults.size() + " results.");
        openMenu(player);
    }
    
    private void clearFilters() {
        currentCriteria.setSenderName(null);
        currentCriteria.setSubjectKeyword(null);
        currentCriteria.setContentKeyword(null);
        currentCriteria.setMailType(null);
        // Gift type and attachment filters have no buttons here but are still reset, so filters
        // set elsewhere are cleared too.
        currentCriteria.setGiftType(null);
        currentCriteria.setDateFrom(null);
        currentCriteria.setDateTo(null);
        currentCriteria.setReadStatus(null);
        currentCriteria.setHasAttachments(null);
        // The sort order is reset to a value, not null, because the sort button reads its display
        // name.
        currentCriteria.setSortOrder(MailSearchManager.SortOrder.DATE_DESC);
        player.sendMessage("§aAll search filters cleared.");
        openMenu(player);
    }
    
    private void previousPage() {
        // Stops at page 0; the menu is redrawn even when the page does not change.
        if (currentPage > 0) {
            currentPage--;
        }
        openMenu(player);
    }
    
    private void nextPage() {
        if (searchResults != null && !searchResults.isEmpty()) {
            // Only moves forward while a later page exists, e.g. with 3 pages index 2 is the last
            // and stays put.
            int totalPages = (int) Math.ceil((double) searchResults.size() / RESULTS_PER_PAGE);
            if (currentPage < totalPages - 1) {
                currentPage++;
            }
        }
        openMenu(player);
    }
    
    private void handleResultClick(int slot) {
        int resultIndex = -1;
        // Maps a clicked slot to its position in RESULT_SLOTS; slots outside the grid leave -1 and
        // are ignored.
        for (int i = 0; i < RESULT_SLOTS.length; i++) {
            if (RESULT_SLOTS[i] == slot) {
                resultIndex = i;
                break;
            }
        }
        
        if (resultIndex >= 0 && searchResults != null) {
            // Example: slot 36 is position 9, so on page index 1 it opens mail 21 + 9 = 30.
            int mailIndex = (currentPage * RESULTS_PER_PAGE) + resultIndex;
            // Filler slots after the last mail on a short page give an index past the end and do
            // nothing.
            if (mailIndex < searchResults.size()) {
                Mail mail = searchResults.get(mailIndex);

                // A new reading menu is built and registered for this player on each click, then
                // opened by its own id.
                MailReadingMenu readingMenu = new MailReadingMenu(plugin, mail);
                plugin.getMenuManager().registerMenu(player, readingMenu);
                plugin.getMenuManager().openMenu(player, readingMenu.getMenuId());
            }
        }
    }
}
