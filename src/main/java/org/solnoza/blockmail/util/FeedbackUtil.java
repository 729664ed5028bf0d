package org.solnoza.blockmail.util;

import java.util.UUID;

import org.bukkit.Bukkit;
import org.bukkit.OfflinePlayer;
import org.bukkit.Sound;
import org.bukkit.entity.Player;
import org.solnoza.blockmail.data.Mail;
import org.solnoza.blockmail.enums.GiftType;
import org.solnoza.blockmail.enums.MailType;

/**
 * Utility class for providing consistent and helpful user feedback
 * Handles success messages, error notifications, and guidance messages
 */
public class FeedbackUtil {
    
    /**
     * Send a success message to player with consistent formatting
     * @param player The player to send message to
     * @param message The success message
     */
    public static void sendSuccess(Player player, String message) {
        // Every send method returns quietly for a null or offline player, so callers need not
        // check first.
        if (player == null || !player.isOnline()) return;
        
        player.sendMessage("§a✓ " + message);
        player.playSound(player.getLocation(), Sound.ENTITY_EXPERIENCE_ORB_PICKUP, 0.5f, 1.0f);
    }
    
    /**
     * Send an error message to player with consistent formatting
     * @param player The player to send message to
     * @param message The error message
     */
    public static void sendError(Player player, String message) {
        if (player == null || !player.isOnline()) return;
        
        player.sendMessage("§c✗ " + message);
        player.playSound(player.getLocation(), Sound.ENTITY_VILLAGER_NO, 0.5f, 1.0f);
    }
    
    /**
     * Send a warning message to player with consistent formatting
     * @param player The player to send message to
     * @param message The warning message
     */
    public static void sendWarning(Player player, String message) {
        if (player == null || !player.isOnline()) return;
        
        player.sendMessage("§e⚠ " + message);
        player.playSound(player.getLocation(), Sound.BLOCK_NOTE_BLOCK_BELL, 0.5f, 0.8f);
    }
    
    /**
     * Send an informational message to player with consistent formatting
     * @param player The player to send message to
     * @param message The info message
     */
    public static void sendInfo(Player player, String message) {
        if (player == null || !player.isOnline()) return;
        
        player.sendMessage("§7ℹ " + message);
    }
    
    /**
     * Send a mail-related notification
     * @param sender The sender of the mail
     * @param recipientName The recipient's name
     * @param subject The mail subject
     */
    public static void sendMailDelivered(Player sender, String recipientName, String subject) {
        if (sender == null || !sender.isOnline()) return;
        
        sender.sendMessage("§a✓ Mail delivered to " + recipientName);
        sender.sendMessage("§7Subject: §f" + subject);
        sender.playSound(sender.getLocation(), Sound.ENTITY_PLAYER_LEVELUP, 0.3f, 1.2f);
    }
    
    /**
     * Send a mail received notification
     * @param recipient The recipient of the mail
     * @param mail The mail that was received
     */
    public static void sendMailReceived(Player recipient, Mail mail) {
        if (recipient == null || !recipient.isOnline()) return;
        
        // The name is looked up by UUID, so a sender who has gone offline or changed name is still
        // shown; an unknown UUID gives "Unknown".
        String senderName = getSenderName(mail.getSenderId());
        
        // Gift mail gets its own message and louder sound; all other mail types share the plain
        // notice.
        if (mail.getType() == MailType.GIFT) {
            sendGiftReceived(recipient, senderName, mail.getGiftType(), mail.getSubject());
        } else {
            recipient.sendMessage("§e📧 You received mail from §f" + senderName);
            recipient.sendMessage("§7Subject: §f" + mail.getSubject());
            recipient.sendMessage("§7Click here to read it: §a/mail");
            recipient.playSound(recipient.getLocation(), Sound.ENTITY_EXPERIENCE_ORB_PICKUP, 0.7f, 1.0f);
        }
    }
    
