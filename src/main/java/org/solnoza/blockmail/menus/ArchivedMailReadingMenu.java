/*
 * Shows one archived mail in a 54-slot chest menu: sender, subject and date on the top row, the
 * book in the centre, and copies of up to fourteen attachments in two rows. Each click first goes
 * to the base menu's navigation handling. The only other slot that responds gives the player a
 * copy of the book. Back leads to the gift archive or the normal archive, depending on the mail's
 * kind.
 */
package org.solnoza.blockmail.menus;

import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.List;

import org.bukkit.ChatColor;
import org.bukkit.Material;
import org.bukkit.entity.Player;
import org.bukkit.inventory.Inventory;
import org.bukkit.inventory.ItemStack;
import org.solnoza.blockmail.BlockMail;
import org.solnoza.blockmail.data.Mail;

/**
 * Read-only view of one archived mail; back returns to the archive it came from
 */
public class ArchivedMailReadingMenu extends BaseMenu {
    /**
     * These are two rows of seven slots that leave the edge columns of the fourth and fifth rows
     * free; attachments past the fourteenth are not shown.
     */
    private static final int[] ATTACHMENT_SLOTS = {28, 29, 30, 31, 32, 33, 34, 37, 38, 39, 40, 41, 42, 43};
    private final Mail mail;

    public ArchivedMailReadingMenu(BlockMail plugin, Mail mail) {
        // The menu id contains the mail id, so each archived mail gets its own menu id.
        super(plugin, "archived_mail_" + mail.getId(), ChatColor.DARK_BLUE + "Archived Mail", 54);
        this.mail = mail;
    }

    @Override
    protected void setupMenuItems(Inventory inventory, Player player) {
        SimpleDateFormat dateFormat = new SimpleDateFormat("MMM dd, yyyy 'at' HH:mm");
        inventory.setItem(2, createMenuItem(Material.PLAYER_HEAD,
            ChatColor.YELLOW + "From: " + ChatColor.WHITE + mail.getSenderName()));
        inventory.setItem(4, createMenuItem(Material.NAME_TAG,
            ChatColor.YELLOW + "Subject: " + ChatColor.WHITE + mail.getSubject(),
            ChatColor.BLUE + "\u25cf Archived (read-only)"));
        inventory.setItem(6, createMenuItem(Material.CLOCK,
            ChatColor.YELLOW + "Date: " + ChatColor.WHITE + dateFormat.format(new Date(mail.getTimestamp()))));

        if (mail.getBookContent() != null) {
            // Items are cloned so the menu shows copies, and a change to a shown item does not
            // reach the stored mail.
            inventory.setItem(22, mail.getBookContent().clone());
        } else {
            inventory.setItem(22, createMenuItem(Material.BARRIER, ChatColor.RED + "No Message Content"));
        }

        List<ItemStack> attachments = mail.getAttachments();
        for (int i = 0; i < Math.min(attachments.size(), ATTACHMENT_SLOTS.length); i++) {
            inventory.setItem(ATTACHMENT_SLOTS[i], attachments.get(i).clone());
        }

        // The navigation buttons are placed before the filler, because the filler only fills slots
        // that are still empty.
        addNavigationButtons(inventory, true);
        addFillerItems(inventory);
    }

    @Override
    public void handleClick(Player player, int slot, Inventory inventory) {
        if (handleNavigationClick(player, slot)) {
            return;
        }
        // The book can be taken as a copy to read; nothing else changes the archived mail
        if (slot == 22 && mail.getBookContent() != null) {
            player.getInventory().addItem(mail.getBookContent().clone());
            sendMessage(player, "Book added to your inventory to read");
        }
    }

    @Override
    protected void handleBackButton(Player player) {
        navigateToMenu(player, mail.isGift() ? "gift_archive" : "mail_archive_normal");
    }
}
