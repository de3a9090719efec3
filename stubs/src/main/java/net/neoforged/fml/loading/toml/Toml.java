// Stand-in for the night-config TOML reader NeoForge uses: tables, arrays of tables, scalars and arrays of scalars.
package net.neoforged.fml.loading.toml;

import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.Collections;
import java.util.IdentityHashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;

/** Parses TOML into LinkedHashMap tables, ArrayList arrays, String, Integer/Long, Double and Boolean values. */
public final class Toml {
    private static final String DIGITS = "[0-9](_?[0-9])*";
    private static final String INTEGER = "[+-]?(0|[1-9](_?[0-9])*)";
    private static final String FLOAT = INTEGER + "(\\." + DIGITS + ")?([eE][+-]?" + DIGITS + ")?";

    private final String text;
    private final Set<Object> definedTables = Collections.newSetFromMap(new IdentityHashMap<>());
    private final Set<Object> tableArrays = Collections.newSetFromMap(new IdentityHashMap<>());
    private int pos;
    private int line = 1;

    private Toml(String text) {
        this.text = text.startsWith("\uFEFF") ? text.substring(1) : text;
    }

    /** Throws IllegalArgumentException naming the line of a syntax error. */
    public static Map<String, Object> parse(String text) {
        return new Toml(text).document();
    }

    public static Map<String, Object> parse(Path file) throws IOException {
        String text = Files.readString(file);
        try {
            return parse(text);
        } catch (IllegalArgumentException e) {
            throw new IllegalArgumentException(file + ": " + e.getMessage(), e);
        }
    }

    private Map<String, Object> document() {
        Map<String, Object> root = new LinkedHashMap<>();
        Map<String, Object> table = root;
        while (true) {
            skipBlank();
            if (pos >= text.length()) {
                return root;
            }
            if (consume('[')) {
                boolean array = consume('[');
                List<String> keys = key();
                expect(']');
                if (array) {
                    expect(']');
                }
                table = array ? appendTable(root, keys) : openTable(root, keys);
            } else {
                List<String> keys = key();
                expect('=');
                Object value = value();
                if (descend(table, keys.subList(0, keys.size() - 1)).putIfAbsent(keys.get(keys.size() - 1), value) != null) {
                    throw error("duplicate key " + String.join(".", keys));
                }
            }
            skipSpaces();
            if (peek() == '#') {
                skipComment();
            }
            if (pos < text.length() && peek() != '\n' && !text.startsWith("\r\n", pos)) {
                throw error("unexpected " + found() + " after the end of the statement");
            }
        }
    }

    @SuppressWarnings("unchecked")
    private Map<String, Object> descend(Map<String, Object> table, List<String> keys) {
        for (String key : keys) {
            Object child = table.computeIfAbsent(key, k -> new LinkedHashMap<String, Object>());
            if (tableArrays.contains(child)) {
                child = ((List<Object>) child).get(((List<Object>) child).size() - 1);
            }
            if (!(child instanceof Map)) {
                throw error(key + " is not a table");
            }
            table = (Map<String, Object>) child;
        }
        return table;
    }

    @SuppressWarnings("unchecked")
    private Map<String, Object> openTable(Map<String, Object> root, List<String> keys) {
        Map<String, Object> parent = descend(root, keys.subList(0, keys.size() - 1));
        Object table = parent.computeIfAbsent(keys.get(keys.size() - 1), k -> new LinkedHashMap<String, Object>());
        if (!(table instanceof Map)) {
            throw error(String.join(".", keys) + " is not a table");
        }
        // Only tables opened by a header are recorded, so a table first made implicitly by a
        // dotted key can still be opened by a later header, which TOML rejects.
        if (!definedTables.add(table)) {
            throw error("table [" + String.join(".", keys) + "] is defined twice");
        }
        return (Map<String, Object>) table;
    }

