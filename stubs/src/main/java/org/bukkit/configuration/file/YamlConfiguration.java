// Stand-in for the Bukkit API's YamlConfiguration, on snakeyaml.
package org.bukkit.configuration.file;

import java.io.File;
import java.io.Reader;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.Map;
import java.util.logging.Logger;

import org.bukkit.Bukkit;
import org.yaml.snakeyaml.DumperOptions;
import org.yaml.snakeyaml.LoaderOptions;
import org.yaml.snakeyaml.Yaml;
import org.yaml.snakeyaml.constructor.SafeConstructor;
import org.yaml.snakeyaml.representer.Representer;

public class YamlConfiguration extends FileConfiguration {

    private static Yaml yaml() {
        DumperOptions options = new DumperOptions();
        options.setDefaultFlowStyle(DumperOptions.FlowStyle.BLOCK);
        options.setIndent(2);
        options.setAllowUnicode(true);
        return new Yaml(new SafeConstructor(new LoaderOptions()), new Representer(options), options);
    }

    @Override
    public String saveToString() {
        Map<String, Object> values = toPlainMap();
        return values.isEmpty() ? "" : yaml().dump(values);
    }

    @Override
    public void loadFromString(String contents) {
        Object loaded = yaml().load(contents);
        if (loaded instanceof Map<?, ?> values) {
            for (Map.Entry<?, ?> e : values.entrySet()) set(String.valueOf(e.getKey()), e.getValue());
        } else if (loaded != null) {
            // Bukkit throws InvalidConfigurationException here and for a YAML syntax error; this
            // stub throws IllegalArgumentException and lets snakeyaml's own error through.
            throw new IllegalArgumentException("Top level is not a map");
        }
    }

    /** Reads a file; a missing or broken file gives an empty configuration. */
    public static YamlConfiguration loadConfiguration(File file) {
        YamlConfiguration config = new YamlConfiguration();
        try {
            config.loadFromString(Files.readString(file.toPath(), StandardCharsets.UTF_8));
        } catch (java.nio.file.NoSuchFileException e) {
            // An absent file is an empty configuration.
        } catch (Exception e) {
            // Logged as a warning here, while Bukkit logs a failed load as SEVERE.
            warn("Cannot load " + file + ": " + e.getMessage());
        }
        return config;
    }

    private static void warn(String message) {
        Logger log = Bukkit.getServer() != null ? Bukkit.getServer().getLogger() : Logger.getLogger("YamlConfiguration");
        log.warning(message);
    }

    public static YamlConfiguration loadConfiguration(Reader reader) {
        YamlConfiguration config = new YamlConfiguration();
        try {
            StringBuilder text = new StringBuilder();
            char[] buffer = new char[4096];
            for (int n; (n = reader.read(buffer)) > 0; ) text.append(buffer, 0, n);
            config.loadFromString(text.toString());
        } catch (Exception e) {
            warn("Cannot load configuration: " + e.getMessage());
        }
        return config;
    }
}
