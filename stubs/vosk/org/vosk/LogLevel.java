// Stand-in for Vosk's Java binding (org.vosk): the log level the program sets.
package org.vosk;

/**
 * Vosk's enum has more levels than this one.
 */
public enum LogLevel {
    WARNINGS
}
