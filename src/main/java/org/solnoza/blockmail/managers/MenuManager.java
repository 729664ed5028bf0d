package org.solnoza.blockmail.managers;

import java.util.HashMap;
import java.util.Map;
import java.util.Stack;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;
import java.util.function.Consumer;
import java.util.logging.Level;

import org.bukkit.entity.Player;
import org.solnoza.blockmail.BlockMail;
import org.solnoza.blockmail.interfaces.MenuHandler;
import org.solnoza.blockmail.menus.BaseMenu;
import org.solnoza.blockmail.menus.GiftTypeSelectionMenu;
import org.solnoza.blockmail.menus.ItemAttachmentMenu;
import org.solnoza.blockmail.menus.ItemRenameMenu;
import org.solnoza.blockmail.menus.MailCompositionMenu;
import org.solnoza.blockmail.menus.MailTypeSelectionMenu;
import org.solnoza.blockmail.menus.MainMailStationMenu;
import org.solnoza.blockmail.menus.PersonalMailboxMenu;
import org.solnoza.blockmail.menus.RecipientSelectionMenu;

/**
 * Central manager for all menu operations
 */
public class MenuManager {

    private final BlockMail plugin;
    /**
     * Maps a menu id to its handler. Registering an id again replaces the old handler.
     */
    private final Map<String, MenuHandler> menuHandlers;
    /**
     * Holds the menu each player has open. An entry exists only after that menu opened without an
     * exception.
     */
    private final Map<UUID, String> playerMenus;
    /**
     * Holds the previous menus for each player, at most 10, with the newest on top. It is only
     * added to here and cleared on close.
     */
    private final Map<UUID, Stack<String>> menuHistory;
    /**
     * Players whose next chat line a menu asked for, with what to do with it
     */
    private final Map<UUID, Consumer<String>> chatPrompts = new ConcurrentHashMap<>();
    /**
     * Each player's own screens, which come before a shared handler of the same id
     */
    private final Map<UUID, Map<String, MenuHandler>> playerHandlers = new ConcurrentHashMap<>();

    public MenuManager(BlockMail plugin) {
        this.plugin = plugin;
        this.menuHandlers = new HashMap<>();
        this.playerMenus = new HashMap<>();
        this.menuHistory = new HashMap<>();
    }

    /**
     * Register a menu handler
     */
    public void registerMenuHandler(String menuId, MenuHandler handler) {
        menuHandlers.put(menuId, handler);
        plugin.getLogger().info("Registered menu handler: " + menuId);
    }

    /**
     * Register a menu instance under its own menu id
     */
    public void registerMenu(BaseMenu menu) {
        registerMenuHandler(menu.getMenuId(), menu);
    }

    /**
     * Register a screen built for one player, under its menu id for that player alone
     */
    public void registerMenu(Player player, BaseMenu menu) {
        playerHandlers.computeIfAbsent(player.getUniqueId(), k -> new ConcurrentHashMap<>()).put(menu.getMenuId(), menu);
    }

    /**
     * Open a menu for a player
     */
    public void openMenu(Player player, String menuId) {
        MenuHandler handler = getMenuHandler(player, menuId);

        if (handler == null) {
            plugin.getLogger().warning("Attempted to open unregistered menu: " + menuId);
            player.sendMessage("\u00a7cMenu not available: " + menuId);
            return;
        }

        try {
            // Add current menu to history if different
            String currentMenu = playerMenus.get(player.getUniqueId());
            // Reopening the same menu adds no history entry, so a refresh does not fill up the
            // stack.
            if (currentMenu != null && !currentMenu.equals(menuId)) {
                addToHistory(player, currentMenu);
            }

            // Open the menu
            handler.openMenu(player);
            // Recorded after openMenu, so if opening throws, the old current menu stays. The
            // earlier menu has still been pushed onto the history.
            playerMenus.put(player.getUniqueId(), menuId);

        } catch (Exception e) {
            plugin.getLogger().log(Level.SEVERE, "Error opening menu " + menuId + " for player " + player.getName(), e);
            player.sendMessage("\u00a7cError opening menu. Please try again.");
        }
    }

    /**
     * Get player's current menu
     */
    public String getCurrentMenu(Player player) {
        return playerMenus.get(player.getUniqueId());
    }

