/*
 * Runs a per-player flow for writing mail in a 45-slot menu. startComposition creates a
 * CompositionSession for a recipient and mail type and opens the menu, and setup and click
 * handling look that session up by player UUID. The player writes in a real book and quill, and
 * onBookEdit, registered as a listener when the menu is built, takes the signed book and its title
 * as the content and subject. Confirm builds the mail and sends it through the mail or gift
 * manager, and the session is dropped only if the send succeeds. Cancel and back drop the session
 * and pass its attachments to returnItems.
 */
package org.solnoza.blockmail.menus;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.UUID;

import org.bukkit.ChatColor;
import org.bukkit.Material;
import org.bukkit.entity.Player;
import org.bukkit.event.EventHandler;
import org.bukkit.event.Listener;
import org.bukkit.event.player.PlayerEditBookEvent;
import org.bukkit.inventory.Inventory;
import org.bukkit.inventory.ItemStack;
import org.bukkit.inventory.meta.BookMeta;
import org.solnoza.blockmail.BlockMail;
import org.solnoza.blockmail.data.Mail;
import org.solnoza.blockmail.enums.GiftType;
import org.solnoza.blockmail.enums.MailType;
import org.solnoza.blockmail.managers.MailManager;

/**
 * Menu for composing mail with book and quill
 */
public class MailCompositionMenu extends BaseMenu implements Listener {
    
    /**
     * One session per player, keyed by UUID, and shared by setup, click handling and the book
     * listener. A session lasts from startComposition until a successful send, a cancel or
     * cleanupSession.
     */
    private final Map<UUID, CompositionSession> activeSessions = new HashMap<>();
    
    /**
     * These constants both place the buttons during setup and route clicks in handleClick, so
     * moving a button means changing only its constant.
     */
    private static final int BOOK_SLOT = 13;
    private static final int CONFIRM_SLOT = 20;
    private static final int CANCEL_SLOT = 24;
    private static final int ATTACH_ITEMS_SLOT = 22;
    
    /**
     * Registers this instance as a Bukkit listener so that onBookEdit receives book edit events.
     * The 45 slots make five rows.
     */
    public MailCompositionMenu(BlockMail plugin) {
        super(plugin, "mail_composition", ChatColor.BLUE + "Compose Mail", 45);
        // Register events for book handling
        plugin.getServer().getPluginManager().registerEvents(this, plugin);
    }
    
    @Override
    protected void setupMenuItems(Inventory inventory, Player player) {
        // Setup needs an existing session. Without one, the player gets an error, the inventory
        // closes and nothing is placed.
        CompositionSession session = activeSessions.get(player.getUniqueId());
        if (session == null) {
            sendErrorMessage(player, "No active composition session found.");
            player.closeInventory();
            return;
        }
        
        // Book and quill slot
        ItemStack bookAndQuill = createBookAndQuill(session);
        inventory.setItem(BOOK_SLOT, bookAndQuill);
        
        // Action buttons
        setupActionButtons(inventory, session);
        
        addNavigationButtons(inventory, true);
        addFillerItems(inventory);
        addInstructions(inventory);
    }
    
    @Override
    public void handleClick(Player player, int slot, Inventory inventory) {
        // Navigation is handled before the session lookup. A slot that matches none of the four
        // constants is ignored.
        if (handleNavigationClick(player, slot)) {
            return;
        }
        
        CompositionSession session = activeSessions.get(player.getUniqueId());
        if (session == null) {
            return;
        }
        
        switch (slot) {
            case BOOK_SLOT -> handleBookClick(player, session);
            case CONFIRM_SLOT -> handleConfirmClick(player, session);
            case CANCEL_SLOT -> handleCancelClick(player, session);
            case ATTACH_ITEMS_SLOT -> handleAttachItemsClick(player, session);
        }
    }
    
    @Override
    protected void handleBackButton(Player player) {
        // The session may be null here. handleCancelClick removes the session by player UUID
        // itself and never reads its argument.
        handleCancelClick(player, activeSessions.get(player.getUniqueId()));
    }
    
    /**
     * Start a composition session
     */
    public void startComposition(Player player, UUID recipientId, MailType mailType, GiftType giftType) {
        // giftType may be null; it only changes how the mail is sent when mailType is GIFT.
        CompositionSession session = new CompositionSession(recipientId, mailType, giftType);
        // Starting again replaces any existing session for this player, discarding its book and
        // subject; its attachments go back to the player.
        CompositionSession previous = activeSessions.put(player.getUniqueId(), session);
        if (previous != null) {
            returnItems(player, previous.getAttachments());
        }
        
        // Open the composition menu
        plugin.getMenuManager().openMenu(player, getMenuId());
    }
    
