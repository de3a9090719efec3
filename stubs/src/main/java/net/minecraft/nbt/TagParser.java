// Stand-in for Minecraft NBT: parses SNBT text; errors are IllegalArgumentException (the game throws brigadier's CommandSyntaxException).
package net.minecraft.nbt;

import java.util.ArrayList;
import java.util.List;
import java.util.regex.Pattern;

public final class TagParser {
    private static final Pattern DOUBLE_NO_SUFFIX =
            Pattern.compile("[-+]?(?:[0-9]+[.]|[0-9]*[.][0-9]+)(?:e[-+]?[0-9]+)?", Pattern.CASE_INSENSITIVE);
    private static final Pattern DOUBLE =
            Pattern.compile("[-+]?(?:[0-9]+[.]?|[0-9]*[.][0-9]+)(?:e[-+]?[0-9]+)?d", Pattern.CASE_INSENSITIVE);
    private static final Pattern FLOAT =
            Pattern.compile("[-+]?(?:[0-9]+[.]?|[0-9]*[.][0-9]+)(?:e[-+]?[0-9]+)?f", Pattern.CASE_INSENSITIVE);
    private static final Pattern BYTE = Pattern.compile("[-+]?(?:0|[1-9][0-9]*)b", Pattern.CASE_INSENSITIVE);
    private static final Pattern LONG = Pattern.compile("[-+]?(?:0|[1-9][0-9]*)l", Pattern.CASE_INSENSITIVE);
    private static final Pattern SHORT = Pattern.compile("[-+]?(?:0|[1-9][0-9]*)s", Pattern.CASE_INSENSITIVE);
    private static final Pattern INT = Pattern.compile("[-+]?(?:0|[1-9][0-9]*)");

    private final String text;
    private int cursor;

    private TagParser(String text) {
        this.text = text;
    }

    public static CompoundTag parseTag(String text) {
        TagParser parser = new TagParser(text);
        CompoundTag tag = parser.readStruct();
        parser.skipWhitespace();
        if (parser.canRead()) {
            throw parser.error("Unexpected trailing data");
        }
        return tag;
    }

    private IllegalArgumentException error(String message) {
        String context = (cursor > 10 ? "..." : "") + text.substring(Math.max(0, cursor - 10), Math.min(cursor, text.length()));
        return new IllegalArgumentException(message + " at position " + cursor + ": " + context + "<--[HERE]");
    }

    private boolean canRead() {
        return cursor < text.length();
    }

    private char peek() {
        return text.charAt(cursor);
    }

    private void skipWhitespace() {
        while (canRead() && Character.isWhitespace(peek())) {
            cursor++;
        }
    }

    private void expect(char c) {
        skipWhitespace();
        if (!canRead() || peek() != c) {
            throw error("Expected '" + c + "'");
        }
        cursor++;
    }

    private boolean hasElementSeparator() {
        skipWhitespace();
        if (canRead() && peek() == ',') {
            cursor++;
            skipWhitespace();
            return true;
        }
        return false;
    }

    private static boolean isQuote(char c) {
        return c == '"' || c == '\'';
    }

    private static boolean isUnquoted(char c) {
        return c >= '0' && c <= '9' || c >= 'A' && c <= 'Z' || c >= 'a' && c <= 'z'
                || c == '_' || c == '-' || c == '.' || c == '+';
    }

    private String readUnquotedString() {
        int start = cursor;
        while (canRead() && isUnquoted(peek())) {
            cursor++;
        }
        return text.substring(start, cursor);
    }

    private String readQuotedString() {
        char quote = text.charAt(cursor++);
        StringBuilder result = new StringBuilder();
        boolean escaped = false;
        while (canRead()) {
            char c = text.charAt(cursor++);
            if (escaped) {
                if (c != quote && c != '\\') {
                    cursor--;
                    throw error("Invalid escape sequence '\\" + c + "' in quoted string");
                }
                result.append(c);
                escaped = false;
            } else if (c == '\\') {
                escaped = true;
            } else if (c == quote) {
                return result.toString();
            } else {
                result.append(c);
            }
        }
        throw error("Unclosed quoted string");
    }

    private String readKey() {
        skipWhitespace();
        if (!canRead()) {
            throw error("Expected key");
        }
        return isQuote(peek()) ? readQuotedString() : readUnquotedString();
    }

    private Tag readValue() {
        skipWhitespace();
        if (!canRead()) {
            throw error("Expected value");
        }
        char c = peek();
        if (c == '{') {
            return readStruct();
        }
        if (c == '[') {
            return readList();
        }
        if (isQuote(c)) {
            return StringTag.valueOf(readQuotedString());
        }
        int start = cursor;
        String raw = readUnquotedString();
        if (raw.isEmpty()) {
            cursor = start;
            throw error("Expected value");
        }
        return type(raw);
    }