    @SuppressWarnings("unchecked")
    private Map<String, Object> appendTable(Map<String, Object> root, List<String> keys) {
        Map<String, Object> parent = descend(root, keys.subList(0, keys.size() - 1));
        Object array = parent.get(keys.get(keys.size() - 1));
        if (array == null) {
            array = new ArrayList<Map<String, Object>>();
            tableArrays.add(array);
            parent.put(keys.get(keys.size() - 1), array);
        }
        if (!tableArrays.contains(array)) {
            throw error(String.join(".", keys) + " is not an array of tables");
        }
        Map<String, Object> table = new LinkedHashMap<>();
        ((List<Object>) array).add(table);
        return table;
    }

    private List<String> key() {
        List<String> keys = new ArrayList<>();
        do {
            skipSpaces();
            char c = peek();
            if (c == '"') {
                keys.add(basicString());
            } else if (c == '\'') {
                keys.add(literalString());
            } else {
                int start = pos;
                while (pos < text.length() && (Character.isLetterOrDigit(peek()) && peek() < 128 || peek() == '_' || peek() == '-')) {
                    pos++;
                }
                if (start == pos) {
                    throw error("expected a key but found " + found());
                }
                keys.add(text.substring(start, pos));
            }
            skipSpaces();
        } while (consume('.'));
        return keys;
    }

    private Object value() {
        skipSpaces();
        char c = peek();
        if (text.startsWith("\"\"\"", pos) || text.startsWith("'''", pos)) {
            return multiLineString(c);
        } else if (c == '"') {
            return basicString();
        } else if (c == '\'') {
            return literalString();
        } else if (c == '[') {
            return array();
        } else if (c == '{') {
            // Inline tables, which TOML and night-config accept, end parsing here with an error.
            throw error("inline tables are not supported");
        }
        int start = pos;
        while (pos < text.length() && (Character.isLetterOrDigit(peek()) || "+-._:".indexOf(peek()) >= 0)) {
            pos++;
        }
        String token = text.substring(start, pos);
        if (token.isEmpty()) {
            throw error("expected a value but found " + found());
        }
        return scalar(token);
    }

    private Object scalar(String token) {
        switch (token) {
            case "true" -> {
                return Boolean.TRUE;
            }
            case "false" -> {
                return Boolean.FALSE;
            }
            case "inf", "+inf" -> {
                return Double.POSITIVE_INFINITY;
            }
            case "-inf" -> {
                return Double.NEGATIVE_INFINITY;
            }
            case "nan", "+nan", "-nan" -> {
                return Double.NaN;
            }
            default -> {
            }
        }
        try {
            if (token.matches("0x[0-9A-Fa-f](_?[0-9A-Fa-f])*")) {
                return integer(Long.parseLong(token.substring(2).replace("_", ""), 16));
            } else if (token.matches("0o[0-7](_?[0-7])*")) {
                return integer(Long.parseLong(token.substring(2).replace("_", ""), 8));
            } else if (token.matches("0b[01](_?[01])*")) {
                return integer(Long.parseLong(token.substring(2).replace("_", ""), 2));
            } else if (token.matches(INTEGER)) {
                return integer(Long.parseLong(token.replace("_", "")));
            } else if (token.matches(FLOAT)) {
                return Double.parseDouble(token.replace("_", ""));
            }
        } catch (NumberFormatException e) {
            throw error("number out of range: " + token);
        }
        // Dates and times also land here as unsupported values, although TOML defines them and
        // night-config reads them as date-time objects.
        throw error("unsupported value '" + token + "'");
    }

    private static Object integer(long value) {
        if (value == (int) value) {
            return (int) value;
        }
        return value;
    }

    private List<Object> array() {
        pos++;
        List<Object> list = new ArrayList<>();
        while (true) {
            skipBlank();
            if (pos >= text.length()) {
                throw error("unterminated array");
            }
            if (consume(']')) {
                return list;
            }
            list.add(value());
            skipBlank();
            if (consume(']')) {
                return list;
            }
            if (!consume(',')) {
                throw error("expected ',' or ']' in array");
            }
        }
    }

    private String basicString() {
        pos++;
        StringBuilder out = new StringBuilder();
        while (true) {
            if (pos >= text.length() || peek() == '\n' || peek() == '\r') {
                throw error("unterminated string");
            }
            char c = text.charAt(pos++);
            if (c == '"') {
                return out.toString();
            } else if (c == '\\') {
                escape(out);
            } else {
                // Control characters other than line breaks are copied as they are, though TOML
                // allows none in a basic string except tab.
                out.append(c);
            }
        }
    }

