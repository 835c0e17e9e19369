/*
 * Synthesizes seven short sound effects once, in the constructor, and plays them as libGDX Sounds.
 * Each voice maps a time within its clip to an amplitude. synthesize samples that at 22050 Hz,
 * clamps each value and packs it as 16-bit mono after a 44-byte WAV header. fromPcm writes those
 * bytes to a local file and loads the file as a Sound. play looks up the effect and plays it at a
 * fixed gain unless audio is off in the settings.
 */
package cloud.cyritro.mycraft.audio;

import cloud.cyritro.mycraft.settings.GameSettings;

import com.badlogic.gdx.Gdx;
import com.badlogic.gdx.audio.Sound;
import com.badlogic.gdx.files.FileHandle;
import com.badlogic.gdx.utils.Disposable;

import java.io.IOException;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.util.Arrays;
import java.util.EnumMap;
import java.util.Random;

/**
 * Procedurally synthesizes short game SFX (walk step, jump, place, break, door,
 * bird, buzzer) into WAV buffers once, then plays them as sound effects.
 * No sound assets are needed.
 */
public final class SfxSynth implements Disposable {

    private static final int SAMPLE_RATE = 22050;
    private static final float MASTER_GAIN = 0.10f;
    /**
     * The fixed seed makes the noise stream repeat on each launch when the voices are built in the
     * same order, so noisy clips come out byte-identical. The stream is shared by all voices.
     */
    private static final Random NOISE = new Random(54321);

    public enum Sfx { WALK, JUMP, PLACE, BREAK, DOOR, BIRD, BUZZ }

    /**
     * Only the constructor fills this map; an effect missing from it makes play do nothing.
     */
    private final EnumMap<Sfx, Sound> sounds = new EnumMap<>(Sfx.class);
    private final GameSettings settings;

    public SfxSynth(GameSettings settings) {
        this.settings = settings;
        // Effects are built in this order. An exception stops the build at that point, so earlier
        // effects stay playable and later ones are never added.
        try {
            sounds.put(Sfx.WALK,  fromPcm(walk()));
            sounds.put(Sfx.JUMP,  fromPcm(jump()));
            sounds.put(Sfx.PLACE, fromPcm(place()));
            sounds.put(Sfx.BREAK, fromPcm(breakBlock()));
            sounds.put(Sfx.DOOR,  fromPcm(door()));
            sounds.put(Sfx.BIRD,  fromPcm(bird()));
            sounds.put(Sfx.BUZZ,  fromPcm(buzz()));
        } catch (Exception e) {
            Gdx.app.error("SfxSynth", "Failed to build SFX", e);
        }
    }

    public void play(Sfx kind) {
        // Null settings mute every effect.
        if (settings == null || !settings.audioEnabled) return;
        Sound s = sounds.get(kind);
        if (s != null) s.play(MASTER_GAIN);
    }

    // ---- Voices ----------------------------------------------------------------

    private static byte[] walk() {
        return synthesize(0.12f, (t, dur) -> {
            float env = env(t, dur, 0.005f, 0.03f, 0.06f);
            return noise(t) * env * 0.6f;
        });
    }

    private static byte[] jump() {
        return synthesize(0.18f, (t, dur) -> {
            // Falling sweep 220 → 140.
            float f = 220f - (t / dur) * 80f;
            float env = env(t, dur, 0.005f, 0.05f, 0.1f);
            return (float) Math.sin(2 * Math.PI * f * t) * env;
        });
    }

    private static byte[] place() {
        return synthesize(0.18f, (t, dur) -> {
            float f = 90f;
            float env = env(t, dur, 0.002f, 0.05f, 0.1f);
            return ((float) Math.sin(2 * Math.PI * f * t) * 0.6f + noise(t) * 0.4f) * env;
        });
    }

    private static byte[] breakBlock() {
        return synthesize(0.22f, (t, dur) -> {
            // Glides from 140 Hz down to 80 Hz across the clip.
            float f = 140f - (60f * (t / dur));
            float env = env(t, dur, 0.002f, 0.05f, 0.15f);
            return ((float) Math.sin(2 * Math.PI * f * t) * 0.3f + noise(t) * 0.7f) * env;
        });
    }

    private static byte[] door() {
        return synthesize(0.3f, (t, dur) -> {
            // The pitch moves ±30 Hz around 110 Hz at 12 rad/s, about 1.9 wobbles per second.
            float f = 110f + (float) Math.sin(t * 12f) * 30f; // slight warble
            float env = env(t, dur, 0.01f, 0.06f, 0.2f);
            return ((float) Math.sin(2 * Math.PI * f * t) * 0.7f + noise(t) * 0.2f) * env;
        });
    }

    private static byte[] bird() {
        return synthesize(0.4f, (t, dur) -> {
            // The chirp swings ±600 Hz around 1800 Hz at 28 rad/s, about 4.5 times per second.
            float f = 1800f + (float) Math.sin(t * 28f) * 600f;
            float env = env(t, dur, 0.02f, 0.08f, 0.25f);
            return (float) Math.sin(2 * Math.PI * f * t) * env * 0.4f;
        });
    }

