package cloud.cyritro.mycraft.audio;

import cloud.cyritro.mycraft.settings.GameSettings;

import com.badlogic.gdx.Gdx;
import com.badlogic.gdx.audio.AudioDevice;
import com.badlogic.gdx.utils.Disposable;

import java.util.Random;

/**
 * Procedural ambient music, generated on a background thread by writing
 * 22050 Hz interleaved stereo float PCM directly to an {@link AudioDevice}.
 *
 * Each beat picks a random pentatonic lead note and bass note, decays them with an
 * exponential envelope and mixes in a short feedback delay for ambience.
 *
 * <p>Music is gated by {@link GameSettings#musicEnabled}; while off, the write loop idles.
 */
public final class MusicSynth implements Disposable {

    private static final int SAMPLE_RATE = 22050;
    private static final float MASTER_GAIN = 0.04f;     // keep music subtle
    private static final float[] PENT = new float[] {
        220f, 261.63f, 293.66f, 329.63f, 392f, 440f,    // A pentatonic
    };
    private static final float[] BASS = new float[] { 110f, 130.81f, 146.83f, 164.81f };

    private final Random rng = new Random();
    private final GameSettings settings;
    private volatile boolean running;
    private AudioDevice device;
    private volatile Thread worker;

    public MusicSynth(GameSettings settings) {
        this.settings = settings;
    }

    /** Begin playing (no-op if already running or music disabled). */
    public void start() {
        if (running) return;
        if (settings == null || !settings.musicEnabled) return;
        try {
            // isMono=false: the loop writes interleaved L/R samples.
            device = Gdx.audio.newAudioDevice(SAMPLE_RATE, false);
        } catch (Throwable t) {
            Gdx.app.error("MusicSynth", "Audio device unavailable: " + t.getMessage());
            return;
        }
        running = true;
        worker = new Thread(this::loop, "cloudlife-music");
        worker.setDaemon(true);
        worker.start();
    }

    public void stop() {
        running = false;
        if (worker != null) {
            // The wait is bounded to 250 ms; the thread is a daemon, so it cannot keep the process
            // alive.
            try { worker.join(250); } catch (InterruptedException ignored) {}
            worker = null;
        }
        // The worker disposes its own device when it ends, so a write still running after the
        // wait never meets a disposed device.
        device = null;
    }

    private void loop() {
        // The device and thread of this start; a later start has its own, and this loop ends.
        AudioDevice device = this.device;
        Thread self = Thread.currentThread();
        float t = 0f;
        float beatHz = 1.6f;
        float beatLen = 1f / beatHz;
        // At 1.6 beats per second this is (int)(0.625 * 22050) = 13781 samples per beat.
        int samplesPerBeat = (int) (beatLen * SAMPLE_RATE);
        float[] buf = new float[samplesPerBeat];
        // Stereo write buffer (interleaved L,R) for the left/right placement.
        float[] stereo = new float[samplesPerBeat * 2];
        // Tiny ring buffer for "echo"-style ambience.
        int delay = (int) (SAMPLE_RATE * 0.18f);
        float[] ring = new float[delay];
        int ringIdx = 0;

        while (running && worker == self) {
            if (settings == null || !settings.musicEnabled) {
                // Idle: park the loop until enabled again.
                try { Thread.sleep(100); } catch (InterruptedException e) { break; }
                continue;
            }

            float note = PENT[rng.nextInt(PENT.length)];
            float bass = BASS[rng.nextInt(BASS.length)];
            for (int i = 0; i < samplesPerBeat; i++) {
                // The envelope and oscillator phases restart at zero on every beat, giving each
                // note a fresh attack.
                float frac = (float) i / SAMPLE_RATE;
                float env = (float) Math.exp(-frac * 4.0f);
                float lead = (float) Math.sin(2 * Math.PI * note * frac) * 0.5f;
                float sub  = (float) Math.sin(2 * Math.PI * bass * frac) * 0.4f;
                float s = (lead + sub) * env;
                // Mix in the ring for echo.
                float e = ring[ringIdx];
                float mix = s + 0.35f * e;
                // Only the dry signal is stored, so each sound echoes once rather than building up
                // feedback.
                ring[ringIdx] = s * 0.6f;
                ringIdx = (ringIdx + 1) % delay;
                buf[i] = mix * MASTER_GAIN;
            }

            // Subtle stereo placement: the pan side alternates with each wall-clock second.
            boolean leftBeat = ((System.currentTimeMillis() / 1000L) % 2L) == 0L;
            final float leftGain = leftBeat ? 1f : 0.7f, rightGain = leftBeat ? 0.7f : 1f;
            for (int i = 0; i < samplesPerBeat; i++) {
                float s = buf[i];
                stereo[i * 2]     = s * leftGain;
                stereo[i * 2 + 1] = s * rightGain;
            }
            try {
                device.writeSamples(stereo, 0, stereo.length);
            } catch (Throwable t2) {
                // Any write failure ends the thread.
                break;
            }
            t += beatLen;
            if (t > 180f) t = 0f;
        }
        device.dispose();
    }

    @Override
    public void dispose() {
        stop();
    }
}