    private static Tag type(String raw) {
        try {
            if (FLOAT.matcher(raw).matches()) {
                return FloatTag.valueOf(Float.parseFloat(raw.substring(0, raw.length() - 1)));
            }
            if (BYTE.matcher(raw).matches()) {
                return ByteTag.valueOf(Byte.parseByte(raw.substring(0, raw.length() - 1)));
            }
            if (LONG.matcher(raw).matches()) {
                return LongTag.valueOf(Long.parseLong(raw.substring(0, raw.length() - 1)));
            }
            if (SHORT.matcher(raw).matches()) {
                return ShortTag.valueOf(Short.parseShort(raw.substring(0, raw.length() - 1)));
            }
            if (INT.matcher(raw).matches()) {
                return IntTag.valueOf(Integer.parseInt(raw));
            }
            if (DOUBLE.matcher(raw).matches()) {
                return DoubleTag.valueOf(Double.parseDouble(raw.substring(0, raw.length() - 1)));
            }
            if (DOUBLE_NO_SUFFIX.matcher(raw).matches()) {
                return DoubleTag.valueOf(Double.parseDouble(raw));
            }
            if ("true".equalsIgnoreCase(raw)) {
                return ByteTag.ONE;
            }
            if ("false".equalsIgnoreCase(raw)) {
                return ByteTag.ZERO;
            }
        } catch (NumberFormatException outOfRange) {
            // Falls through to a string, as the game does.
        }
        return StringTag.valueOf(raw);
    }

    private CompoundTag readStruct() {
        expect('{');
        CompoundTag tag = new CompoundTag();
        skipWhitespace();
        while (canRead() && peek() != '}') {
            int start = cursor;
            String key = readKey();
            if (key.isEmpty()) {
                cursor = start;
                throw error("Expected key");
            }
            expect(':');
            tag.put(key, readValue());
            if (!hasElementSeparator()) {
                break;
            }
            if (!canRead()) {
                throw error("Expected key");
            }
        }
        expect('}');
        return tag;
    }

    private Tag readList() {
        if (cursor + 2 < text.length() && !isQuote(text.charAt(cursor + 1)) && text.charAt(cursor + 2) == ';') {
            return readArray();
        }
        expect('[');
        skipWhitespace();
        if (!canRead()) {
            throw error("Expected value");
        }
        ListTag list = new ListTag();
        while (peek() != ']') {
            int start = cursor;
            Tag value = readValue();
            if (!list.isEmpty() && value.getId() != list.getElementType()) {
                cursor = start;
                throw error("Can't insert " + name(value.getId()) + " into list of " + name(list.getElementType()));
            }
            list.add(value);
            if (!hasElementSeparator()) {
                break;
            }
            if (!canRead()) {
                throw error("Expected value");
            }
        }
        expect(']');
        return list;
    }

    private Tag readArray() {
        expect('[');
        int typeAt = cursor;
        char type = text.charAt(cursor);
        cursor += 2;
        skipWhitespace();
        if (!canRead()) {
            throw error("Expected value");
        }
        byte elementType = switch (type) {
            case 'B' -> Tag.TAG_BYTE;
            case 'I' -> Tag.TAG_INT;
            case 'L' -> Tag.TAG_LONG;
            default -> {
                cursor = typeAt;
                throw error("Invalid array type '" + type + "'");
            }
        };
        List<Tag> values = new ArrayList<>();
        while (peek() != ']') {
            int start = cursor;
            Tag value = readValue();
            if (value.getId() != elementType) {
                cursor = start;
                throw error("Can't insert " + name(value.getId()) + " into " + name(elementType) + " array");
            }
            values.add(value);
            if (!hasElementSeparator()) {
                break;
            }
            if (!canRead()) {
                throw error("Expected value");
            }
        }
        expect(']');
        return switch (elementType) {
            case Tag.TAG_BYTE -> {
                byte[] data = new byte[values.size()];
                for (int i = 0; i < data.length; i++) {
                    data[i] = ((NumericTag) values.get(i)).getAsByte();
                }
                yield new ByteArrayTag(data);
            }
            case Tag.TAG_INT -> new IntArrayTag(values.stream().mapToInt(v -> ((NumericTag) v).getAsInt()).toArray());
            default -> new LongArrayTag(values.stream().mapToLong(v -> ((NumericTag) v).getAsLong()).toArray());
        };
    }

    private static String name(byte id) {
        return switch (id) {
            case Tag.TAG_END -> "TAG_End";
            case Tag.TAG_BYTE -> "TAG_Byte";
            case Tag.TAG_SHORT -> "TAG_Short";
            case Tag.TAG_INT -> "TAG_Int";
            case Tag.TAG_LONG -> "TAG_Long";
            case Tag.TAG_FLOAT -> "TAG_Float";
            case Tag.TAG_DOUBLE -> "TAG_Double";
            case Tag.TAG_BYTE_ARRAY -> "TAG_Byte_Array";
            case Tag.TAG_STRING -> "TAG_String";
            case Tag.TAG_LIST -> "TAG_List";
            case Tag.TAG_COMPOUND -> "TAG_Compound";
            case Tag.TAG_INT_ARRAY -> "TAG_Int_Array";
            case Tag.TAG_LONG_ARRAY -> "TAG_Long_Array";
            default -> "UNKNOWN_" + id;
        };
    }
}
