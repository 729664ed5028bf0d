package org.solnoza.blockmail.managers;

import java.util.ArrayList;
import java.util.List;
import java.util.UUID;
import java.util.logging.Logger;

import org.bukkit.Bukkit;
import org.bukkit.Location;
import org.bukkit.Material;
import org.bukkit.OfflinePlayer;
import org.solnoza.blockmail.data.Mail;
import org.solnoza.blockmail.enums.MailType;
import org.solnoza.blockmail.interfaces.MailStorage;

/**
 * Central manager for all mail operations
 * Handles sending, receiving, storing, and organizing mail
 */
public class MailManager {
    
    private final MailStorage storage;
    private final Logger logger;
    private final MailStationManager stationManager;
    private NotificationManager notificationManager;
    private UnreadCountManager unreadCountManager;
    private MailMonitoringManager monitoringManager;
    private MailFolderManager folderManager;
    
    // Configuration
    private int maxMailPerPlayer = 100;
    private int maxAttachmentsPerMail = 16;
    private int mailRetentionDays = 30;
    private boolean preserveUnreadMail = true;
    
    public MailManager(MailStorage storage, Logger logger, MailStationManager stationManager) {
        this.storage = storage;
        this.logger = logger;
        this.stationManager = stationManager;
    }
    
    /**
     * Set the notification manager
     * @param notificationManager The notification manager instance
     */
    public void setNotificationManager(NotificationManager notificationManager) {
        this.notificationManager = notificationManager;
    }
    
    /**
     * Set the unread count manager
     * @param unreadCountManager The unread count manager instance
     */
    public void setUnreadCountManager(UnreadCountManager unreadCountManager) {
        this.unreadCountManager = unreadCountManager;
    }
    
    /**
     * Set the mail monitoring manager
     * @param monitoringManager The mail monitoring manager instance
     */
    public void setMonitoringManager(MailMonitoringManager monitoringManager) {
        this.monitoringManager = monitoringManager;
    }
    
    /**
     * Set the mail folder manager
     * @param folderManager The mail folder manager instance
     */
    public void setFolderManager(MailFolderManager folderManager) {
        this.folderManager = folderManager;
    }
    
    /**
     * Send a mail to a player's mailbox
     * @param mail The mail to send
     * @return MailDeliveryResult indicating success or failure
     */
    public MailDeliveryResult sendMail(Mail mail) {
        return sendMail(mail, true);
    }
    
    /**
     * Send a mail to a player's mailbox with optional ping control
     * @param mail The mail to send
     * @param includePing Whether to send ping notification
     * @return MailDeliveryResult indicating success or failure
     */
    public MailDeliveryResult sendMail(Mail mail, boolean includePing) {
        try {
            // Check rate limits if monitoring is enabled
            if (monitoringManager != null) {
                MailMonitoringManager.RateLimitResult rateLimitResult = monitoringManager.checkRateLimit(mail.getSenderId());
                if (!rateLimitResult.isAllowed()) {
                    return new MailDeliveryResult(false, rateLimitResult.getMessage());
                }
            }
            
            // Validate mail
            MailValidationResult validation = validateMail(mail);
            if (!validation.isValid()) {
                return new MailDeliveryResult(false, validation.getErrorMessage());
            }
            
            // Check if recipient has a valid mail receiving station
            MailDeliveryResult deliveryResult = deliverToMailbox(mail);
            if (!deliveryResult.isSuccess()) {
                return deliveryResult;
            }
            
            // Store the mail
            storage.storeMail(mail);
            
            // File it in the recipient's Inbox or Gifts folder
            if (folderManager != null) {
                folderManager.autoOrganizeMail(mail);
            }
            
            // Update unread count
            if (unreadCountManager != null) {
                unreadCountManager.incrementUnreadCount(mail.getRecipientId(), mail.getType());
            }
            
            // Send notification to recipient (if pinging is enabled)
            if (notificationManager != null && includePing) {
                notificationManager.sendMailNotification(mail);
            }
            
            // Record successful send for monitoring
            if (monitoringManager != null) {
                monitoringManager.recordMailSent(mail.getSenderId(), mail);
            }
            
            logger.info(String.format("Mail delivered: %s -> %s (Subject: %s)", 
                    mail.getSenderName(), getPlayerName(mail.getRecipientId()), mail.getSubject()));
            
            return new MailDeliveryResult(true, "Mail delivered successfully");
            
        } catch (Exception e) {
            logger.severe("Failed to send mail: " + e.getMessage());
            return new MailDeliveryResult(false, "Failed to deliver mail: " + e.getMessage());
        }
    }
    
