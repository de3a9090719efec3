// Stand-in for NeoForge's ModConfigSpec: int values with ranges, loaded from a TOML file.
package net.neoforged.neoforge.common;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.function.Supplier;
import net.neoforged.fml.config.IConfigSpec;

/**
 * Reads, checks and writes config data itself as plain nested Maps, unlike NeoForge, whose spec
 * works on NightConfig config objects and leaves reading and saving the file to NightConfig.
 */
public final class ModConfigSpec implements IConfigSpec {
    private final Section root;
    private final List<ConfigValue<?>> values;

    private ModConfigSpec(Section root, List<ConfigValue<?>> values) {
        this.root = root;
        this.values = values;
    }

    @Override
    public List<String> correct(Map<String, Object> config) {
        List<String> fixes = new ArrayList<>();
        correct(root, config, "", fixes);
        return fixes;
    }

    @Override
    public String write(Map<String, Object> config) {
        StringBuilder out = new StringBuilder();
        write(root, config, new ArrayList<>(), out);
        return out.toString();
    }

    @Override
    public void load(Map<String, Object> config) {
        for (ConfigValue<?> value : values) {
            Object raw = config;
            for (String key : value.path) {
                raw = raw instanceof Map<?, ?> table ? table.get(key) : null;
            }
            value.load(raw);
        }
    }

    @Override
    public void unload() {
        for (ConfigValue<?> value : values) {
            value.value = null;
        }
    }

    @SuppressWarnings("unchecked")
    private static void correct(Section section, Map<String, Object> data, String prefix, List<String> fixes) {
        data.keySet().removeIf(key -> !section.children.containsKey(key) && fixes.add(prefix + key + " (unknown key, removed)"));
        for (Map.Entry<String, Object> entry : section.children.entrySet()) {
            String path = prefix + entry.getKey();
            Object raw = data.get(entry.getKey());
            if (entry.getValue() instanceof Section sub) {
                if (!(raw instanceof Map)) {
                    if (raw != null) {
                        fixes.add(path + " (not a table, replaced)");
                    }
                    raw = new LinkedHashMap<String, Object>();
                    data.put(entry.getKey(), raw);
                }
                correct(sub, (Map<String, Object>) raw, path + ".", fixes);
            } else if (entry.getValue() instanceof ConfigValue<?> value) {
                String problem = value.problem(raw);
                if (problem != null) {
                    String was = raw == null ? "" : ": " + (raw instanceof String ? "\"" + raw + "\"" : raw);
                    fixes.add(path + " (" + problem + was + ", set to default " + value.defaultValue + ")");
                    data.put(entry.getKey(), value.defaultValue);
                }
            }
        }
    }

    @SuppressWarnings("unchecked")
    private static void write(Section section, Map<String, Object> data, List<String> path, StringBuilder out) {
        String indent = "\t".repeat(path.size());
        section.children.forEach((key, child) -> {
            if (child instanceof ConfigValue<?> value) {
                comment(out, indent, value.comment);
                Object raw = data.get(key);
                out.append(indent).append(key).append(" = ").append(value.problem(raw) == null ? raw : value.defaultValue).append('\n');
            }
        });
        section.children.forEach((key, child) -> {
            if (child instanceof Section sub) {
                path.add(key);
                String headerIndent = "\t".repeat(path.size() - 1);
                if (!sub.comment.isEmpty() || sub.children.values().stream().anyMatch(ConfigValue.class::isInstance)) {
                    if (!out.isEmpty()) {
                        out.append('\n');
                    }
                    comment(out, headerIndent, sub.comment);
                    out.append(headerIndent).append('[').append(String.join(".", path)).append("]\n");
                }
                Object table = data.get(key);
                write(sub, table instanceof Map ? (Map<String, Object>) table : Map.of(), path, out);
                path.remove(path.size() - 1);
            }
        });
    }

    private static void comment(StringBuilder out, String indent, List<String> lines) {
        for (String line : lines) {
            out.append(indent).append('#').append(line).append('\n');
        }
    }

    /** A table of the config: its comment, and values and sub-sections in definition order. */
    private static final class Section {
        private final Map<String, Object> children = new LinkedHashMap<>();
        private List<String> comment = List.of();
    }