    /**
     * Handle book and quill click
     */
    private void handleBookClick(Player player, CompositionSession session) {
        // Each click closes the menu and adds another empty writable book. The session is not
        // touched here, because content only arrives when the book is signed and onBookEdit runs.
        player.closeInventory();
        
        // Create a writable book for the player
        ItemStack writableBook = new ItemStack(Material.WRITABLE_BOOK);
        
        player.getInventory().addItem(writableBook);
        
        sendMessage(player, "A book and quill has been added to your inventory!");
        sendMessage(player, "Write your message and sign the book.");
        sendMessage(player, "Use /mail to return to the composition menu when done.");
    }
    
    /**
     * Handle confirm button click
     */
    private void handleConfirmClick(Player player, CompositionSession session) {
        // The grey confirm button is only a visual hint. This check is what stops a send without a
        // signed book.
        if (!session.hasValidBook()) {
            sendErrorMessage(player, "Please write and sign your book first!");
            return;
        }
        
        if (session.getSubject() == null || session.getSubject().trim().isEmpty()) {
            sendErrorMessage(player, "Please provide a subject for your mail!");
            return;
        }
        
        // Each mail gets a fresh random UUID string as its id. The attachments passed in are a
        // copy, because getAttachments returns a new list.
        String mailId = UUID.randomUUID().toString();
        Mail mail = new Mail(mailId, player.getUniqueId(), session.getRecipientId(), 
                           session.getSubject(), session.getBookContent(), 
                           session.getAttachments(), session.getMailType(), session.getGiftType());
        
        sendMailDirectly(player, session, mail);
    }

    /**
     * Send the composed mail, or a gift for gift mail
     */
    private void sendMailDirectly(Player player, CompositionSession session, Mail mail) {
        MailManager.MailDeliveryResult result;
        // Gift mail that has a gift type goes through the gift manager with the session's fields.
        // GIFT without a type, and any other type, is sent as the prepared Mail.
        if (session.getMailType() == MailType.GIFT && session.getGiftType() != null) {
            result = plugin.getGiftManager().sendGift(player.getUniqueId(), session.getRecipientId(),
                                           session.getSubject(), session.getBookContent(),
                                           session.getAttachments(), session.getGiftType());
        } else {
            result = plugin.getMailManager().sendMail(mail);
        }
        
        // The session is removed only after sending, so a refused send leaves it in place.
        if (!result.isSuccess()) {
            sendErrorMessage(player, "Mail not sent: " + result.getMessage());
            return;
        }
        // Once the session is removed, reopening this menu takes the no-session path in setup.
        activeSessions.remove(player.getUniqueId());
        sendMessage(player, "Mail sent successfully!");
        player.closeInventory();
    }
    
    /**
     * Handle cancel button click
     */
    private void handleCancelClick(Player player, CompositionSession session) {
        // The session is dropped before navigating, so returning to composition needs a new
        // startComposition; its attachments go back to the player.
        CompositionSession cancelled = activeSessions.remove(player.getUniqueId());
        if (cancelled != null) {
            returnItems(player, cancelled.getAttachments());
        }
        sendMessage(player, "Mail composition cancelled.");
        navigateToMenu(player, "recipient_selection");
    }
    
    /**
     * Handle attach items button click
     */
    private void handleAttachItemsClick(Player player, CompositionSession session) {
        ItemAttachmentMenu attachmentMenu = getItemAttachmentMenu();
        if (attachmentMenu != null) {
            // The attachment menu receives a copy of the session's list, because getAttachments
            // returns a new list on each call.
            attachmentMenu.startAttachmentSession(player, session.getAttachments());
        } else {
            sendErrorMessage(player, "Item attachment menu not available!");
        }
    }
    
