/*
 * Builds and runs a 54-slot chest menu that shows one player's mail folders as items, with buttons
 * to create, search, go back and turn pages. setupMenuItems draws the header and navigation
 * buttons and the border filler, then loads the player's folders from the folder manager and fills
 * a grid with one page of them. The folder list and page number are fields, so page turns redraw
 * the same inventory without reloading. handleClick routes fixed slots to their buttons and any
 * other slot to handleFolderClick, which maps the slot back to a folder and opens or deletes it.
 */
package org.solnoza.blockmail.menus;

import java.util.Arrays;
import java.util.List;

import org.bukkit.Material;
import org.bukkit.entity.Player;
import org.bukkit.inventory.Inventory;
import org.bukkit.inventory.ItemStack;
import org.bukkit.inventory.meta.ItemMeta;
import org.solnoza.blockmail.BlockMail;
import org.solnoza.blockmail.data.Mail;
import org.solnoza.blockmail.managers.MailFolderManager;

/**
 * Menu for managing mail folders.
 */
public class MailFolderMenu extends BaseMenu {
    
    /**
     * The player this menu was built for; folder lookups, messages and sneaking checks use this
     * field rather than the player passed to handleClick.
     */
    private final Player player;
    private final MailFolderManager folderManager;
    /**
     * Null until loadFolders runs; replaced with a fresh list every time setupMenuItems runs.
     */
    private List<MailFolderManager.MailFolder> folders;
    /**
     * Zero-based page; page 0 shows folders 0 to 27.
     */
    private int currentPage = 0;
    
    /**
     * Only the first 28 entries of FOLDER_SLOTS are used: displayFolders fills at most this many
     * per page and handleFolderClick ignores offsets at or past it, so slots 39 to 44 stay empty.
     */
    private static final int FOLDERS_PER_PAGE = 28;
    
    // Slot positions
    private static final int CREATE_FOLDER_SLOT = 4;
    private static final int SEARCH_SLOT = 22;
    private static final int BACK_SLOT = 18;
    private static final int PREV_PAGE_SLOT = 45;
    private static final int NEXT_PAGE_SLOT = 53;
    private static final int PAGE_INFO_SLOT = 49;
    
    /**
     * A slot's position in this array is its offset within the current page. handleFolderClick
     * turns a clicked slot back into that offset with a linear search. The Back (18) and Search
     * (22) slots are left out.
     */
    private static final int[] FOLDER_SLOTS = {
        9, 10, 11, 12, 13, 14, 15, 16, 17,
        19, 20, 21, 23, 24, 25, 26,
        27, 28, 29, 30, 31, 32, 33, 34, 35,
        36, 37, 38, 39, 40, 41, 42, 43, 44
    };
    
    /**
     * Six rows of nine slots under the id "mail_folders", which handleDeleteFolder reopens to
     * redraw the list.
     */
    public MailFolderMenu(BlockMail plugin, Player player, MailFolderManager folderManager) {
        super(plugin, "mail_folders", "Mail Folders", 54);
        this.player = player;
        this.folderManager = folderManager;
    }
    
    @Override
    protected void setupMenuItems(Inventory inventory, Player player) {
        // Buttons go in before the filler, so the top-row loop can skip slot 4 by its null check
        // while the bottom-row loop must skip its three button slots by number.
        setupHeaderButtons(inventory);
        setupNavigationButtons(inventory);
        
        // Fill borders
        for (int i = 0; i < 9; i++) {
            if (inventory.getItem(i) == null) {
                inventory.setItem(i, FILLER_ITEM);
            }
        }
        for (int i = 45; i < 54; i++) {
            if (i != PREV_PAGE_SLOT && i != NEXT_PAGE_SLOT && i != PAGE_INFO_SLOT) {
                inventory.setItem(i, FILLER_ITEM);
            }
        }
        
        // Runs last so the folder list is refetched on every setup and drawn over the cleared
        // grid.
        loadFolders(inventory);
    }
    
    private void setupHeaderButtons(Inventory inventory) {
        // Create Folder
        ItemStack createButton = new ItemStack(Material.CHEST);
        ItemMeta createMeta = createButton.getItemMeta();
        createMeta.setDisplayName("§aCreate New Folder");
        createMeta.setLore(Arrays.asList(
            "§7Create a custom folder to",
            "§7organize your mail",
            "",
            "§7Click to create folder"
        ));
        createButton.setItemMeta(createMeta);
        inventory.setItem(CREATE_FOLDER_SLOT, createButton);
        
        // Search
        ItemStack searchButton = new ItemStack(Material.COMPASS);
        ItemMeta searchMeta = searchButton.getItemMeta();
        searchMeta.setDisplayName("§6Search Mail");
        searchMeta.setLore(Arrays.asList(
            "§7Search through all your mail",
            "§7with advanced filters",
            "",
            "§7Click to open search"
        ));
        searchButton.setItemMeta(searchMeta);
        inventory.setItem(SEARCH_SLOT, searchButton);
        
        // Back
        ItemStack backButton = new ItemStack(Material.ARROW);
        ItemMeta backMeta = backButton.getItemMeta();
        backMeta.setDisplayName("§7Back to Mail Menu");
        backButton.setItemMeta(backMeta);
        inventory.setItem(BACK_SLOT, backButton);
    }
    
