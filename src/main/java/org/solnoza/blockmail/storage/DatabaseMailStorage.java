/*
 * Adapts MailRepository to the MailStorage interface. The repository's boolean results become
 * thrown exceptions for store, update and delete, and its Optional results become nullable
 * returns. A null MailType selects the repository overloads that take no type. No state is held
 * beyond the repository and logger, so initialize and shutdown only log.
 */
package org.solnoza.blockmail.storage;

import java.util.List;
import java.util.Optional;
import java.util.UUID;
import java.util.logging.Logger;

import org.solnoza.blockmail.data.Mail;
import org.solnoza.blockmail.enums.MailType;
import org.solnoza.blockmail.interfaces.MailStorage;
import org.solnoza.blockmail.repository.MailRepository;

/**
 * Database mail storage implementation
 */
public class DatabaseMailStorage implements MailStorage {
    
    private final MailRepository mailRepository;
    private final Logger logger;
    
    public DatabaseMailStorage(MailRepository mailRepository, Logger logger) {
        this.mailRepository = mailRepository;
        this.logger = logger;
    }
    
    @Override
    public void storeMail(Mail mail) {
        boolean success = mailRepository.saveMail(mail);
        if (!success) {
            // The repository's false carries no cause, so callers get an unchecked
            // RuntimeException with only this message to go on.
            throw new RuntimeException("Failed to store mail in database");
        }
    }
    
    @Override
    public List<Mail> getPlayerMail(UUID playerId, MailType type) {
        // A null type selects the one-argument overload instead of passing null through as a
        // filter.
        if (type == null) {
            return mailRepository.getMailForRecipient(playerId);
        } else {
            return mailRepository.getMailForRecipient(playerId, type);
        }
    }
    
    @Override
    public Mail getMail(String mailId) {
        Optional<Mail> mail = mailRepository.getMailById(mailId);
        // A missing id yields null rather than an empty Optional. getMailById below performs the
        // same lookup.
        return mail.orElse(null);
    }
    
    @Override
    public void updateMail(Mail mail) {
        boolean success = mailRepository.updateMail(mail);
        if (!success) {
            throw new RuntimeException("Failed to update mail in database");
        }
    }
    
    @Override
    public void deleteMail(String mailId) {
        boolean success = mailRepository.deleteMail(mailId);
        if (!success) {
            throw new RuntimeException("Failed to delete mail from database");
        }
    }
    
    @Override
    public int getUnreadCount(UUID playerId, MailType type) {
        if (type == null) {
            // As in getPlayerMail, null picks the overload without a type argument.
            return mailRepository.getUnreadMailCount(playerId);
        } else {
            return mailRepository.getUnreadMailCount(playerId, type);
        }
    }
    
    @Override
    public void initialize() {
        logger.info("Database mail storage initialized");
    }
    
    @Override
    public void shutdown() {
        // Nothing to cleanup for database storage
        logger.info("Database mail storage shutdown");
    }
    
    /**
     * Get all players who have mail
     */
    @Override
    public List<UUID> getPlayersWithMail() {
        return mailRepository.getPlayersWithMail();
    }
    
    /**
     * Get archived mail
     */
    @Override
    public List<Mail> getArchivedMail(UUID playerId, MailType type) {
        return mailRepository.getArchivedMail(playerId, type);
    }
    
    /**
     * Get a mail by ID from the storage.
     */
    @Override
    public Mail getMailById(String id) {
        Optional<Mail> mail = mailRepository.getMailById(id);
        return mail.orElse(null);
    }

    /**
     * Permanently delete a mail from the storage.
     */
    @Override
    public boolean permanentlyDeleteMail(String id) {
        // Unlike deleteMail, a failed delete here comes back as false instead of being thrown,
        // though both call the same repository method.
        return mailRepository.deleteMail(id);
    }
}
