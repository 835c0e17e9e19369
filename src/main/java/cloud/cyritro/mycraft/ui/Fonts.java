/*
 * Creates a BitmapFont from the bundled classpath atlas, with its glyph scale adjusted so its cap
 * height matches libGDX's default font. The atlas texture is loaded once and reused until Gdx.app
 * changes. The scale factor is measured once per process. A missing .fnt file or any thrown error
 * returns the default font instead.
 */
package cloud.cyritro.mycraft.ui;

import com.badlogic.gdx.Application;
import com.badlogic.gdx.Gdx;
import com.badlogic.gdx.files.FileHandle;
import com.badlogic.gdx.graphics.Texture;
import com.badlogic.gdx.graphics.g2d.BitmapFont;
import com.badlogic.gdx.graphics.g2d.TextureRegion;
import com.badlogic.gdx.utils.Array;

/** Builds a bitmap font from the bundled atlas ({@code fonts/cloud-ui.*}), falling back to the default font. */
public final class Fonts {
    private static final String FNT = "fonts/cloud-ui.fnt";
    private static final String PNG = "fonts/cloud-ui.png";

    /**
     * The Application that loaded the texture. A different Gdx.app triggers a reload.
     */
    private static Application owner;
    private static Texture texture;
    /**
     * Negative until the first successful measurement.
     */
    private static float factor = -1f;

    private Fonts() {}

    public static BitmapFont create() {
        try {
            FileHandle fh = Gdx.files.classpath(FNT);
            if (!fh.exists()) return new BitmapFont();
            if (owner != Gdx.app || texture == null) {
                owner = Gdx.app;
                // Loaded with mipmaps, which the MipMapLinearLinear minification filter needs so
                // scaled-down glyphs stay smooth.
                texture = new Texture(Gdx.files.classpath(PNG), true);
                texture.setFilter(Texture.TextureFilter.MipMapLinearLinear, Texture.TextureFilter.Linear);
            }
            if (factor < 0) {
                BitmapFont ref = new BitmapFont();
                BitmapFont.BitmapFontData probe = new BitmapFont.BitmapFontData(fh, false);
                // Ratio of the default font's cap height to the atlas's cap height. Example: 10
                // over 40 gives 0.25. If the atlas reports no cap height, 0.42 is used.
                factor = probe.capHeight > 0 ? ref.getCapHeight() / probe.capHeight : 0.42f;
                ref.dispose();
            }
            Scaled data = new Scaled(fh, factor);
            Array<TextureRegion> pages = new Array<>();
            pages.add(new TextureRegion(texture));
            BitmapFont f = new BitmapFont(data, pages, false);
            // The one-argument setScale goes through Scaled's two-argument override, so k is
            // folded into the scale.
            data.setScale(1.0f); // applies the cap-height factor
            return f;
        } catch (Throwable ignored) {
            return new BitmapFont();
        }
    }

    /** Font data whose scale is multiplied by {@code k} so its cap height matches the default font. */
    private static final class Scaled extends BitmapFont.BitmapFontData {
        /**
         * Multiplier applied to every scale request.
         */
        private final float k;

        Scaled(FileHandle fh, float k) {
            super(fh, false);
            this.k = k;
        }

        @Override
        public void setScale(float scaleX, float scaleY) {
            // A non-positive k is treated as 1, so the font is never scaled to zero.
            float m = k > 0 ? k : 1f;
            super.setScale(scaleX * m, scaleY * m);
        }
    }
}
