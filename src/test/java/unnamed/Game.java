/*
 * Boots the MIDlet inside MicroEmulator's headless runner and gives tests a player's view of it.
 * Key presses go straight to GameScreen's handlers, waits poll the game's own state, and private
 * fields are read through reflection. Every wait polls every 20 ms and fails with an
 * AssertionError carrying state() when its time runs out. The record stores live as files under
 * one temporary home kept for the whole run, so a restart finds the saves of the game before.
 */
package unnamed;

import engine.GameMIDlet;

import java.io.File;
import java.lang.reflect.Field;
import java.nio.file.Files;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Display;
import javax.microedition.lcdui.Displayable;

import org.microemu.MIDletBridge;
import org.microemu.app.Headless;

/**
 * Runs the real MIDlet in MicroEmulator's headless device, with record stores in files under a
 * home folder of the test's own, and presses keys on its GameScreen as a player does.
 */
public final class Game {
  public static GameMIDlet midlet;
  public static GameScreen screen;
  private static File home;

  public interface Condition {
    boolean holds() throws Exception;
  }

  /** Starts the game; a second call after exit() restarts it on the same record stores. */
  public static GameScreen start() throws Exception {
    if (home == null) {
      // user.home is set only once, so every start in this JVM uses the same folder and its record
      // store files.
      home = Files.createTempDirectory("game-home").toFile();
      System.setProperty("user.home", home.getPath());
    }
    Headless.main(new String[] {"--rms", "file", "--appclassloader", "system", "--propertiesjad", "app.jad",
        "engine.GameMIDlet"});
    // The MIDlet of an earlier run is kept, so the wait ends only on a new instance whose current
    // screen is a GameScreen that already has a scene.
    final GameMIDlet before = midlet;
    waitFor(() -> {
      Object m = MIDletBridge.getCurrentMIDlet();
      if (m == before || !(m instanceof GameMIDlet)) {
        return false;
      }
      Displayable d = Display.getDisplay((GameMIDlet) m).getCurrent();
      return d instanceof GameScreen && manager((GameScreen) d) != null;
    });
    midlet = (GameMIDlet) MIDletBridge.getCurrentMIDlet();
    screen = (GameScreen) Display.getDisplay(midlet).getCurrent();
    return screen;
  }

  static GameManager manager(GameScreen s) throws Exception {
    // Reads the private scene field directly; it is null until the game has set its first scene.
    Field f = GameScreen.class.getDeclaredField("scene");
    f.setAccessible(true);
    return (GameManager) f.get(s);
  }

  public static GameManager manager() throws Exception {
    return manager(screen);
  }

  /** The player's hero on the map. */
  public static MapObject hero() throws Exception {
    return manager().worldScene.findSpriteById(0);
  }

  public static void waitFor(Condition c) throws Exception {
    waitFor(c, 15000);
  }

  public static void waitFor(Condition c, long ms) throws Exception {
    long end = System.currentTimeMillis() + ms;
    while (!c.holds()) {
      if (System.currentTimeMillis() > end) {
        throw new AssertionError("timed out waiting: " + state());
      }
      Thread.sleep(20);
    }
  }

  /** Presses and releases a game action (Canvas.UP, FIRE, ...) or a soft key (-6, -7). */
  public static void press(int action) throws Exception {
    hold(action, 120);
  }

  public static void hold(int action, long ms) throws Exception {
    // Negative values pass through as raw soft key codes, and game actions are turned into the
    // device's key code.
    int code = action < 0 ? action : screen.getKeyCode(action);
    screen.keyPressed(code);
    // Holding for 120 ms and pausing 80 ms after the release lets the press span several game
    // frames.
    Thread.sleep(ms);
    screen.keyReleased(code);
    Thread.sleep(80);
  }

  public static void sleep(long ms) throws Exception {
    Thread.sleep(ms);
  }

  /** Waits for the title menu, then starts a new story as a player does. */
  public static void newGame() throws Exception {
    if (screen == null) {
      start();
    }
    titleMenu();
    press(Canvas.FIRE);
    // The story has started once the map scene shows with the hero sprite and nothing holds the
    // game.
    waitFor(() -> manager().currentSceneIndex == 4 && hero() != null && idle());
  }

  /** Waits for the title's wait image and presses a key to show the menu. */
  public static void titleMenu() throws Exception {
    waitFor(() -> manager() != null && manager().currentSceneIndex == 0 && manager().scenes[0].state == 1);
    // The pauses keep this press apart from the wait before it and from the press after it.
    sleep(300);
    press(Canvas.FIRE);
    sleep(200);
  }

  /** Runs script commands as an event would ("cmd arg;cmd arg;"), between two frames. */
  public static void run(String commands) throws Exception {
    GameManager m = manager();
    synchronized (m) {
      // The string is split on ';' into commands and on ' ' into arguments, and the manager's lock
      // is held while they are queued.
      m.queueCommands(GraphicsUtil.tokenize(commands, ';', ' '), false);
    }
  }

  /** Waits until no script, dialog or transition holds the game. */
  public static void settle() throws Exception {
    waitFor(Game::idle);
    sleep(150);
  }

  /** Waits for the open dialog to finish typing its page. */
  public static void typed() throws Exception {
    Field typing = TextBox.class.getDeclaredField("typing");
    typing.setAccessible(true);
    // The page is done once the box is open and its typing flag is false.
    waitFor(() -> !manager().dialogBox.isIdle() && !typing.getBoolean(manager().dialogBox));
  }

  /** Reads the open dialog to its end, a page at a time; the dialog after it stays open. */
  public static void readDialog() throws Exception {
    Field text = TextBox.class.getDeclaredField("text");
    text.setAccessible(true);
    TextBox box = manager().dialogBox;
    Object shown = text.get(box);
    // The text object is compared by reference, so the loop ends when the box closes or another
    // dialog's text replaces it.
    while (!box.isIdle() && text.get(box) == shown) {
      typed();
      press(Canvas.FIRE);
      sleep(100);
    }
  }

  static String state() {
    try {
      GameManager m = manager();
      MapObject h = hero();
      return "scene=" + m.currentSceneIndex + " blocking=" + m.blockingCount + " busy=" + m.busyLevel
          + " dialog=" + (m.dialogBox.isIdle() ? "-" : field(m.dialogBox, "text")) + " delay=" + m.delayTicks + " effect=" + m.effectLayer.active
          + (h == null ? "" : " hero=" + h.homeX + "," + h.homeY + " cell=" + h.cellX + "," + h.cellY
          + " worldEnabled=" + m.worldScene.enabled + " dirty=" + h.dirty + " action=" + h.actionPending + " update=" + h.needsUpdate + " step=" + h.step + " moving=" + h.stepping + " busyFlag=" + field(m, "busyFlag"));
    } catch (Exception e) {
      // Any failure, such as no manager or hero yet, becomes the message itself, so a timeout
      // still reports.
      return e.toString();
    }
  }

  static Object field(Object o, String name) throws Exception {
    // A Class argument reads a static field of that class. Only fields declared on the exact class
    // are found, not inherited ones.
    Field f = (o instanceof Class ? (Class<?>) o : o.getClass()).getDeclaredField(name);
    f.setAccessible(true);
    return f.get(o);
  }

  static boolean idle() throws Exception {
    GameManager m = manager();
    // The game is idle when nothing counts as blocking, the dialog is closed, no delay runs and no
    // script command waits in the queue.
    return m.blockingCount == 0 && m.dialogBox.isIdle() && m.delayTicks == 0
        && ((ObjectQueue) field(m, "scriptQueue")).count == 0;
  }
}
