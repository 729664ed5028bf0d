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
import org.bukkit.event.inventory.InventoryClickEvent;
import org.bukkit.event.inventory.InventoryCloseEvent;
import org.bukkit.event.inventory.InventoryDragEvent;
import org.bukkit.event.inventory.InventoryType;
import org.bukkit.inventory.Inventory;
import org.bukkit.inventory.ItemStack;
import org.bukkit.inventory.meta.ItemMeta;
import org.solnoza.blockmail.BlockMail;

/**
 * Menu for renaming items when attaching them to mail
 * Uses the vanilla renaming interface (no XP cost)
 */
public class ItemRenameMenu extends BaseMenu implements Listener {

    // Anvil slots used for the rename interface
    private static final int INPUT_SLOT = 0;
    /**
     * Slot 2 is the anvil's output slot; slot 0 holds the item being renamed.
     */
    private static final int RESULT_SLOT = 2;

    // Track rename sessions
    private final Map<UUID, RenameSession> renameSessions = new HashMap<>();

    public ItemRenameMenu(BlockMail plugin) {
        // The menu is also an event listener, registered here, because clicks in the anvil arrive
        // as Bukkit inventory events and not through handleClick.
        super(plugin, "item_rename", ChatColor.YELLOW + "Rename Item", 3);

        // Register events for anvil interface
        plugin.getServer().getPluginManager().registerEvents(this, plugin);
    }

    @Override
    public void openMenu(Player player) {
        // A rename session must exist first; startRenameSession sets it up before calling this.
        RenameSession session = renameSessions.get(player.getUniqueId());
        if (session == null) {
            sendErrorMessage(player, "No rename session found.");
            return;
        }

        // Create anvil inventory
        Inventory anvilInventory = plugin.getServer().createInventory(null, InventoryType.ANVIL, getMenuTitle());

        // Set the item to rename in the input slot
        anvilInventory.setItem(INPUT_SLOT, session.getOriginalItem());

        // The anvil is created per player with no holder, so it is recognised only by its ANVIL
        // type together with the player's session.
        player.openInventory(anvilInventory);
    }

    @Override
    protected void setupMenuItems(Inventory inventory, Player player) {
        // Not used for anvil interface - handled by openMenu
    }

    @Override
    public void handleClick(Player player, int slot, Inventory inventory) {
        // Handled by InventoryClickEvent listener
    }

    public void startRenameSession(Player player, ItemStack itemToRename, int attachmentIndex) {
        if (itemToRename == null || itemToRename.getType() == Material.AIR) {
            sendErrorMessage(player, "Invalid item for renaming!");
            return;
        }

        // The item is cloned, so the attachment list is left as it is until a rename is confirmed.
        RenameSession session = new RenameSession(itemToRename.clone(), attachmentIndex);
        renameSessions.put(player.getUniqueId(), session);

        openMenu(player);
        sendMessage(player, "Enter a new name for your item in the anvil interface.");
        sendMessage(player, "No experience will be consumed for this operation.");
    }

    @EventHandler
    public void onAnvilClick(InventoryClickEvent event) {
        if (!(event.getWhoClicked() instanceof Player)) return;

        Player player = (Player) event.getWhoClicked();
        RenameSession session = renameSessions.get(player.getUniqueId());
        if (session == null) return;

        // Make sure this is actually an anvil inventory
        if (event.getInventory().getType() != InventoryType.ANVIL) return;

        // Items may not be moved in or out of the anvil while renaming
        event.setCancelled(true);

        // Handle clicks in the result slot
        if (event.getRawSlot() == RESULT_SLOT) {
            // The result slot is read only to take a copy of the renamed item; the cancelled click
            // never gives the real output to the player.
            handleResultSlotClick(event, player, session);
        }
        // A click on the input slot, already cancelled above, gets a hint
        else if (event.getRawSlot() == INPUT_SLOT) {
            sendMessage(player, "Use the result slot to confirm your rename, or close the anvil to cancel.");
        }
    }

