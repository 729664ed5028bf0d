package org.solnoza.blockmail.managers;

import java.time.LocalDateTime;
import java.time.ZoneId;
import java.util.List;
import java.util.UUID;
import java.util.concurrent.atomic.AtomicInteger;
import java.util.logging.Logger;

import org.bukkit.Bukkit;
import org.bukkit.scheduler.BukkitRunnable;
import org.solnoza.blockmail.BlockMail;
import org.solnoza.blockmail.data.Mail;
import org.solnoza.blockmail.enums.MailType;
import org.solnoza.blockmail.interfaces.MailStorage;

/**
 * Deletes old read or archived mail from storage on a timer and on demand.
 */
public class MailRetentionManager {
    
    private final BlockMail plugin;
    private final Logger logger;
    private final MailStorage storage;
    
    // Configuration
    private int mailRetentionDays = 30;
    /**
     * When true, unread mail is kept whatever its age or archived state.
     */
    private boolean preserveUnreadMail = true;
    private boolean retentionEnabled = true;
    /**
     * Hours between automatic runs; the first run also waits one full interval after start.
     */
    private int cleanupIntervalHours = 24; // Run cleanup every 24 hours
    
    private BukkitRunnable cleanupTask;
    
    public MailRetentionManager(BlockMail plugin, Logger logger, MailStorage storage) {
        this.plugin = plugin;
        this.logger = logger;
        this.storage = storage;
    }
    
    /**
     * Start the mail retention system
     */
    public void startRetentionSystem() {
        if (!retentionEnabled) {
            logger.info("Mail retention system is disabled");
            return;
        }
        
        // Start periodic cleanup task
        cleanupTask = new BukkitRunnable() {
            @Override
            public void run() {
                performCleanup();
            }
        };
        
        // Run every cleanupIntervalHours hours (in ticks: 20 ticks per second, 3600 seconds per hour)
        long intervalTicks = cleanupIntervalHours * 60 * 60 * 20L;
        // Runs off the main thread, so performCleanup and storage are used asynchronously; the
        // admin messages it sends go out on the main thread.
        cleanupTask.runTaskTimerAsynchronously(plugin, intervalTicks, intervalTicks);
        
        logger.info(String.format("Mail retention system started - cleanup every %d hours, retention %d days", 
            cleanupIntervalHours, mailRetentionDays));
    }
    
    /**
     * Stop the mail retention system
     */
    public void stopRetentionSystem() {
        if (cleanupTask != null) {
            cleanupTask.cancel();
            // Cleared so updateConfiguration can tell that no task is running.
            cleanupTask = null;
        }
        logger.info("Mail retention system stopped");
    }
    
    /**
     * Manually trigger mail cleanup
     */
    public CleanupResult performManualCleanup() {
        logger.info("Starting manual mail cleanup...");
        // Runs on the caller's thread; a scheduled run waits for it, and it for a scheduled run.
        return performCleanup();
    }
    
