package com.elsatia.desk.ui.audio;

/**
 * Players block the calling thread during playback.
 */
public interface AudioPlayer {

    /* Blocks until playback finishes or cancel() is called */
    void playBlocking(byte[] audioData);

    /* Cancels the current running task */
    void cancel();
}
