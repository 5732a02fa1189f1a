// Stand-in for the Bukkit API's PluginManager: loads plugins/*.jar by their plugin.yml in
// depend/softdepend order, enables and disables them, dispatches events to @EventHandler
// methods by priority, and answers permission defaults declared in plugin.yml files.
package org.bukkit.plugin;

import java.io.File;
import java.io.InputStreamReader;
import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.net.URL;
import java.net.URLClassLoader;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.jar.JarFile;
import java.util.logging.Level;

import org.bukkit.Server;
import org.bukkit.command.PluginCommand;
import org.bukkit.event.Cancellable;
import org.bukkit.event.Event;
import org.bukkit.event.EventHandler;
import org.bukkit.event.HandlerList;
import org.bukkit.event.Listener;
import org.bukkit.plugin.java.JavaPlugin;

public class PluginManager {
    private final Server server;
    private final Map<String, Plugin> plugins = new LinkedHashMap<>();
    private final Map<String, String> permissionDefaults = new HashMap<>();

    public PluginManager(Server server) {
        this.server = server;
    }

    private final List<PluginClassLoader> loaders = new ArrayList<>();

    /** A plugin's class loader, which also finds the classes of the other plugins, as on the real server. */
    private class PluginClassLoader extends URLClassLoader {
        PluginClassLoader(URL jar) {
            super(new URL[] {jar}, PluginManager.class.getClassLoader());
        }

        @Override
        protected Class<?> findClass(String name) throws ClassNotFoundException {
            try {
                return findOwn(name);
            } catch (ClassNotFoundException e) {
                for (PluginClassLoader other : loaders) {
                    if (other == this) continue;
                    try {
                        return other.findOwn(name);
                    } catch (ClassNotFoundException ignored) {
                        // try the next plugin
                    }
                }
                throw e;
            }
        }

        private Class<?> findOwn(String name) throws ClassNotFoundException {
            synchronized (getClassLoadingLock(name)) {
                Class<?> loaded = findLoadedClass(name);
                return loaded != null ? loaded : super.findClass(name);
            }
        }
    }

    public Plugin getPlugin(String name) {
        // Exact name lookup; Bukkit also turns spaces into underscores.
        return plugins.get(name);
    }

    /** Adds a plugin that the server itself provides. */
    public void addPlugin(Plugin plugin) {
        plugins.put(plugin.getName(), plugin);
    }

    public void loadPlugins(File folder) {
        Map<String, File> jars = new LinkedHashMap<>();
        Map<String, PluginDescriptionFile> descriptions = new LinkedHashMap<>();
        File[] files = folder.listFiles((dir, name) -> name.endsWith(".jar"));
        if (files == null) return;
        Arrays.sort(files);
        for (File jar : files) {
            try (JarFile jf = new JarFile(jar)) {
                if (jf.getEntry("plugin.yml") == null) throw new IllegalArgumentException("Jar does not contain plugin.yml");
                PluginDescriptionFile d = new PluginDescriptionFile(
                        new InputStreamReader(jf.getInputStream(jf.getEntry("plugin.yml")), StandardCharsets.UTF_8));
                // A second jar with the same name replaces the first here; Bukkit reports an
                // ambiguous plugin name.
                descriptions.put(d.getName(), d);
                jars.put(d.getName(), jar);
            } catch (Exception e) {
                server.getLogger().log(Level.SEVERE, "Could not load '" + jar + "'", e);
            }
        }
        // Each round loads the plugins whose dependencies are all loaded or absent (soft ones).
        while (!descriptions.isEmpty()) {
            boolean progress = false;
            for (PluginDescriptionFile d : new ArrayList<>(descriptions.values())) {
                // Bukkit also honours loadbefore; this stub reads only depend and softdepend.
                List<String> waiting = new ArrayList<>(d.getDepend());
                for (String soft : d.getSoftDepend()) {
                    if (descriptions.containsKey(soft)) waiting.add(soft);
                }
                waiting.removeIf(plugins::containsKey);
                boolean missing = waiting.stream().anyMatch(n -> !descriptions.containsKey(n));
                if (missing) {
                    server.getLogger().severe("Could not load '" + jars.get(d.getName())
                            + "': Unknown dependency " + waiting);
                    descriptions.remove(d.getName());
                    progress = true;
                } else if (waiting.isEmpty()) {
                    load(d, jars.get(d.getName()));
                    descriptions.remove(d.getName());
                    progress = true;
                }
            }
            if (!progress) {
                server.getLogger().severe("Circular dependency among " + descriptions.keySet());
                return;
            }
        }
    }

