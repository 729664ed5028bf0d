/*
 * Shows one folder's mail as a six-row chest menu, 28 mails per page, with back, previous and next
 * buttons and a page counter. setupMenuItems draws the fixed buttons and then calls displayMail,
 * which clears the mail area and refills it from folderMail for currentPage. handleClick either
 * moves currentPage and redraws the same inventory, or maps a clicked slot back to a list index
 * and opens a reading menu. Drawing and click mapping share currentPage and the same page
 * arithmetic, so they must change together.
 */
package org.solnoza.blockmail.menus;

import java.time.Instant;
import java.time.LocalDateTime;
import java.time.ZoneId;
import java.time.format.DateTimeFormatter;
import java.util.Arrays;
import java.util.List;

import org.bukkit.Material;
import org.bukkit.entity.Player;
import org.bukkit.inventory.Inventory;
import org.bukkit.inventory.ItemStack;
import org.bukkit.inventory.meta.ItemMeta;
import org.solnoza.blockmail.BlockMail;
import org.solnoza.blockmail.data.Mail;
import org.solnoza.blockmail.enums.MailType;
import org.solnoza.blockmail.managers.MailFolderManager;

class FolderMailListMenu extends BaseMenu {

    private final Player player;
    private final MailFolderManager folderManager;
    private final String folderName;
    /**
     * Indexed directly, so this list's order is the order mails appear on screen and the order
     * clicks resolve against.
     */
    private final List<Mail> folderMail;
    private int currentPage = 0;

    /**
     * Smaller than the 36 entries in MAIL_SLOTS, so only slots 9 to 36 ever hold mail, and slots
     * 37 to 44 stay empty after each redraw.
     */
    private static final int MAIL_PER_PAGE = 28;
    private static final int[] MAIL_SLOTS = {
            9, 10, 11, 12, 13, 14, 15, 16, 17,
            18, 19, 20, 21, 22, 23, 24, 25, 26,
            27, 28, 29, 30, 31, 32, 33, 34, 35,
            36, 37, 38, 39, 40, 41, 42, 43, 44
    };

    public FolderMailListMenu(BlockMail plugin, Player player, MailFolderManager folderManager,
                              String folderName, List<Mail> folderMail) {
        // 54 slots is six rows; every fixed slot number below assumes this size.
        super(plugin, "folder_mail_list", "Folder: " + folderName, 54);
        this.player = player;
        this.folderManager = folderManager;
        this.folderName = folderName;
        this.folderMail = folderMail;
    }

    @Override
    protected void setupMenuItems(Inventory inventory, Player player) {
        // Add back button
        ItemStack backButton = new ItemStack(Material.ARROW);
        ItemMeta backMeta = backButton.getItemMeta();
        backMeta.setDisplayName("§7Back to Folders");
        backButton.setItemMeta(backMeta);
        inventory.setItem(4, backButton);

        // Add filler items
        for (int i = 0; i < 9; i++) {
            // The null check leaves the back button at slot 4 and fills only the rest of the top
            // row.
            if (inventory.getItem(i) == null) {
                inventory.setItem(i, FILLER_ITEM);
            }
        }

        // Navigation arrows
        ItemStack prevButton = new ItemStack(Material.ARROW);
        ItemMeta prevMeta = prevButton.getItemMeta();
        prevMeta.setDisplayName("§7Previous Page");
        prevButton.setItemMeta(prevMeta);
        inventory.setItem(45, prevButton);

        ItemStack nextButton = new ItemStack(Material.ARROW);
        ItemMeta nextMeta = nextButton.getItemMeta();
        nextMeta.setDisplayName("§7Next Page");
        nextButton.setItemMeta(nextMeta);
        inventory.setItem(53, nextButton);

        // Display mail for current page
        displayMail(inventory);

        // Page info
        updatePageInfo(inventory);
    }

    private void displayMail(Inventory inventory) {
        // Clear existing mail displays
        for (int slot : MAIL_SLOTS) {
            // Clearing all 36 slots removes the previous page's items and the empty-folder
            // barrier, so a shorter last page shows no leftovers.
            inventory.setItem(slot, null);
        }

        if (folderMail.isEmpty()) {
            ItemStack noMail = new ItemStack(Material.BARRIER);
            ItemMeta noMailMeta = noMail.getItemMeta();
            noMailMeta.setDisplayName("§7No Mail in Folder");
            noMail.setItemMeta(noMailMeta);
            // Slot 31 lies inside the mail area, so the next redraw clears it with the rest.
            inventory.setItem(31, noMail);
            return;
        }

        // For 60 mails on page index 2, start is 56 and end is min(84, 60) = 60, so four mails
        // fill slots 9 to 12.
        int startIndex = currentPage * MAIL_PER_PAGE;
        int endIndex = Math.min(startIndex + MAIL_PER_PAGE, folderMail.size());

        for (int i = startIndex, slotIndex = 0; i < endIndex && slotIndex < MAIL_SLOTS.length; i++, slotIndex++) {
            Mail mail = folderMail.get(i);
            ItemStack mailItem = createMailDisplayItem(mail);
            inventory.setItem(MAIL_SLOTS[slotIndex], mailItem);
        }

        updatePageInfo(inventory);
    }