    private void setupNavigationButtons(Inventory inventory) {
        // Previous page
        ItemStack prevButton = new ItemStack(Material.ARROW);
        ItemMeta prevMeta = prevButton.getItemMeta();
        prevMeta.setDisplayName("§7Previous Page");
        prevButton.setItemMeta(prevMeta);
        inventory.setItem(PREV_PAGE_SLOT, prevButton);
        
        // Next page
        ItemStack nextButton = new ItemStack(Material.ARROW);
        ItemMeta nextMeta = nextButton.getItemMeta();
        nextMeta.setDisplayName("§7Next Page");
        nextButton.setItemMeta(nextMeta);
        inventory.setItem(NEXT_PAGE_SLOT, nextButton);
        
        // Reads the folders field, which is still null on the first setup, so this shows "No
        // Folders" until displayFolders redraws it.
        updatePageInfo(inventory);
    }
    
    private void loadFolders(Inventory inventory) {
        folders = folderManager.getPlayerFolders(player.getUniqueId());
        displayFolders(inventory);
    }
    
    private void displayFolders(Inventory inventory) {
        // Clear folder slots first
        for (int slot : FOLDER_SLOTS) {
            // Clearing first keeps items from a previous page out of the grid when a later page
            // holds fewer folders.
            inventory.setItem(slot, null);
        }
        
        // A null or empty list puts a barrier in grid slot 31 and returns before updatePageInfo,
        // so the page item keeps whatever it showed before.
        if (folders == null || folders.isEmpty()) {
            // Show "no folders" message
            ItemStack noFolders = new ItemStack(Material.BARRIER);
            ItemMeta noFoldersMeta = noFolders.getItemMeta();
            noFoldersMeta.setDisplayName("§7No Folders");
            noFoldersMeta.setLore(Arrays.asList("§7Create your first folder above"));
            noFolders.setItemMeta(noFoldersMeta);
            inventory.setItem(31, noFolders);
            return;
        }
        
        // Display folders for current page
        int startIndex = currentPage * FOLDERS_PER_PAGE;
        // Example: with 29 folders on page 1, startIndex is 28 and endIndex is min(56, 29) = 29,
        // so one folder lands in slot 9.
        int endIndex = Math.min(startIndex + FOLDERS_PER_PAGE, folders.size());
        
        for (int i = startIndex, slotIndex = 0; i < endIndex && slotIndex < FOLDER_SLOTS.length; i++, slotIndex++) {
            MailFolderManager.MailFolder folder = folders.get(i);
            ItemStack folderItem = createFolderDisplayItem(folder);
            inventory.setItem(FOLDER_SLOTS[slotIndex], folderItem);
        }
        
        updatePageInfo(inventory);
    }
    
    private ItemStack createFolderDisplayItem(MailFolderManager.MailFolder folder) {
        ItemStack item = new ItemStack(folder.getIcon());
        ItemMeta meta = item.getItemMeta();
        
        // Folder name with unread indicator
        String displayName = folder.getDisplayName();
        // A count is appended only when unread mail exists, e.g. a name followed by " §c(3)".
        if (folder.getUnreadCount() > 0) {
            displayName += " §c(" + folder.getUnreadCount() + ")";
        }
        meta.setDisplayName(displayName);
        
        // Lore with folder info
        List<String> lore = Arrays.asList(
            "§7Total mail: §f" + folder.getTotalCount(),
            "§7Unread: §f" + folder.getUnreadCount(),
            folder.isSystemFolder() ? "§7System folder" : "§7Custom folder",
            "",
            "§7Left-click to open folder",
            folder.isDeletable() ? "§7Sneak-click to delete folder" : "§7Cannot be deleted"
        );
        meta.setLore(lore);
        
        item.setItemMeta(meta);
        return item;
    }
    
    private void updatePageInfo(Inventory inventory) {
        ItemStack pageInfo = new ItemStack(Material.PAPER);
        ItemMeta pageMeta = pageInfo.getItemMeta();
        
        if (folders != null && !folders.isEmpty()) {
            // Rounds up so a partial page counts: 28 folders give 1 page, 29 give 2.
            int totalPages = (int) Math.ceil((double) folders.size() / FOLDERS_PER_PAGE);
            pageMeta.setDisplayName("§6Page " + (currentPage + 1) + " of " + totalPages);
            pageMeta.setLore(Arrays.asList(
                "§7Showing " + folders.size() + " folders",
                "§7" + FOLDERS_PER_PAGE + " folders per page"
            ));
        } else {
            pageMeta.setDisplayName("§7No Folders");
        }
        
        pageInfo.setItemMeta(pageMeta);
        inventory.setItem(PAGE_INFO_SLOT, pageInfo);
    }
    
