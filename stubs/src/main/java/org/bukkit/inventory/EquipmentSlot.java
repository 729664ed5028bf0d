// Stand-in for the Minecraft (Paper) server, written from BlockMail's callers; not the real API.
package org.bukkit.inventory;

public enum EquipmentSlot {
    HAND, OFF_HAND
}
