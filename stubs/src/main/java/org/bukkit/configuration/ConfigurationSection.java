// Stand-in for the Bukkit API's ConfigurationSection: nested values under dotted paths. A value
// missing here is looked up in the root's defaults only by the getters that take no default.
package org.bukkit.configuration;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

public class ConfigurationSection {
    private final Map<String, Object> map = new LinkedHashMap<>();
    private final ConfigurationSection root;
    private final String fullPath;
    private ConfigurationSection defaults;

    protected ConfigurationSection() {
        this.root = this;
        this.fullPath = "";
    }

    private ConfigurationSection(ConfigurationSection root, String fullPath) {
        this.root = root;
        this.fullPath = fullPath;
    }

    public void setDefaults(ConfigurationSection defaults) {
        root.defaults = defaults;
    }

    private Object getDefault(String path) {
        ConfigurationSection d = root.defaults;
        return d == null ? null : d.get(fullPath.isEmpty() ? path : fullPath + "." + path, null);
    }

    public Set<String> getKeys(boolean deep) {
        Set<String> keys = new LinkedHashSet<>();
        for (Map.Entry<String, Object> e : map.entrySet()) {
            keys.add(e.getKey());
            if (deep && e.getValue() instanceof ConfigurationSection s) {
                for (String k : s.getKeys(true)) keys.add(e.getKey() + "." + k);
            }
        }
        return keys;
    }

    public boolean contains(String path) {
        return get(path) != null;
    }

    public Object get(String path) {
        return get(path, getDefault(path));
    }

    /**
     * An empty path gives def here, while Bukkit returns the section itself.
     */
    public Object get(String path, Object def) {
        ConfigurationSection section = this;
        String[] parts = path.split("\\.");
        for (int i = 0; i < parts.length - 1; i++) {
            if (!(section.map.get(parts[i]) instanceof ConfigurationSection next)) return def;
            section = next;
        }
        Object value = section.map.get(parts[parts.length - 1]);
        return value == null ? def : value;
    }

    /** Stores a value; null removes the path, and a Map becomes a section. */
    public void set(String path, Object value) {
        ConfigurationSection section = this;
        String[] parts = path.split("\\.");
        for (int i = 0; i < parts.length - 1; i++) {
            Object next = section.map.get(parts[i]);
            if (!(next instanceof ConfigurationSection)) {
                if (value == null) return;
                next = new ConfigurationSection(root, section.child(parts[i]));
                section.map.put(parts[i], next);
            }
            section = (ConfigurationSection) next;
        }
        String key = parts[parts.length - 1];
        if (value == null) {
            section.map.remove(key);
        } else if (value instanceof Map<?, ?> values) {
            ConfigurationSection created = new ConfigurationSection(root, section.child(key));
            for (Map.Entry<?, ?> e : values.entrySet()) created.set(String.valueOf(e.getKey()), e.getValue());
            section.map.put(key, created);
        } else {
            section.map.put(key, value);
        }
    }

    private String child(String key) {
        return fullPath.isEmpty() ? key : fullPath + "." + key;
    }

    public ConfigurationSection getConfigurationSection(String path) {
        Object value = get(path, null);
        if (value == null) value = getDefault(path);
        return value instanceof ConfigurationSection s ? s : null;
    }

    public String getString(String path) {
        return getString(path, asString(getDefault(path), null));
    }

    public String getString(String path, String def) {
        return asString(get(path, def), def);
    }

    private static String asString(Object value, String def) {
        // Sections and lists give the default here, while Bukkit returns their toString().
        return value == null || value instanceof ConfigurationSection || value instanceof List ? def : value.toString();
    }

    public boolean getBoolean(String path) {
        return getBoolean(path, getDefault(path) instanceof Boolean b && b);
    }

    public boolean getBoolean(String path, boolean def) {
        return get(path, def) instanceof Boolean b ? b : def;
    }

    public int getInt(String path) {
        return getInt(path, getDefault(path) instanceof Number n ? n.intValue() : 0);
    }

    public int getInt(String path, int def) {
        return get(path, def) instanceof Number n ? n.intValue() : def;
    }

    public long getLong(String path) {
        return getLong(path, getDefault(path) instanceof Number n ? n.longValue() : 0);
    }

    public long getLong(String path, long def) {
        return get(path, def) instanceof Number n ? n.longValue() : def;
    }

    public double getDouble(String path) {
        return getDouble(path, getDefault(path) instanceof Number n ? n.doubleValue() : 0);
    }

    public double getDouble(String path, double def) {
        return get(path, def) instanceof Number n ? n.doubleValue() : def;
    }

    public List<String> getStringList(String path) {
        List<String> list = new ArrayList<>();
        if (get(path) instanceof List<?> values) {
            for (Object o : values) {
                // Any non-null element, a nested map too, becomes its toString(); Bukkit keeps
                // only strings and primitive wrappers.
                if (o != null) list.add(o.toString());
            }
        }
        return list;
    }

    /** The plain maps and lists of this section, as a YAML writer takes them. */
    protected Map<String, Object> toPlainMap() {
        Map<String, Object> plain = new LinkedHashMap<>();
        for (Map.Entry<String, Object> e : map.entrySet()) {
            Object v = e.getValue();
            plain.put(e.getKey(), v instanceof ConfigurationSection s ? s.toPlainMap() : v);
        }
        return plain;
    }
}
