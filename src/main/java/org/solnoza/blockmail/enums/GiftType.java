/*
 * A fixed set of gift occasions. Each one pairs the text used to show it with the Material used as
 * its icon. Both values are set once in the constructor and are only read back through the
 * getters.
 */
package org.solnoza.blockmail.enums;

import org.bukkit.Material;

/**
 * Gift occasions, each shown with its own icon
 */
public enum GiftType {
    SURPRISE("Surprise", Material.FIREWORK_ROCKET),
    BIRTHDAY("Birthday", Material.CAKE),
    CONGRATULATIONS("Congratulations", Material.GOLD_INGOT),
    HOLIDAY("Holiday", Material.SNOWBALL),
    THANK_YOU("Thank You", Material.POPPY);

    private final String displayName;
    private final Material icon;

    GiftType(String displayName, Material icon) {
        this.displayName = displayName;
        this.icon = icon;
    }

    public String getDisplayName() {
        return displayName;
    }

    public Material getIcon() {
        return icon;
    }
}
