/*
 * Robolectric builds the Android launcher activity, with ShadowAndroidGraphics standing in for
 * libGDX's Android graphics. The test then checks the title, checks that window insets applied to
 * the game's view reach ScreenInsets, and checks where openChatHook goes. With no chat app
 * installed, the hook must start a VIEW intent with data. Once a launcher activity for the chat
 * package is registered, it must start that app.
 */
package cloud.cyritro.mycraft.android;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;

import android.content.ComponentName;
import android.content.Intent;
import android.content.IntentFilter;
import android.view.View;
import android.view.WindowInsets;

import cloud.cyritro.mycraft.Mycraft;
import cloud.cyritro.mycraft.ui.ScreenInsets;

import com.badlogic.gdx.backends.android.AndroidGraphics;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.Shadows;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowPackageManager;

import stubs.ShadowAndroidGraphics;

@RunWith(RobolectricTestRunner.class)
@Config(shadows = ShadowAndroidGraphics.class, instrumentedPackages = "com.badlogic.gdx.backends.android")
public class AndroidLauncherTest {
    private static final String CHAT = "com.example.cloudchat";

    @Test
    public void startsWithItsLabelInsetsAndChatHook() {
        AndroidLauncher activity = Robolectric.buildActivity(AndroidLauncher.class).setup().get();
        assertEquals("CloudLife", activity.getTitle().toString());

        View view = ((AndroidGraphics) activity.getGraphics()).getView();
        // Insets.of takes left, top, right, bottom, so 11, 22, 33, 44 gives every side its own
        // value and a swapped side would fail.
        WindowInsets insets = new WindowInsets.Builder()
                .setSystemWindowInsets(android.graphics.Insets.of(11, 22, 33, 44)).build();
        view.dispatchApplyWindowInsets(insets);
        assertEquals(22, ScreenInsets.top());
        assertEquals(44, ScreenInsets.bottom());
        assertEquals(11, ScreenInsets.left());
        assertEquals(33, ScreenInsets.right());

        ShadowActivity shadow = Shadows.shadowOf(activity);
        // No chat package is registered yet, so the hook is expected to fall back to a VIEW intent
        // with a URI.
        Mycraft.openChatHook.run();
        Intent web = shadow.getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, web.getAction());
        assertNotNull(web.getData());

        installChatApp(activity);
        Mycraft.openChatHook.run();
        Intent app = shadow.getNextStartedActivity();
        // A launch intent may name its target by component or by package, so either one is
        // accepted.
        assertEquals(CHAT, app.getComponent() != null ? app.getComponent().getPackageName() : app.getPackage());
    }

    /**
     * Registers an activity with a MAIN/LAUNCHER filter so getLaunchIntentForPackage finds the
     * chat app; the final assert confirms this before the hook runs again.
     */
    private static void installChatApp(AndroidLauncher activity) {
        ShadowPackageManager pm = Shadows.shadowOf(activity.getPackageManager());
        ComponentName main = new ComponentName(CHAT, CHAT + ".Main");
        pm.addActivityIfNotPresent(main);
        IntentFilter launcher = new IntentFilter(Intent.ACTION_MAIN);
        launcher.addCategory(Intent.CATEGORY_LAUNCHER);
        pm.addIntentFilterForActivity(main, launcher);
        assertNotNull(activity.getPackageManager().getLaunchIntentForPackage(CHAT));
    }
}
