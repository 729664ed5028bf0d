package org.solnoza.blockmail.managers;

import java.util.ArrayList;
import java.util.Comparator;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;
import java.util.logging.Logger;

import org.bukkit.Material;
import org.solnoza.blockmail.data.Mail;
import org.solnoza.blockmail.enums.MailType;

/**
 * Manages mail folders and organization for players
 * Provides functionality to organize mail into custom folders, archive, and sort mail
 */
public class MailFolderManager {
    
    private final Logger logger;
    private final MailManager mailManager;
    
    // Folder management
    private final Map<UUID, Map<String, Set<String>>> playerFolders; // playerId -> folderName -> mail IDs
    private final Map<String, String> mailFolderAssignments; // mailId -> folderName
    
    // Default folders
    public static final String INBOX_FOLDER = "Inbox";
    public static final String SENT_FOLDER = "Sent";
    public static final String ARCHIVE_FOLDER = "Archive";
    public static final String GIFTS_FOLDER = "Gifts";
    public static final String TRASH_FOLDER = "Trash";
    
    public MailFolderManager(Logger logger, MailManager mailManager) {
        this.logger = logger;
        this.mailManager = mailManager;
        this.playerFolders = new ConcurrentHashMap<>();
        this.mailFolderAssignments = new ConcurrentHashMap<>();
        
        logger.info("Mail Folder Manager initialized");
    }
    
    /**
     * Initialize folders for a player
     */
    public void initializePlayerFolders(UUID playerId) {
        boolean firstSetup = !playerFolders.containsKey(playerId);
        playerFolders.computeIfAbsent(playerId, k -> new ConcurrentHashMap<>());
        Map<String, Set<String>> folders = playerFolders.get(playerId);
        
        // Create default folders if they don't exist
        folders.putIfAbsent(INBOX_FOLDER, ConcurrentHashMap.newKeySet());
        folders.putIfAbsent(SENT_FOLDER, ConcurrentHashMap.newKeySet());
        folders.putIfAbsent(ARCHIVE_FOLDER, ConcurrentHashMap.newKeySet());
        folders.putIfAbsent(GIFTS_FOLDER, ConcurrentHashMap.newKeySet());
        folders.putIfAbsent(TRASH_FOLDER, ConcurrentHashMap.newKeySet());
        
        // Folders live in memory, so the player's stored mail is filed on the first setup
        if (firstSetup) {
            mailManager.getPlayerMail(playerId, null).forEach(this::autoOrganizeMail);
        }
        
        logger.fine("Initialized folders for player: " + playerId);
    }
    
    /**
     * Create a custom folder for a player
     */
    public boolean createFolder(UUID playerId, String folderName) {
        if (folderName == null || folderName.trim().isEmpty()) {
            return false;
        }
        
        String cleanName = folderName.trim();
        
        // Check if folder already exists
        if (hasFolder(playerId, cleanName)) {
            return false;
        }
        
        // Don't allow creating folders with system names
        if (isSystemFolderName(cleanName)) {
            return false;
        }
        
        initializePlayerFolders(playerId);
        playerFolders.get(playerId).put(cleanName, ConcurrentHashMap.newKeySet());
        
        logger.info("Created custom folder '" + cleanName + "' for player: " + playerId);
        return true;
    }
    
    /**
     * Delete a custom folder (moves contents to Inbox)
     */
    public boolean deleteFolder(UUID playerId, String folderName) {
        if (isSystemFolderName(folderName)) {
            return false; // Can't delete system folders
        }
        
        Map<String, Set<String>> folders = playerFolders.get(playerId);
        if (folders == null || !folders.containsKey(folderName)) {
            return false;
        }
        
        // Move all mail from this folder to Inbox
        Set<String> mailIds = folders.get(folderName);
        if (!mailIds.isEmpty()) {
            Set<String> inboxMails = folders.get(INBOX_FOLDER);
            inboxMails.addAll(mailIds);
            
            // Update mail assignments
            for (String mailId : mailIds) {
                mailFolderAssignments.put(mailId, INBOX_FOLDER);
            }
        }
        
        // Remove the folder
        folders.remove(folderName);
        
        logger.info("Deleted folder '" + folderName + "' for player: " + playerId);
        return true;
    }
    
