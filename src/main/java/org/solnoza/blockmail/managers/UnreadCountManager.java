package org.solnoza.blockmail.managers;

import java.util.Map;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;
import java.util.logging.Logger;

import org.solnoza.blockmail.enums.MailType;

/**
 * Keeps each player's unread count per mail type: raised on delivery, lowered on reading and
 * refreshed from the mail manager at login
 */
public class UnreadCountManager {

    private final MailManager mailManager;
    private final MailStationManager stationManager;
    private final Logger logger;
    /**
     * Both map levels are concurrent, so each merge and computeIfAbsent updates one count
     * atomically
     */
    private final Map<UUID, Map<MailType, Integer>> unreadCounts = new ConcurrentHashMap<>();

    public UnreadCountManager(MailManager mailManager, MailStationManager stationManager, Logger logger) {
        this.mailManager = mailManager;
        this.stationManager = stationManager;
        this.logger = logger;
    }

    public void incrementUnreadCount(UUID playerId, MailType type) {
        // A type with no entry yet starts at 1
        counts(playerId).merge(type, 1, Integer::sum);
    }

    /**
     * Never goes below zero
     */
    public void decrementUnreadCount(UUID playerId, MailType type) {
        // A missing entry becomes 0, not -1; an existing count drops by one but never below 0, so
        // 0 stays 0
        counts(playerId).merge(type, 0, (count, zero) -> Math.max(0, count - 1));
    }

    /**
     * Read the player's counts again from stored mail
     */
    public void refreshUnreadCount(UUID playerId) {
        for (MailType type : MailType.values()) {
            // Overwrites in-memory counts with stored totals, dropping any increments or
            // decrements made since the last refresh
            counts(playerId).put(type, mailManager.getUnreadCount(playerId, type));
        }
        logger.fine("Refreshed unread counts for player: " + playerId);
    }

    private Map<MailType, Integer> counts(UUID playerId) {
        return unreadCounts.computeIfAbsent(playerId, id -> new ConcurrentHashMap<>());
    }
}