    /**
     * Create display item for book and quill
     */
    private ItemStack createBookAndQuill(CompositionSession session) {
        // A fresh display item is built on each setup; it is never the player's own book. Its lore
        // shows whether the session holds a signed book.
        ItemStack book = new ItemStack(Material.WRITABLE_BOOK);
        BookMeta meta = (BookMeta) book.getItemMeta();
        
        // getItemMeta can return null, and in that case a plain book with no name or lore is
        // shown.
        if (meta != null) {
            meta.setDisplayName(ChatColor.YELLOW + "Mail Content");
            
            List<String> lore = new ArrayList<>();
            lore.add(ChatColor.GRAY + "Click to start writing your mail");
            lore.add(ChatColor.GRAY + "Sign the book when finished");
            
            if (session.hasValidBook()) {
                lore.add("");
                lore.add(ChatColor.GREEN + "\u2713 Book written and signed");
                lore.add(ChatColor.GRAY + "Subject: " + ChatColor.WHITE + session.getSubject());
            } else {
                lore.add("");
                lore.add(ChatColor.RED + "\u2717 Book not written yet");
            }
            
            meta.setLore(lore);
            book.setItemMeta(meta);
        }
        
        return book;
    }
    
    /**
     * Set up action buttons
     */
    private void setupActionButtons(Inventory inventory, CompositionSession session) {
        // Confirm button
        ItemStack confirmButton = createMenuItem(Material.GREEN_CONCRETE,
            ChatColor.GREEN + "Send Mail",
            ChatColor.GRAY + "Send this mail to the recipient");
        
        // Replaced with a grey button when there is no signed book. The slot still takes clicks,
        // and handleConfirmClick repeats the check.
        if (!session.hasValidBook()) {
            confirmButton = createMenuItem(Material.GRAY_CONCRETE,
                ChatColor.GRAY + "Send Mail",
                ChatColor.RED + "Complete the book first!");
        }
        inventory.setItem(CONFIRM_SLOT, confirmButton);
        
        // Cancel button
        ItemStack cancelButton = createMenuItem(Material.RED_CONCRETE,
            ChatColor.RED + "Cancel",
            ChatColor.GRAY + "Discard this mail");
        inventory.setItem(CANCEL_SLOT, cancelButton);
        
        // Attach items button
        ItemStack attachButton = createMenuItem(Material.CHEST,
            ChatColor.YELLOW + "Attach Items",
            ChatColor.GRAY + "Add items to this mail",
            ChatColor.GRAY + "Attachments: " + session.getAttachments().size());
        // Shows the current number of attachments, which addAttachment's cap keeps at 16 or fewer.
        inventory.setItem(ATTACH_ITEMS_SLOT, attachButton);
    }
    
    /**
     * Add instructions
     */
    private void addInstructions(Inventory inventory) {
        ItemStack instructions = createMenuItem(Material.PAPER,
            ChatColor.AQUA + "Instructions",
            ChatColor.GRAY + "1. Click the book to start writing",
            ChatColor.GRAY + "2. Write your message content",
            ChatColor.GRAY + "3. Sign the book with a title/subject",
            ChatColor.GRAY + "4. Place the book back in the slot",
            ChatColor.GRAY + "5. Click 'Send Mail' to deliver");
        
        inventory.setItem(4, instructions);
    }
    
    /**
     * Handle book editing
     */
    @EventHandler
    public void onBookEdit(PlayerEditBookEvent event) {
        Player player = event.getPlayer();
        CompositionSession session = activeSessions.get(player.getUniqueId());
        
        // Edits by players with no session are left alone, so ordinary book writing is not
        // affected.
        if (session == null) return;
        
        if (event.isSigning()) {
            // Book is being signed - extract content
            BookMeta meta = event.getNewBookMeta();
            String title = meta.getTitle();
            
            // Signing is refused by cancelling the event, so the book stays unsigned and the
            // session unchanged. A 51-character title, for example, fails the length check below.
            if (title == null || title.trim().isEmpty()) {
                event.setCancelled(true);
                sendErrorMessage(player, "Please provide a title for your mail!");
                return;
            }
            
            if (title.length() > 50) {
                event.setCancelled(true);
                sendErrorMessage(player, "Title is too long! Maximum 50 characters.");
                return;
            }
            
            // Validate book content
            if (!validateBookContent(meta)) {
                // validateBookContent needs at least one page with text that is not only
                // whitespace.
                event.setCancelled(true);
                sendErrorMessage(player, "Please write some content in your book!");
                return;
            }
            
            // Convert to written book
            ItemStack writtenBook = new ItemStack(Material.WRITTEN_BOOK);
            // The session keeps its own written-book item built from the new metadata.
            writtenBook.setItemMeta(meta);
            
            // Update session
            session.setBookContent(writtenBook);
            // The title becomes the mail subject, and with the book set, hasValidBook now returns
            // true.
            session.setSubject(title);
            
            sendMessage(player, "Book signed successfully! Subject: " + ChatColor.YELLOW + title);
            sendMessage(player, "Pages: " + ChatColor.AQUA + meta.getPages().size());
            
            // Refresh the GUI to show updated status
            if (getCurrentMenu(player) != null && getCurrentMenu(player).equals(getMenuId())) {
                // The menu is reopened only when the player's current menu id is this menu's id,
                // so signing while another menu is open does not pull the player back.
                plugin.getMenuManager().openMenu(player, getMenuId());
            }
        } else {
            // Book is being edited but not signed yet
            sendMessage(player, "Continue writing your mail content...");
        }
    }
    