    /**
     * Send a gift received notification
     * @param recipient The recipient of the gift
     * @param senderName The sender's name
     * @param giftType The type of gift
     * @param subject The gift subject
     */
    public static void sendGiftReceived(Player recipient, String senderName, 
                                      GiftType giftType, String subject) {
        if (recipient == null || !recipient.isOnline()) return;
        
        String giftEmoji = getGiftEmoji(giftType);
        String giftMessage = getGiftMessage(giftType);
        
        recipient.sendMessage("§6" + giftEmoji + " " + giftMessage + " from §f" + senderName + " §6" + giftEmoji);
        recipient.sendMessage("§7Subject: §f" + subject);
        recipient.sendMessage("§7Open your mailbox to claim your gift!");
        recipient.playSound(recipient.getLocation(), Sound.ENTITY_PLAYER_LEVELUP, 1.0f, 1.5f);
    }
    
    /**
     * Send a mailbox full notification
     * @param player The player whose mailbox is full
     * @param currentCount Current mail count
     * @param maxCount Maximum mail count
     */
    public static void sendMailboxFull(Player player, int currentCount, int maxCount) {
        if (player == null || !player.isOnline()) return;
        
        // The wording says "getting full", so this may be sent before the limit is reached; the
        // counts are shown as given, e.g. "45/50".
        player.sendMessage("§e⚠ Your mailbox is getting full!");
        player.sendMessage("§7Current: §f" + currentCount + "§7/§f" + maxCount + " §7mails");
        player.sendMessage("§7Read some mail to make space for new messages.");
        player.playSound(player.getLocation(), Sound.BLOCK_NOTE_BLOCK_BELL, 0.5f, 0.8f);
    }
    
    /**
     * Send a rate limit warning
     * @param player The player who hit the rate limit
     * @param remainingTime Seconds until they can send again
     */
    public static void sendRateLimitWarning(Player player, int remainingTime) {
        if (player == null || !player.isOnline()) return;
        
        player.sendMessage("§e⚠ You're sending mail too quickly!");
        player.sendMessage("§7Please wait §f" + remainingTime + " §7seconds before sending more mail.");
        player.playSound(player.getLocation(), Sound.ENTITY_VILLAGER_NO, 0.5f, 1.0f);
    }
    
    /**
     * Send an economy transaction feedback
     * @param player The player involved in the transaction
     * @param amount The transaction amount
     * @param balance The new balance
     * @param success Whether the transaction was successful
     */
    public static void sendEconomyFeedback(Player player, double amount, double balance, boolean success) {
        if (player == null || !player.isOnline()) return;
        
        if (success) {
            // Amounts are rounded to two decimals for display only, e.g. 3.456 shows as $3.46.
            player.sendMessage("§a✓ Payment processed: §f$" + String.format("%.2f", amount));
            player.sendMessage("§7Remaining balance: §f$" + String.format("%.2f", balance));
            player.playSound(player.getLocation(), Sound.ENTITY_EXPERIENCE_ORB_PICKUP, 0.5f, 1.0f);
        } else {
            player.sendMessage("§c✗ Insufficient funds for mail delivery");
            player.sendMessage("§7Cost: §f$" + String.format("%.2f", amount));
            player.sendMessage("§7Your balance: §f$" + String.format("%.2f", balance));
            player.playSound(player.getLocation(), Sound.ENTITY_VILLAGER_NO, 0.5f, 1.0f);
        }
    }
    
    /**
     * Send progress feedback for long operations
     * @param player The player to notify
     * @param operation The operation being performed
     * @param current Current progress
     * @param total Total progress needed
     */
    public static void sendProgress(Player player, String operation, int current, int total) {
        if (player == null || !player.isOnline()) return;
        
        // Converts to double first so integer division does not give 0; e.g. 3 of 8 gives 37.5,
        // cut to 37. A total of 0 yields NaN or infinity, which the int cast turns into 0 or
        // Integer.MAX_VALUE.
        int percentage = (int) ((double) current / total * 100);
        String progressBar = createProgressBar(percentage);
        
        player.sendMessage("§7" + operation + ": " + progressBar + " §f" + percentage + "%");
    }
    
