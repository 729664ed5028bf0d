/*
 * Tracks mail sending to enforce per-player hourly and daily send limits and to report how close
 * each player is to the mail manager's per-player storage cap. It also keeps per-player and
 * system-wide send counters, which feed an admin usage report. Callers check with checkRateLimit
 * before a send and report a completed send with recordMailSent. Only recordMailSent adds
 * timestamps, and checkRateLimit prunes those older than 24 hours. Limit violations raise an alert
 * that is throttled per player, sent to online players holding the alert permission and to the
 * logger.
 */
package org.solnoza.blockmail.managers;

import java.time.Instant;
import java.time.LocalDateTime;
import java.time.ZoneId;
import java.time.temporal.ChronoUnit;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;
import java.util.logging.Logger;

import org.bukkit.Bukkit;
import org.bukkit.OfflinePlayer;
import org.solnoza.blockmail.data.Mail;
import org.solnoza.blockmail.enums.MailType;

public class MailMonitoringManager {
    
    private final Logger logger;
    private final MailManager mailManager;
    
    // Rate limiting tracking
    private final Map<UUID, List<Long>> playerSendTimes;
    /**
     * Last alert time per player in milliseconds, read by sendWarningIfNeeded to suppress repeats;
     * entries are only added or overwritten, never removed.
     */
    private final Map<UUID, Long> lastWarningTime;
    /**
     * An entry is created on a player's first recorded send, so players who never sent have none.
     */
    private final Map<UUID, MailStatistics> playerStatistics;
    /**
     * One shared instance for the manager's lifetime; its start time is taken when this manager is
     * constructed.
     */
    private final SystemStatistics systemStatistics;
    
    // Configuration
    private int maxMailsPerHour = 10;
    /**
     * Applied to the rolling 24-hour window of timestamps, not to a calendar day.
     */
    private int maxMailsPerDay = 50;
    private boolean rateLimitingEnabled = true;
    private long warningCooldownMs = 300000L; // 5 minutes
    
    public MailMonitoringManager(Logger logger, MailManager mailManager) {
        this.logger = logger;
        this.mailManager = mailManager;
        this.playerSendTimes = new ConcurrentHashMap<>();
        this.lastWarningTime = new ConcurrentHashMap<>();
        this.playerStatistics = new ConcurrentHashMap<>();
        this.systemStatistics = new SystemStatistics();
    }
    
    /**
     * Check if a player can send mail based on rate limits
     */
    public RateLimitResult checkRateLimit(UUID playerId) {
        // When disabled, no pruning happens, so timestamps recorded meanwhile stay until the next
        // enabled check.
        if (!rateLimitingEnabled) {
            return new RateLimitResult(true, "Rate limiting disabled");
        }
        
        long currentTime = System.currentTimeMillis();
        // A player checked for the first time gets an empty list, so a first send always passes.
        List<Long> sendTimes = playerSendTimes.computeIfAbsent(playerId, k -> new ArrayList<>());
        
        // Clean up old entries (older than 24 hours)
        sendTimes.removeIf(time -> currentTime - time > 24 * 60 * 60 * 1000L);
        
        // Check hourly limit
        long oneHourAgo = currentTime - (60 * 60 * 1000L);
        // Counts sends strictly newer than one hour. After pruning, sendTimes.size() is the
        // 24-hour count. With a limit of 10, nine sends in the last hour pass and ten refuse the
        // next.
        long recentSends = sendTimes.stream()
                .filter(time -> time > oneHourAgo)
                .count();
        
        // The hourly limit is tested first, so a player over both limits gets the hourly message,
        // e.g. 50 sends today with 10 in the last hour.
        if (recentSends >= maxMailsPerHour) {
            sendWarningIfNeeded(playerId, "hourly rate limit exceeded");
            return new RateLimitResult(false, 
                String.format("Rate limit exceeded: %d mails sent in the last hour (max %d)", 
                    recentSends, maxMailsPerHour));
        }
        
        // Check daily limit
        if (sendTimes.size() >= maxMailsPerDay) {
            // Rolling window: a player with 50 timestamps in the past 24 hours stays refused until
            // the oldest one ages past 24 hours.
            sendWarningIfNeeded(playerId, "daily rate limit exceeded");
            return new RateLimitResult(false, 
                String.format("Rate limit exceeded: %d mails sent today (max %d)", 
                    sendTimes.size(), maxMailsPerDay));
        }
        
        // Nothing is recorded here; a send counts toward the limits only once recordMailSent is
        // called.
        return new RateLimitResult(true, "Rate limit check passed");
    }
    