    /**
     * Perform the actual cleanup operation
     */
    private synchronized CleanupResult performCleanup() {
        if (!retentionEnabled) {
            return new CleanupResult(0, 0, "Retention system is disabled");
        }
        
        try {
            AtomicInteger totalProcessed = new AtomicInteger(0);
            AtomicInteger totalDeleted = new AtomicInteger(0);
            
            // Calculate cutoff time
            LocalDateTime cutoffTime = LocalDateTime.now().minusDays(mailRetentionDays);
            // Local time is read in the server's own zone
            long cutoffTimestamp = cutoffTime.atZone(ZoneId.systemDefault()).toEpochSecond() * 1000L;
            
            logger.info(String.format("Starting mail cleanup - removing read mail older than %s", cutoffTime));
            
            // Get all players with mail
            List<UUID> playersWithMail = storage.getPlayersWithMail();
            
            for (UUID playerId : playersWithMail) {
                // A failure for one player is logged inside and does not stop the other players.
                CleanupResult playerResult = cleanupPlayerMail(playerId, cutoffTimestamp);
                totalProcessed.addAndGet(playerResult.getProcessedCount());
                totalDeleted.addAndGet(playerResult.getDeletedCount());
            }
            
            String resultMessage = String.format("Cleanup completed: processed %d mails, deleted %d old read mails", 
                totalProcessed.get(), totalDeleted.get());
            
            logger.info(resultMessage);
            
            // Notify online admins if any mail was deleted
            if (totalDeleted.get() > 0) {
                String adminMessage = String.format("§a[BlockMail] Cleanup completed: %d old read mails removed", totalDeleted.get());
                Bukkit.getScheduler().runTask(plugin, () -> Bukkit.getOnlinePlayers().stream()
                    .filter(player -> player.hasPermission("blockmail.admin.alerts"))
                    .forEach(admin -> admin.sendMessage(adminMessage)));
            }
            
            return new CleanupResult(totalProcessed.get(), totalDeleted.get(), resultMessage);
            
        } catch (Exception e) {
            String errorMessage = "Failed to perform mail cleanup: " + e.getMessage();
            logger.severe(errorMessage);
            e.printStackTrace();
            // On failure, counts gathered so far are dropped and zeros are returned.
            return new CleanupResult(0, 0, errorMessage);
        }
    }
    
    /**
     * Clean up one player's mail; failures are logged and the counts so far returned
     */
    private CleanupResult cleanupPlayerMail(UUID playerId, long cutoffTimestamp) {
        int processed = 0;
        int deleted = 0;
        
        try {
            // Get all mail for this player
            List<Mail> regularMail = storage.getPlayerMail(playerId, MailType.REGULAR);
            // Only REGULAR and GIFT mail are fetched; other types are never processed or deleted
            // here.
            List<Mail> giftMail = storage.getPlayerMail(playerId, MailType.GIFT);
            
            // Process regular mail
            for (Mail mail : regularMail) {
                processed++;
                if (shouldDeleteMail(mail, cutoffTimestamp)) {
                    // Deletes as it goes, so an exception part way leaves earlier deletions in
                    // place and returns the counts up to that point.
                    storage.deleteMail(mail.getId());
                    deleted++;
                }
            }
            
            // Process gift mail
            for (Mail mail : giftMail) {
                processed++;
                if (shouldDeleteMail(mail, cutoffTimestamp)) {
                    storage.deleteMail(mail.getId());
                    deleted++;
                }
            }
        } catch (Exception e) {
            logger.warning(String.format("Failed to cleanup mail for player %s: %s", playerId, e.getMessage()));
        }
        
        return new CleanupResult(processed, deleted, "Player cleanup completed");
    }
    
    /**
     * Check if a mail should be deleted based on retention policy
     */
    private boolean shouldDeleteMail(Mail mail, long cutoffTimestamp) {
        // Don't delete unread mail if preserveUnreadMail is enabled
        if (preserveUnreadMail && !mail.isRead()) {
            return false;
        }
        
        // Delete read mail older than cutoff time
        if (mail.isRead() && mail.getTimestamp() < cutoffTimestamp) {
            return true;
        }
        
        // Delete archived mail older than cutoff time
        if (mail.isArchived() && mail.getTimestamp() < cutoffTimestamp) {
            return true;
        }
        
        return false;
    }
    
    /**
     * Update retention configuration
     */
    public void updateConfiguration(int mailRetentionDays, boolean preserveUnreadMail, 
                                  boolean retentionEnabled, int cleanupIntervalHours) {
        // Kept so that toggling the enabled state, a new interval, or having no task, restarts
        // the schedule.
        boolean wasEnabled = this.retentionEnabled;
        boolean intervalChanged = this.cleanupIntervalHours != cleanupIntervalHours;
        
        this.mailRetentionDays = mailRetentionDays;
        this.preserveUnreadMail = preserveUnreadMail;
        this.retentionEnabled = retentionEnabled;
        this.cleanupIntervalHours = cleanupIntervalHours;
        
        // Restart the system if the enabled state or the interval changed, or no task is running
        if (wasEnabled != retentionEnabled || intervalChanged || cleanupTask == null) {
            stopRetentionSystem();
            if (retentionEnabled) {
                startRetentionSystem();
            }
        }
        
        logger.info("Mail retention configuration updated");
    }
    