    private void load(PluginDescriptionFile d, File jar) {
        try {
            server.getLogger().info("[" + d.getName() + "] Loading " + d.getName() + " v" + d.getVersion());
            PluginClassLoader loader = new PluginClassLoader(jar.toURI().toURL());
            loaders.add(loader);
            JavaPlugin plugin = (JavaPlugin) Class.forName(d.getMain(), true, loader).getDeclaredConstructor().newInstance();
            plugin.init(server, d, new File(jar.getParentFile(), d.getName()), jar);
            plugins.put(d.getName(), plugin);
            for (Map.Entry<String, Map<?, ?>> c : d.getCommands().entrySet()) {
                PluginCommand command = new PluginCommand(c.getKey(), plugin);
                command.setAliases(PluginDescriptionFile.list(c.getValue().get("aliases")));
                command.setUsage(c.getValue().get("usage") == null ? "" : String.valueOf(c.getValue().get("usage")));
                server.registerCommand(c.getKey(), command);
                for (String alias : command.getAliases()) server.registerCommand(alias, command);
            }
            for (Map.Entry<String, Map<?, ?>> p : d.getPermissions().entrySet()) {
                Object def = p.getValue().get("default");
                permissionDefaults.put(p.getKey(), def == null ? "op" : String.valueOf(def).toLowerCase());
            }
        } catch (Throwable t) {
            server.getLogger().log(Level.SEVERE, "Could not load '" + jar + "'", t);
        }
    }

    public void enablePlugins() {
        for (Plugin plugin : plugins.values()) {
            if (plugin instanceof JavaPlugin jp && !jp.isEnabled()) enablePlugin(jp);
        }
    }

    public void enablePlugin(JavaPlugin plugin) {
        plugin.getLogger().info("Enabling " + plugin.getName() + " v" + plugin.getDescription().getVersion());
        try {
            plugin.setEnabled(true);
        } catch (Throwable t) {
            server.getLogger().log(Level.SEVERE, "Error occurred while enabling " + plugin.getName(), t);
            disablePlugin(plugin);
        }
    }

    public void disablePlugin(Plugin plugin) {
        if (!(plugin instanceof JavaPlugin jp) || !jp.isEnabled()) return;
        plugin.getLogger().info("Disabling " + plugin.getName() + " v" + plugin.getDescription().getVersion());
        try {
            jp.setEnabled(false);
        } catch (Throwable t) {
            server.getLogger().log(Level.SEVERE, "Error occurred while disabling " + plugin.getName(), t);
        }
        server.getScheduler().cancelTasks(plugin);
        HandlerList.unregisterAll(plugin);
    }

    public void disablePlugins() {
        List<Plugin> list = new ArrayList<>(plugins.values());
        for (int i = list.size() - 1; i >= 0; i--) disablePlugin(list.get(i));
    }

    // ========== Permissions ==========

    /** The plugin.yml default of a node (true, op, false, not op); an undeclared node is for ops only. */
    public boolean getDefaultPermission(String node, boolean op) {
        return switch (permissionDefaults.getOrDefault(node, "op")) {
            case "true" -> true;
            case "false" -> false;
            // Bukkit also reads !operator, notoperator, !admin and notadmin as not op; here they
            // fall to the op default.
            case "not op", "!op", "notop" -> !op;
            default -> op;
        };
    }

    // ========== Events ==========

    public void registerEvents(Listener listener, Plugin plugin) {
        // Registration is accepted for a disabled plugin here; Bukkit throws
        // IllegalPluginAccessException.
        List<Method> methods = new ArrayList<>(Arrays.asList(listener.getClass().getMethods()));
        for (Method m : listener.getClass().getDeclaredMethods()) {
            if (!methods.contains(m)) methods.add(m);
        }
        for (Method method : methods) {
            EventHandler eh = method.getAnnotation(EventHandler.class);
            // Wrong signatures are skipped silently; Bukkit logs them as invalid EventHandler
            // methods.
            if (eh == null || method.getParameterCount() != 1
                    || !Event.class.isAssignableFrom(method.getParameterTypes()[0])) continue;
            method.setAccessible(true);
            getHandlerList(method.getParameterTypes()[0]).register(
                    new HandlerList.Registered(plugin, listener, method, eh.priority(), eh.ignoreCancelled()));
        }
    }

    private static HandlerList getHandlerList(Class<?> eventClass) {
        for (Class<?> c = eventClass; c != null && Event.class.isAssignableFrom(c); c = c.getSuperclass()) {
            try {
                Method m = c.getDeclaredMethod("getHandlerList");
                m.setAccessible(true);
                return (HandlerList) m.invoke(null);
            } catch (NoSuchMethodException e) {
                // look in the superclass
            } catch (ReflectiveOperationException e) {
                throw new IllegalStateException(e);
            }
        }
        throw new IllegalStateException("Unable to find handler list for event " + eventClass.getName()
                + ". Static getHandlerList method required!");
    }

    /**
     * No thread check here; Bukkit rejects an asynchronous event fired on the main thread and a
     * synchronous one fired elsewhere.
     */
    public void callEvent(Event event) {
        for (HandlerList.Registered h : event.getHandlers().getRegisteredListeners()) {
            if (!h.plugin().isEnabled()) continue;
            if (h.ignoreCancelled() && event instanceof Cancellable c && c.isCancelled()) continue;
            try {
                h.method().invoke(h.listener(), event);
            } catch (InvocationTargetException e) {
                server.getLogger().log(Level.SEVERE, "Could not pass event " + event.getEventName()
                        + " to " + h.plugin().getName(), e.getCause());
            } catch (IllegalAccessException e) {
                throw new IllegalStateException(e);
            }
        }
    }
}