    private String literalString() {
        int start = ++pos;
        while (pos < text.length() && peek() != '\'' && peek() != '\n' && peek() != '\r') {
            pos++;
        }
        if (!consume('\'')) {
            throw error("unterminated string");
        }
        return text.substring(start, pos - 1);
    }

    private String multiLineString(char quote) {
        String delimiter = String.valueOf(quote).repeat(3);
        pos += 3;
        if (text.startsWith("\r\n", pos)) {
            pos++;
        }
        if (peek() == '\n') {
            pos++;
            line++;
        }
        StringBuilder out = new StringBuilder();
        while (true) {
            if (pos >= text.length()) {
                throw error("unterminated string");
            }
            if (text.startsWith(delimiter, pos)) {
                pos += 3;
                for (int extra = 0; extra < 2 && peek() == quote; extra++) {
                    out.append(quote);
                    pos++;
                }
                return out.toString();
            }
            char c = text.charAt(pos++);
            if (c == '\\' && quote == '"') {
                int end = pos;
                while (end < text.length() && (text.charAt(end) == ' ' || text.charAt(end) == '\t' || text.charAt(end) == '\r')) {
                    end++;
                }
                if (end < text.length() && text.charAt(end) == '\n') {
                    pos = end;
                    while (pos < text.length() && Character.isWhitespace(peek())) {
                        line += peek() == '\n' ? 1 : 0;
                        pos++;
                    }
                } else {
                    escape(out);
                }
            } else {
                line += c == '\n' ? 1 : 0;
                out.append(c);
            }
        }
    }

    private void escape(StringBuilder out) {
        char c = pos < text.length() ? text.charAt(pos++) : '\0';
        switch (c) {
            case 'b' -> out.append('\b');
            case 't' -> out.append('\t');
            case 'n' -> out.append('\n');
            case 'f' -> out.append('\f');
            case 'r' -> out.append('\r');
            case '"' -> out.append('"');
            case '\\' -> out.append('\\');
            case 'u', 'U' -> {
                int length = c == 'u' ? 4 : 8;
                String hex = text.substring(pos, Math.min(pos + length, text.length()));
                int codePoint = hex.matches("[0-9A-Fa-f]{" + length + "}") ? (int) Long.parseLong(hex, 16) : -1;
                // Surrogate code points pass this check, though TOML allows only Unicode scalar
                // values in escapes.
                if (!Character.isValidCodePoint(codePoint)) {
                    throw error("invalid unicode escape \\" + c + hex);
                }
                out.appendCodePoint(codePoint);
                pos += length;
            }
            default -> throw error("invalid escape '\\" + c + "'");
        }
    }

    /** Skips spaces, comments and line breaks. */
    private void skipBlank() {
        while (true) {
            skipSpaces();
            if (peek() == '#') {
                skipComment();
            } else if (peek() == '\n' || text.startsWith("\r\n", pos)) {
                pos += peek() == '\r' ? 2 : 1;
                line++;
            } else {
                return;
            }
        }
    }

    private void skipSpaces() {
        while (peek() == ' ' || peek() == '\t') {
            pos++;
        }
    }

    private void skipComment() {
        while (pos < text.length() && peek() != '\n' && !text.startsWith("\r\n", pos)) {
            pos++;
        }
    }

    private void expect(char c) {
        skipSpaces();
        if (!consume(c)) {
            throw error("expected '" + c + "' but found " + found());
        }
    }

    private boolean consume(char c) {
        if (peek() == c && pos < text.length()) {
            pos++;
            return true;
        }
        return false;
    }

    private String found() {
        if (pos >= text.length()) {
            return "the end of the text";
        }
        return peek() == '\n' || peek() == '\r' ? "the end of the line" : peek() == '#' ? "a comment" : "'" + peek() + "'";
    }

    private char peek() {
        return pos < text.length() ? text.charAt(pos) : '\0';
    }

    private IllegalArgumentException error(String message) {
        return new IllegalArgumentException("TOML syntax error at line " + line + ": " + message);
    }
}
