/*
 * Persists player mail in the mail_messages table through DatabaseManager and rebuilds Mail
 * objects from query rows. Writes go through Mail.toMap, whose keys must match the column names
 * used here, and every row read passes through mapResultSetToMail and then Mail.fromMap. Each
 * method catches SQLException, logs it at SEVERE and returns a neutral value (false, 0, an empty
 * list or Optional, or zeroed stats). A failed query therefore looks the same to callers as an
 * empty result. List queries for a recipient or sender return the newest mail first by the mail's
 * own timestamp column.
 */
package org.solnoza.blockmail.repository;

import java.sql.ResultSet;
import java.sql.SQLException;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Optional;
import java.util.UUID;
import java.util.logging.Level;
import java.util.logging.Logger;

import org.solnoza.blockmail.data.Mail;
import org.solnoza.blockmail.database.DatabaseManager;
import org.solnoza.blockmail.enums.MailType;

/**
 * 邮件数据访问对象
 * 提供邮件CRUD操作
 *
 */
public class MailRepository {
    
    /**
     * Shared with other repositories; every query in this class goes through it, and this class
     * opens no connections of its own.
     */
    private final DatabaseManager databaseManager;
    private final Logger logger;

    public MailRepository(DatabaseManager databaseManager, Logger logger) {
        this.databaseManager = databaseManager;
        this.logger = logger;
    }

    /**
     * 保存邮件
     */
    public boolean saveMail(Mail mail) {
        // The column list and the thirteen placeholders must stay in the same order as the
        // arguments below; adding a column means changing all three together.
        String query = """
            INSERT INTO mail_messages 
            (id, sender_uuid, recipient_uuid, subject, book_content, attachments, 
             mail_type, gift_type, timestamp, read_status, items_claimed, archived, created_at)
            VALUES (?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?)
        """;

        try {
            // A key missing from the map yields null from get, so a renamed key in Mail.toMap
            // silently stores NULL in that column instead of failing.
            Map<String, Object> mailData = mail.toMap();
            // created_at is stamped with the current time here and never read back by
            // mapResultSetToMail, so it records insertion time only, separate from the mail's own
            // timestamp.
            int result = databaseManager.executeUpdate(query,
                mailData.get("id"),
                mailData.get("sender_uuid"),
                mailData.get("recipient_uuid"),
                mailData.get("subject"),
                mailData.get("book_content"),
                mailData.get("attachments"),
                mailData.get("mail_type"),
                mailData.get("gift_type"),
                mailData.get("timestamp"),
                mailData.get("read_status"),
                mailData.get("items_claimed"),
                mailData.get("archived"),
                System.currentTimeMillis()
            );

            return result > 0;
        } catch (SQLException e) {
            logger.log(Level.SEVERE, "Failed to save mail: " + mail.getId(), e);
            return false;
        }
    }

    /**
     * 更新邮件
     */
    public boolean updateMail(Mail mail) {
        // sender_uuid, recipient_uuid, timestamp and created_at are not in the SET list, so an
        // update can never move a mail to another player or change its sort position.
        String query = """
            UPDATE mail_messages 
            SET subject = ?, book_content = ?, attachments = ?, mail_type = ?, 
                gift_type = ?, read_status = ?, items_claimed = ?, archived = ?
            WHERE id = ?
        """;

        try {
            Map<String, Object> mailData = mail.toMap();
            // The id goes last because its placeholder is the WHERE clause, which comes after the
            // eight SET placeholders.
            int result = databaseManager.executeUpdate(query,
                mailData.get("subject"),
                mailData.get("book_content"),
                mailData.get("attachments"),
                mailData.get("mail_type"),
                mailData.get("gift_type"),
                mailData.get("read_status"),
                mailData.get("items_claimed"),
                mailData.get("archived"),
                mailData.get("id")
            );

            // Returns false both when no row has this id and when the update fails; the method
            // never inserts a missing mail.
            return result > 0;
        } catch (SQLException e) {
            logger.log(Level.SEVERE, "Failed to update mail: " + mail.getId(), e);
            return false;
        }
    }

    /**
     * 根据ID获取邮件
     */
    public Optional<Mail> getMailById(String mailId) {
        String query = "SELECT * FROM mail_messages WHERE id = ?";
        
        // Only the first row is used; an empty Optional means either no such id or a logged
        // database error.
        try (ResultSet rs = databaseManager.executeQuery(query, mailId)) {
            if (rs.next()) {
                return Optional.of(mapResultSetToMail(rs));
            }
        } catch (SQLException e) {
            logger.log(Level.SEVERE, "Failed to get mail by ID: " + mailId, e);
        }
        
        return Optional.empty();
    }

