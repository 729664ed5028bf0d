/*
 * Holds one mail message and converts it to and from a flat map of strings, longs and booleans for
 * storage. The identity fields are fixed at construction, while the read, claimed and archived
 * flags and the timestamp can change later; equality and hashing use only the id. toMap turns the
 * book and each attachment into Base64 text through the Bukkit object streams. fromMap reverses
 * each of these steps, builds a fresh Mail, then restores the stored timestamp and flags, which
 * the constructor would otherwise reset.
 */
package org.solnoza.blockmail.data;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.util.ArrayList;
import java.util.Base64;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.UUID;

import org.bukkit.Bukkit;
import org.bukkit.OfflinePlayer;
import org.bukkit.inventory.ItemStack;
import org.bukkit.inventory.meta.BookMeta;
import org.bukkit.util.io.BukkitObjectInputStream;
import org.bukkit.util.io.BukkitObjectOutputStream;
import org.solnoza.blockmail.enums.GiftType;
import org.solnoza.blockmail.enums.MailType;

/**
 * Represents a single mail message in the system
 */
public class Mail {
    private final String id;
    private final UUID senderId;
    private final UUID recipientId;
    private final String subject;
    private final ItemStack bookContent;
    /**
     * Owned by this object: the constructor copies the list it is given and getAttachments hands
     * out copies, so only removeAttachment changes it.
     */
    private final List<ItemStack> attachments;
    private final MailType type;
    private final GiftType giftType;
    private long timestamp;
    private boolean read;
    private boolean itemsClaimed;
    private boolean archived;

    public Mail(String id, UUID senderId, UUID recipientId, String subject,
                ItemStack bookContent, List<ItemStack> attachments, MailType type, GiftType giftType) {
        this.id = id;
        this.senderId = senderId;
        this.recipientId = recipientId;
        this.subject = subject;
        this.bookContent = bookContent;
        // A null list becomes empty, so hasAttachments and serializeAttachments never see null
        // here.
        this.attachments = attachments != null ? new ArrayList<>(attachments) : new ArrayList<>();
        this.type = type;
        this.giftType = giftType;
        // A new mail is stamped at construction; fromMap puts the stored time back.
        this.timestamp = System.currentTimeMillis();
        this.read = false;
        this.itemsClaimed = false;
        this.archived = false;
    }

    // Getters
    public String getId() {
        return id;
    }

    public UUID getSenderId() {
        return senderId;
    }

    public UUID getRecipientId() {
        return recipientId;
    }

    /**
     * Returns null when the lookup throws; OfflinePlayer.getName can also return null for a player
     * the server has never seen.
     */
    public String getSenderName() {
        try {
            OfflinePlayer sender = Bukkit.getOfflinePlayer(senderId);
            return sender.getName();
        } catch (Exception e) {
            return null;
        }
    }

    public String getSubject() {
        return subject;
    }

    public ItemStack getBookContent() {
        return bookContent;
    }

    /**
     * Adding to or removing from the returned list leaves this mail unchanged, though the
     * ItemStack objects inside are the same ones.
     */
    public List<ItemStack> getAttachments() {
        return new ArrayList<>(attachments);
    }

    public MailType getType() {
        return type;
    }

    public GiftType getGiftType() {
        return giftType;
    }

    public long getTimestamp() {
        return timestamp;
    }

    public boolean isRead() {
        return read;
    }

    public boolean areItemsClaimed() {
        return itemsClaimed;
    }

    public boolean isArchived() {
        return archived;
    }

    // State management methods
    public void markAsRead() {
        this.read = true;
    }

    /**
     * Unlike markAsRead, this can also clear the flag, making the mail unread again.
     */
    public void setRead(boolean read) {
        this.read = read;
    }

    public void markItemsClaimed() {
        this.itemsClaimed = true;
    }

    public void setItemsClaimed(boolean itemsClaimed) {
        this.itemsClaimed = itemsClaimed;
    }

    public boolean isItemsClaimed() {
        return itemsClaimed;
    }

    public void markAsArchived() {
        this.archived = true;
    }

    /**
     * Changes the stored list directly; an index outside 0 to size-1 throws
     * IndexOutOfBoundsException, and later items shift down one place.
     */
    public void removeAttachment(int index) {
        attachments.remove(index);
    }

    // Utility methods
    public boolean hasAttachments() {
        return !attachments.isEmpty();
    }

    public boolean isGift() {
        return type == MailType.GIFT;
    }

    /**
     * Serialize ItemStack to Base64 string for storage
     */
    public static String serializeItemStack(ItemStack item) {
        // Null in gives null out, which toMap stores as a null book_content value.
        if (item == null) return null;
        
        try {
            ByteArrayOutputStream outputStream = new ByteArrayOutputStream();
            BukkitObjectOutputStream dataOutput = new BukkitObjectOutputStream(outputStream);
            dataOutput.writeObject(item);
            dataOutput.close();
            
            // Standard Base64 output uses only letters, digits, plus, slash and equals, never
            // quotes or commas, and the attachment list format below depends on that.
            return Base64.getEncoder().encodeToString(outputStream.toByteArray());
        } catch (Exception e) {
            throw new RuntimeException("Failed to serialize ItemStack", e);
        }
    }

    /**
     * Deserialize ItemStack from Base64 string
     */
    public static ItemStack deserializeItemStack(String data) {
        // Both null and empty text read as no item, so a missing book comes back as null.
        if (data == null || data.isEmpty()) return null;
        
        try {
            ByteArrayInputStream inputStream = new ByteArrayInputStream(
                Base64.getDecoder().decode(data));
            BukkitObjectInputStream dataInput = new BukkitObjectInputStream(inputStream);
            ItemStack item = (ItemStack) dataInput.readObject();
            dataInput.close();
            
            return item;
        } catch (Exception e) {
            throw new RuntimeException("Failed to deserialize ItemStack", e);
        }
    }

