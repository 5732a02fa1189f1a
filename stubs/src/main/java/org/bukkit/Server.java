// Stand-in for a Minecraft server, not a rebuild of one: three flat worlds, the players the
// console makes, the plugin loader, the scheduler and command dispatch. No physics, no network.
package org.bukkit;

import java.io.File;
import java.io.PrintStream;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.UUID;
import java.util.logging.Handler;
import java.util.logging.Level;
import java.util.logging.LogRecord;
import java.util.logging.Logger;

import org.bukkit.command.CommandSender;
import org.bukkit.command.ConsoleCommandSender;
import org.bukkit.command.PluginCommand;
import org.bukkit.entity.Player;
import org.bukkit.event.player.PlayerJoinEvent;
import org.bukkit.event.player.PlayerQuitEvent;
import org.bukkit.plugin.PluginManager;
import org.bukkit.scheduler.BukkitScheduler;

/**
 * Bukkit's Server is an interface; this is a class, and its join, quit and print methods have no
 * Bukkit counterpart.
 */
public class Server {
    private final File root;
    private final PrintStream out;
    private final Map<String, World> worlds = new LinkedHashMap<>();
    private final Map<String, Player> players = new LinkedHashMap<>();
    private final Map<String, PluginCommand> commands = new LinkedHashMap<>();
    private final PluginManager pluginManager = new PluginManager(this);
    private final BukkitScheduler scheduler = new BukkitScheduler(this);
    private final ConsoleCommandSender console = new ConsoleCommandSender(this);
    private final Logger logger = createLogger("");

    /**
     * @param root the server folder; plugins are loaded from its plugins/ folder
     * @param out  where the console output goes
     */
    public Server(File root, PrintStream out) {
        this.root = root;
        this.out = out;
        for (String name : new String[] {"world", "world_nether", "world_the_end"}) {
            worlds.put(name, new World(this, name));
        }
    }

    public void start() {
        Bukkit.setServer(this);
        logger.info("Starting stand-in server for Bukkit " + getBukkitVersion());
        standin.PlaceholderPlugin.install(this, new File(root, "plugins"));
        pluginManager.loadPlugins(new File(root, "plugins"));
        pluginManager.enablePlugins();
        logger.info("Done! Type a server command or a console verb (the README lists them)");
    }

    public void stop() {
        logger.info("Stopping the server");
        pluginManager.disablePlugins();
        scheduler.shutdown();
    }

    public synchronized void print(String line) {
        out.println(ChatColor.stripColor(line));
        out.flush();
    }

    /** A logger that prints "[LEVEL] prefix message" to the console. */
    public Logger createLogger(String prefix) {
        Logger log = Logger.getAnonymousLogger();
        log.setUseParentHandlers(false);
        log.addHandler(new Handler() {
            @Override
            public void publish(LogRecord record) {
                print("[" + record.getLevel() + "] " + prefix + record.getMessage());
                if (record.getThrown() != null) {
                    java.io.StringWriter trace = new java.io.StringWriter();
                    record.getThrown().printStackTrace(new java.io.PrintWriter(trace));
                    print(trace.toString().trim());
                }
            }

            @Override
            public void flush() {
            }

            @Override
            public void close() {
            }
        });
        return log;
    }

    public Logger getLogger() {
        return logger;
    }

    public String getBukkitVersion() {
        return "1.21.4-R0.1-SNAPSHOT";
    }

    public PluginManager getPluginManager() {
        return pluginManager;
    }

    public BukkitScheduler getScheduler() {
        return scheduler;
    }

    public ConsoleCommandSender getConsoleSender() {
        return console;
    }

    public World getWorld(String name) {
        // Names are matched with case here, while Bukkit matches world names without case.
        return worlds.get(name);
    }

    public List<World> getWorlds() {
        return new ArrayList<>(worlds.values());
    }

    // ========== Players ==========

    public Player join(String name) {
        Player player = getOfflinePlayer(name);
        player.connect(new Location(getWorld("world"), 0.5, 65, 0.5));
        print(name + " joined the game");
        pluginManager.callEvent(new PlayerJoinEvent(player));
        return player;
    }

    public void quit(Player player) {
        pluginManager.callEvent(new PlayerQuitEvent(player));
        player.closeInventory();
        player.disconnect();
        print(player.getName() + " left the game");
    }

    /** The player of that name, online or not; one is made the first time a name is asked for. */
    public synchronized Player getOfflinePlayer(String name) {
        return players.computeIfAbsent(name.toLowerCase(), k -> new Player(this, name));
    }

    public synchronized Player getPlayerExact(String name) {
        Player p = players.get(name.toLowerCase());
        return p != null && p.isOnline() ? p : null;
    }

    public synchronized Player getPlayer(UUID id) {
        for (Player p : players.values()) {
            if (p.isOnline() && p.getUniqueId().equals(id)) return p;
        }
        return null;
    }

    /**
     * Returns a new list of the players online at the time of the call, while Bukkit returns an
     * unmodifiable view.
     */
    public synchronized Collection<Player> getOnlinePlayers() {
        List<Player> list = new ArrayList<>();
        for (Player p : players.values()) {
            if (p.isOnline()) list.add(p);
        }
        return list;
    }

    // ========== Commands ==========

    public void registerCommand(String label, PluginCommand command) {
        // A label that is already taken keeps its first command, and no prefixed label is added,
        // while Bukkit's command map also registers prefix:label.
        commands.putIfAbsent(label.toLowerCase(), command);
    }

    public PluginCommand getPluginCommand(String name) {
        return commands.get(name.toLowerCase());
    }

    public boolean dispatchCommand(CommandSender sender, String commandLine) {
        String[] parts = (commandLine.startsWith("/") ? commandLine.substring(1) : commandLine).split(" ");
        PluginCommand command = commands.get(parts[0].toLowerCase());
        if (command == null) {
            sender.sendMessage("Unknown command. Type \"/help\" for help.");
            return false;
        }
        try {
            return command.execute(sender, parts[0], Arrays.copyOfRange(parts, 1, parts.length));
        } catch (Throwable t) {
            logger.log(Level.SEVERE, "Unhandled exception executing '" + commandLine + "'", t);
            sender.sendMessage("An internal error occurred while attempting to perform this command");
            return false;
        }
    }

    public List<String> tabComplete(CommandSender sender, String commandLine) {
        String[] parts = (commandLine.startsWith("/") ? commandLine.substring(1) : commandLine).split(" ", -1);
        if (parts.length == 1) {
            List<String> labels = new ArrayList<>();
            for (String label : commands.keySet()) {
                if (label.startsWith(parts[0].toLowerCase())) labels.add(label);
            }
            return labels;
        }
        PluginCommand command = commands.get(parts[0].toLowerCase());
        if (command == null) return new ArrayList<>();
        return command.tabComplete(sender, parts[0], Arrays.copyOfRange(parts, 1, parts.length));
    }
}
