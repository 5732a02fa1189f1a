// Stand-in for PlaceholderAPI's PlaceholderExpansion: an expansion answers %identifier_params%.
package me.clip.placeholderapi.expansion;

import me.clip.placeholderapi.PlaceholderAPI;

import org.bukkit.OfflinePlayer;

public abstract class PlaceholderExpansion {

    public abstract String getIdentifier();

    public abstract String getAuthor();

    public abstract String getVersion();

    public boolean persist() {
        return false;
    }

    public boolean canRegister() {
        return true;
    }

    /** The value of one placeholder; null leaves it as written. */
    public String onRequest(OfflinePlayer player, String params) {
        return null;
    }

    public boolean register() {
        return canRegister() && PlaceholderAPI.register(this);
    }

    public boolean unregister() {
        return PlaceholderAPI.unregister(this);
    }
}