    /**
     * Attempt to deliver mail to recipient's mailbox
     * @param mail The mail to deliver
     * @return MailDeliveryResult
     */
    private MailDeliveryResult deliverToMailbox(Mail mail) {
        UUID recipientId = mail.getRecipientId();
        
        // Check if recipient has a mail receiving station
        if (!stationManager.hasReceivingStation(recipientId)) {
            return new MailDeliveryResult(false, "Recipient does not have a mail receiving station set up");
        }
        
        Location stationLocation = stationManager.getReceivingStation(recipientId);
        if (stationLocation == null || stationLocation.getBlock().getType() != Material.CHEST) {
            return new MailDeliveryResult(false, "Recipient's mail receiving station is no longer valid");
        }
        
        // Check mailbox capacity
        int currentMailCount = getUnreadCount(recipientId);
        if (currentMailCount >= maxMailPerPlayer) {
            return new MailDeliveryResult(false, "Recipient's mailbox is full");
        }
        
        return new MailDeliveryResult(true, "Mail ready for delivery");
    }
    
    /**
     * Get all mail for a player
     * @param playerId The player's UUID
     * @param type The type of mail
     * @return List of mail messages
     */
    public List<Mail> getPlayerMail(UUID playerId, MailType type) {
        return storage.getPlayerMail(playerId, type);
    }
    
    /**
     * Get a specific mail message by ID
     * @param mailId The mail ID
     * @return Mail object or null if not found
     */
    public Mail getMail(String mailId) {
        return storage.getMail(mailId);
    }
    
    /**
     * Mark mail as read
     * @param playerId The player who read the mail
     * @param mailId The mail ID
     */
    public void markAsRead(UUID playerId, String mailId) {
        Mail mail = storage.getMail(mailId);
        if (mail != null && mail.getRecipientId().equals(playerId) && !mail.isRead()) {
            mail.markAsRead();
            storage.updateMail(mail);
            
            // Update unread count
            if (unreadCountManager != null) {
                unreadCountManager.decrementUnreadCount(playerId, mail.getType());
            }
        }
    }
    
    /**
     * Mark mail attachments as claimed
     * @param playerId The player who claimed the attachments
     * @param mailId The mail ID
     */
    public void markItemsClaimed(UUID playerId, String mailId) {
        Mail mail = storage.getMail(mailId);
        if (mail != null && mail.getRecipientId().equals(playerId)) {
            mail.markItemsClaimed();
            storage.updateMail(mail);
        }
    }
    
    /**
     * Take one attachment out of a mail; its items count as claimed when none is left
     * @param playerId The player who claimed the attachment
     * @param mailId The mail ID
     * @param index The attachment's position in the mail
     */
    public void claimAttachment(UUID playerId, String mailId, int index) {
        Mail mail = storage.getMail(mailId);
        if (mail != null && mail.getRecipientId().equals(playerId) && index < mail.getAttachments().size()) {
            mail.removeAttachment(index);
            if (!mail.hasAttachments()) {
                mail.markItemsClaimed();
            }
            storage.updateMail(mail);
        }
    }
    
    /**
     * Archive a mail message
     * @param playerId The player archiving the mail
     * @param mailId The mail ID
     */
    public void archiveMail(UUID playerId, String mailId) {
        Mail mail = storage.getMail(mailId);
        if (mail != null && mail.getRecipientId().equals(playerId)) {
            mail.markAsArchived();
            storage.updateMail(mail);
            // Filed in the Archive folder as deliveries are filed
            if (folderManager != null) {
                folderManager.autoOrganizeMail(mail);
            }
        }
    }
    
    /**
     * Delete a mail message
     * @param playerId The player deleting the mail
     * @param mailId The mail ID
     */
    public void deleteMail(UUID playerId, String mailId) {
        Mail mail = storage.getMail(mailId);
        if (mail != null && mail.getRecipientId().equals(playerId)) {
            storage.deleteMail(mailId);
            
            // A deleted unread mail no longer counts as unread
            if (!mail.isRead() && unreadCountManager != null) {
                unreadCountManager.decrementUnreadCount(playerId, mail.getType());
            }
        }
    }
    
    /**
     * Get unread mail count for a player
     * @param playerId The player's UUID
     * @param type The type of mail to count
     * @return Number of unread mails
     */
    public int getUnreadCount(UUID playerId, MailType type) {
        return storage.getUnreadCount(playerId, type);
    }
    
    /**
     * Get unread mail count for a player (regular and gift mail)
     * @param playerId The player's UUID
     * @return Number of unread mails
     */
    public int getUnreadCount(UUID playerId) {
        return storage.getUnreadCount(playerId, MailType.REGULAR) + 
               storage.getUnreadCount(playerId, MailType.GIFT);
    }
    