    private static byte[] buzz() {
        return synthesize(0.4f, (t, dur) -> {
            float f = 250f + (float) Math.sin(t * 60f) * 30f;
            float env = env(t, dur, 0.02f, 0.1f, 0.25f);
            // The second term runs at 1.5 × f (375 Hz when f is 250), which gives the buzz its
            // rougher tone.
            return ((float) Math.sin(2 * Math.PI * f * t) * 0.6f
                    + (float) Math.sin(Math.PI * f * t * 3) * 0.3f) * env;
        });
    }

    /** ADSR-ish envelope: attack ramp, sustain plateau, linear release to the end. */
    private static float env(float t, float total, float attack, float sustain, float release) {
        // The release lasts whatever remains of total after attack and sustain. For walk that is
        // 0.12 − 0.005 − 0.03 = 0.085 s, so at t = 0.0775 the envelope is 1 − 0.0425/0.085 = 0.5.
        if (t < attack) return t / attack;
        if (t < attack + sustain) return 1f;
        float rt = total - attack - sustain;
        // Avoids dividing by zero when attack and sustain fill the whole clip.
        if (rt <= 0f) return 0f;
        return Math.max(0f, 1f - (t - attack - sustain) / rt);
    }

    private static float noise(float t) {
        // Each call draws the next value in [-1, 1) from the shared seeded stream.
        return (NOISE.nextFloat() * 2f - 1f); // white noise; not seeded by t for variety
    }

    // ---- Synthesis helpers -----------------------------------------------------

    /** Render mono 16-bit PCM into a minimal WAV byte array. */
    private static byte[] synthesize(float seconds, VoiceFn voice) {
        // For a 0.4 s voice this is 8820 samples, so the buffer holds 17640 data bytes plus the
        // 44-byte header, 17684 bytes in total.
        int samples = (int) (seconds * SAMPLE_RATE);
        ByteBuffer buf = ByteBuffer.allocate(samples * 2 + 44);
        buf.order(ByteOrder.LITTLE_ENDIAN);
        writeWavHeader(buf, samples, 1);
        for (int i = 0; i < samples; i++) {
            float t = (float) i / SAMPLE_RATE;
            float v = voice.sample(t, seconds);
            // Clamping before scaling keeps mixed voices from overflowing the 16-bit range and
            // wrapping the sign.
            v = Math.max(-1f, Math.min(1f, v));
            int s = (int) (v * 32767f);
            buf.putShort((short) s);
        }
        // The buffer was sized exactly, so the backing array is the complete WAV file.
        return buf.array();
    }

    /** Build the RIFF/WAVE header for 16-bit little-endian PCM, {@code channels} channels. */
    static void writeWavHeader(ByteBuffer buf, int samples, int channels) {
        int byteRate = channels * SAMPLE_RATE * 2;
        int dataSize = samples * channels * 2;
        buf.put((byte) 'R').put((byte) 'I').put((byte) 'F').put((byte) 'F');
        // The RIFF size covers everything after its first 8 bytes: the 36 remaining header bytes
        // plus the data.
        buf.putInt(dataSize + 36);
        buf.put((byte) 'W').put((byte) 'A').put((byte) 'V').put((byte) 'E');
        buf.put((byte) 'f').put((byte) 'm').put((byte) 't').put((byte) ' ');
        // 16 is the fmt chunk length for plain PCM.
        buf.putInt(16);
        buf.putShort((short) 1);            // PCM
        buf.putShort((short) channels);
        buf.putInt(SAMPLE_RATE);
        buf.putInt(byteRate);
        buf.putShort((short) (channels * 2)); // block align
        buf.putShort((short) 16);           // bits
        buf.put((byte) 'd').put((byte) 'a').put((byte) 't').put((byte) 'a');
        buf.putInt(dataSize);
    }

    /**
     * Write the WAV bytes to a local file and load it as a libGDX {@link Sound}.
     */
    static Sound fromPcm(byte[] wav) throws IOException {
        FileHandle dir = Gdx.files.local("sfx");
        if (!dir.exists()) dir.mkdirs();
        // Named by content, so each launch rewrites the same files instead of adding new ones.
        FileHandle fh = dir.child("sfx-" + Integer.toHexString(Arrays.hashCode(wav)) + ".wav");
        // Passing false overwrites any earlier file of the same name instead of appending to it.
        fh.writeBytes(wav, false);
        return Gdx.audio.newSound(fh);
    }

    @Override
    public void dispose() {
        // Afterwards the map is empty, so later play calls do nothing.
        for (Sound s : sounds.values()) s.dispose();
        sounds.clear();
    }

    private interface VoiceFn {
        /** @param t elapsed seconds within this voice
         *  @param len total voice length in seconds */
        float sample(float t, float len);
    }
}
