// Stand-in for the Minecraft (Paper) server, written from BlockMail's callers; not the real API.
package org.bukkit.inventory;

/** Slots 0-8 are the hotbar, 9-35 the main inventory. */
public interface PlayerInventory extends Inventory {
    /** Slots 0-35, empty ones as null. */
    ItemStack[] getStorageContents();
}
