/*
 * Starts the game in a desktop window. Optional arguments: SERVER_URL [SESSION_ID [WORLD_ID]],
 * copied into Mycraft's launch parameters before create().
 */
package cloud.cyritro.mycraft.desktop;

import cloud.cyritro.mycraft.Mycraft;

import com.badlogic.gdx.backends.lwjgl3.Lwjgl3Application;
import com.badlogic.gdx.backends.lwjgl3.Lwjgl3ApplicationConfiguration;

public final class DesktopLauncher {
    private DesktopLauncher() {}

    public static void main(String[] args) {
        if (args.length > 0) Mycraft.launchServerUrl = args[0];
        if (args.length > 1) Mycraft.launchSessionId = args[1];
        if (args.length > 2) Mycraft.launchWorldId = Integer.parseInt(args[2]);
        Lwjgl3ApplicationConfiguration config = new Lwjgl3ApplicationConfiguration();
        config.setTitle("CloudLife");
        config.setWindowedMode(1280, 720);
        new Lwjgl3Application(new Mycraft(), config);
    }
}
