// Stand-in for the Minecraft (Paper) server, written from BlockMail's callers; not the real API.
package org.bukkit.plugin.java;

import java.io.ByteArrayInputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.URL;
import java.net.URLClassLoader;
import java.util.HashMap;
import java.util.Map;
import java.util.function.Consumer;
import java.util.jar.JarFile;
import java.util.logging.Handler;
import java.util.logging.Level;
import java.util.logging.LogRecord;
import java.util.logging.Logger;
import java.util.zip.ZipEntry;

import org.bukkit.Server;
import org.bukkit.command.PluginCommand;
import org.yaml.snakeyaml.Yaml;

/** Loads a plugin from a jar (or a classes folder) by its plugin.yml, and enables and disables it. */
public final class JavaPluginLoader {
    private JavaPluginLoader() {
    }

    /** plugin.yml of the jar or folder, as a map. */
    public static Map<String, Object> describe(File file) throws IOException {
        try (InputStream in = openResource(file, "plugin.yml")) {
            if (in == null) {
                throw new IOException("No plugin.yml in " + file);
            }
            return new Yaml().load(in);
        }
    }

    @SuppressWarnings("unchecked")
    public static JavaPlugin load(Server server, File file, File pluginsFolder, Consumer<String> out) throws Exception {
        // A plugin.yml lacking name, version or main is not rejected here, unlike the server,
        // which throws an invalid-description error.
        Map<String, Object> description = describe(file);
        String name = (String) description.get("name");
        ClassLoader loader = new URLClassLoader(new URL[] {file.toURI().toURL()}, JavaPluginLoader.class.getClassLoader());
        JavaPlugin plugin = (JavaPlugin) Class.forName((String) description.get("main"), true, loader)
            .getDeclaredConstructor().newInstance();

        Logger logger = Logger.getAnonymousLogger();
        logger.setUseParentHandlers(false);
        logger.addHandler(new Handler() {
            @Override
            public void publish(LogRecord record) {
                if (!isLoggable(record)) {
                    return;
                }
                out.accept("[" + name + "] " + record.getLevel() + ": " + record.getMessage());
                Throwable thrown = record.getThrown();
                if (thrown != null) {
                    out.accept(thrown.toString());
                    for (StackTraceElement element : thrown.getStackTrace()) {
                        out.accept("\tat " + element);
                    }
                }
            }

            @Override
            public void flush() {
            }

            @Override
            public void close() {
            }
        });

        Map<String, PluginCommand> commands = new HashMap<>();
        Map<String, Map<String, Object>> declared = (Map<String, Map<String, Object>>) description.get("commands");
        if (declared != null) {
            declared.forEach((command, properties) -> {
                Object usage = properties == null ? null : properties.get("usage");
                commands.put(command.toLowerCase(),
                    new PluginCommand(command, usage == null ? "/" + command : usage.toString(), plugin));
            });
        }
        plugin.init(server, name, file, new File(pluginsFolder, name), logger, commands);
        return plugin;
    }

    /** Enables the plugin; one that throws is logged and left disabled. */
    public static void enable(JavaPlugin plugin) {
        // No PluginEnableEvent is fired after enabling here, unlike the server's loader, which
        // fires one.
        plugin.getLogger().info("Enabling " + plugin.getName());
        plugin.setEnabled(true);
        try {
            plugin.onEnable();
        } catch (Throwable t) {
            plugin.getLogger().log(Level.SEVERE, "Error occurred while enabling " + plugin.getName(), t);
            disable(plugin);
        }
    }

    public static void disable(JavaPlugin plugin) {
        if (!plugin.isEnabled()) {
            return;
        }
        plugin.getLogger().info("Disabling " + plugin.getName());
        // No PluginDisableEvent is fired here, unlike the server's loader, which fires one when
        // disabling.
        plugin.setEnabled(false);
        try {
            plugin.onDisable();
        } catch (Throwable t) {
            plugin.getLogger().log(Level.SEVERE, "Error occurred while disabling " + plugin.getName(), t);
        }
    }

    static InputStream openResource(File file, String name) {
        try {
            if (file.isDirectory()) {
                File resource = new File(file, name);
                return resource.isFile() ? new FileInputStream(resource) : null;
            }
            try (JarFile jar = new JarFile(file)) {
                ZipEntry entry = jar.getEntry(name);
                return entry == null ? null : new ByteArrayInputStream(jar.getInputStream(entry).readAllBytes());
            }
        } catch (IOException e) {
            return null;
        }
    }
}