    /**
     * 获取玩家的邮件列表
     */
    public List<Mail> getMailForRecipient(UUID recipientId) {
        String query = "SELECT * FROM mail_messages WHERE recipient_uuid = ? ORDER BY timestamp DESC";
        
        // If mapping throws partway through the loop, the rows already read are discarded and the
        // caller gets an empty list.
        try (ResultSet rs = databaseManager.executeQuery(query, recipientId.toString())) {
            List<Mail> mails = new ArrayList<>();
            while (rs.next()) {
                mails.add(mapResultSetToMail(rs));
            }
            return mails;
        } catch (SQLException e) {
            logger.log(Level.SEVERE, "Failed to get mail for recipient: " + recipientId, e);
            return new ArrayList<>();
        }
    }

    /**
     * 获取玩家的邮件列表（按类型过滤）
     */
    public List<Mail> getMailForRecipient(UUID recipientId, MailType type) {
        String query = "SELECT * FROM mail_messages WHERE recipient_uuid = ? AND mail_type = ? ORDER BY timestamp DESC";
        
        // Matches on type.name(), so stored mail_type values must be the exact enum constant
        // names. A null type throws NullPointerException, which is not caught here.
        try (ResultSet rs = databaseManager.executeQuery(query, recipientId.toString(), type.name())) {
            List<Mail> mails = new ArrayList<>();
            while (rs.next()) {
                mails.add(mapResultSetToMail(rs));
            }
            return mails;
        } catch (SQLException e) {
            logger.log(Level.SEVERE, "Failed to get mail for recipient by type: " + recipientId + ", " + type, e);
            return new ArrayList<>();
        }
    }

    /**
     * 获取未读邮件
     */
    public List<Mail> getUnreadMailForRecipient(UUID recipientId) {
        // Archived mail is not excluded; an archived but unread mail is still counted as unread.
        String query = "SELECT * FROM mail_messages WHERE recipient_uuid = ? AND read_status = FALSE ORDER BY timestamp DESC";
        
        try (ResultSet rs = databaseManager.executeQuery(query, recipientId.toString())) {
            List<Mail> mails = new ArrayList<>();
            while (rs.next()) {
                mails.add(mapResultSetToMail(rs));
            }
            return mails;
        } catch (SQLException e) {
            logger.log(Level.SEVERE, "Failed to get unread mail for recipient: " + recipientId, e);
            return new ArrayList<>();
        }
    }

    /**
     * 获取归档邮件
     */
    public List<Mail> getArchivedMailForRecipient(UUID recipientId) {
        // Read status is not checked, so archived mail appears here whether read or not.
        String query = "SELECT * FROM mail_messages WHERE recipient_uuid = ? AND archived = TRUE ORDER BY timestamp DESC";
        
        try (ResultSet rs = databaseManager.executeQuery(query, recipientId.toString())) {
            List<Mail> mails = new ArrayList<>();
            while (rs.next()) {
                mails.add(mapResultSetToMail(rs));
            }
            return mails;
        } catch (SQLException e) {
            logger.log(Level.SEVERE, "Failed to get archived mail for recipient: " + recipientId, e);
            return new ArrayList<>();
        }
    }

    /**
     * 获取发送者的邮件
     */
    public List<Mail> getMailBySender(UUID senderId) {
        String query = "SELECT * FROM mail_messages WHERE sender_uuid = ? ORDER BY timestamp DESC";
        
        try (ResultSet rs = databaseManager.executeQuery(query, senderId.toString())) {
            List<Mail> mails = new ArrayList<>();
            while (rs.next()) {
                mails.add(mapResultSetToMail(rs));
            }
            return mails;
        } catch (SQLException e) {
            logger.log(Level.SEVERE, "Failed to get mail by sender: " + senderId, e);
            return new ArrayList<>();
        }
    }

    /**
     * 获取未读邮件数量
     */
    public int getUnreadMailCount(UUID recipientId) {
        // COUNT(*) always yields one row on success; the fallback 0 below is reached only after a
        // logged error.
        String query = "SELECT COUNT(*) FROM mail_messages WHERE recipient_uuid = ? AND read_status = FALSE";
        
        try (ResultSet rs = databaseManager.executeQuery(query, recipientId.toString())) {
            if (rs.next()) {
                return rs.getInt(1);
            }
        } catch (SQLException e) {
            logger.log(Level.SEVERE, "Failed to get unread mail count for recipient: " + recipientId, e);
        }
        
        return 0;
    }

