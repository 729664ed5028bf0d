/*
 * Lets a player choose between regular mail and gift mail for a recipient picked earlier, then
 * hands the choice to the next menu. openForRecipient stores the recipient per player and opens
 * the menu; handleClick checks for that stored recipient before acting on either choice. A regular
 * choice starts composition straight away with the REGULAR type and no gift type, while a gift
 * choice passes the recipient on to the gift type menu. Both follow-up menus are looked up by id
 * from the menu manager, and a missing one produces an error message.
 */
package org.solnoza.blockmail.menus;

import java.util.Map;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;

import org.bukkit.ChatColor;
import org.bukkit.Material;
import org.bukkit.entity.Player;
import org.bukkit.inventory.Inventory;
import org.bukkit.inventory.ItemStack;
import org.solnoza.blockmail.BlockMail;
import org.solnoza.blockmail.enums.MailType;

public class MailTypeSelectionMenu extends BaseMenu {
    
    /**
     * The recipient each player chose, set only through openForRecipient. Without one, every click
     * other than navigation is rejected, so this menu must not be opened directly by its id.
     */
    private final Map<UUID, UUID> recipientIds = new ConcurrentHashMap<>();
    
    /**
     * Slots 12 and 14 sit on either side of the middle of the second row in this three-row menu.
     */
    private static final int REGULAR_MAIL_SLOT = 12;
    private static final int GIFT_MAIL_SLOT = 14;
    
    public MailTypeSelectionMenu(BlockMail plugin) {
        super(plugin, "mail_type_selection", ChatColor.BLUE + "Choose Mail Type", 27);
    }
    
    @Override
    protected void setupMenuItems(Inventory inventory, Player player) {
        ItemStack titleItem = createMenuItem(Material.PAPER,
            ChatColor.BLUE + "Choose Mail Type",
            ChatColor.GRAY + "Select whether to send regular mail or a gift",
            ChatColor.GRAY + "Gifts have special themes and formatting!");
        inventory.setItem(4, titleItem);
        
        ItemStack regularMailItem = createMenuItem(Material.PAPER,
            ChatColor.WHITE + "Regular Mail",
            ChatColor.GRAY + "Send a standard mail message",
            "",
            ChatColor.YELLOW + "Features:",
            ChatColor.GRAY + "• Book and quill composition",
            ChatColor.GRAY + "• Item attachments",
            ChatColor.GRAY + "• Standard formatting",
            "",
            ChatColor.GREEN + "Click to compose regular mail");
        inventory.setItem(REGULAR_MAIL_SLOT, regularMailItem);
        
        ItemStack giftMailItem = createMenuItem(Material.CHEST,
            ChatColor.LIGHT_PURPLE + "Gift Mail",
            ChatColor.GRAY + "Send a special gift with themed formatting",
            "",
            ChatColor.YELLOW + "Features:",
            ChatColor.GRAY + "• Choose gift occasion (Birthday, Surprise, etc.)",
            ChatColor.GRAY + "• Special visual themes",
            ChatColor.GRAY + "• Separate gift mailbox section",
            ChatColor.GRAY + "• Enhanced presentation",
            "",
            ChatColor.LIGHT_PURPLE + "Click to select gift type");
        inventory.setItem(GIFT_MAIL_SLOT, giftMailItem);
        
        // The boolean argument is passed to the base class; handleBackButton below decides where
        // back leads.
        addNavigationButtons(inventory, true);
        
        addFillerItems(inventory);
        
        // Placed after the filler pass so slot 22 ends up holding the guide.
        addInstructions(inventory);
    }
    
    @Override
    public void handleClick(Player player, int slot, Inventory inventory) {
        // Navigation comes first so back and similar buttons still work when no recipient has been
        // stored.
        if (handleNavigationClick(player, slot)) {
            return;
        }
        
        if (getRecipientId(player) == null) {
            sendErrorMessage(player, "No recipient selected!");
            return;
        }
        
        // With a recipient stored, clicks on any slot other than these two do nothing.
        if (slot == REGULAR_MAIL_SLOT) {
            handleRegularMailSelection(player);
        } else if (slot == GIFT_MAIL_SLOT) {
            handleGiftMailSelection(player);
        }
    }
    
    @Override
    protected void handleBackButton(Player player) {
        // Back returns to recipient selection, where the recipient can be chosen again.
        navigateToMenu(player, "recipient_selection");
    }
    
    /**
     * The recipient must be stored before the menu opens, because handleClick reads it on every
     * choice. It is kept per player.
     */
    public void openForRecipient(Player player, UUID recipientId) {
        recipientIds.put(player.getUniqueId(), recipientId);
        plugin.getMenuManager().openMenu(player, getMenuId());
    }
    
    private void handleRegularMailSelection(Player player) {
        sendMessage(player, "Starting regular mail composition...");
        
        MailCompositionMenu compositionMenu = getMailCompositionMenu();
        if (compositionMenu != null) {
            // Starts composition with the stored recipient, the REGULAR type and null as the last
            // argument.
            compositionMenu.startComposition(player, getRecipientId(player), MailType.REGULAR, null);
        } else {
            sendErrorMessage(player, "Mail composition system is not available!");
        }
    }
    
    private void handleGiftMailSelection(Player player) {
        sendMessage(player, "Opening gift type selection...");
        
        GiftTypeSelectionMenu giftTypeMenu = getGiftTypeSelectionMenu();
        if (giftTypeMenu != null) {
            // The recipient is handed on, so the gift type menu holds its own copy for this
            // player.
            giftTypeMenu.openForRecipient(player, getRecipientId(player));
        } else {
            sendErrorMessage(player, "Gift type selection is not available!");
        }
    }
    
    private void addInstructions(Inventory inventory) {
        ItemStack instructions = createMenuItem(Material.BOOK,
            ChatColor.AQUA + "Mail Type Guide",
            ChatColor.GRAY + "• Regular Mail: Standard messages and items",
            ChatColor.GRAY + "• Gift Mail: Special occasions with themes",
            ChatColor.GRAY + "• Both types support item attachments",
            ChatColor.GRAY + "• Gifts appear in separate mailbox section");
        inventory.setItem(22, instructions);
    }
    
    private MailCompositionMenu getMailCompositionMenu() {
        // The handler registered under this id is cast to the composition menu; a null lookup
        // leads to the error branch in the caller.
        return (MailCompositionMenu) plugin.getMenuManager().getMenuHandler("mail_composition");
    }
    
    private GiftTypeSelectionMenu getGiftTypeSelectionMenu() {
        return (GiftTypeSelectionMenu) plugin.getMenuManager().getMenuHandler("gift_type_selection");
    }
    
    public UUID getRecipientId(Player player) {
        // Returns null when openForRecipient has not been called for this player.
        return recipientIds.get(player.getUniqueId());
    }
}
