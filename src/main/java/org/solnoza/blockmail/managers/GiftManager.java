/*
 * Builds and sends themed gift mail and renders gift mail for display. sendGift prefixes the
 * subject, wraps it in a new Mail of type GIFT with a random UUID id, passes it to
 * MailManager.sendMail and logs only on success. The display helpers map each GiftType through
 * parallel switch statements to a color, a bracketed tag, a subject prefix and description lines,
 * and isGiftMail guards the formatters that read the gift type. The tag and prefix tables differ
 * for SURPRISE and BIRTHDAY, so a birthday subject sent as "[BIRTHDAY] Hi" shows in archive format
 * as "[BDAY] [BIRTHDAY] Hi".
 */
package org.solnoza.blockmail.managers;

import java.util.ArrayList;
import java.util.List;
import java.util.UUID;

import org.bukkit.ChatColor;
import org.bukkit.Material;
import org.bukkit.inventory.ItemStack;
import org.bukkit.inventory.meta.ItemMeta;
import org.solnoza.blockmail.BlockMail;
import org.solnoza.blockmail.data.Mail;
import org.solnoza.blockmail.enums.GiftType;
import org.solnoza.blockmail.enums.MailType;

/**
 * Manages gift-related mail operations and formatting
 */
public class GiftManager {
    
    private final BlockMail plugin;
    private final MailManager mailManager;
    
    public GiftManager(BlockMail plugin, MailManager mailManager) {
        this.plugin = plugin;
        this.mailManager = mailManager;
    }
    
    /**
     * Send a gift mail with special formatting
     */
    public MailManager.MailDeliveryResult sendGift(UUID senderId, UUID recipientId, String subject, 
                        ItemStack bookContent, List<ItemStack> attachments, GiftType giftType) {
        
        // Format gift subject with theme-appropriate prefix
        String giftSubject = formatGiftSubject(subject, giftType);
        
        // Create gift mail
        String mailId = UUID.randomUUID().toString();
        // The prefixed subject is what gets stored, so every later display of this mail already
        // carries the theme prefix.
        Mail giftMail = new Mail(
            mailId,
            senderId,
            recipientId,
            giftSubject,
            bookContent,
            attachments,
            MailType.GIFT,
            giftType
        );
        
        // Send through normal mail system
        MailManager.MailDeliveryResult result = mailManager.sendMail(giftMail);
        
        // The result is returned whether or not delivery succeeded; only the log line depends on
        // it.
        if (result.isSuccess()) {
            plugin.getLogger().info("Gift mail sent from " + senderId + " to " + recipientId + 
                                   " with type " + giftType.name());
        }
        return result;
    }
    
    /**
     * Create a themed gift mail icon
     */
    public ItemStack createGiftIcon(GiftType giftType, Mail mail) {
        // The item's material comes from the gift type, so each theme has its own icon.
        ItemStack icon = new ItemStack(giftType.getIcon());
        ItemMeta meta = icon.getItemMeta();
        
        // When the item has no meta, the bare item is returned with no name or lore.
        if (meta != null) {
            // Set themed display name
            meta.setDisplayName(getGiftThemeColor(giftType) + "\u2728 " + giftType.getDisplayName() + " Gift");
            
            // Create themed lore
            List<String> lore = new ArrayList<>();
            // Lore order is sender, subject, blank, two theme lines, blank, read state, attachment
            // state, blank, click hint.
            lore.add(ChatColor.GRAY + "From: " + ChatColor.WHITE + 
                    (mail.getSenderName() != null ? mail.getSenderName() : "Unknown"));
            lore.add(ChatColor.GRAY + "Subject: " + ChatColor.WHITE + mail.getSubject());
            lore.add("");
            lore.addAll(getGiftThemeDescription(giftType));
            lore.add("");
            
            // Add status information
            if (mail.isRead()) {
                lore.add(ChatColor.GREEN + "\u2713 Read");
            } else {
                lore.add(ChatColor.YELLOW + "\u25cf Unread");
            }
            
            if (mail.hasAttachments()) {
                // Claimed attachments show a grey note; unclaimed ones show their count, for
                // example "+ 3 items attached".
                if (mail.areItemsClaimed()) {
                    lore.add(ChatColor.GRAY + "- Items claimed");
                } else {
                    lore.add(ChatColor.GOLD + "+ " + mail.getAttachments().size() + " items attached");
                }
            }
            
            lore.add("");
            lore.add(ChatColor.LIGHT_PURPLE + "Click to open gift!");
            
            meta.setLore(lore);
            icon.setItemMeta(meta);
        }
        
        return icon;
    }
    
    /**
     * Format gift subject with theme-appropriate prefix
     */
    public String formatGiftSubject(String originalSubject, GiftType giftType) {
        // For example, "Hi" with BIRTHDAY gives "[BIRTHDAY] Hi"; a null subject becomes
        // "[BIRTHDAY] null" by string concatenation, and a null gift type throws
        // NullPointerException in the switch.
        String prefix = getGiftPrefix(giftType);
        return prefix + " " + originalSubject;
    }
    
    /**
     * Get visual indicators for gift display
     */
    public List<String> getGiftVisualIndicators(GiftType giftType) {
        List<String> indicators = new ArrayList<>();
        
        // There is no default branch, so a gift type not named below yields an empty list.
        switch (giftType) {
            case SURPRISE:
                indicators.add(ChatColor.YELLOW + "* Surprise Gift");
                indicators.add(ChatColor.GOLD + "Someone has a surprise for you!");
                break;
            case BIRTHDAY:
                indicators.add(ChatColor.GOLD + "* Birthday Gift");
                indicators.add(ChatColor.YELLOW + "Happy Birthday!");
                break;
            case CONGRATULATIONS:
                indicators.add(ChatColor.GREEN + "* Congratulations Gift");
                indicators.add(ChatColor.AQUA + "Celebrating your achievement!");
                break;
            case HOLIDAY:
                indicators.add(ChatColor.RED + "* Holiday Gift");
                indicators.add(ChatColor.GREEN + "Season's greetings!");
                break;
            case THANK_YOU:
                indicators.add(ChatColor.AQUA + "* Thank You Gift");
                indicators.add(ChatColor.YELLOW + "A token of appreciation!");
                break;
        }
        
        return indicators;
    }
    
