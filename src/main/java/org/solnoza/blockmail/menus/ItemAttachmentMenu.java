/*
 * Runs a 54-slot chest menu in which a player moves single items out of their own inventory into a
 * per-player list of up to 16 mail attachments, kept in attachmentSessions by UUID.
 * startAttachmentSession seeds that list with clones of the given items and opens the menu.
 * setupMenuItems then draws the inventory, the attachments over part of the hotbar row, and the
 * buttons. A click takes one item from a stack into the list, gives an attachment back, hands it
 * to ItemRenameMenu's anvil, clears the list, or confirms. Confirm and back copy the list into the
 * MailCompositionMenu draft and drop the session; closing with no rename in progress gives every
 * item back and empties the draft.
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
import org.bukkit.inventory.Inventory;
import org.bukkit.inventory.ItemStack;
import org.bukkit.inventory.PlayerInventory;
import org.bukkit.inventory.meta.ItemMeta;
import org.solnoza.blockmail.BlockMail;

/**
 * Menu for attaching items to mail - allows selecting items from inventory
 */
public class ItemAttachmentMenu extends BaseMenu {

    /**
     * Menu slots 9-35 show player slots 9-35 one to one; slots 36-44 show the hotbar, so the
     * hotbar display shares slots 36-43 with the attachment list: a slot there that shows no
     * attachment shows the hotbar item.
     */
    private static final int INVENTORY_START = 9;
    private static final int INVENTORY_END = 35;
    private static final int ATTACHMENT_START = 36;
    private static final int ATTACHMENT_END = 43;
    /**
     * Slots 45 and 53 are the first and last cells of the sixth row; handleClick tests them only
     * after the attachment and inventory ranges, both of which end by 44.
     */
    private static final int CONFIRM_SLOT = 45;
    private static final int CLEAR_SLOT = 53;

    // Track attachment sessions per player
    private final Map<UUID, AttachmentSession> attachmentSessions = new HashMap<>();

    public ItemAttachmentMenu(BlockMail plugin) {
        // 54 slots make six rows of nine: the top row holds the instructions at slot 4, rows two
        // to four the main inventory, row five the hotbar and attachments, row six the buttons.
        super(plugin, "item_attachment", ChatColor.GREEN + "Attach Items to Mail", 54);
    }

    @Override
    protected void setupMenuItems(Inventory inventory, Player player) {
        // Only startAttachmentSession creates a session, so without one the menu closes instead of
        // drawing; when drawing, attachments are placed after the inventory so their icons
        // overwrite hotbar icons in 36-43.
        AttachmentSession session = attachmentSessions.get(player.getUniqueId());
        if (session == null) {
            sendErrorMessage(player, "No attachment session found.");
            player.closeInventory();
            return;
        }

        // Display player's inventory (slots 9-35 in menu)
        displayPlayerInventory(inventory, player);

        // Display current attachments (slots 36-43)
        displayAttachments(inventory, session);

        // Setup control buttons
        setupControlButtons(inventory, session);

        // Add navigation
        addNavigationButtons(inventory, true);

        // Add instructions
        addInstructions(inventory, session);
    }

    @Override
    public void handleClick(Player player, int slot, Inventory inventory) {
        // Navigation buttons are tested before anything else, so their slots never reach the
        // branches below.
        if (handleNavigationClick(player, slot)) return;

        AttachmentSession session = attachmentSessions.get(player.getUniqueId());
        if (session == null) return;

        // Handle attachment removal (slots 36-43 that show an attachment)
        if (slot >= ATTACHMENT_START && slot <= ATTACHMENT_END && slot - ATTACHMENT_START < session.getAttachmentCount()) {
            // The attachment test must come first because 36-43 also lie in the inventory range;
            // with 3 attachments, slot 38 is attachment index 2, while slot 39 falls through and
            // maps to hotbar slot 3 (39 - 9 = 30, 30 - 27 = 3).
            handleAttachmentClick(player, slot, inventory, session);
        }
        // Handle inventory item clicks (menu slots 9-35 map to player slots 9-35, 36-44 to the hotbar)
        else if (slot >= INVENTORY_START && slot <= 44) {
            handleInventoryClick(player, slot, inventory, session);
        }
        // Handle confirm button
        else if (slot == CONFIRM_SLOT) {
            handleConfirmClick(player, session);
        }
        // Handle clear button
        else if (slot == CLEAR_SLOT) {
            handleClearClick(player, session);
        }
    }