    /**
     * Record that a player has sent mail
     */
    public void recordMailSent(UUID playerId, Mail mail) {
        // Record send time for rate limiting
        playerSendTimes.computeIfAbsent(playerId, k -> new ArrayList<>())
            .add(System.currentTimeMillis());
        
        // Update player statistics
        MailStatistics playerStats = playerStatistics.computeIfAbsent(playerId, k -> new MailStatistics());
        // GIFT mail counts as gift and every other type as regular, here and in the system
        // counters.
        playerStats.recordMailSent(mail);
        
        // Update system statistics
        systemStatistics.recordMailSent(mail);
        
        // Names come from Bukkit lookups and fall back to "Unknown Player" when no name is known.
        logger.fine(String.format("Recorded mail send: %s -> %s", 
            getPlayerName(playerId), getPlayerName(mail.getRecipientId())));
    }
    
    /**
     * Check if a player can receive more mail based on storage limits
     */
    public StorageLimitResult checkStorageLimit(UUID playerId) {
        // Only unread mail counts toward the cap, so read mail never blocks delivery here.
        int currentMailCount = mailManager.getUnreadCount(playerId);
        int maxMailPerPlayer = mailManager.getMaxMailPerPlayer();
        
        // At or above the cap the player is refused.
        if (currentMailCount >= maxMailPerPlayer) {
            return new StorageLimitResult(false, 
                String.format("Storage limit exceeded: %d/%d mails", currentMailCount, maxMailPerPlayer));
        }
        
        // Warn when approaching limit
        int warningThreshold = (int) (maxMailPerPlayer * 0.8);
        // The threshold is 80% truncated to an int: a cap of 50 gives 40, so 40 to 49 warn but
        // still allow; a cap of 7 gives 5.
        if (currentMailCount >= warningThreshold) {
            return new StorageLimitResult(true, 
                String.format("Storage warning: %d/%d mails (approaching limit)", currentMailCount, maxMailPerPlayer));
        }
        
        return new StorageLimitResult(true, 
            String.format("Storage OK: %d/%d mails", currentMailCount, maxMailPerPlayer));
    }
    
    /**
     * Get player statistics
     */
    public MailStatistics getPlayerStatistics(UUID playerId) {
        // A player with no sends gets a fresh zeroed object that is not stored, so changes to it
        // are not kept.
        return playerStatistics.getOrDefault(playerId, new MailStatistics());
    }
    
    /**
     * Get system statistics
     */
    public SystemStatistics getSystemStatistics() {
        // Returns the live instance, so its counters keep changing after the call.
        return systemStatistics;
    }
    
