package org.solnoza.blockmail.util;

import java.util.List;
import java.util.UUID;
import java.util.regex.Pattern;

import org.bukkit.Bukkit;
import org.bukkit.OfflinePlayer;
import org.bukkit.entity.Player;
import org.bukkit.inventory.ItemStack;
import org.solnoza.blockmail.data.Mail;
import org.solnoza.blockmail.util.ErrorHandler.ValidationResult;

/**
 * Utility class for validating various BlockMail operations
 * 
 * This class provides validation methods for station names, mail content,
 * and other user inputs to ensure data integrity and provide helpful
 * error messages to users.
 */
public class ValidationUtil {
    
    // Regex for valid station names (alphanumeric, underscore, hyphen, 1-32 characters)
    private static final Pattern VALID_STATION_NAME = Pattern.compile("^[a-zA-Z0-9_-]{1,32}$");
    
    // Maximum lengths
    private static final int MAX_STATION_NAME_LENGTH = 32;
    private static final int MAX_SUBJECT_LENGTH = 100;
    private static final int MAX_ATTACHMENTS = 16;
    private static final int MAX_MAIL_PER_PLAYER = 100;
    
    /**
     * Validates a station name
     * @param name The station name to validate
     * @return ValidationResult indicating if the name is valid
     */
    public static ValidationResult validateStationName(String name) {
        // A name of only spaces is refused here as empty, whereas " a" reaches the pattern and
        // fails there as invalid characters.
        if (name == null || name.trim().isEmpty()) {
            return ValidationResult.invalid("Station name cannot be empty", 
                "Use letters, numbers, underscores, and hyphens only");
        }
        
        if (name.length() > MAX_STATION_NAME_LENGTH) {
            return ValidationResult.invalid("Station name too long (max " + MAX_STATION_NAME_LENGTH + " characters)", 
                "Try a shorter name like 'MainStation' or 'Hub'");
        }
        
        // The pattern rejects spaces and any non-ASCII letter. Because it already enforces 1-32
        // characters, the length check above only exists to give a clearer message.
        if (!VALID_STATION_NAME.matcher(name).matches()) {
            return ValidationResult.invalid("Station name contains invalid characters", 
                "Use only letters, numbers, underscores (_), and hyphens (-)");
        }
        
        return ValidationResult.valid();
    }
    
    /**
     * Validates a mail recipient
     * @param senderId UUID of the sender
     * @param recipientId UUID of the recipient
     * @return ValidationResult indicating if the recipient is valid
     */
    public static ValidationResult validateRecipient(UUID senderId, UUID recipientId) {
        if (recipientId == null) {
            return ValidationResult.invalid("Recipient cannot be null");
        }
        
        // senderId must not be null, or this throws. Recipient null is checked first so that it
        // gets its own message.
        if (senderId.equals(recipientId)) {
            return ValidationResult.invalid("Cannot send mail to yourself", 
                "Select a different player from the recipient list");
        }
        
        // This counts both players who have joined before and players online now. A UUID that has
        // never joined is rejected even if it belongs to a real account.
        OfflinePlayer recipient = Bukkit.getOfflinePlayer(recipientId);
        if (!recipient.hasPlayedBefore() && !recipient.isOnline()) {
            return ValidationResult.invalid("Recipient has never played on this server", 
                "Make sure the player name is spelled correctly");
        }
        
        return ValidationResult.valid();
    }
    
    /**
     * Validates a mail subject
     * @param subject The subject line
     * @return ValidationResult indicating if the subject is valid
     */
    public static ValidationResult validateSubject(String subject) {
        if (subject == null || subject.trim().isEmpty()) {
            return ValidationResult.invalid("Mail subject cannot be empty", 
                "Add a title to help the recipient understand your message");
        }
        
        // Length counts UTF-16 chars including surrounding spaces, so a padded subject can exceed
        // 100 even if its trimmed text would not.
        if (subject.length() > MAX_SUBJECT_LENGTH) {
            return ValidationResult.invalid("Subject too long (max " + MAX_SUBJECT_LENGTH + " characters)", 
                "Try a shorter, more concise subject line");
        }
        
        // Check for potentially inappropriate content
        if (containsInappropriateContent(subject)) {
            return ValidationResult.invalid("Subject contains inappropriate content", 
                "Please use appropriate language in your mail");
        }
        
        return ValidationResult.valid();
    }
    
    /**
     * Validates mail content (Book and Attachments)
     * @param bookContent The book item
     * @param attachments The list of attached items
     * @return ValidationResult indicating if the content is valid
     */
    public static ValidationResult validateMailContent(ItemStack bookContent, List<ItemStack> attachments) {
        // Only presence of a book item is checked; its pages can be empty and still count as
        // content. A null book with an empty attachment list fails, and so does a null book with a
        // null list.
        boolean hasContent = bookContent != null;
        // Only checks whether a book item exists, not what it contains.
        
        boolean hasAttachments = attachments != null && !attachments.isEmpty();
        
        if (!hasContent && !hasAttachments) {
             return ValidationResult.invalid("Mail must have either a message or attachments",
                "Write a message in the book or attach some items");
        }
        
        return ValidationResult.valid();
    }
    
