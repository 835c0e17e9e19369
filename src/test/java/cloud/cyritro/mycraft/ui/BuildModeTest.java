/*
 * Checks that entering build mode keeps the direction the player was looking. A camera facing +x
 * enters at a point and one update runs. The orbit camera must then still face east, with no turn
 * toward north or south.
 */
package cloud.cyritro.mycraft.ui;

import static org.junit.Assert.assertEquals;

import cloud.cyritro.mycraft.GlTest;
import cloud.cyritro.mycraft.input.Hotbar;
import cloud.cyritro.mycraft.settings.GameSettings;
import cloud.cyritro.mycraft.world.World;

import com.badlogic.gdx.graphics.PerspectiveCamera;
import com.badlogic.gdx.math.Vector3;

import org.junit.Test;

public class BuildModeTest {
    @Test
    public void theOrbitCameraLooksTheWayThePlayerLooked() throws Exception {
        GlTest.run(() -> {
            GameSettings settings = GameSettings.load();
            BuildMode build = new BuildMode(null, new World(null, settings, null), null, new Hotbar(), settings);
            PerspectiveCamera camera = new PerspectiveCamera(70, 800, 600);
            camera.direction.set(1, 0, 0);
            build.enter(camera, new Vector3(0.5f, 70f, 0.5f));
            // One 16 ms update places the orbit camera.
            build.update(0.016f, camera);
            // Looking east and down at the work plane.
            assertEquals(1f, Math.signum(camera.direction.x), 0f);
            assertEquals(0f, camera.direction.z, 0.001f);
            build.dispose();
        });
    }
}
