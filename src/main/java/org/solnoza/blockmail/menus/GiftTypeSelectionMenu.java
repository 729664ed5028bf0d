/*
 * Lets a player choose the occasion for a gift they are sending, then passes that type and a
 * stored recipient to the mail composition menu. openForRecipient records the recipient under the
 * viewer's UUID before opening. The click handler and back button both read it back through
 * getRecipientId. Gift buttons are matched to slots by enum order, so up to five GiftType values
 * get a button. Back navigation returns to the mail type menu for the stored recipient when one
 * exists, and to recipient selection otherwise.
 */
package org.solnoza.blockmail.menus;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;

import org.bukkit.ChatColor;
import org.bukkit.Material;
import org.bukkit.entity.Player;
import org.bukkit.inventory.Inventory;
import org.bukkit.inventory.ItemStack;
import org.solnoza.blockmail.BlockMail;
import org.solnoza.blockmail.enums.GiftType;
import org.solnoza.blockmail.enums.MailType;

/**
 * Menu for selecting the type of gift to send
 */
public class GiftTypeSelectionMenu extends BaseMenu {

    /**
     * Maps each viewing player's UUID to the UUID of the player they are sending to, so one shared
     * menu instance keeps each sender's choice apart; openForRecipient overwrites any earlier
     * entry.
     */
    private final Map<UUID, UUID> recipientIds = new ConcurrentHashMap<>();

    // Gift type selection slots
    private static final int[] GIFT_SLOTS = {11, 12, 13, 14, 15};

    public GiftTypeSelectionMenu(BlockMail plugin) {
        super(plugin, "gift_type_selection", ChatColor.LIGHT_PURPLE + "Select Gift Type", 45);
    }

    @Override
    protected void setupMenuItems(Inventory inventory, Player player) {
        // Title
        ItemStack titleItem = createMenuItem(Material.CHEST,
                ChatColor.LIGHT_PURPLE + "Choose Gift Occasion",
                ChatColor.GRAY + "Select the type of gift you're sending",
                ChatColor.GRAY + "Each type has special visual themes!");
        inventory.setItem(4, titleItem);

        // Gift type buttons
        GiftType[] giftTypes = GiftType.values();
        // Bounded by both lengths: enum values past the fifth get no button, and fewer than five
        // values leave the remaining slots untouched.
        for (int i = 0; i < giftTypes.length && i < GIFT_SLOTS.length; i++) {
            ItemStack giftItem = createGiftTypeItem(giftTypes[i]);
            inventory.setItem(GIFT_SLOTS[i], giftItem);
        }

        // The instructions are placed after the filler, so slot 40 ends up holding the paper item
        // whatever the filler put there.
        addNavigationButtons(inventory, true);
        addFillerItems(inventory);

        // Add gift type descriptions
        addInstructions(inventory);
    }

    @Override
    public void handleClick(Player player, int slot, Inventory inventory) {
        // Navigation slots are checked first, so a click consumed there never reaches gift
        // selection.
        if (handleNavigationClick(player, slot)) {
            return;
        }

        // Handle gift type selection
        for (int i = 0; i < GIFT_SLOTS.length; i++) {
            // Slot position maps to enum position: slot 13 is GIFT_SLOTS index 2, so it selects
            // the third GiftType value.
            if (slot == GIFT_SLOTS[i]) {
                GiftType[] giftTypes = GiftType.values();
                // Guards against a slot whose index has no matching enum value; such a click still
                // returns without doing anything.
                if (i < giftTypes.length) {
                    handleGiftTypeSelection(player, giftTypes[i]);
                }
                return;
            }
        }
    }

    @Override
    protected void handleBackButton(Player player) {
        // With a stored recipient, the player goes back to mail type selection for that same
        // recipient rather than losing the choice.
        if (getRecipientId(player) != null) {
            MailTypeSelectionMenu mailTypeMenu = getMailTypeSelectionMenu();
            if (mailTypeMenu != null) {
                mailTypeMenu.openForRecipient(player, getRecipientId(player));
            } else {
                navigateToMenu(player, "recipient_selection");
            }
        } else {
            navigateToMenu(player, "recipient_selection");
        }
    }