    /**
     * Validates mail attachments
     * @param attachments List of attachment items
     * @return ValidationResult indicating if the attachments are valid
     */
    public static ValidationResult validateAttachments(List<ItemStack> attachments) {
        if (attachments == null) {
            return ValidationResult.valid();
        }
        
        if (attachments.size() > MAX_ATTACHMENTS) {
            return ValidationResult.invalid("Too many attachments (max " + MAX_ATTACHMENTS + ")", 
                "Remove some items or send multiple mails");
        }
        
        for (ItemStack item : attachments) {
            // Null slots are skipped, so a list of 16 nulls passes both this loop and the size
            // check above.
            if (item != null && isIllegalItem(item)) {
                return ValidationResult.invalid("Cannot attach illegal item: " + item.getType().name(), 
                    "Some items cannot be sent through mail for security reasons");
            }
        }
        
        return ValidationResult.valid();
    }
    
    /**
     * Validates if a player can receive more mail
     * @param playerId UUID of the recipient
     * @param currentUnreadCount Number of unread mails
     * @return ValidationResult indicating if the player can receive mail
     */
    public static ValidationResult validateCanReceiveMail(UUID playerId, int currentUnreadCount) {
        // A recipient holding exactly MAX_MAIL_PER_PLAYER unread mails is already refused, so at
        // most that many can accumulate.
        if (currentUnreadCount >= MAX_MAIL_PER_PLAYER) {
            return ValidationResult.invalid("Recipient's mailbox is full", 
                "Ask them to read some mail first, or try again later");
        }
        
        return ValidationResult.valid();
    }
    
    /**
     * Validates player permissions for an action
     * @param player The player
     * @param permission The required permission
     * @param action The action being performed
     * @return ValidationResult indicating if the player has permission
     */
    public static ValidationResult validatePermission(Player player, String permission, String action) {
        if (player == null) {
            return ValidationResult.invalid("Player not found");
        }
        
        // Bukkit grants any permission node to operators by default unless it is registered
        // otherwise, so ops usually pass this check.
        if (!player.hasPermission(permission)) {
            return ValidationResult.invalid("You don't have permission to " + action, 
                "Contact an administrator if you think this is an error");
        }
        
        return ValidationResult.valid();
    }
    
    /**
     * Validates mail data for completion
     * @param mail The mail to validate
     * @return ValidationResult indicating if the mail is ready to send
     */
    public static ValidationResult validateMailForSending(Mail mail) {
        // Checks run in this fixed order and only the first failure is returned. The player sees
        // one problem at a time, starting with the recipient.
        ValidationResult recipientResult = validateRecipient(mail.getSenderId(), mail.getRecipientId());
        if (!recipientResult.isValid()) {
            return recipientResult;
        }
        
        ValidationResult subjectResult = validateSubject(mail.getSubject());
        if (!subjectResult.isValid()) {
            return subjectResult;
        }
        
        // Content runs before the attachment limits. An empty mail therefore reports "no content"
        // rather than an attachment problem.
        ValidationResult contentResult = validateMailContent(mail.getBookContent(), mail.getAttachments());
        if (!contentResult.isValid()) {
            return contentResult;
        }
        
        // getAttachments is read a second time. It must return the same list each call for the
        // content check and this check to agree.
        ValidationResult attachmentResult = validateAttachments(mail.getAttachments());
        if (!attachmentResult.isValid()) {
            return attachmentResult;
        }
        
        return ValidationResult.valid();
    }
    
    /**
     * Validates rate limiting for mail sending
     * @param playerId UUID of the sender
     * @param sentInPeriod Number of mails sent in the current period
     * @param maxPerPeriod Maximum allowed mails per period
     * @param periodMinutes Period length in minutes
     * @return ValidationResult indicating if the player can send more mail
     */
    public static ValidationResult validateRateLimit(UUID playerId, int sentInPeriod, int maxPerPeriod, int periodMinutes) {
        // Reaching the maximum blocks the send, so with maxPerPeriod 5, the sixth mail is refused
        // after five sends. With maxPerPeriod 0 or less, every send is refused.
        if (sentInPeriod >= maxPerPeriod) {
            return ValidationResult.invalid("You're sending mail too quickly", 
                "Wait " + periodMinutes + " minutes before sending more mail");
        }
        
        return ValidationResult.valid();
    }
    
    /**
     * Checks for potentially inappropriate content
     * @param content Text content to check
     * @return true if content appears inappropriate
     */
    private static boolean containsInappropriateContent(String content) {
        if (content == null) {
            return false;
        }
        
        // Basic content filtering
        String lowerContent = content.toLowerCase();
        
        // Check for obvious spam or inappropriate patterns
        String[] inappropriateWords = {"spam", "hack", "cheat", "grief"};
        
        for (String word : inappropriateWords) {
            // This is a substring match on the lowercased text, so any word containing a listed
            // term is rejected too. For example, "Spam" and "hacksaw" both fail.
            if (lowerContent.contains(word)) {
                return true;
            }
        }
        
        return false;
    }
    
    /**
     * Checks if an item is illegal to send through mail
     * @param item The item to check
     * @return true if the item is illegal
     */
    private static boolean isIllegalItem(ItemStack item) {
        if (item == null) {
            return false;
        }
        
        // Check for items that shouldn't be sent through mail
        switch (item.getType()) {
            // A stack of any of these types is refused whatever its amount or metadata. Every
            // other material is allowed.
            case BEDROCK:
            case COMMAND_BLOCK:
            case CHAIN_COMMAND_BLOCK:
            case REPEATING_COMMAND_BLOCK:
            case STRUCTURE_BLOCK:
            case JIGSAW:
            case BARRIER:
                return true;
            default:
                return false;
        }
    }
}