    private String getCurrentMenu(Player player) {
        return plugin.getMenuManager().getCurrentMenu(player);
    }
    
    /**
     * Get the item attachment menu instance
     */
    private ItemAttachmentMenu getItemAttachmentMenu() {
        // The cast assumes the handler registered as "item_attachment" is an ItemAttachmentMenu.
        // When no handler is found, the caller shows an error.
        return (ItemAttachmentMenu) plugin.getMenuManager().getMenuHandler("item_attachment");
    }
    
    /**
     * Validate that a book has meaningful content
     */
    private boolean validateBookContent(BookMeta bookMeta) {
        // Returns true as soon as any page has non-blank text. Null metadata, no pages, or only
        // null or blank pages give false.
        if (bookMeta == null) {
            return false;
        }
        
        if (bookMeta.getPages().isEmpty()) {
            return false;
        }
        
        // Check if there's actual text content (not just empty pages)
        for (String page : bookMeta.getPages()) {
            if (page != null && !page.trim().isEmpty()) {
                return true;
            }
        }
        
        return false;
    }
    
    /**
     * Remove the player's composition session
     */
    public void cleanupSession(Player player) {
        // Unlike cancel and startComposition, this does not pass the session's attachments to
        // returnItems.
        activeSessions.remove(player.getUniqueId());
    }
    
    /**
     * Get active session for a player
     */
    public CompositionSession getSession(Player player) {
        // Returns null when the player has no session.
        return activeSessions.get(player.getUniqueId());
    }
    
    /**
     * Composition session data
     */
    public static class CompositionSession {
        /**
         * Recipient, type and gift type are fixed for each session, so a different recipient needs
         * a new startComposition.
         */
        private final UUID recipientId;
        private final MailType mailType;
        private final GiftType giftType;
        /**
         * Null until a book is signed; onBookEdit sets it together with subject.
         */
        private ItemStack bookContent;
        private String subject;
        /**
         * Changed only through the add, remove and clear methods, since getAttachments hands out
         * copies.
         */
        private final List<ItemStack> attachments;
        
        public CompositionSession(UUID recipientId, MailType mailType, GiftType giftType) {
            this.recipientId = recipientId;
            this.mailType = mailType;
            this.giftType = giftType;
            this.attachments = new ArrayList<>();
        }
        
        // Getters
        public UUID getRecipientId() { return recipientId; }
        public MailType getMailType() { return mailType; }
        public GiftType getGiftType() { return giftType; }
        public ItemStack getBookContent() { return bookContent; }
        public String getSubject() { return subject; }
        /**
         * Returns a new list each call, so changes to the result do not reach the session.
         */
        public List<ItemStack> getAttachments() { return new ArrayList<>(attachments); }
        
        // Setters
        public void setBookContent(ItemStack bookContent) { this.bookContent = bookContent; }
        public void setSubject(String subject) { this.subject = subject; }
        
        // Helper methods
        public boolean hasValidBook() {
            // Needs both the book and a non-blank subject. onBookEdit's title checks mean the two
            // are set together.
            return bookContent != null && subject != null && !subject.trim().isEmpty();
        }
        
        public void addAttachment(ItemStack item) {
            // A seventeenth item is dropped without notice, and the method returns nothing that
            // reports it.
            if (attachments.size() < 16) { // At most 16 attachments
                attachments.add(item);
            }
        }
        
        public void removeAttachment(int index) {
            // Indices out of range, including negative ones, are ignored rather than throwing.
            if (index >= 0 && index < attachments.size()) {
                attachments.remove(index);
            }
        }
        
        public void clearAttachments() {
            attachments.clear();
        }
    }
}
