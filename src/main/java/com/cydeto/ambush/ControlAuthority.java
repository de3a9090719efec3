package com.cydeto.ambush;

/** Fixed-priority owners of ship control; an equal or higher priority may override the current owner. */
enum ControlAuthority {
  HOVER(0), NAVIGATION(10), DATAPACK_SEQUENCE(20), SAFETY(100);

  private final int priority;

  ControlAuthority(int priority) {
    this.priority = priority;
  }

  int priority() {
    return priority;
  }

  /**
   * A null current owner means control is free to take.
   */
  boolean canOverride(ControlAuthority current) {
    return current == null || priority >= current.priority;
  }
}
