// Stand-in for the Minecraft (Paper) server, written from BlockMail's callers; not the real server.
package standin;

import org.bukkit.event.inventory.InventoryType;
import org.bukkit.inventory.ItemStack;
import org.bukkit.inventory.PlayerInventory;

/** 36 slots: 0-8 hotbar, 9-35 main. */
public class StandInPlayerInventory extends SimpleInventory implements PlayerInventory {
    public StandInPlayerInventory() {
        // 36 slots only; Paper's player inventory also holds armour and off-hand slots.
        super(InventoryType.PLAYER, 36, "Inventory");
    }

    @Override
    public ItemStack[] getStorageContents() {
        ItemStack[] contents = new ItemStack[getSize()];
        for (int slot = 0; slot < contents.length; slot++) {
            contents[slot] = getItem(slot);
        }
        return contents;
    }
}
