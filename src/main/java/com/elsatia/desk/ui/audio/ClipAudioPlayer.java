/*
 * Plays WAV bytes through a Java Sound Clip and blocks while it plays. As the @Primary player, it
 * is injected wherever no qualifier is given. Cancellation is cooperative: cancel() sets a flag
 * that the playing thread checks every 50 ms.
 */
package com.elsatia.desk.ui.audio;

import java.io.ByteArrayInputStream;
import java.util.concurrent.atomic.AtomicBoolean;

import javax.sound.sampled.AudioInputStream;
import javax.sound.sampled.AudioSystem;
import javax.sound.sampled.Clip;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.context.annotation.Primary;
import org.springframework.stereotype.Service;

@Service
@Primary
public class ClipAudioPlayer implements AudioPlayer {

    private static final Logger log = LoggerFactory.getLogger(ClipAudioPlayer.class);
    /**
     * One flag per instance, shared by every call, so cancel() stops whichever playback is
     * running.
     */
    private final AtomicBoolean cancelled = new AtomicBoolean(false);

    @Override
    public void playBlocking(byte[] wavData) {
        // Reset at the start, so a cancel() made before playback began has no effect on this clip.
        cancelled.set(false);
        try {
            log.info("Started playing {}", wavData.length);
            AudioInputStream ais = AudioSystem.getAudioInputStream(new ByteArrayInputStream(wavData));
            Clip clip = AudioSystem.getClip();
            log.info("Audio system {}, clip {}", ais, clip);
            clip.open(ais);
            clip.start();
            // Poll until done or cancelled
            while (clip.isRunning() && !cancelled.get()) {
                try {
                    Thread.sleep(50);
                } catch (InterruptedException e) {
                    // The interrupt status is restored before leaving the loop, so callers can
                    // still see the interrupt.
                    Thread.currentThread().interrupt();
                    break;
                }
            }
            // This is reached both when the clip ends and when it is cancelled; close() releases
            // the audio line.
            clip.stop();
            clip.close();
        } catch (Exception e) {
            log.error("Clip playback failed", e);
        }
    }

    @Override
    public void cancel() {
        log.info("Got cancel signal!");
        cancelled.set(true);
    }
}
