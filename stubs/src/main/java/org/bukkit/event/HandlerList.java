// Stand-in for the Bukkit API's HandlerList: the handlers registered for one event class,
// kept in priority order.
package org.bukkit.event;

import java.lang.reflect.Method;
import java.util.ArrayList;
import java.util.Comparator;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

import org.bukkit.plugin.Plugin;

public class HandlerList {
    private static final List<HandlerList> ALL = new CopyOnWriteArrayList<>();

    private final List<Registered> handlers = new CopyOnWriteArrayList<>();

    public HandlerList() {
        ALL.add(this);
    }

    /** One @EventHandler method of a listener. */
    public record Registered(Plugin plugin, Listener listener, Method method, EventPriority priority,
                             boolean ignoreCancelled) {
    }

    /**
     * A handler already registered is added again here; Bukkit throws instead.
     */
    public void register(Registered handler) {
        handlers.add(handler);
        List<Registered> sorted = new ArrayList<>(handlers);
        sorted.sort(Comparator.comparing(Registered::priority));
        handlers.clear();
        handlers.addAll(sorted);
    }

    /**
     * The live list, not Bukkit's array.
     */
    public List<Registered> getRegisteredListeners() {
        return handlers;
    }

    public static void unregisterAll(Plugin plugin) {
        for (HandlerList list : ALL) {
            list.handlers.removeIf(h -> h.plugin() == plugin);
        }
    }
}