    @Override
    protected void handleBackButton(Player player) {
        // Shared by the back button and Confirm; the draft's attachments are replaced wholesale,
        // not merged, and each item is cloned so draft and session hold separate stacks.
        AttachmentSession session = attachmentSessions.get(player.getUniqueId());
        if (session != null) {
            // Update the composition session with attachments
            MailCompositionMenu compositionMenu = getCompositionMenu();
            if (compositionMenu != null) {
                MailCompositionMenu.CompositionSession compositionSession = compositionMenu.getSession(player);
                if (compositionSession != null) {
                    compositionSession.clearAttachments();
                    for (ItemStack item : session.getAttachments()) {
                        compositionSession.addAttachment(item.clone());
                    }
                }
            }
        }

        // Clean up and return to composition menu
        attachmentSessions.remove(player.getUniqueId());
        // Because the session was removed first, any closeMenu reached afterwards finds none and
        // hands nothing back, so the confirmed items stay only in the draft.
        navigateToMenu(player, "mail_composition");
    }

    public void startAttachmentSession(Player player, List<ItemStack> existingAttachments) {
        AttachmentSession session = new AttachmentSession();

        // Load existing attachments
        if (existingAttachments != null) {
            for (ItemStack item : existingAttachments) {
                if (item != null) {
                    // Clones keep this session's stacks apart from the caller's list; null entries
                    // are skipped and addAttachment ignores any beyond the sixteenth.
                    session.addAttachment(item.clone());
                }
            }
        }

        // put replaces any earlier session for this player, and it must happen before opening so
        // setupMenuItems can find it.
        attachmentSessions.put(player.getUniqueId(), session);
        plugin.getMenuManager().openMenu(player, getMenuId());
    }

    private void displayPlayerInventory(Inventory inventory, Player player) {
        PlayerInventory playerInv = player.getInventory();

        // Clear inventory area first
        for (int i = INVENTORY_START; i <= INVENTORY_END; i++) {
            // Only 9-35 are blanked here; 36-44 are written only where a hotbar slot holds an
            // item.
            inventory.setItem(i, null);
        }

        // First, display items from player slots 9-35 (main inventory)
        for (int i = 9; i < 36; i++) {
            ItemStack item = playerInv.getItem(i);
            if (item != null && item.getType() != Material.AIR) {
                ItemStack displayItem = item.clone();
                // The hint lore goes on the clone only, so the player's own stack is not altered.
                addInventoryItemLore(displayItem);
                // Map player slot to menu slot: player slots 9-35 -> menu slots 9-35 (direct mapping)
                inventory.setItem(INVENTORY_START + (i - 9), displayItem);
            }
        }

        // Then, display hotbar items (player slots 0-8) in menu slots 36-44
        for (int i = 0; i < 9; i++) {
            ItemStack item = playerInv.getItem(i);
            if (item != null && item.getType() != Material.AIR) {
                ItemStack displayItem = item.clone();
                addInventoryItemLore(displayItem);
                // Hotbar slot i appears at menu slot 36 + i, e.g. slot 0 at 36 and slot 8 at 44,
                // matching convertMenuSlotToInventorySlot.
                inventory.setItem(36 + i, displayItem);
            }
        }
    }

    private void displayAttachments(Inventory inventory, AttachmentSession session) {
        List<ItemStack> attachments = session.getAttachments();
        // Only eight cells (36-43) exist, so with 12 attached, indexes 8-11 stay in the session
        // but are not drawn.
        for (int i = 0; i < Math.min(attachments.size(), 8); i++) {
            ItemStack attachment = attachments.get(i).clone();
            addAttachmentLore(attachment, i);
            inventory.setItem(ATTACHMENT_START + i, attachment);
        }
    }

