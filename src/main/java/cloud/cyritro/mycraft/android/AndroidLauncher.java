/*
 * Starts the game on Android in full-screen immersive mode with MSAA and motion sensors turned
 * off, then connects two platform services to it. System window insets are pushed into
 * ScreenInsets whenever the game view receives them, and a static hook on Mycraft lets game code
 * open a chat app on the UI thread. The inset listener is installed only after initialize, because
 * the view it hooks comes from the graphics object that initialize creates.
 */
package cloud.cyritro.mycraft.android;

import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.view.View;

import cloud.cyritro.mycraft.Mycraft;
import cloud.cyritro.mycraft.ui.ScreenInsets;

import com.badlogic.gdx.backends.android.AndroidApplication;
import com.badlogic.gdx.backends.android.AndroidApplicationConfiguration;
import com.badlogic.gdx.backends.android.AndroidGraphics;

public class AndroidLauncher extends AndroidApplication {
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        AndroidApplicationConfiguration config = new AndroidApplicationConfiguration();
        config.useImmersiveMode = true;            // hide status + nav bars (full-screen)
        config.numSamples = 0;                     // no MSAA
        config.useAccelerometer = false;
        config.useCompass = false;
        config.useGyroscope = false;

        initialize(new Mycraft(), config);

        installSafeAreaListener();                 // notch / status-bar inset
        // Lets the game open the companion chat app.
        Mycraft.openChatHook = () -> runOnUiThread(this::openCloudChat);
    }

    /**
     * Opens the installed chat app if the package manager returns a launch intent for its package,
     * and otherwise opens a web page with a view intent. Any failure to start either activity is
     * swallowed, so calling the hook never throws into the game.
     */
    private void openCloudChat() {
        Intent app = getPackageManager().getLaunchIntentForPackage("com.example.cloudchat");
        try {
            if (app != null) {
                startActivity(app);
            } else {
                startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse("https://chat.example/im")));
            }
        } catch (Exception ignored) {
        }
    }

    /** Reports the system window insets to {@link ScreenInsets}. */
    private void installSafeAreaListener() {
        // The cast relies on libGDX's Android graphics, which is what provides the game's view.
        View view = ((AndroidGraphics) getGraphics()).getView();
        view.setOnApplyWindowInsetsListener((v, insets) -> {
            ScreenInsets.set(insets.getSystemWindowInsetTop(), insets.getSystemWindowInsetBottom(),
                    insets.getSystemWindowInsetLeft(), insets.getSystemWindowInsetRight());
            // Returns the insets marked as consumed once they are recorded, so they are not
            // applied again further down the view tree.
            return insets.consumeSystemWindowInsets();
        });
        // Asks for an inset pass now, so ScreenInsets gets values at startup instead of waiting
        // for the next layout change.
        view.requestApplyInsets();
    }
}
