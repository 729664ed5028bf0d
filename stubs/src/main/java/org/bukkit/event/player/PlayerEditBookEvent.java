// Stand-in for the Minecraft (Paper) server, written from BlockMail's callers; not the real API.
package org.bukkit.event.player;

import org.bukkit.entity.Player;
import org.bukkit.event.CancellableEvent;
import org.bukkit.inventory.meta.BookMeta;

public class PlayerEditBookEvent extends CancellableEvent {
    private final Player player;
    private final BookMeta newBookMeta;
    private final boolean signing;

    public PlayerEditBookEvent(Player player, BookMeta newBookMeta, boolean signing) {
        this.player = player;
        this.newBookMeta = newBookMeta;
        this.signing = signing;
    }

    public Player getPlayer() {
        return player;
    }

    public BookMeta getNewBookMeta() {
        return (BookMeta) newBookMeta.clone();
    }

    public boolean isSigning() {
        return signing;
    }
}