    /**
     * Get retention statistics
     */
    public RetentionStatistics getRetentionStatistics() {
        try {
            int totalMails = 0;
            int readMails = 0;
            int unreadMails = 0;
            int eligibleForDeletion = 0;
            
            LocalDateTime cutoffTime = LocalDateTime.now().minusDays(mailRetentionDays);
            long cutoffTimestamp = cutoffTime.atZone(ZoneId.systemDefault()).toEpochSecond() * 1000L;
            
            // Get all players with mail
            List<UUID> playersWithMail = storage.getPlayersWithMail();
            
            for (UUID playerId : playersWithMail) {
                List<Mail> regularMail = storage.getPlayerMail(playerId, MailType.REGULAR);
                List<Mail> giftMail = storage.getPlayerMail(playerId, MailType.GIFT);
                
                for (Mail mail : regularMail) {
                    totalMails++;
                    if (mail.isRead()) {
                        readMails++;
                    } else {
                        unreadMails++;
                    }
                    // Tested for every mail, as cleanup does, so unread archived mail counts when
                    // unread mail is not preserved.
                    if (shouldDeleteMail(mail, cutoffTimestamp)) {
                        eligibleForDeletion++;
                    }
                }
                
                for (Mail mail : giftMail) {
                    totalMails++;
                    if (mail.isRead()) {
                        readMails++;
                    } else {
                        unreadMails++;
                    }
                    if (shouldDeleteMail(mail, cutoffTimestamp)) {
                        eligibleForDeletion++;
                    }
                }
            }
            
            return new RetentionStatistics(totalMails, readMails, unreadMails, eligibleForDeletion, 
                mailRetentionDays, preserveUnreadMail);
                
        } catch (Exception e) {
            logger.warning("Failed to generate retention statistics: " + e.getMessage());
            return new RetentionStatistics(0, 0, 0, 0, mailRetentionDays, preserveUnreadMail);
        }
    }
    
    /**
     * Result of a cleanup operation
     */
    public static class CleanupResult {
        private final int processedCount;
        private final int deletedCount;
        private final String message;
        
        public CleanupResult(int processedCount, int deletedCount, String message) {
            this.processedCount = processedCount;
            this.deletedCount = deletedCount;
            this.message = message;
        }
        
        public int getProcessedCount() { return processedCount; }
        public int getDeletedCount() { return deletedCount; }
        public String getMessage() { return message; }
    }
    
    /**
     * Statistics about mail retention
     */
    public static class RetentionStatistics {
        private final int totalMails;
        private final int readMails;
        private final int unreadMails;
        private final int eligibleForDeletion;
        private final int retentionDays;
        private final boolean preserveUnreadMail;
        
        public RetentionStatistics(int totalMails, int readMails, int unreadMails, int eligibleForDeletion, 
                                 int retentionDays, boolean preserveUnreadMail) {
            this.totalMails = totalMails;
            this.readMails = readMails;
            this.unreadMails = unreadMails;
            this.eligibleForDeletion = eligibleForDeletion;
            this.retentionDays = retentionDays;
            this.preserveUnreadMail = preserveUnreadMail;
        }
        
        public int getTotalMails() { return totalMails; }
        public int getReadMails() { return readMails; }
        public int getUnreadMails() { return unreadMails; }
        public int getEligibleForDeletion() { return eligibleForDeletion; }
        public int getRetentionDays() { return retentionDays; }
        public boolean isPreserveUnreadMail() { return preserveUnreadMail; }
    }
}
