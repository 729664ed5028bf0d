/*
 * Greets each joining player with their mail status one second after they join. onPlayerJoin only
 * schedules the work. handlePlayerLogin then sends queued notifications, reads the unread count
 * and sends a login notification when that count is above zero. It always sends a join line built
 * by sendJoinMailMessage and finally asks the unread count manager to refresh the player's count.
 */
package org.solnoza.blockmail.listeners;

import org.bukkit.entity.Player;
import org.bukkit.event.EventHandler;
import org.bukkit.event.Listener;
import org.bukkit.event.player.PlayerJoinEvent;
import org.bukkit.scheduler.BukkitRunnable;
import org.solnoza.blockmail.BlockMail;
import org.solnoza.blockmail.managers.MailManager;
import org.solnoza.blockmail.managers.NotificationManager;
import org.solnoza.blockmail.managers.UnreadCountManager;

/**
 * Handles player login events to show mail notifications
 */
public class PlayerLoginListener implements Listener {
    
    private final BlockMail plugin;
    private final MailManager mailManager;
    /**
     * The managers are read once in the constructor, so they must exist before this listener is
     * built; any that are null stay null and their steps are skipped.
     */
    private final NotificationManager notificationManager;
    private final UnreadCountManager unreadCountManager;
    
    public PlayerLoginListener(BlockMail plugin) {
        this.plugin = plugin;
        this.mailManager = plugin.getMailManager();
        this.notificationManager = plugin.getNotificationManager();
        this.unreadCountManager = plugin.getUnreadCountManager();
    }
    
    @EventHandler
    public void onPlayerJoin(PlayerJoinEvent event) {
        Player player = event.getPlayer();
        
        // Delay the notification slightly after joining
        new BukkitRunnable() {
            @Override
            public void run() {
                // Runs on the main server thread once the 20-tick delay given to runTaskLater has
                // passed.
                handlePlayerLogin(player);
            }
        }.runTaskLater(plugin, 20L); // 1 second delay
    }
    
    /**
     * Handle player login and show appropriate notifications
     */
    private void handlePlayerLogin(Player player) {
        try {
            // First send any queued notifications
            if (notificationManager != null) {
                notificationManager.sendQueuedNotifications(player);
            }
            
            // Get current unread count
            int unreadCount = 0;
            // With no mail manager the count stays 0, so the player is told there is no new mail.
            if (mailManager != null) {
                unreadCount = mailManager.getUnreadCount(player.getUniqueId());
            }
            
            // Send login notification if there are unread messages
            if (unreadCount > 0 && notificationManager != null) {
                notificationManager.sendLoginNotification(player, unreadCount);
            }
            
            // Send immediate join message
            sendJoinMailMessage(player, unreadCount);
            
            // Refresh the unread count
            if (unreadCountManager != null) {
                unreadCountManager.refreshUnreadCount(player.getUniqueId());
            }
            
        } catch (Exception e) {
            // Any exception stops the remaining steps and is logged with only its message, not its
            // stack trace.
            plugin.getLogger().warning("Error handling player login for " + player.getName() + ": " + e.getMessage());
        }
    }
    
    /**
     * Send a join message showing mail status
     */
    private void sendJoinMailMessage(Player player, int unreadCount) {
        if (unreadCount > 0) {
            // Picks singular or plural wording: 1 gives "1 unread mail" and "read it", while 3
            // gives "3 unread mails" and "read them"; a count of zero or less gives "No new mail."
            if (unreadCount == 1) {
                player.sendMessage("§e§l[Mail] §7You have §a1 unread mail§7! Use §f/mailbox §7to read it.");
            } else {
                player.sendMessage("§e§l[Mail] §7You have §a" + unreadCount + " unread mails§7! Use §f/mailbox §7to read them.");
            }
        } else {
            player.sendMessage("§e§l[Mail] §7No new mail.");
        }
    }
}
