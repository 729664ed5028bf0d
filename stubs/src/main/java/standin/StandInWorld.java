// Stand-in for the Minecraft (Paper) server, written from BlockMail's callers; not the real server.
package standin;

import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

import org.bukkit.Location;
import org.bukkit.Material;
import org.bukkit.World;
import org.bukkit.block.Block;
import org.bukkit.entity.Player;
import org.bukkit.event.inventory.InventoryType;
import org.bukkit.inventory.Inventory;
import org.bukkit.inventory.ItemStack;

/** One world of blocks, AIR until set. */
public class StandInWorld implements World {
    private final StandInServer server;
    private final String name;
    private final Map<String, Material> blocks = new ConcurrentHashMap<>();
    private final Map<String, Inventory> chests = new ConcurrentHashMap<>();

    public StandInWorld(StandInServer server, String name) {
        this.server = server;
        this.name = name;
    }

    @Override
    public String getName() {
        return name;
    }

    Material getType(int x, int y, int z) {
        return blocks.getOrDefault(x + "," + y + "," + z, Material.AIR);
    }

    void setType(int x, int y, int z, Material type) {
        if (type == Material.AIR) {
            blocks.remove(x + "," + y + "," + z);
            chests.remove(x + "," + y + "," + z);
        } else {
            blocks.put(x + "," + y + "," + z, type);
        }
    }

    /** The contents of the chest at the block, kept while it stands. */
    Inventory chestAt(Block block) {
        Location at = block.getLocation();
        return chests.computeIfAbsent(at.getBlockX() + "," + at.getBlockY() + "," + at.getBlockZ(),
            key -> new SimpleInventory(InventoryType.CHEST, 27, "Chest"));
    }

    @Override
    public Block getBlockAt(int x, int y, int z) {
        return new StandInBlock(this, x, y, z);
    }

    @Override
    public Block getBlockAt(Location location) {
        return getBlockAt(location.getBlockX(), location.getBlockY(), location.getBlockZ());
    }

    @Override
    public void dropItem(Location location, ItemStack item) {
        String at = server.getOnlinePlayers().stream().filter(p -> p.getLocation().equals(location))
            .map(Player::getName).findFirst().orElse(location.getBlockX() + " " + location.getBlockY() + " " + location.getBlockZ());
        server.print("[" + at + " drop] " + item.getType() + " x" + item.getAmount());
    }

    @Override
    public void dropItemNaturally(Location location, ItemStack item) {
        // No random offset is added here, unlike Bukkit's dropItemNaturally.
        dropItem(location, item);
    }
}
