// Stand-in for the Minecraft (Paper) server, written from BlockMail's callers; not the real API.
package org.bukkit.plugin;

import org.bukkit.event.Event;
import org.bukkit.event.Listener;

public interface PluginManager {
    /** Registers every method of the listener marked with EventHandler. */
    void registerEvents(Listener listener, Plugin plugin);

    /** Runs the handlers for the event, by priority, in registration order within one priority. */
    void callEvent(Event event);

    void disablePlugin(Plugin plugin);
}
