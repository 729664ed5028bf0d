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
import org.bukkit.inventory.meta.BookMeta;
import org.bukkit.inventory.meta.ItemMeta;
import org.solnoza.blockmail.BlockMail;
import org.solnoza.blockmail.data.Mail;

/**
 * Menu for reading an individual mail
 */
public class MailReadingMenu extends BaseMenu {
    private final Mail mail;
    
    public MailReadingMenu(BlockMail plugin, Mail mail) {
        // Each mail gets its own menu id from its mail id. The size of 54 gives six rows of nine
        // slots.
        super(plugin, "mail_reading_" + mail.getId(), ChatColor.BLUE + "Reading Mail", 54);
        this.mail = mail;
    }
    
    @Override
    protected void setupMenuItems(Inventory inventory, Player player) {
        // Mark as read when opened
        if (!mail.isRead()) {
            plugin.getMailManager().markAsRead(player.getUniqueId(), mail.getId());
        }
        
        // Mail header info
        displayMailInfo(inventory);
        
        // Book content
        displayBookContent(inventory);
        
        // Attachments (if any)
        displayAttachments(inventory, player);
        
        // Action buttons
        addActionButtons(inventory);
        
        // Navigation
        addNavigationButtons(inventory, true);
        addFillerItems(inventory);
    }
    
    private void displayMailInfo(Inventory inventory) {
        // Subject/Title
        ItemStack subjectItem = createMenuItem(Material.NAME_TAG,
            ChatColor.YELLOW + "Subject: " + ChatColor.WHITE + mail.getSubject(),
            ChatColor.GRAY + "Mail ID: " + mail.getId());
        inventory.setItem(4, subjectItem);
        
        // Sender info
        ItemStack senderItem = createMenuItem(Material.PLAYER_HEAD,
            ChatColor.YELLOW + "From: " + ChatColor.WHITE + mail.getSenderName(),
            ChatColor.GRAY + "Sender ID: " + mail.getSenderId().toString());
        inventory.setItem(2, senderItem);
        
        // Date/time
        SimpleDateFormat dateFormat = new SimpleDateFormat("MMM dd, yyyy 'at' HH:mm");
        ItemStack dateItem = createMenuItem(Material.CLOCK,
            ChatColor.YELLOW + "Date: " + ChatColor.WHITE + dateFormat.format(new Date(mail.getTimestamp())),
            mail.isGift() && mail.getGiftType() != null ? 
                ChatColor.LIGHT_PURPLE + "Gift Type: " + mail.getGiftType().getDisplayName() :
                "");
        inventory.setItem(6, dateItem);
    }
    
    private void displayBookContent(Inventory inventory) {
        if (mail.getBookContent() != null) {
            // The book is cloned so the reading instructions stay on the displayed item.
            // handleBookClick later gives out a fresh clone without them.
            ItemStack bookDisplay = mail.getBookContent().clone();
            
            // Add reading instructions to the book's lore
            if (bookDisplay.getItemMeta() instanceof BookMeta) {
                BookMeta bookMeta = (BookMeta) bookDisplay.getItemMeta();
                List<String> lore = new ArrayList<>();
                lore.add("");
                lore.add(ChatColor.YELLOW + "Click to read the full message");
                lore.add(ChatColor.GRAY + "This will open the book interface");
                bookMeta.setLore(lore);
                bookDisplay.setItemMeta(bookMeta);
            }
            
            inventory.setItem(22, bookDisplay);
        } else {
            ItemStack noContentItem = createMenuItem(Material.BARRIER,
                ChatColor.RED + "No Message Content",
                ChatColor.GRAY + "This mail doesn't contain a written message");
            inventory.setItem(22, noContentItem);
        }
    }
    
