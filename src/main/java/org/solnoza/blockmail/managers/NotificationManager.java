/*
 * Sends a chat notice with a clickable /mailbox link and an optional chime when mail arrives. An
 * online recipient gets it at once; for others the mail is queued per recipient until
 * sendQueuedNotifications runs for that player. Queued mail is then delivered either as one
 * detailed notice or as a single count summary for several, and the queue is dropped. The two
 * flags and the ping format are mutable state that updateSettings replaces. A separate login
 * notice reports an unread count supplied by the caller.
 */
package org.solnoza.blockmail.managers;

import java.util.LinkedList;
import java.util.Map;
import java.util.Queue;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;
import java.util.logging.Logger;

import net.kyori.adventure.text.Component;
import net.kyori.adventure.text.event.ClickEvent;
import net.kyori.adventure.text.format.NamedTextColor;
import net.kyori.adventure.text.format.TextDecoration;
import net.kyori.adventure.text.serializer.legacy.LegacyComponentSerializer;

import org.bukkit.Bukkit;
import org.bukkit.Sound;
import org.bukkit.entity.Player;
import org.solnoza.blockmail.data.Mail;

/**
 * Handles mail notifications and alerts
 */
public class NotificationManager {

    private final Logger logger;
    /**
     * Per-recipient first-in, first-out list of mail that arrived while the player was offline; a
     * player's whole entry is removed once it is delivered or cleared.
     */
    private final Map<UUID, Queue<Mail>> offlineNotifications;
    private boolean notificationsEnabled;
    private boolean soundEffectsEnabled;
    /**
     * Template for the online notice: {sender} and {subject} are replaced and '&' colour codes are
     * applied.
     */
    private String pingFormat;

    public NotificationManager(Logger logger, boolean notificationsEnabled,
                              boolean soundEffectsEnabled, String pingFormat) {
        this.logger = logger;
        this.notificationsEnabled = notificationsEnabled;
        this.soundEffectsEnabled = soundEffectsEnabled;
        this.pingFormat = pingFormat;
        this.offlineNotifications = new ConcurrentHashMap<>();
    }

    /**
     * Send mail notification to recipient
     */
    public void sendMailNotification(Mail mail) {
        // While disabled, nothing is sent or queued, so mail arriving in that time never produces
        // a notice later.
        if (!notificationsEnabled) {
            return;
        }

        UUID recipientId = mail.getRecipientId();
        Player recipient = Bukkit.getPlayer(recipientId);

        // A recipient who is not online, including one Bukkit does not find, has the mail queued
        // instead.
        if (recipient != null && recipient.isOnline()) {
            // Player is online - send immediate notification
            sendOnlineNotification(recipient, mail);
        } else {
            // Player is offline - queue notification for next login
            queueOfflineNotification(recipientId, mail);
        }
    }

    /**
     * Send notification to online player
     */
    private void sendOnlineNotification(Player recipient, Mail mail) {
        // Failures are logged as warnings and not rethrown, so the caller continues either way.
        try {
            // Create clickable notification message
            Component notification = createClickableNotification(mail);
            recipient.sendMessage(notification);

            // Play sound effect if enabled
            if (soundEffectsEnabled) {
                recipient.playSound(recipient.getLocation(), Sound.BLOCK_NOTE_BLOCK_CHIME, 1.0f, 1.0f);
            }

            logger.info(String.format("Sent mail notification to online player %s", recipient.getName()));

        } catch (Exception e) {
            logger.warning("Failed to send online notification: " + e.getMessage());
        }
    }

    /**
     * Queue notification for offline player
     */
    private void queueOfflineNotification(UUID playerId, Mail mail) {
        // Creates the player's queue on first use and appends mail in arrival order.
        offlineNotifications.computeIfAbsent(playerId, k -> new LinkedList<>()).offer(mail);

        logger.info(String.format("Queued mail notification for offline player %s",
            Bukkit.getOfflinePlayer(playerId).getName()));
    }

