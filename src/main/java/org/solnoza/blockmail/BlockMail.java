/*
 * Plugin entry point that builds the whole mail system when the server enables it. The database
 * layer is set up first; if it fails, the plugin disables itself and stops there. Otherwise a mail
 * repository and storage are layered over the database, the station, menu and mail managers are
 * built, and further managers are created and attached to the mail manager through setters. Most
 * of them are configured from config keys with defaults. Only after that are commands and
 * listeners registered. They reach the managers through the getters, and the reload command
 * reapplies config values through reinitializeFromConfig.
 */
package org.solnoza.blockmail;

import org.bukkit.plugin.java.JavaPlugin;
import org.solnoza.blockmail.commands.CreateMailStationCommand;
import org.solnoza.blockmail.commands.MailCleanupCommand;
import org.solnoza.blockmail.commands.MailCommand;
import org.solnoza.blockmail.commands.MailReloadCommand;
import org.solnoza.blockmail.commands.MailStatsCommand;
import org.solnoza.blockmail.commands.MailboxCommand;
import org.solnoza.blockmail.commands.RemoveMailStationCommand;
import org.solnoza.blockmail.commands.RemoveMailboxCommand;
import org.solnoza.blockmail.commands.SetMailboxCommand;
import org.solnoza.blockmail.database.DatabaseManager;
import org.solnoza.blockmail.listeners.MenuListener;
import org.solnoza.blockmail.listeners.PlayerLoginListener;
import org.solnoza.blockmail.listeners.StationProtectionListener;
import org.solnoza.blockmail.managers.GiftManager;
import org.solnoza.blockmail.managers.MailFolderManager;
import org.solnoza.blockmail.managers.MailManager;
import org.solnoza.blockmail.managers.MailMonitoringManager;
import org.solnoza.blockmail.managers.MailRetentionManager;
import org.solnoza.blockmail.managers.MailSearchManager;
import org.solnoza.blockmail.managers.MailStationManager;
import org.solnoza.blockmail.managers.MenuManager;
import org.solnoza.blockmail.managers.NotificationManager;
import org.solnoza.blockmail.managers.UnreadCountManager;
import org.solnoza.blockmail.repository.MailRepository;
import org.solnoza.blockmail.repository.StationRepository;
import org.solnoza.blockmail.storage.DatabaseMailStorage;

/**
 * Main plugin class for BlockMail
 * Manages mail stations and postal system functionality
 */
public class BlockMail extends JavaPlugin {
    
    /**
     * Assigned as the first step of onEnable, so it points at the plugin even when the database
     * fails and every manager field below stays null.
     */
    private static BlockMail instance;
    /**
     * Each manager field stays null until initializeManagers gets past the database check, and
     * again for good if that check fails.
     */
    private MailStationManager stationManager;
    private MailManager mailManager;
    private MenuManager menuManager;
    private GiftManager giftManager;
    private NotificationManager notificationManager;
    private UnreadCountManager unreadCountManager;
    private MailMonitoringManager monitoringManager;
    private MailRetentionManager retentionManager;
    private MailSearchManager searchManager;
    private MailFolderManager folderManager;
    
    @Override
    public void onEnable() {
        // Set before any manager is built, so code run from the manager constructors can already
        // reach the plugin through getInstance.
        instance = this;
        
        getLogger().info("Starting BlockMail v2.0 initialization...");
        
        // Initialize managers; after a database failure the plugin is disabled and nothing more
        // is set up
        initializeManagers();
        // disablePlugin inside initializeManagers makes isEnabled false, which is how a database
        // failure is detected here without a return value.
        if (!isEnabled()) {
            return;
        }
        
        // Register commands
        registerCommands();
        
        // Register event listeners
        registerListeners();
        
        // Save default config
        saveDefaultConfig();
        
        getLogger().info("BlockMail has been enabled successfully!");
    }
    
    @Override
    public void onDisable() {
        getLogger().info("Shutting down BlockMail...");
        
        // Stop retention system
        if (retentionManager != null) {
            // Bukkit also calls onDisable when initializeManagers disables the plugin after a
            // database failure; retentionManager is still null then, hence the check.
            retentionManager.stopRetentionSystem();
        }
        
        getLogger().info("BlockMail has been disabled.");
    }
    
