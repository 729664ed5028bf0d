// Stand-in for the Minecraft (Paper) server, written from BlockMail's callers; not the real server.
package standin;

import net.kyori.adventure.text.Component;

import org.bukkit.command.CommandSender;

/** The server console: holds every permission; its messages show as "[console] text". */
class ConsoleSender implements CommandSender {
    private final StandInServer server;

    ConsoleSender(StandInServer server) {
        this.server = server;
    }

    @Override
    public void sendMessage(String message) {
        server.print("[console] " + Text.strip(message));
    }

    @Override
    public void sendMessage(Component message) {
        server.print("[console] " + Text.plain(message));
    }

    @Override
    public boolean hasPermission(String permission) {
        // Bukkit's console lacks permissions whose default is false.
        return true;
    }

    @Override
    public String getName() {
        return "CONSOLE";
    }
}