    private void setupControlButtons(Inventory inventory, AttachmentSession session) {
        // Confirm button
        ItemStack confirmButton = createMenuItem(Material.GREEN_CONCRETE,
                ChatColor.GREEN + "Confirm Attachments",
                ChatColor.GRAY + "Attachments: " + session.getAttachments().size() + "/16",
                ChatColor.GRAY + "Click to save and return");
        // The count is shown against 16, the cap enforced by AttachmentSession.addAttachment.
        inventory.setItem(CONFIRM_SLOT, confirmButton);

        // Clear button
        ItemStack clearButton = createMenuItem(Material.RED_CONCRETE,
                ChatColor.RED + "Clear All",
                ChatColor.GRAY + "Remove all attachments");
        inventory.setItem(CLEAR_SLOT, clearButton);
    }

    private void addInstructions(Inventory inventory, AttachmentSession session) {
        ItemStack instructions = createMenuItem(Material.PAPER,
                ChatColor.AQUA + "Instructions",
                ChatColor.GRAY + "• Click items from your inventory to attach",
                ChatColor.GRAY + "• Click attached items to remove them",
                ChatColor.GRAY + "• Shift+Click attached items to rename them",
                ChatColor.GRAY + "• Maximum 16 attachments per mail",
                ChatColor.GRAY + "• Current: " + session.getAttachments().size() + "/16");
        // Slot 4 is the middle of the top row.
        inventory.setItem(4, instructions);
    }

    private void handleInventoryClick(Player player, int slot, Inventory inventory, AttachmentSession session) {
        // Check if we can add more attachments
        if (session.getAttachments().size() >= 16) {
            // The cap is checked before the slot is read, so at 16 attachments nothing leaves the
            // inventory.
            sendErrorMessage(player, "Maximum 16 attachments allowed!");
            return;
        }

        // The live player slot is read, not the displayed clone, so the display lore never reaches
        // the attachment.
        ItemStack actualItem = getActualInventoryItem(player, slot);
        if (actualItem == null || actualItem.getType() == Material.AIR) {
            return; // Empty slot
        }

        // Check if item is valid for attachment
        if (!isValidAttachment(actualItem)) {
            sendErrorMessage(player, "This item cannot be attached to mail!");
            return;
        }

        // Final validation: ensure player still has the item
        if (actualItem.getAmount() <= 0) {
            sendErrorMessage(player, "You don't have this item in your inventory!");
            return;
        }

        // Create attachment item (copy with amount 1)
        ItemStack attachmentItem = actualItem.clone();
        // One unit is taken per click: from a stack of 5 the attachment gets amount 1 and the
        // stack is set to 4, while a lone item empties its slot instead.
        attachmentItem.setAmount(1);

        // Remove from inventory
        int inventorySlot = convertMenuSlotToInventorySlot(slot);
        if (actualItem.getAmount() == 1) {
            player.getInventory().setItem(inventorySlot, null);
        } else {
            actualItem.setAmount(actualItem.getAmount() - 1);
        }

        // Add to attachments
        session.addAttachment(attachmentItem);

        sendMessage(player, "Added " + getItemDisplayName(attachmentItem) + " to attachments");
        // Reopening redraws inventory, attachments and counts from scratch.
        openMenu(player); // Refresh menu
    }

    private void handleAttachmentClick(Player player, int slot, Inventory inventory, AttachmentSession session) {
        // Slot 41 gives index 5.
        int attachmentIndex = slot - ATTACHMENT_START;
        List<ItemStack> attachments = session.getAttachments();

        if (attachmentIndex >= 0 && attachmentIndex < attachments.size()) {
            ItemStack clickedItem = attachments.get(attachmentIndex);

            // Rename is chosen by whether the player is sneaking at click time, not by the click
            // type; that path does not refresh this menu because the anvil replaces it.
            if (player.isSneaking()) {
                // Shift+Click: Rename the item
                handleItemRename(player, clickedItem, attachmentIndex);
            } else {
                // Regular click: Remove from attachments
                session.removeAttachment(attachmentIndex);

                // Return item to player inventory
                if (player.getInventory().firstEmpty() != -1) {
                    // clickedItem is the session's own stack, already taken out of the list, so it
                    // is handed over as is; a firstEmpty of -1 means no empty slot, and then the
                    // item is dropped at the player's location.
                    player.getInventory().addItem(clickedItem);
                    sendMessage(player, "Removed " + getItemDisplayName(clickedItem) + " from attachments");
                } else {
                    // Drop item if inventory is full
                    player.getWorld().dropItemNaturally(player.getLocation(), clickedItem);
                    sendMessage(player, "Removed " + getItemDisplayName(clickedItem) + " from attachments (dropped on ground - inventory full)");
                }

                openMenu(player); // Refresh menu
            }
        }
    }

