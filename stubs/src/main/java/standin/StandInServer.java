// Stand-in for the Minecraft (Paper) server, written from BlockMail's callers; not the real server.
package standin;

import java.io.File;
import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.UUID;
import java.util.function.Consumer;

import org.bukkit.Bukkit;
import org.bukkit.Location;
import org.bukkit.OfflinePlayer;
import org.bukkit.Server;
import org.bukkit.World;
import org.bukkit.command.CommandSender;
import org.bukkit.command.PluginCommand;
import org.bukkit.entity.Player;
import org.bukkit.event.inventory.InventoryType;
import org.bukkit.event.player.PlayerJoinEvent;
import org.bukkit.inventory.Inventory;
import org.bukkit.inventory.InventoryHolder;
import org.bukkit.plugin.java.JavaPlugin;
import org.bukkit.plugin.java.JavaPluginLoader;

/**
 * The server: one world, the players, the plugins in plugins/ with their commands and permissions.
 * Known players are kept in players.txt in the server folder, as a real server keeps its player data.
 */
public class StandInServer implements Server {
    private final File root;
    private final Consumer<String> out;
    private final StandInWorld world;
    private final EventBus pluginManager;
    private final StandInScheduler scheduler = new StandInScheduler();
    private final ConsoleSender console;
    private final Map<UUID, StandInPlayer> online = new LinkedHashMap<>();
    private final Map<UUID, PlayerRecord> known = new LinkedHashMap<>();
    private final Set<UUID> whitelisted = new LinkedHashSet<>();
    private final List<JavaPlugin> plugins = new ArrayList<>();
    private final Map<String, PluginCommand> commands = new HashMap<>();
    private final Map<String, String> permissionDefaults = new HashMap<>();
    private boolean whitelist;

    public StandInServer(File root, Consumer<String> out) {
        this.root = root;
        this.out = out;
        this.world = new StandInWorld(this, "world");
        this.pluginManager = new EventBus(this);
        this.console = new ConsoleSender(this);
        Bukkit.setServer(this);
        loadKnownPlayers();
    }

    public synchronized void print(String line) {
        out.accept(line);
    }

    /** Loads and enables every plugins/*.jar. */
    public void loadPlugins() {
        File[] jars = new File(root, "plugins").listFiles((dir, name) -> name.endsWith(".jar"));
        if (jars != null) {
            Arrays.sort(jars);
            for (File jar : jars) {
                loadPlugin(jar);
            }
        }
    }

    /** Loads one plugin from a jar or a classes folder holding its plugin.yml, and enables it. */
    @SuppressWarnings("unchecked")
    public JavaPlugin loadPlugin(File file) {
        try {
            Map<String, Object> description = JavaPluginLoader.describe(file);
            Map<String, Map<String, Object>> permissions = (Map<String, Map<String, Object>>) description.get("permissions");
            if (permissions != null) {
                permissions.forEach((name, properties) -> permissionDefaults.put(name,
                    properties == null || properties.get("default") == null ? "op" : properties.get("default").toString()));
            }
            JavaPlugin plugin = JavaPluginLoader.load(this, file, new File(root, "plugins"), this::print);
            // Only the command names from plugin.yml are registered here; Bukkit also registers
            // each command's aliases.
            for (String name : ((Map<String, Object>) description.getOrDefault("commands", Map.of())).keySet()) {
                commands.put(name.toLowerCase(), plugin.getCommand(name));
            }
            plugins.add(plugin);
            JavaPluginLoader.enable(plugin);
            return plugin;
        } catch (Exception e) {
            print("Could not load plugin " + file + ": " + e);
            return null;
        }
    }

    /** Disables the plugins, last loaded first, and stops the scheduler. */
    public void shutdown() {
        for (StandInPlayer player : new ArrayList<>(online.values())) {
            quit(player.getName());
        }
        for (int i = plugins.size() - 1; i >= 0; i--) {
            pluginManager.disablePlugin(plugins.get(i));
        }
        scheduler.shutdown();
    }

    public void tick() {
        scheduler.tick();
    }

    public CommandSender getConsoleSender() {
        return console;
    }

    public StandInWorld getWorld() {
        return world;
    }

    /** A player joins at 0 64 0; an op holds every permission. */
    public StandInPlayer join(String name, boolean op) {
        // The whitelist is never consulted, so anyone joins; a real server with the whitelist on
        // turns away non-op players who are not on it.
        PlayerRecord record = getOfflinePlayer(name);
        StandInPlayer player = new StandInPlayer(this, record, op, new Location(world, 0, 64, 0));
        // A second join under a name already online replaces the entry without removing the first
        // player; a real server kicks the older connection.
        online.put(record.getUniqueId(), player);
        record.lastPlayed = System.currentTimeMillis();
        pluginManager.callEvent(new PlayerJoinEvent(player));
        record.playedBefore = true;
        saveKnownPlayers();
        return player;
    }

