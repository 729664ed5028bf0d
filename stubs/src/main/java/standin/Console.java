// Stand-in for the Minecraft (Paper) server, written from BlockMail's callers; not the real server.
package standin;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Locale;

import org.bukkit.Material;
import org.bukkit.block.Block;
import org.bukkit.event.block.Action;
import org.bukkit.event.block.BlockBreakEvent;
import org.bukkit.event.inventory.InventoryClickEvent;
import org.bukkit.event.inventory.InventoryType;
import org.bukkit.event.player.AsyncPlayerChatEvent;
import org.bukkit.event.player.PlayerEditBookEvent;
import org.bukkit.event.player.PlayerInteractEvent;
import org.bukkit.inventory.EquipmentSlot;
import org.bukkit.inventory.Inventory;
import org.bukkit.inventory.InventoryView;
import org.bukkit.inventory.ItemStack;
import org.bukkit.inventory.meta.BookMeta;
import org.bukkit.inventory.meta.ItemMeta;

/** Turns one typed line into one thing a player or the console does (see shared/standin-console.md). */
public class Console {
    private final StandInServer server;

    public Console(StandInServer server) {
        this.server = server;
    }

    /** Runs one line; false once the line was "stop". */
    public boolean execute(String line) {
        String trimmed = line.trim();
        if (trimmed.isEmpty() || trimmed.startsWith("#")) {
            return true;
        }
        try {
            return run(trimmed);
        } catch (IllegalArgumentException | IndexOutOfBoundsException e) {
            server.print("? " + trimmed + " (" + e.getMessage() + ")");
            return true;
        }
    }

    private boolean run(String line) {
        String[] words = line.split("\\s+");
        switch (words[0]) {
            case "stop":
                return false;
            case "wait":
                for (int i = Integer.parseInt(words[1]); i > 0; i--) {
                    server.tick();
                    pause();
                }
                return true;
            case "join":
                server.join(words[1], words.length > 2 && words[2].equals("op"));
                return true;
            case "quit":
                server.quit(words[1]);
                return true;
            case "allow", "deny":
                StandInPlayer target = player(words[1]);
                (words[0].equals("allow") ? target.allowed : target.denied).add(words[2]);
                (words[0].equals("allow") ? target.denied : target.allowed).remove(words[2]);
                return true;
            case "set":
                block(words, 1).setType(material(words[4]));
                return true;
            case "whitelist":
                switch (words[1]) {
                    case "on" -> server.setWhitelist(true);
                    case "off" -> server.setWhitelist(false);
                    case "add" -> server.addWhitelisted(words[2]);
                    default -> throw new IllegalArgumentException("whitelist on, off or add NAME");
                }
                return true;
            case "console":
                server.dispatch(server.getConsoleSender(), rest(line, 1).substring(1));
                return true;
            default:
                playerAction(player(words[0]), words, line);
                return true;
        }
    }

    private void playerAction(StandInPlayer player, String[] words, String line) {
        if (words[1].startsWith("/")) {
            server.dispatch(player, rest(line, 1).substring(1));
            return;
        }
        switch (words[1]) {
            case "look" -> player.lookAt(block(words, 2));
            case "use" -> {
                Block block = block(words, 2);
                PlayerInteractEvent event = new PlayerInteractEvent(player, Action.RIGHT_CLICK_BLOCK, block, EquipmentSlot.HAND);
                server.getPluginManager().callEvent(event);
                if (!event.isCancelled() && block.getType() == Material.CHEST) {
                    player.openInventory(server.getWorld().chestAt(block));
                }
            }
            case "break" -> {
                Block block = block(words, 2);
                BlockBreakEvent event = new BlockBreakEvent(block, player);
                server.getPluginManager().callEvent(event);
                if (!event.isCancelled()) {
                    // Unlike the server, a break that goes through only sets the block to air
                    // here, and nothing drops.
                    block.setType(Material.AIR);
                }
            }
            case "give" -> give(player, words);
            case "click" -> click(player, Integer.parseInt(words[2]));
            case "sneak" -> player.setSneaking(words[2].equals("on"));
            case "sign" -> sign(player, rest(line, 2));
            case "rename" -> rename(player, rest(line, 2));
            case "chat" -> {
                // The event is called on the main thread here, while the server fires
                // AsyncPlayerChatEvent for player chat on another thread.
                AsyncPlayerChatEvent event = new AsyncPlayerChatEvent(player, rest(line, 2));
                server.getPluginManager().callEvent(event);
                if (!event.isCancelled()) {
                    server.print("[chat] <" + player.getName() + "> " + event.getMessage());
                }
            }
            case "close" -> player.closeInventory();
            case "show" -> {
                if (player.hasOpenView()) {
                    InventoryView view = player.getOpenInventory();
                    show(view.getTitle(), view.getTopInventory());
                } else {
                    server.print("== no open view");
                }
            }
            case "inv" -> show("Inventory", player.getInventory());
            default -> throw new IllegalArgumentException("unknown action " + words[1]);
        }
    }

