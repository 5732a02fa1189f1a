// Stand-in for the PlaceholderAPI plugin: the stand-in server adds it before the others, with
// the command "papi parse <player> <text>", which prints the parsed text.
package standin;

import java.io.File;

import me.clip.placeholderapi.PlaceholderAPI;

import org.bukkit.Server;
import org.bukkit.command.PluginCommand;
import org.bukkit.plugin.PluginDescriptionFile;
import org.bukkit.plugin.java.JavaPlugin;

public class PlaceholderPlugin extends JavaPlugin {

    public static void install(Server server, File pluginsFolder) {
        PlaceholderPlugin plugin = new PlaceholderPlugin();
        plugin.init(server, new PluginDescriptionFile("PlaceholderAPI", "stand-in"),
                new File(pluginsFolder, "PlaceholderAPI"), null);
        server.getPluginManager().addPlugin(plugin);
        PluginCommand papi = new PluginCommand("papi", plugin);
        papi.setExecutor((sender, command, label, args) -> {
            if (args.length < 3 || !args[0].equalsIgnoreCase("parse")) {
                sender.sendMessage("Usage: /papi parse <player> <text>");
                return true;
            }
            String text = String.join(" ", java.util.Arrays.copyOfRange(args, 2, args.length));
            // The target is always looked up by name, whereas PlaceholderAPI's own parse command
            // also accepts me for the sender.
            sender.sendMessage(PlaceholderAPI.setPlaceholders(server.getOfflinePlayer(args[1]), text));
            return true;
        });
        server.registerCommand("papi", papi);
    }
}