    /**
     * Send queued notifications to player on login
     */
    public void sendQueuedNotifications(Player player) {
        // While disabled, queued mail is left in place, neither delivered nor dropped.
        if (!notificationsEnabled) {
            return;
        }

        UUID playerId = player.getUniqueId();
        Queue<Mail> notifications = offlineNotifications.get(playerId);

        if (notifications == null || notifications.isEmpty()) {
            return;
        }

        try {
            // Send summary if multiple messages
            int count = notifications.size();
            // One queued mail gets the full ping through sendOnlineNotification. Three queued
            // mails give a single line, You have 3 new mail messages!, with no detail for each
            // mail.
            if (count == 1) {
                // Single notification - send detailed info
                Mail mail = notifications.poll();
                sendOnlineNotification(player, mail);
            } else {
                // Multiple notifications - send summary
                Component summary = Component.text("You have ")
                    .color(NamedTextColor.GREEN)
                    .append(Component.text(count).color(NamedTextColor.YELLOW))
                    .append(Component.text(" new mail messages! "))
                    .append(Component.text("[Click to view]")
                        .color(NamedTextColor.AQUA)
                        .decorate(TextDecoration.UNDERLINED)
                        .clickEvent(ClickEvent.runCommand("/mailbox")));

                player.sendMessage(summary);

                if (soundEffectsEnabled) {
                    player.playSound(player.getLocation(), Sound.BLOCK_NOTE_BLOCK_CHIME, 1.0f, 1.0f);
                }
            }

            // Clear queue
            offlineNotifications.remove(playerId);

        } catch (Exception e) {
            // The queue removal comes before this catch inside the try, so if the summary throws,
            // the queue stays for a later call.
            logger.warning("Failed to send queued notifications: " + e.getMessage());
        }
    }

    /**
     * Create clickable notification message: the ping format with {sender} and {subject} filled in
     * and its '&' colour codes applied
     */
    private Component createClickableNotification(Mail mail) {
        // Sender name and subject must be non-null, because length() and replace() are called on
        // them.
        String senderName = mail.getSenderName();
        String subject = mail.getSubject();

        // Truncate subject if too long
        if (subject.length() > 30) {
            // A subject over 30 characters becomes its first 27 characters plus three dots, for
            // exactly 30; a 40-character subject keeps 27. Subjects of 30 or fewer stay as they
            // are.
            subject = subject.substring(0, 27) + "...";
        }

        return LegacyComponentSerializer.legacyAmpersand()
            .deserialize(pingFormat.replace("{sender}", senderName).replace("{subject}", subject))
            .append(Component.text(" [Click to view]")
                .color(NamedTextColor.AQUA)
                .decorate(TextDecoration.UNDERLINED)
                .clickEvent(ClickEvent.runCommand("/mailbox")));
    }

    /**
     * Send unread mail count notification to player
     */
    public void sendLoginNotification(Player player, int unreadCount) {
        // A count of zero sends nothing. The plural s is added only above one, so 1 gives message
        // and 2 gives messages.
        if (!notificationsEnabled || unreadCount == 0) {
            return;
        }

        try {
            Component loginMessage = Component.text("You have ")
                .color(NamedTextColor.GREEN)
                .append(Component.text(unreadCount).color(NamedTextColor.YELLOW))
                .append(Component.text(" unread mail message" + (unreadCount > 1 ? "s" : "") + "! "))
                .append(Component.text("[Click to view]")
                    .color(NamedTextColor.AQUA)
                    .decorate(TextDecoration.UNDERLINED)
                    .clickEvent(ClickEvent.runCommand("/mailbox")));

            player.sendMessage(loginMessage);

            if (soundEffectsEnabled) {
                player.playSound(player.getLocation(), Sound.BLOCK_NOTE_BLOCK_PLING, 0.8f, 1.2f);
            }

        } catch (Exception e) {
            logger.warning("Failed to send login notification: " + e.getMessage());
        }
    }

    /**
     * Clear queued notifications for player
     */
    public void clearQueuedNotifications(UUID playerId) {
        // Drops any pending notices without sending them.
        offlineNotifications.remove(playerId);
    }

    /**
     * Get count of queued notifications for player
     */
    public int getQueuedNotificationCount(UUID playerId) {
        Queue<Mail> notifications = offlineNotifications.get(playerId);
        // Zero when the player has no queue.
        return notifications != null ? notifications.size() : 0;
    }

    /**
     * Update notification settings from configuration
     */
    public void updateSettings(boolean notificationsEnabled, boolean soundEffectsEnabled, String pingFormat) {
        // The new values are used from the next call on; mail that is already queued stays queued
        // whatever the new flags are.
        this.notificationsEnabled = notificationsEnabled;
        this.soundEffectsEnabled = soundEffectsEnabled;
        this.pingFormat = pingFormat;

        logger.info("Notification settings updated from configuration");
    }
}