    /**
     * Send helpful tips and guidance to new users
     * @param player The player to send tips to
     * @param context The context for the tip
     */
    public static void sendHelp(Player player, String context) {
        if (player == null || !player.isOnline()) return;
        
        player.sendMessage("§6=== BlockMail Help: " + context + " ===");
        
        // The topic is matched without regard to case, but the header above shows it as given; any
        // other topic lists the valid ones.
        switch (context.toLowerCase()) {
            case "sending":
                player.sendMessage("§71. Right-click a mail station");
                player.sendMessage("§72. Select a recipient");
                player.sendMessage("§73. Write your message in the book");
                player.sendMessage("§74. Add items if desired");
                player.sendMessage("§75. Confirm and send!");
                break;
            case "receiving":
                player.sendMessage("§71. Set up your mailbox with §f/setmailbox");
                player.sendMessage("§72. Right-click your mailbox to check mail");
                player.sendMessage("§73. Click on mail to read it");
                player.sendMessage("§74. Claim items from the mail");
                break;
            case "commands":
                player.sendMessage("§7/setmailbox §f- Set your personal mailbox");
                player.sendMessage("§7/removemailbox §f- Remove your mailbox");
                player.sendMessage("§7/mail §f- Quick access to your mail");
                break;
            default:
                player.sendMessage("§7Available help topics: sending, receiving, commands");
                break;
        }
        
        // The footer line is 30 '=' characters, not the header's width.
        player.sendMessage("§6" + "=".repeat(30));
    }
    
    /**
     * Create a visual progress bar
     * @param percentage The completion percentage (0-100)
     * @return Formatted progress bar string
     */
    private static String createProgressBar(int percentage) {
        // Each bar is ten percent, rounded down: 37 gives 3 green bars then 7 grey. Values above
        // 100 fill all ten bars and negative ones fill none.
        int bars = percentage / 10; // 10 bars total
        StringBuilder progressBar = new StringBuilder("§a");
        
        for (int i = 0; i < 10; i++) {
            if (i < bars) {
                progressBar.append("█");
            } else {
                // Each grey bar repeats the colour code; once grey starts, no green bar follows,
                // so the repetition only changes length.
                progressBar.append("§7█");
            }
        }
        
        return progressBar.toString();
    }
    
    /**
     * Get appropriate emoji for gift type
     * @param giftType The type of gift
     * @return Emoji string for the gift type
     */
    private static String getGiftEmoji(GiftType giftType) {
        // A mail with no gift type gets the generic gift text, the same as SURPRISE and any other
        // value.
        if (giftType == null) return "🎁";
        
        switch (giftType) {
            case BIRTHDAY: return "🎂";
            case CONGRATULATIONS: return "🎉";
            case SURPRISE: return "🎁";
            default: return "🎁";
        }
    }
    
    /**
     * Get appropriate message for gift type
     * @param giftType The type of gift
     * @return Message for the gift type
     */
    private static String getGiftMessage(GiftType giftType) {
        if (giftType == null) return "You received a gift";
        
        switch (giftType) {
            case BIRTHDAY: return "Happy Birthday! You received a gift";
            case CONGRATULATIONS: return "Congratulations! You received a gift";
            case SURPRISE: return "Surprise! You received a gift";
            default: return "You received a gift";
        }
    }
    
    /**
     * Get sender name from UUID
     * @param senderId Sender UUID
     * @return Sender name or "Unknown"
     */
    private static String getSenderName(UUID senderId) {
        OfflinePlayer sender = Bukkit.getOfflinePlayer(senderId);
        return sender.getName() != null ? sender.getName() : "Unknown";
    }
}