    /**
     * Validate mail before sending
     * @param mail The mail to validate
     * @return MailValidationResult
     */
    private MailValidationResult validateMail(Mail mail) {
        // Check sender and recipient
        if (mail.getSenderId() == null) {
            return new MailValidationResult(false, "Sender ID cannot be null");
        }
        
        if (mail.getRecipientId() == null) {
            return new MailValidationResult(false, "Recipient ID cannot be null");
        }
        
        if (mail.getSenderId().equals(mail.getRecipientId())) {
            return new MailValidationResult(false, "Cannot send mail to yourself");
        }
        
        // Check if recipient exists (has played before)
        OfflinePlayer recipient = Bukkit.getOfflinePlayer(mail.getRecipientId());
        if (!recipient.hasPlayedBefore() && !recipient.isOnline()) {
            return new MailValidationResult(false, "Recipient has never played on this server");
        }
        
        // Check mail content
        if (mail.getSubject() == null || mail.getSubject().trim().isEmpty()) {
            return new MailValidationResult(false, "Mail subject cannot be empty");
        }
        
        if (mail.getSubject().length() > 100) {
            return new MailValidationResult(false, "Mail subject too long (max 100 characters)");
        }
        
        // Must have either book content or attachments
        if (mail.getBookContent() == null && mail.getAttachments().isEmpty()) {
            return new MailValidationResult(false, "Mail must have either book content or attachments");
        }
        
        // Check attachment count
        if (mail.getAttachments().size() > maxAttachmentsPerMail) {
            return new MailValidationResult(false, "Too many attachments (max " + maxAttachmentsPerMail + ")");
        }
        
        // Check mailbox capacity
        int currentMailCount = storage.getUnreadCount(mail.getRecipientId());
        if (currentMailCount >= maxMailPerPlayer) {
            return new MailValidationResult(false, "Recipient's mailbox is full");
        }
        
        return new MailValidationResult(true, "Mail is valid");
    }
    
    /**
     * Get player name by UUID
     */
    private String getPlayerName(UUID playerId) {
        OfflinePlayer player = Bukkit.getOfflinePlayer(playerId);
        return player.getName() != null ? player.getName() : "Unknown Player";
    }
    
    /**
     * Result class for mail delivery attempts
     */
    public static class MailDeliveryResult {
        private final boolean success;
        private final String message;
        
        public MailDeliveryResult(boolean success, String message) {
            this.success = success;
            this.message = message;
        }
        
        public boolean isSuccess() { return success; }
        public String getMessage() { return message; }
    }
    
    /**
     * Result class for mail validation
     */
    public static class MailValidationResult {
        private final boolean valid;
        private final String errorMessage;
        
        public MailValidationResult(boolean valid, String errorMessage) {
            this.valid = valid;
            this.errorMessage = errorMessage;
        }
        
        public boolean isValid() { return valid; }
        public String getErrorMessage() { return errorMessage; }
    }
    
    // Configuration methods
    public void updateLimits(int maxMailPerPlayer, int maxAttachmentsPerMail, 
            int mailRetentionDays, boolean preserveUnreadMail) {
        this.maxMailPerPlayer = maxMailPerPlayer;
        this.maxAttachmentsPerMail = maxAttachmentsPerMail;
        this.mailRetentionDays = mailRetentionDays;
        this.preserveUnreadMail = preserveUnreadMail;
        
        logger.info("Mail system limits updated from configuration");
    }
    
    // Getters for configuration
    public int getMaxMailPerPlayer() { return maxMailPerPlayer; }
    public int getMaxAttachmentsPerMail() { return maxAttachmentsPerMail; }
    public int getMailRetentionDays() { return mailRetentionDays; }
    public boolean isPreserveUnreadMail() { return preserveUnreadMail; }
    
    /**
     * Get archived mail for a player
     * @param playerId The player's UUID
     * @param type The mail type filter
     * @return List of archived mail messages
     */
    public List<Mail> getArchivedMail(UUID playerId, MailType type) {
        if (storage == null) {
            logger.warning("Storage not initialized - cannot retrieve archived mail");
            return new ArrayList<>();
        }
        
        try {
            return storage.getArchivedMail(playerId, type);
        } catch (Exception e) {
            logger.severe("Failed to retrieve archived mail for player " + playerId + ": " + e.getMessage());
            return new ArrayList<>();
        }
    }
    
    /**
     * Get a specific mail by ID
     * @param mailId The mail ID
     * @return Mail object or null if not found
     */
    public Mail getMailById(String mailId) {
        if (storage == null) {
            logger.warning("Storage not initialized - cannot retrieve mail by ID");
            return null;
        }
        
        try {
            return storage.getMailById(mailId);
        } catch (Exception e) {
            logger.severe("Failed to retrieve mail by ID " + mailId + ": " + e.getMessage());
            return null;
        }
    }
    
    /**
     * Permanently delete a mail from storage
     * @param mailId The mail ID to permanently delete
     * @return true if successfully deleted, false otherwise
     */
    public boolean permanentlyDeleteMail(String mailId) {
        if (storage == null) {
            logger.warning("Storage not initialized - cannot delete mail");
            return false;
        }
        
        try {
            return storage.permanentlyDeleteMail(mailId);
        } catch (Exception e) {
            logger.severe("Failed to permanently delete mail " + mailId + ": " + e.getMessage());
            return false;
        }
    }
}