    /**
     * Close menu for a player
     */
    public void closeMenu(Player player) {
        UUID playerId = player.getUniqueId();
        // Removed before the handler's closeMenu runs, so an error inside the handler still leaves
        // the player marked as having no menu open.
        String currentMenu = playerMenus.remove(playerId);

        if (currentMenu != null) {
            MenuHandler handler = getMenuHandler(player, currentMenu);
            if (handler != null) {
                try {
                    handler.closeMenu(player);
                } catch (Exception e) {
                    plugin.getLogger().log(Level.WARNING, "Error closing menu " + currentMenu + " for player " + player.getName(), e);
                }
            }
        }

        // Clear menu history
        menuHistory.remove(playerId);
    }

    /**
     * Handle menu click
     */
    public void handleMenuClick(Player player, int slot) {
        String currentMenu = playerMenus.get(player.getUniqueId());
        if (currentMenu == null) {
            return;
        }

        MenuHandler handler = getMenuHandler(player, currentMenu);
        if (handler == null) {
            plugin.getLogger().warning("No handler found for menu: " + currentMenu);
            return;
        }

        try {
            // Clicks are sent to the handler of the tracked current menu, not to whichever
            // inventory happens to be on screen.
            handler.handleClick(player, slot, player.getOpenInventory().getTopInventory());
        } catch (Exception e) {
            plugin.getLogger().log(Level.SEVERE, "Error handling click in menu " + currentMenu + " for player " + player.getName(), e);
        }
    }

    /**
     * Check if player has menu open
     */
    public boolean hasMenuOpen(Player player) {
        return playerMenus.containsKey(player.getUniqueId());
    }

    /**
     * Add menu to player's history
     */
    private void addToHistory(Player player, String menuId) {
        UUID playerId = player.getUniqueId();
        Stack<String> history = menuHistory.computeIfAbsent(playerId, k -> new Stack<>());

        // Keep at most 10 entries, dropping the oldest
        if (history.size() >= 10) {
            // Index 0 is the bottom of the Stack, which is the oldest entry.
            history.remove(0);
        }

        history.push(menuId);
    }

    /**
     * Initialize all menu handlers
     */
    public void initializeMenus() {
        // Register existing menu implementations
        registerMenu(new MainMailStationMenu(plugin));
        // Each menu is stored under the id it reports. Two menus with the same id leave only the
        // one registered last.
        registerMenu(new PersonalMailboxMenu(plugin));
        registerMenu(new RecipientSelectionMenu(plugin));
        registerMenu(new MailTypeSelectionMenu(plugin));
        registerMenu(new MailCompositionMenu(plugin));
        registerMenu(new ItemAttachmentMenu(plugin));
        registerMenu(new GiftTypeSelectionMenu(plugin));
        registerMenu(new ItemRenameMenu(plugin));

        plugin.getLogger().info("Menu system initialized with " + menuHandlers.size() + " registered menus");
    }

    /**
     * Shutdown menu system
     */
    public void shutdown() {
        // Close all open menus
        for (UUID playerId : playerMenus.keySet()) {
            // Only inventories are closed here; the handlers' closeMenu is not called during
            // shutdown.
            Player player = plugin.getServer().getPlayer(playerId);
            if (player != null && player.isOnline()) {
                player.closeInventory();
            }
        }

        // Clear all data
        playerMenus.clear();
        menuHistory.clear();
        playerHandlers.clear();
        // Handlers are cleared too, so openMenu fails for every id until initializeMenus runs
        // again.
        menuHandlers.clear();

        plugin.getLogger().info("Menu system shutdown complete");
    }

    /**
     * Hand the player's next chat line to the menu, on the main thread, instead of the chat
     */
    public void awaitChatLine(Player player, Consumer<String> onLine) {
        chatPrompts.put(player.getUniqueId(), onLine);
    }

    /**
     * The menu waiting for this player's chat line, now no longer waiting; null if none
     */
    public Consumer<String> takeChatPrompt(Player player) {
        return chatPrompts.remove(player.getUniqueId());
    }

    /**
     * Get menu handler by ID
     */
    public MenuHandler getMenuHandler(String menuId) {
        return menuHandlers.get(menuId);
    }

    /**
     * Get the handler a player reaches by this id: the player's own screen, else the shared one
     */
    public MenuHandler getMenuHandler(Player player, String menuId) {
        MenuHandler handler = playerHandlers.getOrDefault(player.getUniqueId(), Map.of()).get(menuId);
        return handler != null ? handler : menuHandlers.get(menuId);
    }
}
