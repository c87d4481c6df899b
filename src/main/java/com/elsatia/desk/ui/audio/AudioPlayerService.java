/*
 * Plays audio by piping the bytes into a paplay child process's standard input and waiting for it
 * to exit. cancel() destroys the current process from another thread, which ends waitFor() early
 * and so returns playBlocking() to its caller.
 */
package com.elsatia.desk.ui.audio;

import java.io.IOException;

import lombok.extern.slf4j.Slf4j;

import org.springframework.beans.factory.annotation.Qualifier;
import org.springframework.stereotype.Service;

import reactor.core.publisher.Mono;
import reactor.core.scheduler.Schedulers;

@Slf4j
@Service
@Qualifier("paplay")
public class AudioPlayerService implements AudioPlayer {

    /**
     * Volatile so a cancel() on another thread sees the process started here.
     */
    public volatile Process p;

    /**
     * Runs playBlocking on the bounded-elastic scheduler and returns immediately, without
     * reporting completion to the caller.
     */
    public void playAsync(byte[] audioData) {
        Mono.fromRunnable(() -> playBlocking(audioData))
                .subscribeOn(Schedulers.boundedElastic())
                .subscribe();
    }

    @Override
    public void playBlocking(byte[] audioData) {
        try  {
            ProcessBuilder pb = new ProcessBuilder("paplay");
            pb.redirectInput(ProcessBuilder.Redirect.PIPE);

            p = pb.start();
            log.info("Created process: {}, info: {}", p.pid(), p.info());
            // Closing stdin after the write marks the end of the data, so paplay can play to the
            // end and exit.
            try (var os = p.getOutputStream()) {
                os.write(audioData);
            }
            p.waitFor();
        } catch (IOException | InterruptedException e) {
            log.error("paplay failed", e);
            Thread.currentThread().interrupt();
        } finally {
            // Cleared even on failure, so a later cancel() finds nothing to destroy.
            p = null;
        }
    }

    @Override
    public void cancel() {
        // p is read once, so a concurrent playBlocking finishing cannot null it in between.
        var process = p;
        if (process == null) return;
        log.info("Got cancel signal, destroying {}, info {}", process.pid(), process.info());
        process.destroy();
    }
}
