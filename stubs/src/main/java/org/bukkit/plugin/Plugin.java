// Stand-in for the Bukkit API's Plugin.
package org.bukkit.plugin;

import java.util.logging.Logger;

public interface Plugin {
    String getName();

    PluginDescriptionFile getDescription();

    boolean isEnabled();

    Logger getLogger();

    void onEnable();

    void onDisable();
}