    @Override
    public void handleClick(Player player, int slot, Inventory inventory) {
        // Fixed buttons are checked first; every other slot, filler included, goes to
        // handleFolderClick, which ignores slots outside the grid.
        if (slot == CREATE_FOLDER_SLOT) {
            handleCreateFolder();
        } else if (slot == SEARCH_SLOT) {
            plugin.getMenuManager().openMenu(player, "mail_search");
        } else if (slot == BACK_SLOT) {
            plugin.getMenuManager().openMenu(player, "personal_mailbox");
        } else if (slot == PREV_PAGE_SLOT) {
            previousPage(inventory);
        } else if (slot == NEXT_PAGE_SLOT) {
            nextPage(inventory);
        } else {
            handleFolderClick(slot, inventory);
        }
    }
    
    private void handleCreateFolder() {
        // Closes the menu because folders are created by chat command, not from this menu.
        player.closeInventory();
        player.sendMessage("§aTo create a folder, use: §f/mail folder create <name>");
        player.sendMessage("§7Example: §f/mail folder create Important");
    }
    
    private void handleFolderClick(int slot, Inventory inventory) {
        // Find which folder was clicked
        int folderIndex = -1;
        // Linear search over the slot table; a slot not in it leaves folderIndex at -1.
        for (int i = 0; i < FOLDER_SLOTS.length; i++) {
            if (FOLDER_SLOTS[i] == slot) {
                folderIndex = i;
                break;
            }
        }
        
        // The click is ignored for slots outside the grid or past a page's folders, and for clicks
        // made before any folders are loaded.
        if (folderIndex < 0 || folderIndex >= FOLDERS_PER_PAGE || folders == null) {
            return;
        }
        
        // Example: offset 2 on page 1 gives folder 28 + 2 = 30.
        int actualIndex = (currentPage * FOLDERS_PER_PAGE) + folderIndex;
        // A grid slot past the last folder on the final page holds no folder and is ignored.
        if (actualIndex >= folders.size()) {
            return;
        }
        
        MailFolderManager.MailFolder folder = folders.get(actualIndex);
        // A sneaking click deletes a custom folder, as the other menus take their second action
        if (player.isSneaking() && folder.isDeletable()) {
            handleDeleteFolder(folder);
        } else {
            // Any other click, including a sneaking click on a folder that can't be deleted, opens
            // the folder.
            handleOpenFolder(folder);
        }
    }
    
    private void handleOpenFolder(MailFolderManager.MailFolder folder) {
        // Open folder contents
        List<Mail> folderMail = folderManager.getMailInFolder(player.getUniqueId(), folder.getName());
        
        // An empty folder only gets a chat message; this menu stays open and no list menu is made.
        if (folderMail.isEmpty()) {
            player.sendMessage("§7Folder '" + folder.getName() + "' is empty.");
            return;
        }
        
        // Open folder contents menu
        plugin.getMenuManager().registerMenu(player,
            new FolderMailListMenu(plugin, player, folderManager, folder.getName(), folderMail));
        // A new list menu holding this folder's mail is registered for the player each time,
        // before it is opened by id.
        plugin.getMenuManager().openMenu(player, "folder_mail_list");
    }
    
    private void handleDeleteFolder(MailFolderManager.MailFolder folder) {
        // On success the menu is reopened by id so the grid is rebuilt from a freshly loaded
        // folder list; on failure nothing is redrawn.
        if (folderManager.deleteFolder(player.getUniqueId(), folder.getName())) {
            player.sendMessage("§aFolder '" + folder.getName() + "' deleted successfully.");
            player.sendMessage("§7All mail moved to Inbox.");
            // Refresh the menu
            plugin.getMenuManager().openMenu(player, "mail_folders");
        } else {
            player.sendMessage("§cFailed to delete folder '" + folder.getName() + "'.");
        }
    }
    
    private void previousPage(Inventory inventory) {
        // Stops at page 0; otherwise only the grid and page item are redrawn in place.
        if (currentPage > 0) {
            currentPage--;
            displayFolders(inventory);
        }
    }
    
    private void nextPage(Inventory inventory) {
        // With no folders there is no page to move to, and this also keeps the size division below
        // off a null list.
        if (folders == null || folders.isEmpty()) {
            return;
        }
        
        int totalPages = (int) Math.ceil((double) folders.size() / FOLDERS_PER_PAGE);
        // Example: 29 folders give 2 pages, so page 0 can advance to 1 but page 1 can't.
        if (currentPage < totalPages - 1) {
            currentPage++;
            displayFolders(inventory);
        }
    }
}
