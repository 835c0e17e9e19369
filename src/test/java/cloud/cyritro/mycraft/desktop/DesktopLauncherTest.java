package cloud.cyritro.mycraft.desktop;

import static org.junit.Assert.assertTrue;

import cloud.cyritro.mycraft.Mycraft;

import com.badlogic.gdx.Gdx;

import org.junit.Test;

import java.util.concurrent.atomic.AtomicBoolean;

public class DesktopLauncherTest {
    @Test
    public void desktopStartReachesTheLoginScreensFirstFrame() {
        AtomicBoolean ready = new AtomicBoolean();
        Mycraft.readyHook = () -> {
            ready.set(true);
            Gdx.app.exit();
        };
        DesktopLauncher.main(new String[0]);
        assertTrue(ready.get());
    }
}