    /**
     * Check if mail is a gift type
     */
    public boolean isGiftMail(Mail mail) {
        // Both conditions must hold, which keeps the formatters below from switching on a null
        // gift type.
        return mail.getType() == MailType.GIFT && mail.getGiftType() != null;
    }
    
    /**
     * Get gift notification format
     */
    public String getGiftNotificationFormat(Mail mail) {
        // Callers receive null for non-gift mail and must check for it before sending the text.
        if (!isGiftMail(mail)) {
            return null;
        }
        
        GiftType giftType = mail.getGiftType();
        ChatColor themeColor = getGiftThemeColor(giftType);
        String tag = getGiftTag(giftType);
        
        // For a BIRTHDAY gift with no sender name this reads "[BDAY] Gift from Unknown: " followed
        // by the subject, with gold around the tag and white for name and subject.
        return themeColor + tag + " Gift from " + ChatColor.WHITE + 
               (mail.getSenderName() != null ? mail.getSenderName() : "Unknown") + 
               themeColor + ": " + ChatColor.WHITE + mail.getSubject();
    }
    
    /**
     * Get theme color from gift type
     */
    public ChatColor getGiftThemeColor(GiftType giftType) {
        switch (giftType) {
            case SURPRISE: return ChatColor.YELLOW;
            case BIRTHDAY: return ChatColor.GOLD;
            case CONGRATULATIONS: return ChatColor.GREEN;
            case HOLIDAY: return ChatColor.RED;
            case THANK_YOU: return ChatColor.AQUA;
            // Any type not listed gets light purple.
            default: return ChatColor.LIGHT_PURPLE;
        }
    }
    
    /**
     * Get bracketed tag for gift type
     */
    private String getGiftTag(GiftType giftType) {
        switch (giftType) {
            case SURPRISE: return "[GIFT]";
            case BIRTHDAY: return "[BDAY]";
            case CONGRATULATIONS: return "[CONGRATS]";
            case HOLIDAY: return "[HOLIDAY]";
            case THANK_YOU: return "[THANKS]";
            // SURPRISE shares the generic "[GIFT]" tag with the default branch.
            default: return "[GIFT]";
        }
    }
    
    /**
     * Get gift type prefix for subject formatting
     */
    private String getGiftPrefix(GiftType giftType) {
        switch (giftType) {
            case SURPRISE: return "[SURPRISE]";
            case BIRTHDAY: return "[BIRTHDAY]";
            case CONGRATULATIONS: return "[CONGRATS]";
            case HOLIDAY: return "[HOLIDAY]";
            case THANK_YOU: return "[THANKS]";
            // These differ from the tags above for SURPRISE and BIRTHDAY, so subject prefix and
            // tag do not always match.
            default: return "[GIFT]";
        }
    }
    
    /**
     * Get themed description for gift type
     */
    private List<String> getGiftThemeDescription(GiftType giftType) {
        List<String> description = new ArrayList<>();
        ChatColor themeColor = getGiftThemeColor(giftType);
        
        // As in getGiftVisualIndicators, a type not listed gets an empty description, and the
        // first line uses the theme color while the second is grey.
        switch (giftType) {
            case SURPRISE:
                description.add(themeColor + "A delightful surprise awaits!");
                description.add(ChatColor.GRAY + "Someone thought of you <3");
                break;
            case BIRTHDAY:
                description.add(themeColor + "Birthday wishes and celebration!");
                description.add(ChatColor.GRAY + "Hope your day is wonderful!");
                break;
            case CONGRATULATIONS:
                description.add(themeColor + "Celebrating your achievement!");
                description.add(ChatColor.GRAY + "Well done! You deserve this!");
                break;
            case HOLIDAY:
                description.add(themeColor + "Holiday cheer and warm wishes!");
                description.add(ChatColor.GRAY + "Season's greetings!");
                break;
            case THANK_YOU:
                description.add(themeColor + "A heartfelt token of gratitude!");
                description.add(ChatColor.GRAY + "Your kindness is appreciated!");
                break;
        }
        
        return description;
    }
    

    
    /**
     * Enhance gift book content with themed styling
     */
    public ItemStack enhanceGiftBook(ItemStack bookContent, GiftType giftType) {
        if (bookContent == null || bookContent.getType() != Material.WRITTEN_BOOK) {
            return bookContent;
        }
        
        // Written books are currently returned unchanged
        return bookContent;
    }
    
    /**
     * Get gift archive format with enhanced visuals
     */
    public String getGiftArchiveFormat(Mail mail) {
        // Non-gift mail gets the bare subject with no tag or color.
        if (!isGiftMail(mail)) {
            return mail.getSubject();
        }
        
        GiftType giftType = mail.getGiftType();
        String tag = getGiftTag(giftType);
        
        // For a BIRTHDAY gift with subject "[BIRTHDAY] Hi" this gives "[BDAY] [BIRTHDAY] Hi"
        // followed by the type's display name in grey parentheses.
        return tag + " " + mail.getSubject() + ChatColor.GRAY + " (" + giftType.getDisplayName() + ")";
    }
}
