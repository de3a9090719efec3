// Stand-in for Mojang Brigadier: a message shown to the user (error text, suggestion tooltip).
package com.mojang.brigadier;

public interface Message {
    String getString();
}