    /**
     * Initialize all plugin managers
     */
    private void initializeManagers() {
        // Initialize database system first
        DatabaseManager databaseManager = 
            new DatabaseManager(this);
        
        // On a database failure the plugin disables itself and returns early, so every manager
        // field stays null. onEnable then stops without registering commands or listeners.
        if (!databaseManager.initialize()) {
            getLogger().severe("Failed to initialize database! Plugin will be disabled.");
            getServer().getPluginManager().disablePlugin(this);
            return;
        }
        
        // Mail rows go through this repository, which shares the one DatabaseManager with the
        // station repository built below.
        MailRepository mailRepository = 
            new MailRepository(databaseManager, getLogger());
        
        DatabaseMailStorage mailStorage = 
            new DatabaseMailStorage(mailRepository, getLogger());
        
        // Storage is initialized before any manager receives it, so the mail and retention
        // managers start with storage ready.
        mailStorage.initialize();
        
        // Stations get their own repository over the same DatabaseManager; mail storage is not
        // involved.
        stationManager = new MailStationManager(new StationRepository(databaseManager, getLogger()));
        getLogger().info("Mail Station Manager initialized");
        
        // Initialize menu system BEFORE mail manager
        menuManager = new MenuManager(this);
        menuManager.initializeMenus();
        getLogger().info("Menu Manager initialized");
        
        // The mail manager gets only storage, logger and stations here. Notification,
        // unread-count, monitoring and folder managers are attached later by setters, so until the
        // last setter runs it holds none of them.
        mailManager = new MailManager(mailStorage, getLogger(), stationManager);
        getLogger().info("Mail Manager initialized");
        
        // Initialize notification manager
        boolean notificationsEnabled = getConfig().getBoolean("notifications.enabled", true);
        boolean soundEffectsEnabled = getConfig().getBoolean("notifications.sound-effects", true);
        String pingFormat = getConfig().getString("notifications.ping-format", 
            "&a[Mail] &7You received mail from &f{sender}&7: &e{subject}");
        
        // The same keys and defaults are read again by reinitializeFromConfig; a default changed
        // here must be changed there too.
        notificationManager = new NotificationManager(getLogger(), notificationsEnabled, soundEffectsEnabled, pingFormat);
        mailManager.setNotificationManager(notificationManager);
        getLogger().info("Notification Manager initialized");
        
        // Initialize unread count manager
        unreadCountManager = new UnreadCountManager(mailManager, stationManager, getLogger());
        mailManager.setUnreadCountManager(unreadCountManager);
        getLogger().info("Unread Count Manager initialized");
        
        // Initialize Gift Manager
        giftManager = new GiftManager(this, mailManager);
        getLogger().info("Gift Manager initialized");
        
        // Initialize Mail Monitoring Manager
        monitoringManager = new MailMonitoringManager(getLogger(), mailManager);
        // The monitoring manager is attached to the mail manager before updateConfiguration gives
        // it the configured limits below.
        mailManager.setMonitoringManager(monitoringManager);
        
        // Configure monitoring from config
        int maxMailsPerHour = getConfig().getInt("abuse-prevention.max-mails-per-hour", 10);
        int maxMailsPerDay = getConfig().getInt("abuse-prevention.max-mails-per-day", 50);
        boolean rateLimitingEnabled = getConfig().getBoolean("abuse-prevention.rate-limiting-enabled", true);
        // getLong keeps the arithmetic in long; the default 5 minutes becomes 5 * 60 * 1000 =
        // 300000 milliseconds.
        long warningCooldownMs = getConfig().getLong("abuse-prevention.warning-cooldown-minutes", 5) * 60 * 1000;
        
        monitoringManager.updateConfiguration(maxMailsPerHour, maxMailsPerDay, rateLimitingEnabled, warningCooldownMs);
        getLogger().info("Mail Monitoring Manager initialized");
        
        // Initialize Mail Retention Manager
        retentionManager = new MailRetentionManager(this, getLogger(), mailStorage);
        
        // Configure retention from config
        int retentionDays = getConfig().getInt("mail-system.mail-retention-days", 30);
        // Retention settings come from two config sections: retention days and unread preservation
        // from mail-system, the on/off switch and the interval from retention.
        boolean preserveUnread = getConfig().getBoolean("mail-system.preserve-unread-mail", true);
        boolean retentionEnabled = getConfig().getBoolean("retention.enabled", true);
        int cleanupIntervalHours = getConfig().getInt("retention.cleanup-interval-hours", 24);
        
        // The four values are passed in this order: days, preserve-unread flag, enabled flag,
        // interval in hours. With defaults that is 30, true, true, 24.
        retentionManager.updateConfiguration(retentionDays, preserveUnread, retentionEnabled, cleanupIntervalHours);
        getLogger().info("Mail Retention Manager initialized");
        
        // Initialize Mail Search Manager
        searchManager = new MailSearchManager(mailManager);
        getLogger().info("Mail Search Manager initialized");
        
        // Initialize Mail Folder Manager
        folderManager = new MailFolderManager(getLogger(), mailManager);
        // This is the last setter on the mail manager, so only after this line does it hold all
        // four attached managers.
        mailManager.setFolderManager(folderManager);
        getLogger().info("Mail Folder Manager initialized");
    }
    
