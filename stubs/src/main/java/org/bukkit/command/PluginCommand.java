// Stand-in for the Bukkit API's PluginCommand: a plugin.yml command handed to its executor.
package org.bukkit.command;

import java.util.ArrayList;
import java.util.List;

import org.bukkit.plugin.Plugin;

public class PluginCommand extends Command {
    private final Plugin owner;
    private CommandExecutor executor;
    private TabCompleter completer;

    public PluginCommand(String name, Plugin owner) {
        super(name);
        this.owner = owner;
    }

    public Plugin getPlugin() {
        return owner;
    }

    public void setExecutor(CommandExecutor executor) {
        this.executor = executor;
    }

    public void setTabCompleter(TabCompleter completer) {
        this.completer = completer;
    }

    @Override
    public boolean execute(CommandSender sender, String label, String[] args) {
        // Bukkit throws for a disabled owner and uses the plugin itself as the default executor;
        // here both give the unknown-command reply.
        if (!owner.isEnabled() || executor == null) {
            sender.sendMessage("Unknown command. Type \"/help\" for help.");
            return false;
        }
        boolean handled = executor.onCommand(sender, this, label, args);
        if (!handled && !getUsage().isEmpty()) {
            sender.sendMessage(getUsage().replace("<command>", label));
        }
        return handled;
    }

    public List<String> tabComplete(CommandSender sender, String label, String[] args) {
        if (completer == null || !owner.isEnabled()) return new ArrayList<>();
        List<String> result = completer.onTabComplete(sender, this, label, args);
        return result == null ? new ArrayList<>() : result;
    }
}
