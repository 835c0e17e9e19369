/*
 * Checks that ControllerInput turns each gamepad press into exactly one listener call, even while
 * the button stays held across several samples. The listener and the Controller are both dynamic
 * proxies. The listener logs each call as its method name plus first argument. The pad answers
 * getButton from a shared held set. A HeadlessApplication is created first and exited in finally.
 */
package cloud.cyritro.mycraft.input;

import static org.junit.Assert.assertEquals;

import com.badlogic.gdx.backends.headless.HeadlessApplication;
import com.badlogic.gdx.ApplicationAdapter;
import com.badlogic.gdx.controllers.Controller;
import com.badlogic.gdx.controllers.ControllerMapping;
import com.badlogic.gdx.graphics.PerspectiveCamera;

import org.junit.Test;

import java.lang.reflect.Proxy;
import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

public class ControllerInputTest {
    /** Codes 0..15 for A, B, X, Y, Back, Start, L1, L2, R1, R2, Up, Down, Left, Right, L3, R3. */
    private static final ControllerMapping MAPPING = new ControllerMapping(16, 17, 18, 19,
            0, 1, 2, 3, 4, 5, 6, 7, 8, 9, 10, 11, 12, 13, 14, 15) { };

    @Test
    public void eachPadPressFiresOnce() {
        HeadlessApplication app = new HeadlessApplication(new ApplicationAdapter() { });
        try {
            List<String> events = new ArrayList<>();
            GameInput.Listener listener = (GameInput.Listener) Proxy.newProxyInstance(
                    getClass().getClassLoader(), new Class<?>[]{GameInput.Listener.class},
                    (proxy, method, args) -> {
                        // Calls without arguments log their name alone; calls with arguments
                        // append args[0], for example "onWheel 1".
                        events.add(method.getName() + (args == null ? "" : " " + args[0]));
                        return null;
                    });
            Set<Integer> held = new HashSet<>();
            Controller pad = (Controller) Proxy.newProxyInstance(getClass().getClassLoader(),
                    new Class<?>[]{Controller.class}, (proxy, method, args) -> switch (method.getName()) {
                        case "getButton" -> held.contains((Integer) args[0]);
                        case "isConnected" -> true;
                        case "getMapping" -> MAPPING;
                        case "getName" -> "stand-in pad";
                        case "getAxis" -> 0f;
                        default -> null;
                    });
            ControllerInput input = new ControllerInput(listener);
            PerspectiveCamera camera = new PerspectiveCamera();
            // The buttons are Y, R1, left-stick press and D-pad down; the expected list maps them
            // in order to onUse, onWheel 1, onToggleFly and onSelectSlot 1.
            for (int code : new int[]{MAPPING.buttonY, MAPPING.buttonR1, MAPPING.buttonLeftStick, MAPPING.buttonDpadDown}) {
                held.add(code);
                // For each button there is one press event, two samples while it is held and one
                // sample after release; only one listener call may come out of these four steps.
                input.buttonDown(pad, code);
                input.sampleHeld(camera);
                input.sampleHeld(camera);
                held.remove(code);
                input.sampleHeld(camera);
            }
            // One entry per button shows that neither the second held sample nor the release fired
            // again.
            assertEquals(List.of("onUse", "onWheel 1", "onToggleFly", "onSelectSlot 1"), events);
        } finally {
            app.exit();
        }
    }
}