    /**
     * Generate usage report for administrators
     */
    public List<String> generateUsageReport() {
        List<String> report = new ArrayList<>();
        
        // System overview
        report.add("=== BlockMail System Usage Report ===");
        report.add("");
        report.add("System Statistics:");
        report.add(String.format("  Total mails sent: %d", systemStatistics.getTotalMailsSent()));
        report.add(String.format("  Regular mails: %d", systemStatistics.getRegularMailsSent()));
        report.add(String.format("  Gift mails: %d", systemStatistics.getGiftMailsSent()));
        // The average is taken over whole days since this manager was created, with a floor of one
        // day.
        report.add(String.format("  Average mails per day: %.1f", systemStatistics.getAverageMailsPerDay()));
        
        report.add("");
        // Entries are sorted by total sent, descending, and cut to ten; ties come out in map
        // iteration order.
        report.add("Top Mail Senders:");
        
        // Get top senders
        playerStatistics.entrySet().stream()
            .sorted((e1, e2) -> Integer.compare(e2.getValue().getTotalSent(), e1.getValue().getTotalSent()))
            .limit(10)
            .forEach(entry -> {
                String playerName = getPlayerName(entry.getKey());
                int totalSent = entry.getValue().getTotalSent();
                report.add(String.format("  %s: %d mails", playerName, totalSent));
            });
        
        report.add("");
        report.add("Storage Usage:");
        int totalPlayers = 0;
        int playersNearLimit = 0;
        int playersAtLimit = 0;
        
        // Every offline player the server knows is visited, with one unread-count lookup each, so
        // the cost grows with all known players.
        for (OfflinePlayer player : Bukkit.getOfflinePlayers()) {
            if (player.hasPlayedBefore()) {
                totalPlayers++;
                int mailCount = mailManager.getUnreadCount(player.getUniqueId());
                int maxMail = mailManager.getMaxMailPerPlayer();
                
                // The near-limit test compares against the untruncated double: a cap of 7 gives
                // 5.6, so 6 counts as near here while checkStorageLimit already warns at 5.
                if (mailCount >= maxMail) {
                    playersAtLimit++;
                } else if (mailCount >= maxMail * 0.8) {
                    playersNearLimit++;
                }
            }
        }
        
        report.add(String.format("  Total players: %d", totalPlayers));
        report.add(String.format("  Players at storage limit: %d", playersAtLimit));
        // "%%" prints a literal percent sign.
        report.add(String.format("  Players near limit (80%%+): %d", playersNearLimit));
        
        return report;
    }
    
    /**
     * Update monitoring configuration
     */
    public void updateConfiguration(int maxMailsPerHour, int maxMailsPerDay, boolean rateLimitingEnabled, long warningCooldownMs) {
        // Values are stored as given. A limit of 0 refuses every send while enabled, since a count
        // of 0 is already >= 0.
        this.maxMailsPerHour = maxMailsPerHour;
        this.maxMailsPerDay = maxMailsPerDay;
        this.rateLimitingEnabled = rateLimitingEnabled;
        this.warningCooldownMs = warningCooldownMs;
        
        logger.info("Mail monitoring configuration updated");
    }
    
    /**
     * An alert goes out when the player has no earlier alert or more than the cooldown has passed.
     * The time is updated only when an alert is sent, so with a cooldown of 300000 and an alert at
     * 0, a violation at 200000 is silent and one at 300001 alerts.
     */
    private void sendWarningIfNeeded(UUID playerId, String reason) {
        long currentTime = System.currentTimeMillis();
        Long lastWarning = lastWarningTime.get(playerId);
        
        // Check cooldown
        if (lastWarning == null || (currentTime - lastWarning) > warningCooldownMs) {
            String playerName = getPlayerName(playerId);
            String warningMessage = String.format("Player %s: %s", playerName, reason);
            
            // Send to online players with admin permissions
            Bukkit.getOnlinePlayers().stream()
                .filter(player -> player.hasPermission("blockmail.admin.alerts"))
                .forEach(admin -> admin.sendMessage("§c[BlockMail Alert] " + warningMessage));
            
            logger.warning("Rate limit violation: " + warningMessage);
            lastWarningTime.put(playerId, currentTime);
        }
    }
    
    /**
     * Bukkit can return a player with a null name for a UUID it has never seen, hence the
     * fallback.
     */
    private String getPlayerName(UUID playerId) {
        OfflinePlayer player = Bukkit.getOfflinePlayer(playerId);
        return player.getName() != null ? player.getName() : "Unknown Player";
    }
    
