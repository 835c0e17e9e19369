/*
 * Routes pointer capture and mouse motion to an installed impl or, when none is set, to Gdx.input.
 * Each static method reads impl once into a local, so a concurrent swap can't make one call mix
 * the two paths.
 */
package cloud.cyritro.mycraft.input;

import com.badlogic.gdx.Gdx;

/**
 * Single authority over captured-pointer state plus raw mouse deltas.
 *
 * <p>Without an installed {@link #impl}, falls back to {@code Gdx.input}.
 */
public abstract class PointerLock {
  /** Optional platform override; when null, {@code Gdx.input} is used. */
  public static volatile PointerLock impl;

  public static void set(boolean on) {
    PointerLock p = impl;
    if (p != null) p.setLocked(on);
    else if (Gdx.input.isCursorCatched() != on) Gdx.input.setCursorCatched(on);
  }

  public static boolean locked() {
    PointerLock p = impl;
    return p != null ? p.isLocked() : Gdx.input.isCursorCatched();
  }

  /** Fill {@code out} with accumulated (dx,dy) since the last drain. */
  public static void delta(float[] out) {
    PointerLock p = impl;
    if (p != null) {
      // With an impl, motion is drained through the shared tmp buffer and copied out; without one,
      // the per-frame Gdx deltas are read.
      p.drain(tmp);
      out[0] = tmp[0];
      out[1] = tmp[1];
    } else {
      out[0] = Gdx.input.getDeltaX();
      out[1] = Gdx.input.getDeltaY();
    }
  }

  private static final float[] tmp = new float[2];

  protected abstract boolean isLocked();

  protected abstract void setLocked(boolean on);

  protected abstract void drain(float[] out);
}
