/*
 * Wraps a MailStorage with validation, player feedback and error reporting for sending, listing,
 * reading, claiming and deleting mail. Each public method runs inside a try block whose catch
 * passes the exception to ErrorHandler.handleError and returns a failure value, so callers get a
 * result rather than an exception. Most storage calls go through GracefulDegradation with a
 * fallback supplier, a retry count or safeDatabaseOperation; claimItems and deleteMail read the
 * mail from storage directly, so a failing read there reaches the catch block. In every method the
 * reads and checks come before any write, and the storage, handler and helper are fixed at
 * construction.
 */
package org.solnoza.blockmail.managers;

import java.util.Collections;
import java.util.List;
import java.util.UUID;
import java.util.logging.Logger;

import org.bukkit.Bukkit;
import org.bukkit.OfflinePlayer;
import org.bukkit.entity.Player;
import org.bukkit.inventory.ItemStack;
import org.solnoza.blockmail.data.Mail;
import org.solnoza.blockmail.enums.MailType;
import org.solnoza.blockmail.interfaces.MailStorage;
import org.solnoza.blockmail.util.ErrorHandler;
import org.solnoza.blockmail.util.FeedbackUtil;
import org.solnoza.blockmail.util.GracefulDegradation;
import org.solnoza.blockmail.util.ValidationUtil;

/**
 * Enhanced MailManager with comprehensive error handling and validation
 */
public class ErrorAwareMailManager {
    
    private final MailStorage storage;
    private final ErrorHandler errorHandler;
    private final GracefulDegradation gracefulDegradation;
    private final Logger logger;
    
    public ErrorAwareMailManager(MailStorage storage, ErrorHandler errorHandler, 
                               GracefulDegradation gracefulDegradation, Logger logger) {
        this.storage = storage;
        this.errorHandler = errorHandler;
        this.gracefulDegradation = gracefulDegradation;
        this.logger = logger;
    }
    
    /**
     * Send mail with comprehensive error handling
     */
    public MailDeliveryResult sendMail(Player sender, Mail mail) {
        try {
            // Validate mail before sending
            ErrorHandler.ValidationResult validation = ValidationUtil.validateMailForSending(mail);
            // A false result ends the send here, before the recipient's unread count is read from
            // storage.
            if (!errorHandler.handleValidationError(sender, validation)) {
                return MailDeliveryResult.failure("Mail validation failed");
            }
            
            // Check recipient mailbox capacity
            int unreadCount = gracefulDegradation.executeWithFallback(
                () -> storage.getUnreadCount(mail.getRecipientId()),
                () -> 0, // Fallback to 0 if storage fails
                "get unread count"
            );
            
            // The capacity check uses whatever count came back, so when the fallback supplier was
            // used the mailbox is checked as if it held 0 unread mails.
            validation = ValidationUtil.validateCanReceiveMail(mail.getRecipientId(), unreadCount);
            if (!errorHandler.handleValidationError(sender, validation)) {
                return MailDeliveryResult.failure("Recipient mailbox full");
            }
            
            // Attempt to store mail with retry logic
            boolean stored = gracefulDegradation.executeWithRetry(
                () -> {
                    storage.storeMail(mail);
                    return true;
                },
                3, // max retries
                "store mail"
            );
            
            if (!stored) {
                // No exception was caught on this path, so a new RuntimeException is built to give
                // handleDatabaseError something to report.
                errorHandler.handleDatabaseError(sender, 
                    new RuntimeException("Failed to store mail after retries"), 
                    "mail storage");
                return MailDeliveryResult.failure("Failed to store mail");
            }
            
            // Send success notification
            String recipientName = getPlayerName(mail.getRecipientId());
            FeedbackUtil.sendMailDelivered(sender, recipientName, mail.getSubject());
            
            // Notify recipient if online
            Player recipient = Bukkit.getPlayer(mail.getRecipientId());
            // Bukkit.getPlayer returns null for a player who is not online, so offline recipients
            // get no message here.
            if (recipient != null && recipient.isOnline()) {
                FeedbackUtil.sendMailReceived(recipient, mail);
            }
            
            return MailDeliveryResult.success("Mail delivered successfully");
            
        } catch (Exception e) {
            errorHandler.handleError(sender, "Failed to send mail", e, "mail sending");
            return MailDeliveryResult.failure("Unexpected error occurred");
        }
    }
    
    /**
     * Get player's mail with error handling
     */
    public List<Mail> getPlayerMail(Player player, UUID playerId, MailType type) {
        try {
            // The fallback and the catch both give an empty list, so callers cannot tell an empty
            // mailbox from a failed load.
            return gracefulDegradation.executeWithFallback(
                () -> storage.getPlayerMail(playerId, type),
                Collections::emptyList,
                "get player mail"
            );
            
        } catch (Exception e) {
            errorHandler.handleError(player, "Failed to load mail", e, "mail retrieval");
            return Collections.emptyList();
        }
    }
    