    private void displayAttachments(Inventory inventory, Player player) {
        List<ItemStack> attachments = mail.getAttachments();
        
        // With no attachments, only the chest indicator is placed in slot 31, and the attachment
        // loop is skipped.
        if (attachments.isEmpty()) {
            // Show no attachments indicator
            ItemStack noAttachmentsItem = createMenuItem(Material.CHEST,
                ChatColor.GRAY + "No Attachments",
                ChatColor.DARK_GRAY + "This mail doesn't contain any items");
            inventory.setItem(31, noAttachmentsItem);
            return;
        }
        
        // Display attachments in two rows
        int[] attachmentSlots = {28, 29, 30, 31, 32, 33, 34, 37, 38, 39, 40, 41, 42, 43};
        
        // With more items than slots the last slot holds the indicator below, so 16 attachments
        // show 13 items and "+3 more items".
        for (int i = 0; i < shownAttachments(attachments.size()); i++) {
            // The attachment is cloned so the added lore goes only on the displayed copy. The
            // stored attachment handed out on claim keeps its own lore.
            ItemStack attachment = attachments.get(i).clone();
            
            // Add claim instruction to lore
            List<String> lore = attachment.getItemMeta() != null && attachment.getItemMeta().getLore() != null ? 
                new ArrayList<>(attachment.getItemMeta().getLore()) : new ArrayList<>();
            
            lore.add("");
            if (!mail.areItemsClaimed()) {
                lore.add(ChatColor.GREEN + "Click to claim this item");
            } else {
                lore.add(ChatColor.GRAY + "Already claimed");
            }
            
            // Items whose meta is null never get the claim line, since there is nowhere to store
            // lore.
            if (attachment.getItemMeta() != null) {
                ItemMeta meta = attachment.getItemMeta();
                meta.setLore(lore);
                attachment.setItemMeta(meta);
            }
            
            inventory.setItem(attachmentSlots[i], attachment);
        }
        
        // Show "more items" indicator if there are more than we can display
        if (attachments.size() > attachmentSlots.length) {
            ItemStack moreItemsIndicator = createMenuItem(Material.CHEST,
                ChatColor.YELLOW + "+" + (attachments.size() - shownAttachments(attachments.size())) + " more items",
                ChatColor.GRAY + "Use 'Claim All Items' to get everything");
            // The indicator goes in slot 43, the last attachment slot, which the loop left free.
            inventory.setItem(43, moreItemsIndicator);
        }
    }
    
    /**
     * How many attachments fit on screen: all 14 slots, or 13 beside the "more items" indicator
     */
    private int shownAttachments(int count) {
        return count > 14 ? 13 : count;
    }
    
    private void addActionButtons(Inventory inventory) {
        // Claim all items button (if has attachments and not claimed)
        if (mail.hasAttachments() && !mail.areItemsClaimed()) {
            ItemStack claimAllButton = createMenuItem(Material.HOPPER,
                ChatColor.GREEN + "Claim All Items",
                ChatColor.GRAY + "Add all attached items to your inventory",
                ChatColor.YELLOW + "This will archive the mail automatically");
            inventory.setItem(48, claimAllButton);
        }
        
        // Archive button (if no attachments or already claimed)
        if (!mail.hasAttachments() || mail.areItemsClaimed()) {
            ItemStack archiveButton = createMenuItem(Material.ENDER_CHEST,
                ChatColor.BLUE + "Archive Mail",
                ChatColor.GRAY + "Move this mail to your archive",
                ChatColor.YELLOW + "You can still read it later");
            inventory.setItem(49, archiveButton);
        }
        
        // Delete button (always available)
        ItemStack deleteButton = createMenuItem(Material.LAVA_BUCKET,
            ChatColor.RED + "Delete Mail",
            ChatColor.GRAY + "Permanently delete this mail",
            ChatColor.DARK_RED + "This action cannot be undone!");
        inventory.setItem(50, deleteButton);
    }
    
    @Override
    public void handleClick(Player player, int slot, Inventory inventory) {
        // Navigation slots are handled first and stop here, so they never reach the switch below.
        if (handleNavigationClick(player, slot)) return;
        
        // These case slots must match the setItem slots used for the book and the action buttons.
        switch (slot) {
            case 22: // Book content
                handleBookClick(player);
                break;
            case 48: // Claim all items
                handleClaimAllItems(player);
                break;
            case 49: // Archive mail
                handleArchiveMail(player);
                break;
            case 50: // Delete mail
                handleDeleteMail(player);
                break;
            // Every other slot, including fillers, goes to the attachment handler, which reports
            // an error for any click once the items are claimed.
            default:
                // Check if clicked on an attachment
                handleAttachmentClick(player, slot);
                break;
        }
    }
    