    public static final class Builder {
        private final Section root = new Section();
        private final List<ConfigValue<?>> values = new ArrayList<>();
        private final List<String> path = new ArrayList<>();
        private List<String> comment = List.of();

        public Builder comment(String comment) {
            return comment(new String[] {comment});
        }

        public Builder comment(String... comment) {
            List<String> lines = new ArrayList<>();
            for (String text : comment) {
                lines.addAll(List.of(text.split("\\R", -1)));
            }
            this.comment = List.copyOf(lines);
            return this;
        }

        public Builder push(String name) {
            path.addAll(split(name));
            Section section = section(path);
            if (!comment.isEmpty()) {
                section.comment = comment;
                comment = List.of();
            }
            return this;
        }

        public Builder pop() {
            if (path.isEmpty()) {
                throw new IllegalArgumentException("Attempted to pop more elements than are pushed");
            }
            path.remove(path.size() - 1);
            return this;
        }

        public IntValue defineInRange(String name, int defaultValue, int min, int max) {
            List<String> full = new ArrayList<>(path);
            full.addAll(split(name));
            String dotted = String.join(".", full);
            if (min > max) {
                throw new IllegalArgumentException("Range min must be less than max for " + dotted);
            }
            if (defaultValue < min || defaultValue > max) {
                throw new IllegalArgumentException("Default value " + defaultValue + " of " + dotted + " is out of range " + min + " ~ " + max);
            }
            Section parent = section(full.subList(0, full.size() - 1));
            String key = full.get(full.size() - 1);
            if (parent.children.containsKey(key)) {
                throw new IllegalArgumentException("Config value already defined: " + dotted);
            }
            List<String> lines = new ArrayList<>(comment);
            lines.add("Range: " + min + " ~ " + max);
            comment = List.of();
            IntValue value = new IntValue(List.copyOf(full), defaultValue, List.copyOf(lines), min, max);
            parent.children.put(key, value);
            values.add(value);
            return value;
        }

        public ModConfigSpec build() {
            return new ModConfigSpec(root, List.copyOf(values));
        }

        private Section section(List<String> keys) {
            Section section = root;
            for (String key : keys) {
                if (!(section.children.computeIfAbsent(key, k -> new Section()) instanceof Section sub)) {
                    throw new IllegalArgumentException(String.join(".", keys) + " is a config value, not a section");
                }
                section = sub;
            }
            return section;
        }

        private static List<String> split(String name) {
            List<String> keys = List.of(name.split("\\.", -1));
            for (String key : keys) {
                if (!key.matches("[A-Za-z0-9_-]+")) {
                    throw new IllegalArgumentException("Invalid config key: " + name);
                }
            }
            return keys;
        }
    }

    public abstract static class ConfigValue<T> implements Supplier<T> {
        private final List<String> path;
        private final T defaultValue;
        private final List<String> comment;
        private volatile T value;

        ConfigValue(List<String> path, T defaultValue, List<String> comment) {
            this.path = path;
            this.defaultValue = defaultValue;
            this.comment = comment;
        }

        @Override
        public T get() {
            T current = value;
            if (current == null) {
                throw new IllegalStateException("Cannot get config value before config is loaded.");
            }
            return current;
        }

        public T getDefault() {
            return defaultValue;
        }

        public List<String> getPath() {
            return path;
        }

        /** Why a value read from the file is unacceptable (null means absent), or null if it is valid. */
        abstract String problem(Object raw);

        @SuppressWarnings("unchecked")
        private void load(Object raw) {
            value = problem(raw) == null ? (T) raw : defaultValue;
        }
    }

    public static final class IntValue extends ConfigValue<Integer> {
        private final int min;
        private final int max;

        IntValue(List<String> path, int defaultValue, List<String> comment, int min, int max) {
            super(path, defaultValue, comment);
            this.min = min;
            this.max = max;
        }

        @Override
        String problem(Object raw) {
            if (raw == null) {
                return "missing";
            }
            if (raw instanceof Integer i ? i < min || i > max : raw instanceof Long) {
                return "out of range " + min + " ~ " + max;
            }
            return raw instanceof Integer ? null : "not an integer";
        }
    }
}
