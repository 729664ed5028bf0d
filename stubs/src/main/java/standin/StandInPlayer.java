// Stand-in for the Minecraft (Paper) server, written from BlockMail's callers; not the real server.
package standin;

import java.util.HashSet;
import java.util.Set;
import java.util.UUID;

import net.kyori.adventure.text.Component;

import org.bukkit.Location;
import org.bukkit.Material;
import org.bukkit.Sound;
import org.bukkit.World;
import org.bukkit.block.Block;
import org.bukkit.event.inventory.InventoryCloseEvent;
import org.bukkit.event.inventory.InventoryType;
import org.bukkit.entity.Player;
import org.bukkit.inventory.Inventory;
import org.bukkit.inventory.InventoryView;
import org.bukkit.inventory.ItemStack;
import org.bukkit.inventory.PlayerInventory;

/** An online player. Messages and sounds are printed on the console. */
public class StandInPlayer implements Player {
    private final StandInServer server;
    private final PlayerRecord record;
    final boolean op;
    final Set<String> allowed = new HashSet<>();
    final Set<String> denied = new HashSet<>();
    private final StandInPlayerInventory inventory = new StandInPlayerInventory();
    private final InventoryView craftingView;
    private Location location;
    private Block target;
    private boolean sneaking;
    private InventoryView view;
    ItemStack cursor;

    StandInPlayer(StandInServer server, PlayerRecord record, boolean op, Location location) {
        this.server = server;
        this.record = record;
        this.op = op;
        this.location = location;
        this.craftingView = new InventoryView(this, new SimpleInventory(InventoryType.CRAFTING, 5, "Crafting"),
            inventory, "Crafting");
    }

    @Override
    public UUID getUniqueId() {
        return record.getUniqueId();
    }

    @Override
    public String getName() {
        return record.getName();
    }

    @Override
    public boolean isOnline() {
        return server.getPlayer(getUniqueId()) == this;
    }

    @Override
    public boolean hasPlayedBefore() {
        return record.hasPlayedBefore();
    }

    @Override
    public long getLastPlayed() {
        return record.getLastPlayed();
    }

    @Override
    public void sendMessage(String message) {
        server.print("[" + getName() + "] " + Text.strip(message));
    }

    @Override
    public void sendMessage(Component message) {
        server.print("[" + getName() + "] " + Text.plain(message));
    }

    @Override
    public boolean hasPermission(String permission) {
        return server.hasPermission(this, permission);
    }

    @Override
    public PlayerInventory getInventory() {
        return inventory;
    }

    /** The open view, or the player's own crafting view when none is open. */
    @Override
    public InventoryView getOpenInventory() {
        return view != null ? view : craftingView;
    }

    boolean hasOpenView() {
        return view != null;
    }

    /** A view that is open is closed first, with its InventoryCloseEvent. */
    @Override
    public InventoryView openInventory(Inventory top) {
        // No InventoryOpenEvent is called, unlike the server, so listeners can't cancel the
        // opening here.
        closeInventory();
        view = new InventoryView(this, top, inventory, top instanceof SimpleInventory simple ? simple.getTitle() : "");
        return view;
    }

    @Override
    public void closeInventory() {
        if (view == null) {
            return;
        }
        InventoryView old = view;
        // The view is cleared before InventoryCloseEvent, so during the event getOpenInventory
        // gives the crafting view, while on the server handlers still see the closing view.
        view = null;
        if (cursor != null) {
            inventory.addItem(cursor);
            cursor = null;
        }
        server.getPluginManager().callEvent(new InventoryCloseEvent(old));
    }

    @Override
    public Location getLocation() {
        return location;
    }

    @Override
    public World getWorld() {
        return location.getWorld();
    }

    /** Stands two blocks from the block, looking at it. */
    void lookAt(Block block) {
        Location at = block.getLocation();
        location = new Location(at.getWorld(), at.getX() + 2, at.getY(), at.getZ());
        target = block;
    }

    @Override
    public Block getTargetBlockExact(int maxDistance) {
        // There is no ray trace: this gives the block last set by lookAt if it isn't air and lies
        // within maxDistance in a straight line, whatever stands between, unlike the server.
        if (target == null || target.getType() == Material.AIR) {
            return null;
        }
        Location at = target.getLocation();
        double distance = Math.sqrt(Math.pow(at.getX() - location.getX(), 2) + Math.pow(at.getY() - location.getY(), 2)
            + Math.pow(at.getZ() - location.getZ(), 2));
        return distance <= maxDistance ? target : null;
    }

    @Override
    public void playSound(Location at, Sound sound, float volume, float pitch) {
        server.print("[" + getName() + " sound] " + sound);
    }

    @Override
    public boolean isSneaking() {
        return sneaking;
    }

    void setSneaking(boolean sneaking) {
        this.sneaking = sneaking;
    }
}
