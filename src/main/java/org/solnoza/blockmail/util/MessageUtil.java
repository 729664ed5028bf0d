/*
 * Translates '&' color codes into chat colors and sends the text to a player; the success, error
 * and info helpers each prepend one color code before that shared step.
 */
package org.solnoza.blockmail.util;

import org.bukkit.ChatColor;
import org.bukkit.entity.Player;

public class MessageUtil {

    public static String format(String message) {
        return ChatColor.translateAlternateColorCodes('&', message);
    }

    public static void sendMessage(Player player, String message) {
        // The player must be non-null, and no online check is made here.
        player.sendMessage(format(message));
    }

    public static void sendSuccess(Player player, String message) {
        sendMessage(player, "&a" + message);
    }

    public static void sendError(Player player, String message) {
        sendMessage(player, "&c" + message);
    }

    public static void sendInfo(Player player, String message) {
        sendMessage(player, "&7" + message);
    }
}