    /**
     * Serialize list of ItemStacks to JSON string
     */
    public static String serializeAttachments(List<ItemStack> attachments) {
        if (attachments == null || attachments.isEmpty()) return "[]";
        
        // Builds a JSON-style array by hand with each item's Base64 text in double quotes, so two
        // items A and B give ["A","B"].
        StringBuilder json = new StringBuilder("[");
        for (int i = 0; i < attachments.size(); i++) {
            if (i > 0) json.append(",");
            json.append("\"").append(serializeItemStack(attachments.get(i))).append("\"");
        }
        json.append("]");
        
        return json.toString();
    }

    /**
     * Deserialize JSON string to list of ItemStacks
     */
    public static List<ItemStack> deserializeAttachments(String data) {
        List<ItemStack> attachments = new ArrayList<>();
        if (data == null || data.equals("[]")) return attachments;
        
        // Strips the brackets: ["A","B"] leaves "A","B", the split cuts that into "A and B", and
        // the quote removal below leaves A and B.
        String content = data.substring(1, data.length() - 1);
        if (content.trim().isEmpty()) return attachments;
        
        String[] items = content.split("\",\"");
        for (String item : items) {
            String cleanItem = item.replace("\"", "");
            ItemStack stack = deserializeItemStack(cleanItem);
            // An empty piece deserializes to null and is skipped rather than added.
            if (stack != null) {
                attachments.add(stack);
            }
        }
        
        return attachments;
    }

    /**
     * Convert mail to database-friendly format
     */
    public Map<String, Object> toMap() {
        Map<String, Object> map = new HashMap<>();
        map.put("id", id);
        map.put("sender_uuid", senderId.toString());
        map.put("recipient_uuid", recipientId.toString());
        map.put("subject", subject);
        map.put("book_content", serializeItemStack(bookContent));
        map.put("attachments", serializeAttachments(attachments));
        map.put("mail_type", type.name());
        // HashMap accepts the null value, and fromMap turns it back into a null giftType.
        map.put("gift_type", giftType != null ? giftType.name() : null);
        // Stored as a long; fromMap reads it back.
        map.put("timestamp", timestamp);
        map.put("read_status", read);
        map.put("items_claimed", itemsClaimed);
        map.put("archived", archived);
        return map;
    }

    /**
     * Create mail from database format
     */
    public static Mail fromMap(Map<String, Object> map) {
        String id = (String) map.get("id");
        // Malformed UUID text throws IllegalArgumentException and a missing key throws
        // NullPointerException, so every required column must be present.
        UUID senderId = UUID.fromString((String) map.get("sender_uuid"));
        UUID recipientId = UUID.fromString((String) map.get("recipient_uuid"));
        String subject = (String) map.get("subject");
        ItemStack bookContent = deserializeItemStack((String) map.get("book_content"));
        List<ItemStack> attachments = deserializeAttachments((String) map.get("attachments"));
        MailType type = MailType.valueOf((String) map.get("mail_type"));
        String giftTypeStr = (String) map.get("gift_type");
        GiftType giftType = giftTypeStr != null ? GiftType.valueOf(giftTypeStr) : null;
        
        Mail mail = new Mail(id, senderId, recipientId, subject, bookContent, attachments, type, giftType);
        // Reading through Number accepts both Integer and Long, whichever type the storage layer
        // returned.
        mail.timestamp = ((Number) map.get("timestamp")).longValue();
        
        // Unboxing throws NullPointerException if a flag key is missing; flags are only ever set
        // here, because the constructor already starts them false.
        if ((Boolean) map.get("read_status")) {
            mail.markAsRead();
        }
        if ((Boolean) map.get("items_claimed")) {
            mail.markItemsClaimed();
        }
        if ((Boolean) map.get("archived")) {
            mail.markAsArchived();
        }
        
        return mail;
    }

    /**
     * Copy mail under a new ID
     */
    public Mail copy(String newId) {
        // The copy gets a new timestamp and starts unread, unclaimed and unarchived, because only
        // the constructor runs; the book and attachment ItemStack objects are shared with this
        // mail.
        return new Mail(newId, senderId, recipientId, subject, bookContent, 
                        new ArrayList<>(attachments), type, giftType);
    }

    /**
     * Get mail content as plain text
     */
    public String getContentAsString() {
        if (bookContent == null) return "";
        
        // Only a book's pages count, joined with single spaces, so pages "Hi" and "there" give "Hi
        // there"; any other item gives an empty string.
        if (bookContent.hasItemMeta() && bookContent.getItemMeta() instanceof BookMeta) {
            BookMeta bookMeta = (BookMeta) bookContent.getItemMeta();
            List<String> pages = bookMeta.getPages();
            if (pages != null && !pages.isEmpty()) {
                return String.join(" ", pages);
            }
        }
        
        return "";
    }

    void setContentAsString(String content) {
        // No-op
    }

    void setSenderName(String senderName) {
        // No-op
    }

    @Override
    public String toString() {
        return String.format("Mail{id='%s', sender=%s, recipient=%s, subject='%s', type=%s, timestamp=%d}",
                id, senderId, recipientId, subject, type, timestamp);
    }

    @Override
    public boolean equals(Object obj) {
        if (this == obj) return true;
        // Comparing getClass keeps equality strict between subclasses; with hashCode it makes two
        // Mail objects with the same id interchangeable in sets and maps, whatever their other
        // fields hold.
        if (obj == null || getClass() != obj.getClass()) return false;
        
        Mail mail = (Mail) obj;
        return Objects.equals(id, mail.id);
    }

    @Override
    public int hashCode() {
        return Objects.hash(id);
    }
}