    /**
     * Confirm does exactly what the back button does.
     */
    private void handleConfirmClick(Player player, AttachmentSession session) {
        // Save attachments to the composition session and return to it
        handleBackButton(player);
    }

    private void handleClearClick(Player player, AttachmentSession session) {
        // getAttachments returns a copy, so this list keeps its items after clearAttachments; that
        // is why the isEmpty test below still reflects what was cleared.
        List<ItemStack> attachments = session.getAttachments();

        // Return all attachments to player inventory
        boolean dropped = returnItems(player, attachments);

        session.clearAttachments();

        if (!attachments.isEmpty()) {
            sendMessage(player, "All attachments cleared and returned to inventory");
            // returnItems reports whether any item had to be dropped.
            if (dropped) {
                sendMessage(player, "Some items were dropped on the ground (inventory full)");
            }
        } else {
            sendMessage(player, "No attachments to clear");
        }

        openMenu(player); // Refresh menu
    }

    private void addInventoryItemLore(ItemStack item) {
        ItemMeta meta = item.getItemMeta();
        // Without item meta no hint is added and the item shows unchanged.
        if (meta == null) return;

        List<String> lore = meta.getLore();
        if (lore == null) {
            lore = new ArrayList<>();
        }

        // The blank line separates the hint from any lore the item already carries.
        lore.add("");
        lore.add(ChatColor.YELLOW + "Click to attach to mail");
        meta.setLore(lore);
        item.setItemMeta(meta);
    }

    private void addAttachmentLore(ItemStack item, int index) {
        ItemMeta meta = item.getItemMeta();
        if (meta == null) return;

        List<String> lore = meta.getLore();
        if (lore == null) {
            lore = new ArrayList<>();
        }

        lore.add("");
        lore.add(ChatColor.RED + "Click to remove from attachments");
        lore.add(ChatColor.YELLOW + "Shift+Click to rename item");
        // One-based: index 0 reads Attachment #1.
        lore.add(ChatColor.GRAY + "Attachment #" + (index + 1));
        meta.setLore(lore);
        item.setItemMeta(meta);
    }

    private boolean isValidAttachment(ItemStack item) {
        if (item == null || item.getType() == Material.AIR) return false;

        Material type = item.getType();

        // Prevent attaching dangerous items
        if (type.name().contains("SHULKER_BOX")) return false;
        // Besides every material whose name contains SHULKER_BOX, which covers each dyed variant,
        // these item containers are refused.
        if (type == Material.CHEST || type == Material.BARREL ||
                type == Material.HOPPER || type == Material.DROPPER ||
                type == Material.DISPENSER) return false;
        // The substring test also matches the chain and repeating command blocks and the command
        // block minecart.
        if (type.name().contains("COMMAND_BLOCK") || type == Material.STRUCTURE_BLOCK ||
                type == Material.JIGSAW || type == Material.BARRIER) return false;

        return true;
    }

    private ItemStack getActualInventoryItem(Player player, int menuSlot) {
        int inventorySlot = convertMenuSlotToInventorySlot(menuSlot);
        // A -1 from the slot mapper becomes null, which handleInventoryClick treats as an empty
        // slot.
        if (inventorySlot == -1) return null;
        return player.getInventory().getItem(inventorySlot);
    }

    private int convertMenuSlotToInventorySlot(int menuSlot) {
        // Map menu slots to player inventory slots:
        // Menu slots 9-35 (3 rows of inventory) -> Player slots 9-35 (direct mapping)
        // Menu slots 36-44 (hotbar area) -> Player slots 0-8 (hotbar items)

        int relativeSlot = menuSlot - INVENTORY_START;

        // Menu 20 gives relative 11 and player slot 20; menu 44 gives relative 35 and hotbar slot
        // 8; menu 45 or 5 falls outside both ranges and gives -1.
        if (relativeSlot >= 0 && relativeSlot < 27) {
            return relativeSlot + 9; // Map to player slot 9-35
        } else if (relativeSlot >= 27 && relativeSlot < 36) {
            return relativeSlot - 27; // Map to player slot 0-8 (hotbar)
        }

        return -1; // Invalid slot
    }