    /**
     * Mark mail as read with error handling
     */
    public boolean markAsRead(Player player, UUID playerId, String mailId) {
        try {
            Mail mail = gracefulDegradation.executeWithFallback(
                () -> storage.getMail(mailId),
                () -> null,
                "get mail by id"
            );
            
            // With a null fallback, a storage failure on the lookup ends up here with the same
            // "Mail not found" message as a missing id.
            if (mail == null) {
                FeedbackUtil.sendError(player, "Mail not found");
                return false;
            }
            
            // Ownership is checked against the playerId argument, not the player's own UUID, so
            // the caller decides which mailbox counts as the owner.
            if (!mail.getRecipientId().equals(playerId)) {
                errorHandler.handlePermissionError(player, "blockmail.read.own", "read this mail");
                return false;
            }
            
            return gracefulDegradation.safeDatabaseOperation(
                () -> {
                    // The in-memory mail is flagged before updateMail runs; the method returns
                    // whatever safeDatabaseOperation reports for the write.
                    mail.setRead(true);
                    storage.updateMail(mail);
                },
                player,
                "mark mail as read"
            );
            
        } catch (Exception e) {
            errorHandler.handleError(player, "Failed to mark mail as read", e, "mail reading");
            return false;
        }
    }
    
    /**
     * Claim items with enhanced error handling
     */
    public boolean claimItems(Player player, String mailId) {
        try {
            Mail mail = storage.getMail(mailId);
            if (mail == null) {
                FeedbackUtil.sendError(player, "Mail not found");
                return false;
            }
            
            // Unlike markAsRead and deleteMail, ownership here is taken from the player's own
            // UUID.
            if (!player.getUniqueId().equals(mail.getRecipientId())) {
                FeedbackUtil.sendError(player, "You cannot claim items from this mail");
                return false;
            }
            
            if (mail.isItemsClaimed()) {
                FeedbackUtil.sendWarning(player, "Items have already been claimed from this mail");
                return false;
            }
            
            // An empty or null attachment list counts as success without setting the claimed flag,
            // so repeated calls show this message again.
            if (mail.getAttachments() == null || mail.getAttachments().isEmpty()) {
                FeedbackUtil.sendInfo(player, "This mail has no items to claim");
                return true;
            }
            
            // Check inventory space
            if (!hasInventorySpace(player, mail.getAttachments().size())) {
                FeedbackUtil.sendError(player, "Not enough inventory space to claim items");
                FeedbackUtil.sendInfo(player, "Free up " + mail.getAttachments().size() + " slots and try again");
                return false;
            }
            
            // Mark items as claimed; items go into the inventory only once that is stored, so a
            // failed update gives nothing and the items can be claimed again.
            if (!gracefulDegradation.safeDatabaseOperation(
                () -> {
                    mail.setItemsClaimed(true);
                    storage.updateMail(mail);
                },
                player,
                "claim mail items"
            )) {
                return false;
            }
            
            // Give items to player
            for (ItemStack item : mail.getAttachments()) {
                if (item != null) {
                    player.getInventory().addItem(item);
                }
            }
            return true;
            
        } catch (Exception e) {
            errorHandler.handleError(player, "Failed to claim items", e, "item claiming");
            return false;
        }
    }
    
    /**
     * Delete mail with permission checking
     */
    public boolean deleteMail(Player player, UUID playerId, String mailId, boolean confirmed) {
        try {
            Mail mail = storage.getMail(mailId);
            if (mail == null) {
                FeedbackUtil.sendError(player, "Mail not found");
                return false;
            }
            
            if (!mail.getRecipientId().equals(playerId)) {
                errorHandler.handlePermissionError(player, "blockmail.delete.own", "delete this mail");
                return false;
            }
            
            // Confirm deletion if mail has unclaimed items
            if (!confirmed && mail.getAttachments() != null && 
                !mail.getAttachments().isEmpty() && !mail.isItemsClaimed()) {
                FeedbackUtil.sendWarning(player, "This mail has unclaimed items!");
                FeedbackUtil.sendInfo(player, "Use /mail delete " + mailId + " confirm to delete anyway");
                return false;
            }
            
            return gracefulDegradation.safeDatabaseOperation(
                () -> storage.deleteMail(mailId),
                player,
                "delete mail"
            );
            
        } catch (Exception e) {
            errorHandler.handleError(player, "Failed to delete mail", e, "mail deletion");
            return false;
        }
    }
    
    /**
     * Counts null entries in the storage contents and compares against the required number; with
     * requiredSlots of 0 this is always true.
     */
    private boolean hasInventorySpace(Player player, int requiredSlots) {
        int emptySlots = 0;
        for (ItemStack item : player.getInventory().getStorageContents()) {
            if (item == null) {
                emptySlots++;
            }
        }
        return emptySlots >= requiredSlots;
    }
    
    private String getPlayerName(UUID playerId) {
        // Uses the offline-player lookup so a name is found for players who are not online; a null
        // name becomes "Unknown".
        return gracefulDegradation.executeWithFallback(
            () -> {
                OfflinePlayer player = Bukkit.getOfflinePlayer(playerId);
                return player.getName() != null ? player.getName() : "Unknown";
            },
            () -> "Unknown",
            "get player name"
        );
    }
    
    /**
     * Result of mail delivery operation
     */
    public static class MailDeliveryResult {
        /**
         * Immutable outcome; the private constructor means instances come only from the success
         * and failure factories.
         */
        private final boolean success;
        private final String message;
        
        private MailDeliveryResult(boolean success, String message) {
            this.success = success;
            this.message = message;
        }
        
        public static MailDeliveryResult success(String message) {
            return new MailDeliveryResult(true, message);
        }
        
        public static MailDeliveryResult failure(String message) {
            return new MailDeliveryResult(false, message);
        }
        
        public boolean isSuccess() {
            return success;
        }
        
        public String getMessage() {
            return message;
        }
    }
}