    private void handleBookClick(Player player) {
        if (mail.getBookContent() != null) {
            // Give the book to player to read
            ItemStack bookCopy = mail.getBookContent().clone();
            
            // Add to their inventory for reading
            if (player.getInventory().firstEmpty() != -1) {
                player.getInventory().addItem(bookCopy);
                sendMessage(player, "Book added to your inventory to read");
            } else {
                player.getWorld().dropItem(player.getLocation(), bookCopy);
                sendMessage(player, "Book dropped at your feet (inventory full)");
            }
        }
    }
    
    private void handleClaimAllItems(Player player) {
        if (mail.hasAttachments() && !mail.areItemsClaimed()) {
            // Marked claimed before any item is given, so a failed update gives nothing
            plugin.getMailManager().markItemsClaimed(player.getUniqueId(), mail.getId());
            
            // Give all items to player
            List<ItemStack> attachments = mail.getAttachments();
            List<ItemStack> unclaimedItems = new ArrayList<>();
            
            for (ItemStack item : attachments) {
                // Each item is checked separately, so items handed out while a slot is free go to
                // the inventory. The rest are collected and dropped at the player's location.
                if (player.getInventory().firstEmpty() != -1) {
                    player.getInventory().addItem(item);
                } else {
                    unclaimedItems.add(item);
                }
            }
            
            // Drop any items that couldn't fit in inventory
            if (!unclaimedItems.isEmpty()) {
                for (ItemStack item : unclaimedItems) {
                    player.getWorld().dropItem(player.getLocation(), item);
                }
                sendMessage(player, "Some items dropped at your feet (inventory full)");
            }
            
            // Archive
            plugin.getMailManager().archiveMail(player.getUniqueId(), mail.getId());
            
            sendMessage(player, "All items claimed! Mail has been archived.");
            returnToMailList(player);
        } else {
            sendErrorMessage(player, "No items to claim");
        }
    }
    
    private void handleAttachmentClick(Player player, int slot) {
        if (mail.areItemsClaimed()) {
            sendErrorMessage(player, "Items have already been claimed");
            return;
        }
        
        // Calculate which attachment was clicked
        int[] attachmentSlots = {28, 29, 30, 31, 32, 33, 34, 37, 38, 39, 40, 41, 42, 43};
        int attachmentIndex = -1;
        
        for (int i = 0; i < attachmentSlots.length; i++) {
            if (attachmentSlots[i] == slot) {
                attachmentIndex = i;
                break;
            }
        }
        
        // A slot not found in the array leaves the index at -1. An attachment slot beyond the items
        // shown is also ignored, so fillers, empty slots and the indicator give nothing.
        if (attachmentIndex >= 0 && attachmentIndex < shownAttachments(mail.getAttachments().size())) {
            ItemStack attachment = mail.getAttachments().get(attachmentIndex);
            
            // Only this item leaves the mail, before it is given; the others stay claimable
            plugin.getMailManager().claimAttachment(player.getUniqueId(), mail.getId(), attachmentIndex);
            
            // Give item to player
            if (player.getInventory().firstEmpty() != -1) {
                player.getInventory().addItem(attachment);
                sendMessage(player, "Item claimed: " + attachment.getType().name());
            } else {
                player.getWorld().dropItem(player.getLocation(), attachment);
                sendMessage(player, "Item dropped at your feet (inventory full)");
            }
            
            returnToMailList(player);
        }
    }
    
    private void handleArchiveMail(Player player) {
        plugin.getMailManager().archiveMail(player.getUniqueId(), mail.getId());
        sendMessage(player, "Mail archived successfully");
        returnToMailList(player);
    }
    
    private void handleDeleteMail(Player player) {
        plugin.getMailManager().deleteMail(player.getUniqueId(), mail.getId());
        sendMessage(player, "Mail deleted permanently");
        returnToMailList(player);
    }
    
    private void returnToMailList(Player player) {
        // Return to appropriate mail list based on mail type
        String targetMenu = mail.isGift() ? "gift_mail_list" : "mail_list_normal";
        navigateToMenu(player, targetMenu);
    }
    
    @Override
    protected void handleBackButton(Player player) {
        // The back button uses the same target as the other actions instead of a generic previous
        // menu.
        returnToMailList(player);
    }
}
