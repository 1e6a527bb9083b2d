/*
 * Log levels in rising order, and a lookup that turns a stored level name into one, falling back
 * to OFF.
 */
package com.zalbeto.android.core

/**
 * Levels in rising order; the logger writes a message only at or above the configured level, so
 * OFF writes nothing.
 */
enum class LogLevel {
    DEBUG, INFO, WARN, ERROR, OFF;

    companion object {
        /**
         * Nothing stored, or a name that is not a level, gives OFF.
         */
        fun fromNameOrOff(name: String?): LogLevel = values().firstOrNull { it.name == name } ?: OFF
    }
}