    private void give(StandInPlayer player, String[] words) {
        ItemStack item = new ItemStack(material(words[2]), words.length > 3 ? Integer.parseInt(words[3]) : 1);
        if (words.length > 4) {
            player.getInventory().setItem(Integer.parseInt(words[4]), item);
        } else if (!player.getInventory().addItem(item).isEmpty()) {
            throw new IllegalArgumentException("inventory full");
        }
    }

    /** A left click: unless cancelled, the cursor and the slot trade places. */
    private void click(StandInPlayer player, int rawSlot) {
        InventoryView view = player.getOpenInventory();
        if (rawSlot < 0 || rawSlot >= view.getTopInventory().getSize() + 36) {
            throw new IllegalArgumentException("no slot " + rawSlot);
        }
        InventoryClickEvent event = new InventoryClickEvent(view, rawSlot);
        server.getPluginManager().callEvent(event);
        if (!event.isCancelled() && player.getOpenInventory() == view) {
            Inventory clicked = event.getClickedInventory();
            ItemStack taken = clicked.getItem(event.getSlot());
            // This stub always swaps the two, while on the server a left click with a matching
            // item on the cursor stacks them instead.
            clicked.setItem(event.getSlot(), player.cursor);
            player.cursor = taken;
        }
    }

    private void sign(StandInPlayer player, String text) {
        Inventory inventory = player.getInventory();
        for (int slot = 0; slot < inventory.getSize(); slot++) {
            ItemStack item = inventory.getItem(slot);
            if (item != null && item.getType() == Material.WRITABLE_BOOK) {
                List<String> parts = new ArrayList<>(Arrays.asList(text.split("\\|", -1)));
                parts.replaceAll(String::trim);
                BookMeta meta = (BookMeta) item.getItemMeta();
                meta.setTitle(parts.remove(0));
                meta.setPages(parts);
                PlayerEditBookEvent event = new PlayerEditBookEvent(player, meta, true);
                server.getPluginManager().callEvent(event);
                if (!event.isCancelled()) {
                    ItemStack written = new ItemStack(Material.WRITTEN_BOOK);
                    written.setItemMeta(meta);
                    inventory.setItem(slot, written);
                }
                return;
            }
        }
        throw new IllegalArgumentException(player.getName() + " has no book and quill");
    }

    /** The anvil's result slot shows the input item under the typed name. */
    private void rename(StandInPlayer player, String name) {
        // No PrepareAnvilEvent is called and no experience cost is asked, unlike the server, so
        // the result here depends only on slot 0 and the typed name.
        Inventory anvil = player.getOpenInventory().getTopInventory();
        if (!player.hasOpenView() || anvil.getType() != InventoryType.ANVIL) {
            throw new IllegalArgumentException(player.getName() + " has no anvil open");
        }
        ItemStack input = anvil.getItem(0);
        ItemStack result = null;
        if (input != null) {
            result = input.clone();
            ItemMeta meta = result.getItemMeta();
            meta.setDisplayName(name);
            result.setItemMeta(meta);
        }
        anvil.setItem(2, result);
    }

    private void show(String title, Inventory inventory) {
        server.print("== " + Text.strip(title) + " (" + inventory.getSize() + ")");
        for (int slot = 0; slot < inventory.getSize(); slot++) {
            ItemStack item = inventory.getItem(slot);
            if (item == null) {
                continue;
            }
            StringBuilder row = new StringBuilder(slot + " " + item.getType() + " x" + item.getAmount());
            ItemMeta meta = item.getItemMeta();
            if (meta != null && meta.hasDisplayName()) {
                row.append(" \"").append(Text.strip(meta.getDisplayName())).append('"');
            }
            if (meta != null && meta.getLore() != null) {
                meta.getLore().forEach(lore -> row.append(" | ").append(Text.strip(lore)));
            }
            server.print(row.toString());
        }
    }

    private StandInPlayer player(String name) {
        StandInPlayer player = server.getPlayerExact(name);
        if (player == null) {
            throw new IllegalArgumentException(name + " is not online");
        }
        return player;
    }

    private Block block(String[] words, int from) {
        return server.getWorld().getBlockAt(Integer.parseInt(words[from]), Integer.parseInt(words[from + 1]),
            Integer.parseInt(words[from + 2]));
    }

    private static Material material(String name) {
        return Material.valueOf(name.toUpperCase(Locale.ROOT));
    }

    /** The line from its n-th word on, spacing kept. */
    private static String rest(String line, int n) {
        String remaining = line;
        for (int i = 0; i < n; i++) {
            remaining = remaining.substring(remaining.indexOf(' ') + 1).stripLeading();
        }
        return remaining;
    }

    private static void pause() {
        try {
            Thread.sleep(50);
        } catch (InterruptedException e) {
            Thread.currentThread().interrupt();
        }
    }
}
