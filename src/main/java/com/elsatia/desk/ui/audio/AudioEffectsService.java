/*
 * Changes the pitch of WAV audio while keeping its duration. The WAV is decoded to PCM, converted
 * to floats in [-1, 1), run through a TarsosDSP PitchShifter over overlapping 2048-sample frames,
 * and re-encoded as WAV in the input's own format. A factor within 0.001 of 1.0 returns the input
 * array itself. Unsupported or unreadable audio also falls back to returning the input unchanged.
 */
package com.elsatia.desk.ui.audio;

import be.tarsos.dsp.AudioDispatcher;
import be.tarsos.dsp.AudioEvent;
import be.tarsos.dsp.AudioProcessor;
import be.tarsos.dsp.PitchShifter;
import be.tarsos.dsp.io.jvm.AudioDispatcherFactory;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.util.ArrayList;
import java.util.List;

import javax.sound.sampled.AudioFileFormat;
import javax.sound.sampled.AudioFormat;
import javax.sound.sampled.AudioInputStream;
import javax.sound.sampled.AudioSystem;
import javax.sound.sampled.UnsupportedAudioFileException;

import lombok.extern.slf4j.Slf4j;

import org.springframework.stereotype.Service;

/**
 * Utility service for applying audio effects to WAV byte arrays.
 * Uses TarsosDSP PitchShifter to shift pitch without changing playback speed.
 */
@Slf4j
@Service
public class AudioEffectsService {

    /**
     * Applies a pitch effect to the given WAV data.
     *
     * @param wavData the original WAV byte array.
     * @param pitch the pitch factor (1.0 = original pitch, below 1.0 = lower pitch, above 1.0 = higher pitch). Only affects the pitch, leaves the speed the same.
     * @return the modified WAV byte array with the pitch effect applied.
     */
    public byte[] pitchEffect(byte[] wavData, float pitch) {
        try {
            // The tolerance avoids a full decode and re-encode for factors that are effectively
            // 1.0. For example, 1.0005 returns wavData as is, while 1.2 is shifted.
            if (Math.abs(pitch - 1.0f) > 0.001f) {
                return applyPitchShift(wavData, pitch);
            }
            return wavData;
        } catch (IOException e) {
            log.error("Failed to apply pitch effect", e);
            return wavData; // Fallback to original audio on error
        }
    }

    private byte[] applyPitchShift(byte[] wavData, float factor) throws IOException {
        try {
            // The format (rate, sample size, endianness) is read from the WAV header and reused
            // unchanged for the output.
            AudioInputStream ais = AudioSystem.getAudioInputStream(new ByteArrayInputStream(wavData));
            AudioFormat fmt = ais.getFormat();
            byte[] pcm = ais.readAllBytes();
            float[] samples = bytesToFloats(pcm, fmt);

            float[] shifted = shiftWithTarsosDSP(samples, (int) fmt.getSampleRate(), factor);

            byte[] outPcm = floatsToBytes(shifted, fmt);
            ByteArrayOutputStream baos = new ByteArrayOutputStream();
            // The stream length is given in sample frames, one per float produced by the shifter.
            AudioSystem.write(
                    new AudioInputStream(
                            new ByteArrayInputStream(outPcm),
                            fmt,
                            shifted.length),
                    AudioFileFormat.Type.WAVE,
                    baos);
            return baos.toByteArray();
        } catch (UnsupportedAudioFileException e) {
            log.warn("Pitch shift failed, playing original", e);
            return wavData;
        }
    }