    /**
     * 获取特定类型的未读邮件数量
     */
    public int getUnreadMailCount(UUID recipientId, MailType type) {
        // The same rule as the overload without a type: on failure the caller gets 0, which cannot
        // be told apart from a real zero.
        String query = "SELECT COUNT(*) FROM mail_messages WHERE recipient_uuid = ? AND mail_type = ? AND read_status = FALSE";
        
        try (ResultSet rs = databaseManager.executeQuery(query, recipientId.toString(), type.name())) {
            if (rs.next()) {
                return rs.getInt(1);
            }
        } catch (SQLException e) {
            logger.log(Level.SEVERE, "Failed to get unread mail count by type for recipient: " + recipientId + ", " + type, e);
        }
        
        return 0;
    }

    /**
     * 标记邮件为已读
     */
    public boolean markAsRead(String mailId) {
        // Repeated calls are harmless; false means no row had this id or the update failed.
        String query = "UPDATE mail_messages SET read_status = TRUE WHERE id = ?";
        
        try {
            int result = databaseManager.executeUpdate(query, mailId);
            return result > 0;
        } catch (SQLException e) {
            logger.log(Level.SEVERE, "Failed to mark mail as read: " + mailId, e);
            return false;
        }
    }

    /**
     * 标记邮件的附件为已提取
     */
    public boolean markItemsClaimed(String mailId) {
        String query = "UPDATE mail_messages SET items_claimed = TRUE WHERE id = ?";
        
        try {
            int result = databaseManager.executeUpdate(query, mailId);
            return result > 0;
        } catch (SQLException e) {
            logger.log(Level.SEVERE, "Failed to mark items as claimed: " + mailId, e);
            return false;
        }
    }

    /**
     * 归档邮件
     */
    public boolean archiveMail(String mailId) {
        // Archiving only sets the flag. The row stays in the table until deleteMail or
        // deleteOldReadMail removes it.
        String query = "UPDATE mail_messages SET archived = TRUE WHERE id = ?";
        
        try {
            int result = databaseManager.executeUpdate(query, mailId);
            return result > 0;
        } catch (SQLException e) {
            logger.log(Level.SEVERE, "Failed to archive mail: " + mailId, e);
            return false;
        }
    }

    /**
     * 删除邮件
     */
    public boolean deleteMail(String mailId) {
        String query = "DELETE FROM mail_messages WHERE id = ?";
        
        try {
            int result = databaseManager.executeUpdate(query, mailId);
            return result > 0;
        } catch (SQLException e) {
            logger.log(Level.SEVERE, "Failed to delete mail: " + mailId, e);
            return false;
        }
    }

    /**
     * 删除旧的已读且已归档邮件
     */
    public int deleteOldReadMail(long olderThanTimestamp) {
        // A row must be read and archived before it can be purged, and it is compared on the
        // mail's timestamp with strict less-than. For example, a cutoff of 1000 deletes a mail
        // stamped 999 but keeps one stamped 1000.
        String query = "DELETE FROM mail_messages WHERE read_status = TRUE AND archived = TRUE AND timestamp < ?";
        
        try {
            // Returns the number of rows deleted, or 0 after a logged error.
            return databaseManager.executeUpdate(query, olderThanTimestamp);
        } catch (SQLException e) {
            logger.log(Level.SEVERE, "Failed to delete old read mail", e);
            return 0;
        }
    }

    /**
     * 搜索邮件
     */
    public List<Mail> searchMail(UUID recipientId, String searchTerm) {
        String query = """
            SELECT * FROM mail_messages 
            WHERE recipient_uuid = ? AND (subject LIKE ? OR book_content LIKE ?)
            ORDER BY timestamp DESC
        """;
        
        // The term is wrapped for a substring match, so "key" becomes "%key%". An empty term gives
        // "%%", which matches any non-null subject or body. A null term becomes "%null%" through
        // string concatenation. Any % or _ inside the term keeps its LIKE meaning.
        String searchPattern = "%" + searchTerm + "%";
        
        try (ResultSet rs = databaseManager.executeQuery(query, recipientId.toString(), searchPattern, searchPattern)) {
            List<Mail> mails = new ArrayList<>();
            while (rs.next()) {
                mails.add(mapResultSetToMail(rs));
            }
            return mails;
        } catch (SQLException e) {
            logger.log(Level.SEVERE, "Failed to search mail for recipient: " + recipientId + ", term: " + searchTerm, e);
            return new ArrayList<>();
        }
    }