    private ItemStack createMailDisplayItem(Mail mail) {
        // Gift mail shows as a chest; every other type shows as paper.
        Material material = (mail.getType() == MailType.GIFT) ? Material.CHEST : Material.PAPER;

        ItemStack item = new ItemStack(material);
        ItemMeta meta = item.getItemMeta();

        String readStatus = mail.isRead() ? "§a✓" : "§c✗";
        meta.setDisplayName(readStatus + " §f" + mail.getSubject());

        meta.setLore(Arrays.asList(
                "§7From: §f" + mail.getSenderName(),
                "§7Date: §f" + formatTimestamp(mail.getTimestamp()),
                "§7Attachments: §f" + (mail.getAttachments() != null ? mail.getAttachments().size() : 0),
                "",
                "§7Click to read this mail"
        ));

        item.setItemMeta(meta);
        return item;
    }

    private String formatTimestamp(long timestamp) {
        // The timestamp is read as epoch milliseconds and shown in the server's default time zone,
        // not the player's.
        LocalDateTime dateTime = LocalDateTime.ofInstant(Instant.ofEpochMilli(timestamp), ZoneId.systemDefault());
        return dateTime.format(DateTimeFormatter.ofPattern("MM/dd/yyyy HH:mm"));
    }

    private void updatePageInfo(Inventory inventory) {
        ItemStack pageInfo = new ItemStack(Material.PAPER);
        ItemMeta pageMeta = pageInfo.getItemMeta();

        if (folderMail.isEmpty()) {
            pageMeta.setDisplayName("§7Empty Folder");
        } else {
            // Rounds up: 60 mails give 60 / 28 = 2.14, so 3 pages; exactly 28 mails give 1 page.
            int totalPages = (int) Math.ceil(folderMail.size() / (double) MAIL_PER_PAGE);
            pageMeta.setDisplayName("§6Page " + (currentPage + 1) + " of " + totalPages);
            pageMeta.setLore(Arrays.asList(
                    "§7" + folderMail.size() + " mail in folder",
                    "§728 mail per page"
            ));
        }

        pageInfo.setItemMeta(pageMeta);
        inventory.setItem(49, pageInfo);
    }

    @Override
    public void handleClick(Player player, int slot, Inventory inventory) {
        // Back button
        if (slot == 4) {
            // Opens the folder list by its id; this menu's current page is not carried over.
            plugin.getMenuManager().openMenu(player, "mail_folders");
            return;
        }

        // Pagination
        if (slot == 45) { // Previous page
            // On the first page the click does nothing and nothing is redrawn.
            if (currentPage > 0) {
                currentPage--;
                displayMail(inventory);
            }
            return;
        }

        if (slot == 53) { // Next page
            int totalPages = (int) Math.ceil(folderMail.size() / (double) MAIL_PER_PAGE);
            // With an empty folder totalPages is 0, so next never advances.
            if (currentPage < totalPages - 1) {
                currentPage++;
                displayMail(inventory);
            }
            return;
        }

        // Mail click handling
        handleMailClick(slot);
    }

    private void handleMailClick(int slot) {
        // Find which mail was clicked
        int mailIndex = -1;
        for (int i = 0; i < MAIL_SLOTS.length; i++) {
            if (MAIL_SLOTS[i] == slot) {
                mailIndex = i;
                break;
            }
        }

        // Clicks outside the mail slots, such as filler or page info, or on slots past a page's
        // mail, do nothing.
        if (mailIndex >= 0 && mailIndex < MAIL_PER_PAGE) {
            // On page index 1, slot 20 is entry 11 of MAIL_SLOTS, so the mail is at index 28 + 11
            // = 39; the size check below skips empty slots on a short last page and the barrier
            // slot of an empty folder.
            int actualIndex = currentPage * MAIL_PER_PAGE + mailIndex;
            if (actualIndex < folderMail.size()) {
                Mail mail = folderMail.get(actualIndex);

                // Open mail reading menu
                MailReadingMenu readingMenu = new MailReadingMenu(plugin, mail);
                // The reading menu is registered before opening so that openMenu can find it by
                // its id.
                plugin.getMenuManager().registerMenu(player, readingMenu);
                plugin.getMenuManager().openMenu(player, readingMenu.getMenuId());
            }
        }
    }
}