    public void quit(String name) {
        // No PlayerQuitEvent is fired here, unlike a real server when a player leaves.
        StandInPlayer player = getPlayerExact(name);
        if (player != null) {
            player.closeInventory();
            online.remove(player.getUniqueId());
            getOfflinePlayer(name).lastPlayed = System.currentTimeMillis();
            saveKnownPlayers();
        }
    }

    public StandInPlayer getPlayerExact(String name) {
        return online.values().stream().filter(p -> p.getName().equalsIgnoreCase(name)).findFirst().orElse(null);
    }

    /** The record of a name; an offline-mode server derives the UUID from the name. */
    PlayerRecord getOfflinePlayer(String name) {
        UUID id = UUID.nameUUIDFromBytes(("OfflinePlayer:" + name).getBytes(StandardCharsets.UTF_8));
        return known.computeIfAbsent(id, key -> new PlayerRecord(this, key, name));
    }

    boolean hasPermission(StandInPlayer player, String permission) {
        if (player.denied.contains(permission)) {
            return false;
        }
        // An op gets every permission here, even one whose default is false or not op; Bukkit
        // withholds those from ops.
        if (player.op || player.allowed.contains(permission)) {
            return true;
        }
        String def = permissionDefaults.getOrDefault(permission, "op");
        // Only the exact spellings true and not op grant here; Bukkit ignores case and also reads
        // aliases such as notop and !op.
        return def.equals("true") || def.equals("not op");
    }

    void setWhitelist(boolean on) {
        whitelist = on;
    }

    void addWhitelisted(String name) {
        whitelisted.add(getOfflinePlayer(name).getUniqueId());
    }

    /** Runs a command line ("name args") for the sender; says so when no plugin has it. */
    public void dispatch(CommandSender sender, String line) {
        String[] parts = line.trim().split("\\s+");
        PluginCommand command = commands.get(parts[0].toLowerCase());
        if (command == null) {
            sender.sendMessage("Unknown command. Type \"/help\" for help.");
            return;
        }
        try {
            command.execute(sender, parts[0], Arrays.copyOfRange(parts, 1, parts.length));
        } catch (RuntimeException e) {
            command.getPlugin().getLogger().log(java.util.logging.Level.SEVERE,
                "Unhandled exception executing command '" + parts[0] + "'", e);
            sender.sendMessage("An internal error occurred while attempting to perform this command");
        }
    }

    @Override
    public EventBus getPluginManager() {
        return pluginManager;
    }

    @Override
    public StandInScheduler getScheduler() {
        return scheduler;
    }

    @Override
    public Inventory createInventory(InventoryHolder owner, int size, String title) {
        // The owner is dropped and the size is not checked; Bukkit keeps the holder for
        // getHolder() and rejects a size that is not a multiple of 9 up to 54.
        return new SimpleInventory(InventoryType.CHEST, size, title);
    }

    @Override
    public Inventory createInventory(InventoryHolder owner, InventoryType type, String title) {
        return new SimpleInventory(type, type.getDefaultSize(), title);
    }

    @Override
    public boolean hasWhitelist() {
        return whitelist;
    }

    @Override
    public Set<OfflinePlayer> getWhitelistedPlayers() {
        Set<OfflinePlayer> players = new LinkedHashSet<>();
        whitelisted.forEach(id -> players.add(known.get(id)));
        return players;
    }

    @Override
    public Collection<? extends Player> getOnlinePlayers() {
        return new ArrayList<>(online.values());
    }

    @Override
    public Player getPlayer(UUID id) {
        return online.get(id);
    }

    @Override
    public OfflinePlayer getOfflinePlayer(UUID id) {
        PlayerRecord record = known.get(id);
        return record != null ? record : new PlayerRecord(this, id, null);
    }

    @Override
    public OfflinePlayer[] getOfflinePlayers() {
        return known.values().stream().filter(PlayerRecord::hasPlayedBefore).toArray(OfflinePlayer[]::new);
    }

    @Override
    public World getWorld(String name) {
        // The name must match exactly here, while Bukkit looks worlds up regardless of case.
        return world.getName().equals(name) ? world : null;
    }

    private void loadKnownPlayers() {
        File file = new File(root, "players.txt");
        if (!file.isFile()) {
            return;
        }
        try {
            for (String line : Files.readAllLines(file.toPath())) {
                String[] fields = line.split("\t");
                PlayerRecord record = getOfflinePlayer(fields[1]);
                record.playedBefore = true;
                record.lastPlayed = Long.parseLong(fields[2]);
            }
        } catch (IOException e) {
            print("Could not read players.txt: " + e);
        }
    }

    private void saveKnownPlayers() {
        StringBuilder text = new StringBuilder();
        for (PlayerRecord record : known.values()) {
            if (record.hasPlayedBefore() || online.containsKey(record.getUniqueId())) {
                text.append(record.getUniqueId()).append('\t').append(record.getName()).append('\t')
                    .append(record.getLastPlayed()).append('\n');
            }
        }
        try {
            Files.writeString(new File(root, "players.txt").toPath(), text);
        } catch (IOException e) {
            print("Could not write players.txt: " + e);
        }
    }
}
