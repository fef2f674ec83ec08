/**
 * What a player does to the running game, for the tests: keys pressed on the canvas, frames
 * waited for, and a wait for a state the game should reach.
 */
import java.io.ByteArrayInputStream;
import java.io.InputStream;
import java.lang.reflect.Field;
import java.lang.reflect.Method;

import javax.microedition.lcdui.Display;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

import org.microemu.app.util.MIDletResourceLoader;

abstract class Game {
  static final int UP = -1, DOWN = -2, LEFT = -3, RIGHT = -4, FIRE = -5, SOFT_L = -6, SOFT_R = -7;

  interface Condition {
    boolean holds();
  }

  /** Waits until the condition holds, or fails after a minute of frames (the start takes a while). */
  static void until(String what, Condition condition) {
    long end = System.currentTimeMillis() + 60000;
    while (!condition.holds()) {
      if (System.currentTimeMillis() > end) {
        throw new AssertionError("never reached: " + what);
      }
      frames(1);
    }
  }

  /** What the phone's screen shows, as the frames below paint it. */
  static final Image screen = Image.createImage(240, 320);

  /** Lets the game's own thread run frames, and paints each onto the screen as a display would. */
  static void frames(int count) {
    for (int i = 0; i < count; i++) {
      try {
        Thread.sleep(50L);
      } catch (InterruptedException e) {
        throw new RuntimeException(e);
      }
      paint(screen.getGraphics());
    }
  }

  /**
   * Paints the canvas with g and waits for it. The headless display paints the canvas too, on its
   * event thread, so the paint is queued there: two paints at once would build GameLevel's draw
   * lists at the same time.
   */
  static void paint(final Graphics g) {
    final boolean[] painted = {false};
    Display.getDisplay(BoxALMidlet.midletInstance).callSerially(new Runnable() {
      public void run() {
        MainCanvas.instance.paint(g);
        synchronized (painted) {
          painted[0] = true;
          painted.notify();
        }
      }
    });
    synchronized (painted) {
      try {
        if (!painted[0]) {
          painted.wait(1000L);
        }
      } catch (InterruptedException e) {
        throw new RuntimeException(e);
      }
    }
  }

  /** Presses and releases a key, each held for a few frames so the game's frame loop sees it. */
  static void press(int keyCode) {
    MainCanvas.instance.keyPressed(keyCode);
    frames(3);
    MainCanvas.instance.keyReleased(keyCode);
    frames(3);
  }

  /** A static field of the game that its class keeps private, as the tests read it. */
  static Object read(Class<?> owner, String name) {
    try {
      Field field = owner.getDeclaredField(name);
      field.setAccessible(true);
      return field.get(null);
    } catch (ReflectiveOperationException e) {
      throw new AssertionError(e);
    }
  }

  static int readInt(Class<?> owner, String name) {
    return ((Number) read(owner, name)).intValue();
  }

  /** Sets a static field of the game that its class keeps private. */
  static void write(Class<?> owner, String name, Object value) {
    try {
      Field field = owner.getDeclaredField(name);
      field.setAccessible(true);
      field.set(null, value);
    } catch (ReflectiveOperationException e) {
      throw new AssertionError(e);
    }
  }

  /** Waits for the start to end on the main menu. */
  static void mainMenu() {
    until("the main menu", new Condition() {
      public boolean holds() {
        return GameEngine.state == 2 && readInt(GameEngine.class, "phase") == 7 && MenuScreen.currentScreen == 0;
      }
    });
  }

  /** The colour (0xRRGGBB) the last frame left at x, y of the screen. */
  static int pixel(int x, int y) {
    int[] rgb = new int[1];
    screen.getRGB(rgb, 0, 1, x, y, 1, 1);
    return rgb[0] & 0xFFFFFF;
  }

  /**
   * Runs BoxALMidlet's own reader of /boxal.inf on the given file text (null: no such file), and
   * returns what the reader returns.
   */
  static boolean readSettings(final String text) {
    final ClassLoader loader = MIDletResourceLoader.classLoader;
    MIDletResourceLoader.classLoader = new ClassLoader(loader) {
      public InputStream getResourceAsStream(String name) {
        if (!name.equals("boxal.inf")) {
          return super.getResourceAsStream(name);
        }
        return text == null ? null : new ByteArrayInputStream(text.getBytes());
      }
    };
    try {
      Method reader = BoxALMidlet.class.getDeclaredMethod("loadSettingsFile");
      reader.setAccessible(true);
      return ((Boolean) reader.invoke(null)).booleanValue();
    } catch (ReflectiveOperationException e) {
      throw new AssertionError(e);
    } finally {
      MIDletResourceLoader.classLoader = loader;
    }
  }
}