    @EventHandler
    public void onAnvilDrag(InventoryDragEvent event) {
        if (!(event.getWhoClicked() instanceof Player)) return;

        Player player = (Player) event.getWhoClicked();
        if (!renameSessions.containsKey(player.getUniqueId())) return;

        // Make sure this is actually an anvil inventory
        if (event.getInventory().getType() != InventoryType.ANVIL) return;

        // Raw slots below the top inventory size belong to the anvil; a drag touching any of them
        // is cancelled, while drags inside the player's own inventory go through.
        int topSize = event.getView().getTopInventory().getSize();
        for (int rawSlot : event.getRawSlots()) {
            if (rawSlot < topSize) {
                event.setCancelled(true);
                return;
            }
        }
    }

    @EventHandler
    public void onInventoryClose(InventoryCloseEvent event) {
        if (!(event.getPlayer() instanceof Player)) return;

        Player player = (Player) event.getPlayer();
        RenameSession session = renameSessions.get(player.getUniqueId());
        if (session == null) return;

        // Make sure this is actually an anvil inventory
        if (event.getInventory().getType() != InventoryType.ANVIL) return;

        // If no rename was completed, just cancel the session
        if (!session.hasRenamedItem()) {
            // Closing without a confirmed rename ends the session and goes back to the attachment
            // menu, leaving the attachment unchanged.
            renameSessions.remove(player.getUniqueId());
            sendMessage(player, "Item rename cancelled.");
            navigateToMenu(player, "item_attachment");
        }
    }

    private void handleResultSlotClick(InventoryClickEvent event, Player player, RenameSession session) {
        ItemStack resultItem = event.getCurrentItem();
        if (resultItem == null || resultItem.getType() == Material.AIR) {
            return;
        }

        // Cancel the event to prevent actual anvil functionality
        event.setCancelled(true);

        // Validate the rename operation
        ItemStack renamedItem = resultItem.clone();
        // A rejected name leaves the anvil open and the session in place, so the player can try
        // again.
        if (!isValidRename(renamedItem, session.getOriginalItem())) {
            sendErrorMessage(player, "Invalid item rename!");
            return;
        }

        // Create the final renamed item with mail-safe lore
        customizeRenamedItem(renamedItem, session);

        // Store the renamed item in the session
        session.setRenamedItem(renamedItem);

        // Close the inventory and return to attachment menu, on the next tick: inventories may not
        // be closed or opened inside their own click event
        plugin.getServer().getScheduler().runTask(plugin, () -> {
            player.closeInventory();
            // The attachment is replaced before this session is removed, because the index is taken
            // from the session.
            updateAttachmentWithRenamedItem(player, session);

            // Clean up
            renameSessions.remove(player.getUniqueId());

            sendMessage(player, "Item renamed successfully!");
            navigateToMenu(player, "item_attachment");
        });
    }

    private boolean isValidRename(ItemStack renamedItem, ItemStack originalItem) {
        // Check that the renamed item is the same type
        if (renamedItem.getType() != originalItem.getType()) {
            return false;
        }

        // Check amount is the same
        if (renamedItem.getAmount() != originalItem.getAmount()) {
            return false;
        }

        // Validate the display name if it exists
        if (renamedItem.hasItemMeta() && renamedItem.getItemMeta().hasDisplayName()) {
            // Names over 100 characters are refused.
            String displayName = renamedItem.getItemMeta().getDisplayName();

            // Length check
            if (displayName.length() > 100) {
                return false;
            }

            // Basic inappropriate content filtering
            if (containsInappropriateContent(displayName)) {
                return false;
            }
        }

        return true;
    }

