// Stand-in for Minecraft's Language: en_us names from every assets/<namespace>/lang/en_us.json on the class path;
// a vanilla key without a file names itself from its last word ("entity.minecraft.cave_spider" -> "Cave Spider").
package net.minecraft.locale;

import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;
import java.io.IOException;
import java.io.InputStreamReader;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.util.Enumeration;
import java.util.HashMap;
import java.util.Map;

public class Language {
    private static volatile Language instance;
    private final Map<String, String> names;

    private Language(Map<String, String> names) {
        this.names = names;
    }

    public static Language getInstance() {
        // Loads lazily from the context class loader on first call, while Minecraft sets its
        // default language at startup from its own en_us file.
        if (instance == null) instance = load(Thread.currentThread().getContextClassLoader());
        return instance;
    }

    /**
     * Unlike Minecraft, merges en_us.json from every namespace under each assets root on the class
     * path, a later file overwriting equal keys, and replaces the shared instance as a side
     * effect.
     */
    public static Language load(ClassLoader loader) {
        Map<String, String> names = new HashMap<>();
        try {
            Enumeration<URL> files = loader.getResources("assets");
            while (files.hasMoreElements()) {
                java.nio.file.Path root = toPath(files.nextElement());
                if (root == null) continue;
                try (var namespaces = java.nio.file.Files.list(root)) {
                    for (java.nio.file.Path ns : (Iterable<java.nio.file.Path>) namespaces::iterator) {
                        java.nio.file.Path file = ns.resolve("lang/en_us.json");
                        if (!java.nio.file.Files.isRegularFile(file)) continue;
                        try (var reader = new InputStreamReader(java.nio.file.Files.newInputStream(file), StandardCharsets.UTF_8)) {
                            JsonObject json = JsonParser.parseReader(reader).getAsJsonObject();
                            for (Map.Entry<String, JsonElement> e : json.entrySet()) names.put(e.getKey(), e.getValue().getAsString());
                        }
                    }
                }
            }
        } catch (IOException e) {
            throw new IllegalStateException("Cannot read language files", e);
        }
        instance = new Language(names);
        return instance;
    }

    private static java.nio.file.Path toPath(URL url) {
        try {
            if ("file".equals(url.getProtocol())) return java.nio.file.Path.of(url.toURI());
            if ("jar".equals(url.getProtocol())) {
                var fs = java.nio.file.FileSystems.newFileSystem(url.toURI(), Map.of());
                return fs.getPath("/assets");
            }
        } catch (Exception e) {
            return null;
        }
        return null;
    }

    public String getOrDefault(String key) {
        String name = names.get(key);
        if (name != null) return name;
        // Minecraft gives back the key itself for any missing entry; this stub does so only for
        // keys without ".minecraft." and otherwise builds a name from the last segment.
        if (!key.contains(".minecraft.")) return key;
        String word = key.substring(key.lastIndexOf('.') + 1);
        StringBuilder out = new StringBuilder();
        for (String part : word.split("_")) {
            if (part.isEmpty()) continue;
            if (out.length() > 0) out.append(' ');
            out.append(Character.toUpperCase(part.charAt(0))).append(part.substring(1));
        }
        return out.toString();
    }

    public boolean has(String key) {
        return names.containsKey(key);
    }
}
