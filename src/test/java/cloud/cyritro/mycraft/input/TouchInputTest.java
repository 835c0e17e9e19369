/*
 * Checks that the jump flag, set by pressing the on-screen jump button, clears when the same
 * pointer is dragged away and lifted somewhere else. The test runs inside GlTest.run so
 * Gdx.graphics supplies the screen size. MobileUi.uiScale then gives the scale used to place the
 * button.
 */
package cloud.cyritro.mycraft.input;

import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import cloud.cyritro.mycraft.GlTest;
import cloud.cyritro.mycraft.settings.GameSettings;
import cloud.cyritro.mycraft.ui.MobileUi;

import com.badlogic.gdx.Gdx;
import com.badlogic.gdx.graphics.PerspectiveCamera;

import org.junit.Test;

public class TouchInputTest {
    @Test
    public void theJumpButtonLetsGoWhenItsFingerLiftsElsewhere() throws Exception {
        GlTest.run(() -> {
            GameSettings settings = GameSettings.load();
            TouchInput touch = new TouchInput(null, settings);
            int w = Gdx.graphics.getWidth(), h = Gdx.graphics.getHeight();
            float s = MobileUi.uiScale(w, h, settings);
            PerspectiveCamera camera = new PerspectiveCamera(70, w, h);
            // The jump button's centre, 70 scaled pixels in from the bottom-right corner.
            assertTrue(touch.touchDown((int) (w - 70 * s), (int) (h - 70 * s), 0, 0));
            // wantJumpOrUp is read only after sampleHeld, which turns the current touch state into
            // the flag.
            touch.sampleHeld(camera);
            assertTrue(touch.wantJumpOrUp);
            // Pointer 0 moves to the screen centre, off the button, before lifting, so the release
            // must be matched to the button by pointer and not by position.
            touch.touchDragged(w / 2, h / 2, 0);
            touch.touchUp(w / 2, h / 2, 0, 0);
            touch.sampleHeld(camera);
            assertFalse(touch.wantJumpOrUp);
            touch.dispose();
        });
    }
}
