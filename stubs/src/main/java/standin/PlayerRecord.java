// Stand-in for the Minecraft (Paper) server, written from BlockMail's callers; not the real server.
package standin;

import java.util.UUID;

import org.bukkit.OfflinePlayer;

/** What the server remembers of a player, online or not. */
class PlayerRecord implements OfflinePlayer {
    private final StandInServer server;
    private final UUID id;
    private final String name;
    volatile boolean playedBefore;
    volatile long lastPlayed;

    PlayerRecord(StandInServer server, UUID id, String name) {
        this.server = server;
        this.id = id;
        this.name = name;
    }

    @Override
    public UUID getUniqueId() {
        return id;
    }

    @Override
    public String getName() {
        return name;
    }

    @Override
    public boolean isOnline() {
        return server.getPlayer(id) != null;
    }

    @Override
    public boolean hasPlayedBefore() {
        return playedBefore;
    }

    @Override
    public long getLastPlayed() {
        return lastPlayed;
    }

    @Override
    public boolean equals(Object obj) {
        return obj instanceof OfflinePlayer other && id.equals(other.getUniqueId());
    }

    @Override
    public int hashCode() {
        return id.hashCode();
    }
}
