/*
 * Categories that ActionOptionSpec uses to mark how a registered option key is treated.
 */
package com.cydeto.ambush;

enum ActionOptionKind {
    RUNTIME,
    COMPILE_TIME,
    PASSTHROUGH,
    DEPRECATED_ALIAS
}
