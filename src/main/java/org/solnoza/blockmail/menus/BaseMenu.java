package org.solnoza.blockmail.menus;

import java.util.Arrays;
import java.util.List;
import java.util.Map;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;

import org.bukkit.ChatColor;
import org.bukkit.Material;
import org.bukkit.entity.Player;
import org.bukkit.inventory.Inventory;
import org.bukkit.inventory.ItemStack;
import org.bukkit.inventory.meta.ItemMeta;
import org.solnoza.blockmail.BlockMail;
import org.solnoza.blockmail.interfaces.MenuHandler;

/**
 * Base for all chest menus: an inventory of menuSize slots titled menuTitle, filled by
 * setupMenuItems, with back and close buttons on the bottom row
 */
public abstract class BaseMenu implements MenuHandler {

    /**
     * One filler stack serves every menu
     */
    protected static final ItemStack FILLER_ITEM = createFillerItem();

    protected final BlockMail plugin;
    protected final String menuId;
    protected final String menuTitle;
    protected final int menuSize;

    /**
     * The inventory each player has of this menu, so a refresh redraws it in place
     */
    private final Map<UUID, Inventory> openInventories = new ConcurrentHashMap<>();
    /**
     * Set by the most recent addNavigationButtons call on this menu; while false, a click on the
     * back slot is not navigation
     */
    private boolean backButtonShown;

    protected BaseMenu(BlockMail plugin, String menuId, String menuTitle, int menuSize) {
        this.plugin = plugin;
        this.menuId = menuId;
        this.menuTitle = menuTitle;
        this.menuSize = menuSize;
    }

    /**
     * Fill the menu's slots for this player
     */
    protected abstract void setupMenuItems(Inventory inventory, Player player);

    /**
     * Open the menu; when the player already has it on screen it is redrawn in place, so the menu
     * manager keeps tracking it
     */
    @Override
    public void openMenu(Player player) {
        Inventory inventory = openInventories.get(player.getUniqueId());
        // Redraw in place only when the player's top inventory is this very object; otherwise a
        // new inventory replaces the stale entry
        if (inventory != null && inventory == player.getOpenInventory().getTopInventory()) {
            // Cleared first so items from the previous draw do not stay behind
            inventory.clear();
        } else {
            inventory = plugin.getServer().createInventory(null, menuSize, menuTitle);
            player.openInventory(inventory);
            openInventories.put(player.getUniqueId(), inventory);
        }
        // Filled after opening, so a new inventory is already on screen while its slots are set
        setupMenuItems(inventory, player);
    }

    /**
     * Closing a menu only forgets its inventory; drafts and sessions are kept
     */
    @Override
    public void closeMenu(Player player) {
        openInventories.remove(player.getUniqueId());
    }

    @Override
    public String getMenuTitle() {
        return menuTitle;
    }

    @Override
    public int getMenuSize() {
        return menuSize;
    }

    public String getMenuId() {
        return menuId;
    }

    protected ItemStack createMenuItem(Material material, String name, String... lore) {
        return createMenuItem(material, name, Arrays.asList(lore));
    }

    protected ItemStack createMenuItem(Material material, String name, List<String> lore) {
        ItemStack item = new ItemStack(material);
        ItemMeta meta = item.getItemMeta();
        // getItemMeta can return null, for example for AIR; the item is then returned without a
        // name or lore
        if (meta != null) {
            meta.setDisplayName(name);
            // An empty lore list is never set, so the item has no lore lines at all
            if (!lore.isEmpty()) {
                meta.setLore(lore);
            }
            item.setItemMeta(meta);
        }
        return item;
    }

    /**
     * Back (when asked) and close buttons, on bottom-row slots that no menu uses
     */
    protected void addNavigationButtons(Inventory inventory, boolean includeBack) {
        backButtonShown = includeBack;
        if (includeBack) {
            inventory.setItem(getBackSlot(), createMenuItem(Material.ARROW, ChatColor.YELLOW + "Back",
                ChatColor.GRAY + "Return to the previous menu"));
        }
        inventory.setItem(getCloseSlot(), createMenuItem(Material.BARRIER, ChatColor.RED + "Close",
            ChatColor.GRAY + "Close this menu"));
    }

    /**
     * @return true when the slot was a navigation button and has been handled
     */
    protected boolean handleNavigationClick(Player player, int slot) {
        // The back slot counts as a button only while one is shown there, so menus without it can
        // use that slot
        if (backButtonShown && slot == getBackSlot()) {
            handleBackButton(player);
            return true;
        }
        if (slot == getCloseSlot()) {
            player.closeInventory();
            return true;
        }
        return false;
    }

    /**
     * What the back button does; menus with a back button name where it leads
     */
    protected void handleBackButton(Player player) {
        player.closeInventory();
    }

    protected void navigateToMenu(Player player, String targetMenuId) {
        plugin.getMenuManager().openMenu(player, targetMenuId);
    }

    /**
     * Fill every empty slot with the filler pane
     */
    protected void addFillerItems(Inventory inventory) {
        for (int slot = 0; slot < inventory.getSize(); slot++) {
            if (inventory.getItem(slot) == null) {
                inventory.setItem(slot, FILLER_ITEM);
            }
        }
    }

    /**
     * Give items back to the player, dropping at the player's feet what finds no free slot
     * @return true when an item was dropped
     */
    protected boolean returnItems(Player player, List<ItemStack> items) {
        boolean dropped = false;
        for (ItemStack item : items) {
            // Only a fully empty slot counts, so an item that could stack onto a partial stack is
            // still dropped when no slot is empty
            if (player.getInventory().firstEmpty() != -1) {
                player.getInventory().addItem(item);
            } else {
                player.getWorld().dropItemNaturally(player.getLocation(), item);
                dropped = true;
            }
        }
        return dropped;
    }

    protected boolean hasPermission(Player player, String permission) {
        return player.hasPermission(permission);
    }

    protected void sendMessage(Player player, String message) {
        player.sendMessage(ChatColor.GREEN + "[Mail] " + ChatColor.GRAY + message);
    }

    protected void sendErrorMessage(Player player, String message) {
        player.sendMessage(ChatColor.RED + "[Mail] " + message);
    }

    private int getBackSlot() {
        // For a 54-slot menu this is 46, the second slot of the bottom row; it assumes a size that
        // is a multiple of 9
        return menuSize - 8;
    }

    private int getCloseSlot() {
        // For a 54-slot menu this is 52, the eighth slot of the bottom row
        return menuSize - 2;
    }

    private static ItemStack createFillerItem() {
        ItemStack filler = new ItemStack(Material.GRAY_STAINED_GLASS_PANE);
        ItemMeta meta = filler.getItemMeta();
        // A single-space name, so hovering over the filler shows no item name
        meta.setDisplayName(" ");
        filler.setItemMeta(meta);
        return filler;
    }
}
