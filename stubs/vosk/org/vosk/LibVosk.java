// Stand-in for Vosk's Java binding (org.vosk): its jar has no ARM library and no registry serves a
// model. See Recognizer for what this stand-in hears.
package org.vosk;

public final class LibVosk {

    private LibVosk() {
    }

    /** The stand-in has no native library to quieten, so there is nothing to set. */
    public static void setLogLevel(LogLevel level) {
    }
}
