// Stand-in for the Minecraft (Paper) server, written from BlockMail's callers; not the real API.
package org.bukkit;

import java.util.UUID;

public interface OfflinePlayer {
    UUID getUniqueId();

    String getName();

    boolean isOnline();

    boolean hasPlayedBefore();

    long getLastPlayed();
}
