package org.solnoza.blockmail.interfaces;

import java.util.List;
import java.util.UUID;

import org.solnoza.blockmail.data.Mail;
import org.solnoza.blockmail.enums.MailType;

/**
 * Interface for mail storage implementations
 */
public interface MailStorage {
    
    /**
     * Store a mail in the storage
     */
    void storeMail(Mail mail);
    
    /**
     * Get all mail for a player
     */
    List<Mail> getPlayerMail(UUID playerId, MailType type);
    
    /**
     * Get a specific mail by ID
     */
    Mail getMail(String mailId);
    
    /**
     * Update an existing mail
     */
    void updateMail(Mail mail);
    
    /**
     * Delete a mail
     */
    void deleteMail(String mailId);
    
    /**
     * Get unread mail count for player
     */
    int getUnreadCount(UUID playerId, MailType type);
    
    /**
     * Get total unread count for player
     */
    default int getUnreadCount(UUID playerId) {
        // Only REGULAR and GIFT are summed; mail of any other MailType is not counted in this
        // total.
        return getUnreadCount(playerId, MailType.REGULAR) + 
               getUnreadCount(playerId, MailType.GIFT);
    }
    
    /**
     * Initialize the storage
     */
    void initialize();
    
    /**
     * Shutdown the storage
     */
    void shutdown();
    
    /**
     * Get all players with mail
     */
    List<UUID> getPlayersWithMail();
    
    /**
     * Get archived mail
     */
    List<Mail> getArchivedMail(UUID playerId, MailType type);
    
    /**
     * Get specific mail by ID
     */
    Mail getMailById(String mailId);
    
    /**
     * Permanently delete a mail
     */
    boolean permanentlyDeleteMail(String mailId);
}
