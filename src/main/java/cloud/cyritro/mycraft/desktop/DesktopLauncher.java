/*
 * Starts the game in a desktop window. Optional arguments: SERVER_URL [SESSION_ID [WORLD_ID]],
 * copied into Mycraft's launch parameters before create().
 * LWJGL3's input cancels every text prompt, so the desktop input asks in a Swing dialog off the
 * render thread and posts the answer back to it, as the Android input does. Desktop OpenGL
 * ignores gl_PointSize until GL_VERTEX_PROGRAM_POINT_SIZE is on, so it is enabled before the
 * game's first frame (OpenGL ES always honours it). Swing draws without X RENDER here: beside
 * GLFW, a RENDER error left by a closed dialog would end the whole process.
 */
package cloud.cyritro.mycraft.desktop;

import cloud.cyritro.mycraft.Mycraft;

import com.badlogic.gdx.Gdx;
import com.badlogic.gdx.backends.lwjgl3.DefaultLwjgl3Input;
import com.badlogic.gdx.backends.lwjgl3.Lwjgl3Application;
import com.badlogic.gdx.backends.lwjgl3.Lwjgl3ApplicationConfiguration;
import com.badlogic.gdx.backends.lwjgl3.Lwjgl3Input;
import com.badlogic.gdx.backends.lwjgl3.Lwjgl3Window;
import com.badlogic.gdx.graphics.GL20;

import javax.swing.JOptionPane;

public final class DesktopLauncher {
    private DesktopLauncher() {}

    public static void main(String[] args) {
        if (args.length > 0) Mycraft.launchServerUrl = args[0];
        if (args.length > 1) Mycraft.launchSessionId = args[1];
        if (args.length > 2) Mycraft.launchWorldId = Integer.parseInt(args[2]);
        System.setProperty("sun.java2d.xrender", "false");
        Lwjgl3ApplicationConfiguration config = new Lwjgl3ApplicationConfiguration();
        config.setTitle("CloudLife");
        config.setWindowedMode(1280, 720);
        new Lwjgl3Application(new Mycraft() {
            @Override public void create() {
                Gdx.gl.glEnable(GL20.GL_VERTEX_PROGRAM_POINT_SIZE);
                super.create();
            }
        }, config) {
            @Override public Lwjgl3Input createInput(Lwjgl3Window window) {
                return new DefaultLwjgl3Input(window) {
                    @Override public void getTextInput(TextInputListener listener, String title, String text,
                                                       String hint, OnscreenKeyboardType type) {
                        new Thread(() -> {
                            Object answer = JOptionPane.showInputDialog(null, title, title,
                                    JOptionPane.QUESTION_MESSAGE, null, null, text);
                            Gdx.app.postRunnable(() -> {
                                if (answer == null) listener.canceled();
                                else listener.input(answer.toString());
                            });
                        }, "text-input").start();
                    }
                };
            }
        };
    }
}