    /**
     * Move mail to a specific folder
     */
    public boolean moveMailToFolder(UUID playerId, String mailId, String targetFolder) {
        initializePlayerFolders(playerId);
        Map<String, Set<String>> folders = playerFolders.get(playerId);
        
        if (!folders.containsKey(targetFolder)) {
            return false; // Target folder doesn't exist
        }
        
        // Remove from current folder
        String currentFolder = mailFolderAssignments.get(mailId);
        if (currentFolder != null && folders.containsKey(currentFolder)) {
            folders.get(currentFolder).remove(mailId);
        }
        
        // Add to target folder
        folders.get(targetFolder).add(mailId);
        mailFolderAssignments.put(mailId, targetFolder);
        
        logger.fine("Moved mail " + mailId + " to folder '" + targetFolder + "' for player: " + playerId);
        return true;
    }
    
    /**
     * Get all folders for a player with mail counts
     */
    public List<MailFolder> getPlayerFolders(UUID playerId) {
        initializePlayerFolders(playerId);
        Map<String, Set<String>> folders = playerFolders.get(playerId);
        List<MailFolder> folderList = new ArrayList<>();
        
        // Add system folders first
        folderList.add(createFolderInfo(INBOX_FOLDER, "📥 Inbox", Material.CHEST, true, false, folders));
        folderList.add(createFolderInfo(SENT_FOLDER, "📤 Sent", Material.PAPER, true, false, folders));
        folderList.add(createFolderInfo(GIFTS_FOLDER, "🎁 Gifts", Material.CHEST, true, false, folders));
        folderList.add(createFolderInfo(ARCHIVE_FOLDER, "📚 Archive", Material.BOOKSHELF, true, false, folders));
        folderList.add(createFolderInfo(TRASH_FOLDER, "🗑️ Trash", Material.BARRIER, true, false, folders));
        
        // Add custom folders
        for (String folderName : folders.keySet()) {
            if (!isSystemFolderName(folderName)) {
                folderList.add(createFolderInfo(folderName, "📁 " + folderName, Material.YELLOW_SHULKER_BOX, false, true, folders));
            }
        }
        
        return folderList;
    }
    
    /**
     * Get mail in a specific folder
     */
    public List<Mail> getMailInFolder(UUID playerId, String folderName) {
        initializePlayerFolders(playerId);
        Map<String, Set<String>> folders = playerFolders.get(playerId);
        Set<String> mailIds = folders.get(folderName);
        
        if (mailIds == null || mailIds.isEmpty()) {
            return new ArrayList<>();
        }
        
        List<Mail> folderMail = new ArrayList<>();
        for (String mailId : mailIds) {
            Mail mail = mailManager.getMailById(mailId);
            if (mail != null) {
                folderMail.add(mail);
            }
        }
        
        // Sort by timestamp (newest first)
        folderMail.sort(Comparator.comparing(Mail::getTimestamp).reversed());
        return folderMail;
    }
    
    /**
     * Get the folder where mail is currently located
     */
    public String getMailFolder(String mailId) {
        return mailFolderAssignments.getOrDefault(mailId, INBOX_FOLDER);
    }
    
    /**
     * Auto-organize mail based on its type, or into Archive once archived
     */
    public void autoOrganizeMail(Mail mail) {
        UUID recipientId = mail.getRecipientId();
        initializePlayerFolders(recipientId);
        
        String targetFolder;
        if (mail.isArchived()) {
            targetFolder = ARCHIVE_FOLDER;
        } else if (mail.getType() == MailType.GIFT) {
            targetFolder = GIFTS_FOLDER;
        } else {
            targetFolder = INBOX_FOLDER;
        }
        
        moveMailToFolder(recipientId, mail.getId(), targetFolder);
    }
    