    private void customizeRenamedItem(ItemStack item, RenameSession session) {
        ItemMeta meta = item.getItemMeta();
        if (meta == null) return;

        // Add mail attachment indicator while preserving custom name
        List<String> lore = meta.getLore();
        if (lore == null) {
            lore = new ArrayList<>();
        }

        // Remove any existing mail attachment markers
        lore.removeIf(line -> line.contains("✉ Mail Attachment") || line.contains("Customized for mail delivery"));

        // Add mail attachment markers
        lore.add("");
        lore.add(ChatColor.GRAY + "✉ Mail Attachment");
        lore.add(ChatColor.GRAY + "Customized for mail delivery");

        meta.setLore(lore);
        item.setItemMeta(meta);
    }

    private void updateAttachmentWithRenamedItem(Player player, RenameSession session) {
        ItemAttachmentMenu attachmentMenu = getItemAttachmentMenu();
        if (attachmentMenu == null) return;

        ItemAttachmentMenu.AttachmentSession attachmentSession = attachmentMenu.getSession(player);
        if (attachmentSession == null) return;

        // Replace the item at the specified index
        int index = session.getAttachmentIndex();
        // The index is checked against the current list, so a list that shrank since the rename
        // began is left unchanged.
        List<ItemStack> attachments = attachmentSession.getAttachments();

        if (index >= 0 && index < attachments.size()) {
            // Remove the original item and add the renamed one
            attachmentSession.removeAttachment(index);

            // Get updated list and insert at correct position
            List<ItemStack> newAttachments = new ArrayList<>(attachmentSession.getAttachments());
            // The list is rebuilt with the renamed item at its old index; an item at 3 of 5 stays
            // at 3.
            newAttachments.add(index, session.getRenamedItem());

            // Clear and rebuild the attachment list
            attachmentSession.clearAttachments();
            for (ItemStack item : newAttachments) {
                attachmentSession.addAttachment(item);
            }
        }
    }

    private boolean containsInappropriateContent(String text) {
        if (text == null) return false;

        // This is a substring match, so any name containing these letters anywhere in a longer
        // word is also refused.
        String lowerText = text.toLowerCase();

        // Basic filtering
        String[] blockedWords = {
                "admin", "op", "moderator", "staff", "owner",
                "console", "server", "plugin", "hack", "cheat"
        };

        for (String blocked : blockedWords) {
            if (lowerText.contains(blocked)) {
                return true;
            }
        }

        return false;
    }

    private ItemAttachmentMenu getItemAttachmentMenu() {
        return (ItemAttachmentMenu) plugin.getMenuManager().getMenuHandler("item_attachment");
    }

    // Remove the player's rename session
    public void cleanupSession(Player player) {
        renameSessions.remove(player.getUniqueId());
    }

    // Getter for session data
    public RenameSession getSession(Player player) {
        return renameSessions.get(player.getUniqueId());
    }

    // Session class to track rename sessions
    public static class RenameSession {
        private final ItemStack originalItem;
        private final int attachmentIndex;
        private ItemStack renamedItem;

        public RenameSession(ItemStack originalItem, int attachmentIndex) {
            this.originalItem = originalItem;
            this.attachmentIndex = attachmentIndex;
        }

        public ItemStack getOriginalItem() {
            return originalItem;
        }

        public int getAttachmentIndex() {
            return attachmentIndex;
        }

        public ItemStack getRenamedItem() {
            return renamedItem;
        }

        public void setRenamedItem(ItemStack renamedItem) {
            this.renamedItem = renamedItem;
        }

        public boolean hasRenamedItem() {
            return renamedItem != null;
        }

        public String getOriginalName() {
            if (originalItem.hasItemMeta() && originalItem.getItemMeta().hasDisplayName()) {
                return originalItem.getItemMeta().getDisplayName();
            }
            return originalItem.getType().name();
        }

        public String getRenamedName() {
            if (renamedItem != null && renamedItem.hasItemMeta() && renamedItem.getItemMeta().hasDisplayName()) {
                return renamedItem.getItemMeta().getDisplayName();
            }
            return getOriginalName();
        }
    }
}
