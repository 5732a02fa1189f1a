// Stand-in for the Bukkit API's PluginDescriptionFile: what a plugin.yml says. Read as plain YAML,
// since permission names hold dots.
package org.bukkit.plugin;

import java.io.Reader;
import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import org.yaml.snakeyaml.LoaderOptions;
import org.yaml.snakeyaml.Yaml;
import org.yaml.snakeyaml.constructor.SafeConstructor;

public class PluginDescriptionFile {
    private final Map<?, ?> yml;

    public PluginDescriptionFile(Reader reader) {
        Object loaded = new Yaml(new SafeConstructor(new LoaderOptions())).load(reader);
        // YAML that is not a map becomes an empty map here instead of Bukkit's
        // InvalidDescriptionException.
        this.yml = loaded instanceof Map<?, ?> m ? m : new LinkedHashMap<>();
    }

    public PluginDescriptionFile(String name, String version) {
        this.yml = Map.of("name", name, "version", version);
    }

    /**
     * A missing key gives the text "null" here; Bukkit rejects a plugin.yml without name, version
     * or main.
     */
    public String getName() { return String.valueOf(yml.get("name")); }
    public String getVersion() { return yml.get("version") == null ? "" : String.valueOf(yml.get("version")); }
    public String getMain() { return String.valueOf(yml.get("main")); }
    public List<String> getDepend() { return list(yml.get("depend")); }
    public List<String> getSoftDepend() { return list(yml.get("softdepend")); }

    public List<String> getAuthors() {
        List<String> authors = new ArrayList<>();
        if (yml.get("author") != null) authors.add(String.valueOf(yml.get("author")));
        authors.addAll(list(yml.get("authors")));
        return authors;
    }

    /** Command name to its settings (aliases, usage, ...). */
    public Map<String, Map<?, ?>> getCommands() { return map(yml.get("commands")); }

    /** Permission node to its settings (default, ...). */
    public Map<String, Map<?, ?>> getPermissions() { return map(yml.get("permissions")); }

    static List<String> list(Object value) {
        List<String> list = new ArrayList<>();
        if (value instanceof List<?> l) {
            for (Object o : l) list.add(String.valueOf(o));
        } else if (value != null) {
            list.add(String.valueOf(value));
        }
        return list;
    }

    private static Map<String, Map<?, ?>> map(Object value) {
        Map<String, Map<?, ?>> result = new LinkedHashMap<>();
        if (value instanceof Map<?, ?> m) {
            for (Map.Entry<?, ?> e : m.entrySet()) {
                result.put(String.valueOf(e.getKey()), e.getValue() instanceof Map<?, ?> v ? v : Map.of());
            }
        }
        return result;
    }
}