    private String getItemDisplayName(ItemStack item) {
        if (item.hasItemMeta() && item.getItemMeta().hasDisplayName()) {
            return item.getItemMeta().getDisplayName();
        }

        // DIAMOND_SWORD becomes "Diamond sword": only the first letter is capitalised.
        String name = item.getType().name().toLowerCase().replace('_', ' ');
        return name.substring(0, 1).toUpperCase() + name.substring(1);
    }

    private void handleItemRename(Player player, ItemStack item, int attachmentIndex) {
        // Get the item rename menu
        ItemRenameMenu renameMenu = getItemRenameMenu();
        if (renameMenu != null) {
            // The rename session records this index; on a confirmed rename, ItemRenameMenu removes
            // the item at that index from this menu's session and reinserts the renamed copy in
            // its place.
            renameMenu.startRenameSession(player, item, attachmentIndex);
        } else {
            sendErrorMessage(player, "Item rename menu not available!");
        }
    }

    private MailCompositionMenu getCompositionMenu() {
        // Looks up the handler registered as mail_composition; every caller null-checks the
        // result.
        return (MailCompositionMenu) plugin.getMenuManager().getMenuHandler("mail_composition");
    }

    private ItemRenameMenu getItemRenameMenu() {
        // Looks up the handler registered as item_rename; callers null-check the result.
        return (ItemRenameMenu) plugin.getMenuManager().getMenuHandler("item_rename");
    }

    /**
     * Closing Attach Items (Esc or Close) gives every attached item back and leaves the draft
     * with none; opening the rename anvil keeps the session
     */
    @Override
    public void closeMenu(Player player) {
        super.closeMenu(player);
        ItemRenameMenu renameMenu = getItemRenameMenu();
        // ItemRenameMenu's own close and confirm handlers remove its session before navigating
        // back to item_attachment, so this guard only holds while the anvil is in use.
        if (renameMenu != null && renameMenu.getSession(player) != null) {
            return;
        }
        // remove both fetches and drops the session, so a second close finds nothing to return.
        AttachmentSession session = attachmentSessions.remove(player.getUniqueId());
        if (session != null) {
            returnItems(player, session.getAttachments());
            MailCompositionMenu compositionMenu = getCompositionMenu();
            MailCompositionMenu.CompositionSession draft = compositionMenu != null ? compositionMenu.getSession(player) : null;
            if (draft != null) {
                // Emptying the draft after the items are given back leaves no second copy of them
                // there.
                draft.clearAttachments();
            }
        }
    }

    // Remove the player's attachment session
    public void cleanupSession(Player player) {
        // Drops the session without returning its items, unlike closeMenu.
        attachmentSessions.remove(player.getUniqueId());
    }

    // Getter for session data
    public AttachmentSession getSession(Player player) {
        // ItemRenameMenu reads this to rewrite the list after a rename; it is null when no session
        // is open.
        return attachmentSessions.get(player.getUniqueId());
    }

    // Session class to track player's attachment selections
    public static class AttachmentSession {
        /**
         * Never holds nulls or more than 16 entries, since addAttachment is the only method that
         * adds to it.
         */
        private final List<ItemStack> attachments = new ArrayList<>();

        public List<ItemStack> getAttachments() {
            // A new list each call, but the ItemStacks inside are the same objects, so changing an
            // item through it changes the stored one.
            return new ArrayList<>(attachments);
        }

        public void addAttachment(ItemStack item) {
            // A seventeenth item or a null is ignored without any signal, so callers that care
            // check the size first.
            if (attachments.size() < 16 && item != null) {
                attachments.add(item);
            }
        }

        public void removeAttachment(int index) {
            // Out-of-range indexes are ignored.
            if (index >= 0 && index < attachments.size()) {
                attachments.remove(index);
            }
        }

        public void clearAttachments() {
            attachments.clear();
        }

        public boolean hasAttachments() {
            return !attachments.isEmpty();
        }

        public int getAttachmentCount() {
            return attachments.size();
        }
    }
}