    /**
     * Move mail to trash (soft delete)
     */
    public boolean moveToTrash(UUID playerId, String mailId) {
        return moveMailToFolder(playerId, mailId, TRASH_FOLDER);
    }
    
    /**
     * Restore mail from trash
     */
    public boolean restoreFromTrash(UUID playerId, String mailId) {
        return moveMailToFolder(playerId, mailId, INBOX_FOLDER);
    }
    
    /**
     * Permanently delete mail from trash
     */
    public boolean permanentlyDeleteMail(UUID playerId, String mailId) {
        Map<String, Set<String>> folders = playerFolders.get(playerId);
        if (folders != null) {
            Set<String> trashMails = folders.get(TRASH_FOLDER);
            if (trashMails != null && trashMails.contains(mailId)) {
                trashMails.remove(mailId);
                mailFolderAssignments.remove(mailId);
                
                // Permanently delete from storage
                mailManager.permanentlyDeleteMail(mailId);
                
                logger.info("Permanently deleted mail " + mailId + " for player: " + playerId);
                return true;
            }
        }
        return false;
    }
    
    /**
     * Get unread count for a folder
     */
    public int getUnreadCountInFolder(UUID playerId, String folderName) {
        List<Mail> folderMail = getMailInFolder(playerId, folderName);
        return (int) folderMail.stream().filter(mail -> !mail.isRead()).count();
    }
    
    // Utility methods
    
    public boolean hasFolder(UUID playerId, String folderName) {
        Map<String, Set<String>> folders = playerFolders.get(playerId);
        return folders != null && folders.containsKey(folderName);
    }
    
    private boolean isSystemFolderName(String folderName) {
        return INBOX_FOLDER.equalsIgnoreCase(folderName) ||
               SENT_FOLDER.equalsIgnoreCase(folderName) ||
               ARCHIVE_FOLDER.equalsIgnoreCase(folderName) ||
               GIFTS_FOLDER.equalsIgnoreCase(folderName) ||
               TRASH_FOLDER.equalsIgnoreCase(folderName);
    }
    
    private MailFolder createFolderInfo(String name, String displayName, Material icon, 
                                       boolean isSystem, boolean isDeletable, Map<String, Set<String>> folders) {
        MailFolder folder = new MailFolder(name, displayName, icon, isSystem, isDeletable);
        
        Set<String> mailIds = folders.get(name);
        if (mailIds != null) {
            // Count the mail that still exists, as the folder lists it, and the unread among it
            int totalCount = 0;
            int unreadCount = 0;
            for (String mailId : mailIds) {
                Mail mail = mailManager.getMailById(mailId);
                if (mail != null) {
                    totalCount++;
                    if (!mail.isRead()) {
                        unreadCount++;
                    }
                }
            }
            folder.setTotalCount(totalCount);
            folder.setUnreadCount(unreadCount);
        }
        
        return folder;
    }
    
    /**
     * Mail Folder data class
     */
    public static class MailFolder {
        private final String name;
        private final String displayName;
        private final Material icon;
        private final boolean isSystemFolder;
        private final boolean isDeletable;
        private int unreadCount;
        private int totalCount;
        
        public MailFolder(String name, String displayName, Material icon, boolean isSystemFolder, boolean isDeletable) {
            this.name = name;
            this.displayName = displayName;
            this.icon = icon;
            this.isSystemFolder = isSystemFolder;
            this.isDeletable = isDeletable;
        }
        
        // Getters
        public String getName() { return name; }
        public String getDisplayName() { return displayName; }
        public Material getIcon() { return icon; }
        public boolean isSystemFolder() { return isSystemFolder; }
        public boolean isDeletable() { return isDeletable; }
        public int getUnreadCount() { return unreadCount; }
        public void setUnreadCount(int unreadCount) { this.unreadCount = unreadCount; }
        public int getTotalCount() { return totalCount; }
        public void setTotalCount(int totalCount) { this.totalCount = totalCount; }
    }
}