    /**
     * 获取邮件统计信息
     */
    public MailStats getMailStats() {
        // The four counts below are separate queries, so they are not one consistent snapshot if
        // mail changes between them. Any SQLException discards the counts already gathered and
        // returns all zeros.
        try {
            MailStats stats = new MailStats();

            // 总邮件数
            try (ResultSet rs = databaseManager.executeQuery("SELECT COUNT(*) FROM mail_messages")) {
                if (rs.next()) stats.totalMail = rs.getInt(1);
            }

            // 未读邮件数
            try (ResultSet rs = databaseManager.executeQuery("SELECT COUNT(*) FROM mail_messages WHERE read_status = FALSE")) {
                if (rs.next()) stats.unreadMail = rs.getInt(1);
            }

            // 归档邮件数
            try (ResultSet rs = databaseManager.executeQuery("SELECT COUNT(*) FROM mail_messages WHERE archived = TRUE")) {
                if (rs.next()) stats.archivedMail = rs.getInt(1);
            }

            // 礼物邮件数
            try (ResultSet rs = databaseManager.executeQuery("SELECT COUNT(*) FROM mail_messages WHERE mail_type = 'GIFT'")) {
                if (rs.next()) stats.giftMail = rs.getInt(1);
            }

            return stats;
        } catch (SQLException e) {
            logger.log(Level.SEVERE, "Failed to get mail statistics", e);
            return new MailStats();
        }
    }

    /**
     * 将ResultSet映射为Mail对象
     */
    private Mail mapResultSetToMail(ResultSet rs) throws SQLException {
        // The keys mirror those that saveMail reads from Mail.toMap. created_at is left out. Under
        // JDBC, a SQL NULL comes back as 0 from getLong and false from getBoolean.
        Map<String, Object> mailData = new HashMap<>();
        mailData.put("id", rs.getString("id"));
        mailData.put("sender_uuid", rs.getString("sender_uuid"));
        mailData.put("recipient_uuid", rs.getString("recipient_uuid"));
        mailData.put("subject", rs.getString("subject"));
        mailData.put("book_content", rs.getString("book_content"));
        mailData.put("attachments", rs.getString("attachments"));
        mailData.put("mail_type", rs.getString("mail_type"));
        mailData.put("gift_type", rs.getString("gift_type"));
        mailData.put("timestamp", rs.getLong("timestamp"));
        mailData.put("read_status", rs.getBoolean("read_status"));
        mailData.put("items_claimed", rs.getBoolean("items_claimed"));
        mailData.put("archived", rs.getBoolean("archived"));

        return Mail.fromMap(mailData);
    }

    /**
     * 获取有邮件的玩家列表
     */
    public List<UUID> getPlayersWithMail() {
        // DISTINCT returns each recipient once, however many mails they hold, including players
        // whose mail is all read or archived.
        String query = "SELECT DISTINCT recipient_uuid FROM mail_messages";
        
        try (ResultSet rs = databaseManager.executeQuery(query)) {
            List<UUID> players = new ArrayList<>();
            while (rs.next()) {
                // UUID.fromString throws IllegalArgumentException on a malformed value; it is not
                // caught, so one bad row aborts the whole call.
                players.add(UUID.fromString(rs.getString("recipient_uuid")));
            }
            return players;
        } catch (SQLException e) {
            logger.log(Level.SEVERE, "Failed to get players with mail", e);
            return new ArrayList<>();
        }
    }

    /**
     * 获取归档邮件（按类型过滤）
     */
    public List<Mail> getArchivedMail(UUID playerId, MailType type) {
        // This combines the archived filter with the type filter of getMailForRecipient(UUID,
        // MailType), newest first.
        String query = "SELECT * FROM mail_messages WHERE recipient_uuid = ? AND archived = TRUE AND mail_type = ? ORDER BY timestamp DESC";

        try (ResultSet rs = databaseManager.executeQuery(query, playerId.toString(), type.name())) {
            List<Mail> mails = new ArrayList<>();
            while (rs.next()) {
                mails.add(mapResultSetToMail(rs));
            }
            return mails;
        } catch (SQLException e) {
            logger.log(Level.SEVERE, "Failed to get archived mail for player: " + playerId + ", type: " + type, e);
            return new ArrayList<>();
        }
    }

    /**
     * 邮件统计信息类
     */
    public static class MailStats {
        /**
         * The fields are public and mutable and default to zero, so the fallback instance returned
         * on error reads exactly like an empty table.
         */
        public int totalMail = 0;
        public int unreadMail = 0;
        public int archivedMail = 0;
        public int giftMail = 0;

        @Override
        public String toString() {
            return String.format("MailStats{total=%d, unread=%d, archived=%d, gifts=%d}",
                totalMail, unreadMail, archivedMail, giftMail);
        }
    }
}
