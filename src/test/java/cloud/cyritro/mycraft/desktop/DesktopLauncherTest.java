/*
 * Starts the desktop game in this process and drives it through Mycraft.readyHook, a callback set
 * before launch, so the checks run inside the live game with its GL context and input. One test
 * reads a GL enable flag inside the hook and exits. The other answers two chained text prompts
 * from a separate thread: it finds the showing Swing dialog, edits its text field and clicks a
 * button. Both tests rely on DesktopLauncher.main returning only after the hook calls
 * Gdx.app.exit().
 */
package cloud.cyritro.mycraft.desktop;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import cloud.cyritro.mycraft.Mycraft;

import com.badlogic.gdx.Gdx;
import com.badlogic.gdx.Input;
import com.badlogic.gdx.graphics.GL20;

import org.junit.Test;

import java.awt.Component;
import java.awt.Container;
import java.awt.EventQueue;
import java.awt.Window;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.atomic.AtomicBoolean;

import javax.swing.JButton;
import javax.swing.JDialog;
import javax.swing.JTextField;

public class DesktopLauncherTest {
    @Test
    public void desktopStartReachesTheLoginScreensFirstFrameWithPointSizesOn() {
        // The flag is set inside the hook but asserted after main returns, so it is held in an
        // AtomicBoolean to be visible across threads.
        AtomicBoolean ready = new AtomicBoolean();
        Mycraft.readyHook = () -> {
            ready.set(Gdx.gl.glIsEnabled(GL20.GL_VERTEX_PROGRAM_POINT_SIZE));
            Gdx.app.exit();
        };
        // With no arguments the test expects the game to start at its login screen.
        DesktopLauncher.main(new String[0]);
        assertTrue(ready.get());
    }

    /** A prompt opens a dialog; OK hands its text, Cancel a cancel, back on the render thread. */
    @Test
    public void textPromptsAreAnsweredInADialog() throws Exception {
        List<String> got = new ArrayList<>();
        Mycraft.readyHook = () -> {
            // The hook's thread is kept so each answer can be checked to arrive on it; an answer
            // from any other thread gets " off-thread" appended, and the final list comparison
            // then fails.
            Thread render = Thread.currentThread();
            Gdx.input.getTextInput(new Input.TextInputListener() {
                @Override public void input(String text) {
                    got.add(text + (Thread.currentThread() == render ? "" : " off-thread"));
                    // The second prompt opens only after the first is answered, so the answerer's
                    // second dialog search finds this Password dialog and not the World ID one.
                    Gdx.input.getTextInput(new Input.TextInputListener() {
                        @Override public void input(String text) { got.add(text); Gdx.app.exit(); }
                        @Override public void canceled() { got.add("canceled"); Gdx.app.exit(); }
                    }, "Password", "", "");
                }
                @Override public void canceled() { got.add("canceled"); Gdx.app.exit(); }
            }, "World ID", "1", "");
        };
        // Runs beside main, which blocks. The first answer appends "3" to the pre-filled "1" and
        // presses button 0, giving "13". The second presses button 1 with the text unchanged,
        // giving "canceled".
        Thread answerer = new Thread(() -> {
            try {
                answer("3", 0);
                answer(null, 1);
            } catch (Exception e) {
                throw new RuntimeException(e);
            }
        });
        answerer.start();
        DesktopLauncher.main(new String[0]);
        // Joined so both clicks have finished before the list is compared.
        answerer.join();
        assertEquals(List.of("13", "canceled"), got);
    }

    /** Waits for the prompt's dialog, appends text to the pre-filled field and presses a button. */
    private static void answer(String append, int button) throws Exception {
        JDialog dialog = null;
        // Polls every 100 ms for at most 100 tries (about 10 s); on timeout it returns without
        // clicking anything.
        for (int tries = 0; dialog == null; tries++) {
            if (tries == 100) return;
            Thread.sleep(100);
            // If several dialogs are showing, the last one listed wins.
            for (Window w : Window.getWindows()) if (w instanceof JDialog && w.isShowing()) dialog = (JDialog) w;
        }
        List<Component> parts = new ArrayList<>();
        // Components are gathered depth-first, so buttons keep their layout-tree order, which is
        // what the button index counts.
        collect(dialog.getContentPane(), parts);
        // Swing components are touched only on the event dispatch thread; invokeAndWait also makes
        // the click finish before the wait below.
        EventQueue.invokeAndWait(() -> {
            List<JButton> buttons = new ArrayList<>();
            for (Component c : parts) {
                // A null append leaves the field as it is, as for the Cancel answer.
                if (c instanceof JTextField && append != null) ((JTextField) c).setText(((JTextField) c).getText() + append);
                if (c instanceof JButton) buttons.add((JButton) c);
            }
            buttons.get(button).doClick();
        });
        while (dialog.isShowing()) Thread.sleep(50);
    }

    /**
     * Recursive walk that adds every descendant, each parent before its children.
     */
    private static void collect(Container c, List<Component> out) {
        for (Component child : c.getComponents()) {
            out.add(child);
            if (child instanceof Container) collect((Container) child, out);
        }
    }
}