    // Inner classes
    
    public static class RateLimitResult {
        private final boolean allowed;
        private final String message;
        
        public RateLimitResult(boolean allowed, String message) {
            this.allowed = allowed;
            this.message = message;
        }
        
        public boolean isAllowed() { return allowed; }
        public String getMessage() { return message; }
    }
    
    public static class StorageLimitResult {
        /**
         * True also in the approaching-limit case, so only the message tells a warning from plain
         * OK.
         */
        private final boolean withinLimit;
        private final String message;
        
        public StorageLimitResult(boolean withinLimit, String message) {
            this.withinLimit = withinLimit;
            this.message = message;
        }
        
        public boolean isWithinLimit() { return withinLimit; }
        public String getMessage() { return message; }
    }
    
    /**
     * Counters for one player, advanced by each recordMailSent; a firstMailTime of 0 means nothing
     * was recorded yet.
     */
    public static class MailStatistics {
        private int totalSent = 0;
        private int regularMailsSent = 0;
        private int giftMailsSent = 0;
        private long firstMailTime = 0;
        private long lastMailTime = 0;
        
        public void recordMailSent(Mail mail) {
            totalSent++;
            long currentTime = System.currentTimeMillis();
            
            // 0 serves as the "no mail yet" marker, so the first call sets the start time once.
            if (firstMailTime == 0) {
                firstMailTime = currentTime;
            }
            lastMailTime = currentTime;
            
            if (mail.getType() == MailType.GIFT) {
                giftMailsSent++;
            } else {
                regularMailsSent++;
            }
        }
        
        public int getTotalSent() { return totalSent; }
        public int getRegularMailsSent() { return regularMailsSent; }
        public int getGiftMailsSent() { return giftMailsSent; }
        public long getFirstMailTime() { return firstMailTime; }
        public long getLastMailTime() { return lastMailTime; }
        
        public double getAverageMailsPerDay() {
            // Returns 0.0 before any mail is recorded, instead of averaging over an unset start
            // time.
            if (firstMailTime == 0 || totalSent == 0) {
                return 0.0;
            }
            
            // Both times are read in the server's zone, and the count is clamped to at least 1 day,
            // so 5 mails on the first day give 5.0, not a division by zero.
            long daysSinceFirst = Math.max(1, ChronoUnit.DAYS.between(
                LocalDateTime.ofInstant(Instant.ofEpochMilli(firstMailTime), ZoneId.systemDefault()),
                LocalDateTime.now()
            ));
            
            return (double) totalSent / daysSinceFirst;
        }
    }
    
    public static class SystemStatistics {
        private int totalMailsSent = 0;
        private int regularMailsSent = 0;
        private int giftMailsSent = 0;
        /**
         * Captured when the instance is created, which is when the owning manager is constructed.
         */
        private long systemStartTime = System.currentTimeMillis();
        
        public void recordMailSent(Mail mail) {
            totalMailsSent++;
            if (mail.getType() == MailType.GIFT) {
                giftMailsSent++;
            } else {
                regularMailsSent++;
            }
        }
        
        public int getTotalMailsSent() { return totalMailsSent; }
        public int getRegularMailsSent() { return regularMailsSent; }
        public int getGiftMailsSent() { return giftMailsSent; }
        
        public double getAverageMailsPerDay() {
            // ChronoUnit.DAYS.between counts whole days only. A 36-hour uptime gives 1, 12 hours
            // gives 0, clamped to 1, and 100 mails over 3.5 days divide by 3 to give 33.3.
            long daysSinceStart = Math.max(1, ChronoUnit.DAYS.between(
                LocalDateTime.ofInstant(Instant.ofEpochMilli(systemStartTime), ZoneId.systemDefault()),
                LocalDateTime.now()
            ));
            
            return (double) totalMailsSent / daysSinceStart;
        }
    }
}
