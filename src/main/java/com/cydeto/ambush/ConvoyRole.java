/*
 * Convoy member roles, parsed case-insensitively from trimmed text with a caller-given fallback;
 * leader and cargo count as protected members.
 */
package com.cydeto.ambush;

import java.util.Locale;

enum ConvoyRole {
  LEADER,
  CARGO,
  ESCORT,
  SUPPORT;

  static ConvoyRole parse(String raw, ConvoyRole fallback) {
    if (raw == null) return fallback;
    for (ConvoyRole role : values()) if (role.name().equalsIgnoreCase(raw.trim())) return role;
    return fallback;
  }

  String lower() {
    return name().toLowerCase(Locale.ROOT);
  }

  boolean protectedMember() {
    return this == CARGO || this == LEADER;
  }
}
