/*
 * Sets up the shared services (settings, session, API client, sound effects, server music, FPS
 * optimizer) once in create(), picks the first screen from the launch parameters, and then passes
 * every lifecycle callback to the single active screen. Screens change only through
 * switchScreen(), which disposes the old screen before showing and sizing the new one. On shutdown
 * the active screen is disposed first, then the services, and settings and session are saved last.
 */
package cloud.cyritro.mycraft;

import cloud.cyritro.mycraft.ai.AiOptimizer;
import cloud.cyritro.mycraft.audio.ServerMusic;
import cloud.cyritro.mycraft.audio.SfxSynth;
import cloud.cyritro.mycraft.net.ApiClient;
import cloud.cyritro.mycraft.net.Session;
import cloud.cyritro.mycraft.settings.GameSettings;
import cloud.cyritro.mycraft.settings.MobilePerformanceProfile;
import cloud.cyritro.mycraft.ui.GameScreen;
import cloud.cyritro.mycraft.ui.LoginScreen;
import cloud.cyritro.mycraft.ui.RegisterScreen;
import cloud.cyritro.mycraft.ui.StartScreen;

import com.badlogic.gdx.ApplicationAdapter;
import com.badlogic.gdx.Gdx;
import com.badlogic.gdx.Screen;

import java.util.function.Consumer;

public class Mycraft extends ApplicationAdapter {
  public ApiClient api;
  public Session session;
  public GameSettings settings;
  public SfxSynth sfx;
  public ServerMusic music;
  public AiOptimizer aiOptimizer;

  // Launch parameters set by the platform launcher before create();
  // a missing session id falls back to the login screen.
  public static volatile String launchServerUrl;
  public static volatile String launchSessionId;
  public static volatile int launchWorldId;
  // One-shot hook: run once by signalReady() and then cleared.
  public static volatile Runnable readyHook;

  /**
   * The hook is read and cleared before it runs, so it runs at most once. A hook that sets a new
   * readyHook while running keeps that new value.
   */
  public static void signalReady() {
    Runnable hook = readyHook;
    readyHook = null;
    if (hook != null) {
      hook.run();
    }
  }
  // Hooks registered by the platform launcher.
  public static volatile Consumer<Boolean> fullscreenHook;
  public static volatile Runnable openChatHook;

  private Screen current;

  @Override
  public void create() {
    // Settings are loaded and the mobile profile applied before any service is built, so SfxSynth,
    // ServerMusic and AiOptimizer all receive the adjusted settings.
    settings = GameSettings.load();
    MobilePerformanceProfile.applyIfNeeded(settings);
    session = Session.load();
    api = new ApiClient(session);
    sfx = new SfxSynth(settings);
    music = new ServerMusic(settings, api);
    aiOptimizer = new AiOptimizer(settings);

    // An empty launch value counts as absent, just like null, and the stored session keeps its own
    // base URL.
    if (launchServerUrl != null && !launchServerUrl.isEmpty()) {
      session.baseUrl = launchServerUrl;
    }
    // launchWorldId is still 0 here if the launcher never set it.
    if (launchSessionId != null && !launchSessionId.isEmpty()) {
      api.useSessionCookie(launchSessionId);
      // Already authenticated: skip the login screen and go straight to the start flow.
      switchScreen(new StartScreen(this, launchWorldId, true));
    } else {
      showLogin();
    }
  }

  /**
   * Travel to another world. Before the application has started, the world
   * simply becomes the launch target; otherwise the screen switch is posted
   * to the render thread.
   */
  public void requestTravel(int worldId) {
    // Gdx.app is null before the application starts, so there is no render thread to post to yet.
    if (Gdx.app == null) {
      launchWorldId = worldId;
    } else {
      // Posting the switch delays it until the render thread runs it, so the current screen is
      // never disposed from another thread or in the middle of its own render call.
      Gdx.app.postRunnable(() -> switchScreen(new StartScreen(this, worldId, false)));
    }
  }

  public void showStart() {
    switchScreen(new StartScreen(this, 0, false));
  }

  public void showLogin() {
    switchScreen(new LoginScreen(this));
  }

  public void showRegister() {
    switchScreen(new RegisterScreen(this));
  }

  public void showGame() {
    switchScreen(new GameScreen(this));
  }

  /**
   * The old screen is disposed before the new one is shown. resize() is called at once, so the new
   * screen has the window size before its first render().
   */
  private void switchScreen(Screen next) {
    if (current != null) {
      current.dispose();
    }
    current = next;
    current.show();
    current.resize(Gdx.graphics.getWidth(), Gdx.graphics.getHeight());
  }

  @Override
  public void render() {
    if (current != null) {
      current.render(Gdx.graphics.getDeltaTime());
    }
  }

  @Override
  public void resize(int width, int height) {
    if (current != null) {
      current.resize(width, height);
    }
  }

  @Override
  public void pause() {
    if (current != null) {
      current.pause();
    }
  }

  @Override
  public void resume() {
    if (current != null) {
      current.resume();
    }
  }

  @Override
  public void dispose() {
    // The screen is disposed before the services it may use. Settings and session are saved last,
    // so changes made during the session, such as optimizer adjustments, are written out.
    if (current != null) {
      current.dispose();
    }
    if (api != null) {
      api.close();
    }
    if (music != null) {
      music.dispose();
    }
    if (sfx != null) {
      sfx.dispose();
    }
    if (settings != null) {
      settings.save();
    }
    if (session != null) {
      session.save();
    }
  }
}
