/*
 * Opens a real 800x600 window and runs the body inside create(), on the GL thread, then asks the
 * application to exit. The Lwjgl3Application constructor returns only after its loop ends, so
 * anything the body threw is rethrown on the caller's thread once the window is gone.
 */
package cloud.cyritro.mycraft;

import com.badlogic.gdx.ApplicationAdapter;
import com.badlogic.gdx.Gdx;
import com.badlogic.gdx.backends.lwjgl3.Lwjgl3Application;
import com.badlogic.gdx.backends.lwjgl3.Lwjgl3ApplicationConfiguration;

import java.util.concurrent.atomic.AtomicReference;

/** Runs a test body on the GL thread of a real window (once per JVM: GLFW starts once). */
public final class GlTest {
    private GlTest() {}

    public interface Body {
        void run() throws Exception;
    }

    public static void run(Body body) throws Exception {
        AtomicReference<Exception> failure = new AtomicReference<>();
        AtomicReference<Error> error = new AtomicReference<>();
        Lwjgl3ApplicationConfiguration config = new Lwjgl3ApplicationConfiguration();
        config.setWindowedMode(800, 600);
        new Lwjgl3Application(new ApplicationAdapter() {
            @Override public void create() {
                try {
                    body.run();
                } catch (Exception e) {
                    failure.set(e);
                } catch (Error e) {
                    error.set(e);
                }
                Gdx.app.exit();
            }
        }, config);
        // An Error is rethrown before an Exception, and it stays an Error rather than being
        // wrapped, so JUnit reports it unchanged.
        if (error.get() != null) throw error.get();
        if (failure.get() != null) throw failure.get();
    }
}
