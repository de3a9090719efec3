// Stand-in for Mojang Brigadier: a message made of plain text.
package com.mojang.brigadier;

public class LiteralMessage implements Message {
    private final String string;

    public LiteralMessage(String string) {
        this.string = string;
    }

    @Override
    public String getString() {
        return string;
    }

    @Override
    public String toString() {
        return string;
    }

    @Override
    public boolean equals(Object o) {
        return o instanceof LiteralMessage other && string.equals(other.string);
    }

    @Override
    public int hashCode() {
        return string.hashCode();
    }
}