    /**
     * Open menu for specific recipient
     */
    public void openForRecipient(Player player, UUID recipientId) {
        // The recipient is stored for this player before opening
        recipientIds.put(player.getUniqueId(), recipientId);
        // The map entry is written before this call so any click in the opened menu can already
        // find the recipient.
        plugin.getMenuManager().openMenu(player, getMenuId());
    }

    /**
     * Create gift type selection item with detailed information
     */
    private ItemStack createGiftTypeItem(GiftType giftType) {
        List<String> lore = new ArrayList<>();
        lore.add(ChatColor.GRAY + "Click to select this gift type");
        lore.add("");

        // Add gift-specific information
        switch (giftType) {
            // Only these five constants add occasion text; any other GiftType value gets just the
            // shared header and footer lines.
            case SURPRISE -> {
                lore.add(ChatColor.YELLOW + "Perfect for unexpected gifts!");
                lore.add(ChatColor.GRAY + "A delightful surprise for any occasion");
            }
            case BIRTHDAY -> {
                lore.add(ChatColor.GOLD + "Celebrate someone's special day!");
                lore.add(ChatColor.GRAY + "Birthday wishes with festive flair");
            }
            case CONGRATULATIONS -> {
                lore.add(ChatColor.GREEN + "Celebrate achievements!");
                lore.add(ChatColor.GRAY + "Perfect for milestones and success");
            }
            case HOLIDAY -> {
                lore.add(ChatColor.RED + "Spread holiday cheer!");
                lore.add(ChatColor.GRAY + "Seasonal gifts with festive spirit");
            }
            case THANK_YOU -> {
                lore.add(ChatColor.AQUA + "Show your appreciation!");
                lore.add(ChatColor.GRAY + "Express gratitude with style");
            }
        }

        lore.add("");
        lore.add(ChatColor.LIGHT_PURPLE + "* Special gift formatting");
        lore.add(ChatColor.LIGHT_PURPLE + "* Themed visual indicators");

        return createMenuItem(giftType.getIcon(),
                ChatColor.WHITE + giftType.getDisplayName(), lore);
    }

    /**
     * Handle gift type selection
     */
    private void handleGiftTypeSelection(Player player, GiftType giftType) {
        // A player who reached this menu without openForRecipient has no entry, so the click stops
        // here with an error.
        if (getRecipientId(player) == null) {
            sendErrorMessage(player, "No recipient selected!");
            return;
        }

        sendMessage(player, "Selected gift type: " + ChatColor.YELLOW + giftType.getDisplayName());

        MailCompositionMenu compositionMenu = getMailCompositionMenu();
        if (compositionMenu != null) {
            // The mail type is fixed to GIFT here, and the selected occasion travels with it into
            // composition.
            compositionMenu.startComposition(player, getRecipientId(player), MailType.GIFT, giftType);
        } else {
            sendErrorMessage(player, "Mail composition system is not available!");
        }
    }

    /**
     * Add instructions panel
     */
    private void addInstructions(Inventory inventory) {
        ItemStack instructions = createMenuItem(Material.PAPER,
                ChatColor.AQUA + "Gift Instructions",
                ChatColor.GRAY + "• Each gift type has special themes",
                ChatColor.GRAY + "• Recipients will see gift-specific formatting",
                ChatColor.GRAY + "• Gifts are stored separately from regular mail",
                ChatColor.GRAY + "• Choose the occasion that fits best!");
        inventory.setItem(40, instructions);
    }

    /**
     * Get mail composition menu from menu manager
     */
    private MailCompositionMenu getMailCompositionMenu() {
        // The handler registered under "mail_composition" is cast directly, so a different handler
        // type there would throw ClassCastException; null falls through to the error message.
        return (MailCompositionMenu) plugin.getMenuManager().getMenuHandler("mail_composition");
    }

    /**
     * Get mail type selection menu from menu manager
     */
    private MailTypeSelectionMenu getMailTypeSelectionMenu() {
        return (MailTypeSelectionMenu) plugin.getMenuManager().getMenuHandler("mail_type_selection");
    }

    /**
     * Get current recipient
     */
    public UUID getRecipientId(Player player) {
        // Returns null when no recipient has been recorded for this player.
        return recipientIds.get(player.getUniqueId());
    }
}