    /**
     * Register all plugin commands
     */
    private void registerCommands() {
        // Admin commands
        if (getCommand("createmailstation") != null) {
            // getCommand returns null for a name not declared in plugin.yml, so each guard skips
            // such a command instead of failing on setExecutor.
            getCommand("createmailstation").setExecutor(new CreateMailStationCommand(this));
        }
        
        if (getCommand("removemailstation") != null) {
            getCommand("removemailstation").setExecutor(new RemoveMailStationCommand(this));
        }
        
        if (getCommand("setmailbox") != null) {
            getCommand("setmailbox").setExecutor(new SetMailboxCommand(this));
        }
        
        if (getCommand("removemailbox") != null) {
            getCommand("removemailbox").setExecutor(new RemoveMailboxCommand(this));
        }
        
        if (getCommand("mailreload") != null) {
            getCommand("mailreload").setExecutor(new MailReloadCommand(this));
        }
        
        if (getCommand("mailstats") != null) {
            getCommand("mailstats").setExecutor(new MailStatsCommand(this));
        }
        
        if (getCommand("mailcleanup") != null) {
            getCommand("mailcleanup").setExecutor(new MailCleanupCommand(this));
        }
        
        // Player commands
        if (getCommand("mail") != null) {
            // Each executor receives the plugin and reaches the managers through its getters.
            getCommand("mail").setExecutor(new MailCommand(this));
        }
        
        if (getCommand("mailbox") != null) {
            getCommand("mailbox").setExecutor(new MailboxCommand(this));
        }
        
        getLogger().info("Commands registered successfully");
    }
    
    /**
     * Register event listeners
     */
    private void registerListeners() {
        // Register station protection listener
        getServer().getPluginManager().registerEvents(
            new StationProtectionListener(this), this);
        
        // Register menu listener
        getServer().getPluginManager().registerEvents(
            new MenuListener(this), this);
        
        // Register player login listener for notifications
        getServer().getPluginManager().registerEvents(
            new PlayerLoginListener(this), this);
        
        // All three listeners receive the plugin, and by now the managers are all built.
        getLogger().info("Event listeners registered successfully");
    }
    
    /**
     * Get plugin instance
     */
    public static BlockMail getInstance() {
        // Null before the first onEnable.
        return instance;
    }
    
    /**
     * Get mail station manager
     */
    public MailStationManager getStationManager() {
        // This getter and the ones below return null after a failed database start; commands and
        // listeners are then never registered, so they do not reach these nulls.
        return stationManager;
    }
    
    /**
     * Get mail manager
     */
    public MailManager getMailManager() {
        return mailManager;
    }
    
    /**
     * Get menu manager
     */
    public MenuManager getMenuManager() {
        return menuManager;
    }
    
    /**
     * Get gift manager
     */
    public GiftManager getGiftManager() {
        return giftManager;
    }
    
    /**
     * Get notification manager
     */
    public NotificationManager getNotificationManager() {
        return notificationManager;
    }
    
    /**
     * Get unread count manager
     */
    public UnreadCountManager getUnreadCountManager() {
        return unreadCountManager;
    }
    
    /**
     * Get mail monitoring manager
     */
    public MailMonitoringManager getMonitoringManager() {
        return monitoringManager;
    }
    
    /**
     * Get mail retention manager
     */
    public MailRetentionManager getRetentionManager() {
        return retentionManager;
    }
    
    /**
     * Get mail search manager
     */
    public MailSearchManager getSearchManager() {
        return searchManager;
    }
    
    /**
     * Get mail folder manager
     */
    public MailFolderManager getFolderManager() {
        return folderManager;
    }
    
    /**
     * Called by the reload command after the configuration is reloaded: applies it to the
     * managers, with the keys and defaults initializeManagers reads.
     */
    public void reinitializeFromConfig() {
        // Only the notification, monitoring and retention managers get new settings. Stations,
        // menus, gifts, search and folders keep what they were built with.
        notificationManager.updateSettings(
            getConfig().getBoolean("notifications.enabled", true),
            getConfig().getBoolean("notifications.sound-effects", true),
            getConfig().getString("notifications.ping-format",
                "&a[Mail] &7You received mail from &f{sender}&7: &e{subject}"));
        
        // Same conversion as at start-up: for example 10 minutes becomes 600000 milliseconds.
        monitoringManager.updateConfiguration(
            getConfig().getInt("abuse-prevention.max-mails-per-hour", 10),
            getConfig().getInt("abuse-prevention.max-mails-per-day", 50),
            getConfig().getBoolean("abuse-prevention.rate-limiting-enabled", true),
            getConfig().getLong("abuse-prevention.warning-cooldown-minutes", 5) * 60 * 1000);
        
        // Same argument order as in initializeManagers: days, preserve-unread, enabled, cleanup
        // interval in hours.
        retentionManager.updateConfiguration(
            getConfig().getInt("mail-system.mail-retention-days", 30),
            getConfig().getBoolean("mail-system.preserve-unread-mail", true),
            getConfig().getBoolean("retention.enabled", true),
            getConfig().getInt("retention.cleanup-interval-hours", 24));
    }
}