    private static float[] shiftWithTarsosDSP(float[] samples, int sampleRate, float factor)
            throws UnsupportedAudioFileException {
        final int bufferSize = 2048;
        final int overlap = 1920;  // 2048 - 1920 = 128 samples hop
        // Each frame advances by 128 samples, so each sample passes through 16 overlapping frames
        // (2048 / 128).
        final int stepSize = bufferSize - overlap;

        AudioDispatcher dispatcher = AudioDispatcherFactory.fromFloatArray(samples, sampleRate, bufferSize, overlap);
        // Processors run in the order they are added, so the collector below sees each buffer
        // after the PitchShifter has rewritten it.
        dispatcher.addAudioProcessor(new PitchShifter(factor, sampleRate, bufferSize, overlap));

        List<float[]> collected = new ArrayList<>();
        dispatcher.addAudioProcessor(new AudioProcessor() {
            @Override
            public boolean process(AudioEvent event) {
                float[] buf = event.getFloatBuffer();
                // Only the newest 128 samples of each 2048-sample buffer are kept, copied from
                // offset 1920, so consecutive frames join without overlap. The output length is
                // therefore a multiple of 128.
                float[] valid = new float[stepSize];
                System.arraycopy(buf, bufferSize - stepSize, valid, 0, stepSize);
                collected.add(valid);
                // Returning true passes the event on to any later processor in the chain.
                return true;
            }
            @Override public void processingFinished() {}
        });

        // run() processes the whole array on the calling thread and returns when the input is
        // exhausted, so collected is complete afterwards.
        dispatcher.run();

        int totalLen = collected.stream().mapToInt(a -> a.length).sum();
        float[] result = new float[totalLen];
        int offset = 0;
        for (float[] chunk : collected) {
            System.arraycopy(chunk, 0, result, offset, chunk.length);
            offset += chunk.length;
        }
        return result;
    }

    private static float[] bytesToFloats(byte[] pcm, AudioFormat fmt) {
        int bytesPerSample = fmt.getSampleSizeInBits() / 8;
        // An unspecified sample size of -1 gives -1 / 8 == 0 bytes, which is then treated as
        // 2-byte samples.
        if (bytesPerSample < 1) bytesPerSample = 2;
        boolean bigEndian = fmt.isBigEndian();
        int len = pcm.length / bytesPerSample;
        float[] samples = new float[len];
        for (int i = 0; i < len; i++) {
            int off = i * bytesPerSample;
            if (bytesPerSample == 1) {
                // 8-bit WAV samples are unsigned with 128 as silence. For example, byte 0xff gives
                // (255 - 128) / 128 ≈ 0.99.
                samples[i] = ((pcm[off] & 0xff) - 128) / 128f;
            } else {
                int msb = pcm[bigEndian ? off : off + 1] & 0xff;
                int lsb = pcm[bigEndian ? off + 1 : off] & 0xff;
                int sample = (msb << 8) | lsb;
                // This sign-extends the 16-bit value. For example, 0xFFFE is 65534, minus 65536
                // gives -2, which becomes -2 / 32768.
                if (sample >= 0x8000) sample -= 0x10000;
                samples[i] = sample / 32768f;
            }
        }
        return samples;
    }

    private static byte[] floatsToBytes(float[] samples, AudioFormat fmt) {
        int bytesPerSample = fmt.getSampleSizeInBits() / 8;
        if (bytesPerSample < 1) bytesPerSample = 2;
        boolean bigEndian = fmt.isBigEndian();
        byte[] pcm = new byte[samples.length * bytesPerSample];
        for (int i = 0; i < samples.length; i++) {
            int val = (int) (samples[i] * 32768.0f);
            // The clamp keeps full-scale input in range. For example, 1.0f gives 32768, which is
            // stored as 32767.
            val = Math.max(-32768, Math.min(32767, val));
            int off = i * bytesPerSample;
            if (bytesPerSample == 1) {
                // For 8-bit output, the high byte is kept and shifted to the unsigned range. For
                // example, -32768 gives -128 + 128 = 0.
                pcm[off] = (byte) ((val >> 8) + 128);
            } else {
                short s = (short) val;
                // The byte order follows the input format, so the PCM data matches the header
                // written by AudioSystem.write.
                if (bigEndian) {
                    pcm[off] = (byte) (s >> 8);
                    pcm[off + 1] = (byte) (s);
                } else {
                    pcm[off] = (byte) (s);
                    pcm[off + 1] = (byte) (s >> 8);
                }
            }
        }
        return pcm;
    }
}
