/*
 * Checks /boxal.inf keys by their effects on play. Each test appends key lines to the shipped
 * text, reads them in with Game.readSettings, then watches pauseState, screen pixels or the screen
 * size. Each test ends by reading SHIPPED alone, so the next test in name order starts from the
 * shipped values. pauseState is 1 while paused, and resume presses a key to set it back to 0.
 */
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import java.io.IOException;
import java.io.InputStream;

import javax.microedition.lcdui.Display;
import javax.microedition.lcdui.Form;
import javax.microedition.lcdui.Image;

import org.junit.FixMethodOrder;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.junit.runners.MethodSorters;

/** Job 3: /boxal.inf keys that change what the game does, each read in by the game's own reader. */
@RunWith(InGame.class)
@FixMethodOrder(MethodSorters.NAME_ASCENDING)
public class SettingsKeysTest {
  /** The shipped /boxal.inf up to its last '\n' (the reader drops a last line without one). */
  static final String SHIPPED = shipped();

  static String shipped() {
    try {
      // The resource is copied one byte per char and cut just after its last '\n'. A text with no
      // newline gives lastIndexOf -1, so the cut keeps nothing.
      InputStream in = SettingsKeysTest.class.getResourceAsStream("/boxal.inf");
      StringBuffer text = new StringBuffer();
      for (int ch; (ch = in.read()) != -1;) {
        text.append((char) ch);
      }
      in.close();
      return text.substring(0, text.toString().lastIndexOf('\n') + 1);
    } catch (IOException e) {
      // A static initializer cannot throw a checked exception, so the IOException is wrapped in an
      // error.
      throw new AssertionError(e);
    }
  }

  static int pauseState() {
    return Game.readInt(GameEngine.class, "pauseState");
  }

  static void awaitPause() {
    Game.until("the pause", new Game.Condition() {
      public boolean holds() {
        return pauseState() == 1;
      }
    });
  }

  /** Any key ends the white paused screen. */
  static void resume() {
    Game.press('1');
    assertEquals(0, pauseState());
  }

  @Test
  public void aJob3Key131ShowsTheOrientationNoticeAndPausesUntilTheScreenTurnsBack() {
    Game.mainMenu();
    // Key 131 with the value that does not match this portrait screen must pause the game and draw
    // the notice.
    assertTrue(Game.readSettings(SHIPPED + "131,2\n")); // portrait is the wrong way here
    Game.frames(2);
    assertEquals(1, pauseState());
    assertEquals("black notice", 0, Game.pixel(200, 10));
    boolean text = false;
    // Scans x from 4 to 99 along row 126 for a white pixel belonging to the notice text.
    for (int x = 4; x < 100; x++) {
      text |= Game.pixel(x, 126) == 0xFFFFFF; // "Please Reorientate Handset Screen"
    }
    assertTrue(text);
    assertTrue(Game.readSettings(SHIPPED + "131,1\n")); // portrait is right
    Game.frames(2);
    // Once the value matches, the notice gives way to the white paused screen, but the game stays
    // paused until a key is pressed.
    assertEquals("white paused screen", 0xFFFFFF, Game.pixel(200, 10));
    resume();
    assertTrue(Game.readSettings(SHIPPED));
  }

  @Test
  public void bKey41sTableTurnsTheArrowKeysRound() {
    // These fields have no colon, so each row's second code is -9991: per the key 41 rules.
    // Placing the codes in these rows changes which menu item RIGHT reaches: 3 here, and 0 once
    // the shipped layout is loaded again.
    int[] codes = {-6, -7, -5, -1, -2, -4, -3, 49, 50, 51, 52, 53, 54, 55, 56, 57, 42, 48, 35};
    StringBuffer line = new StringBuffer("41");
    for (int i = 0; i < codes.length; i++) {
      line.append(',').append(codes[i]);
    }
    assertTrue(Game.readSettings(SHIPPED + line + "\n"));
    MainCanvas.loadLayout();
    Game.press(Game.RIGHT);
    assertEquals(3, Game.readInt(MenuScreen.class, "selectedIndex"));
    assertTrue(Game.readSettings(SHIPPED));
    MainCanvas.loadLayout();
    Game.press(Game.RIGHT);
    assertEquals(0, Game.readInt(MenuScreen.class, "selectedIndex"));
  }

  @Test
  public void cKeys11And13And14ChooseWhatPauses() throws InterruptedException {
    Display display = Display.getDisplay(BoxALMidlet.midletInstance);
    // Key 11 with 300 lets a gap of more than 300 ms between paints pause the game, while hiding
    // the canvas alone does not.
    assertTrue(Game.readSettings(SHIPPED + "11,300\n"));
    Game.frames(2);
    display.setCurrent(new Form("away"));
    Game.frames(5);
    display.setCurrent(MainCanvas.instance);
    Game.frames(2);
    assertEquals("11: hiding does not pause", 0, pauseState());
    // The runnable blocks the display thread for 500 ms, and the test waits 700 ms, so a gap of
    // more than 300 ms between paints has surely passed.
    display.callSerially(new Runnable() { // the display stalls, so half a second goes by unpainted
      public void run() {
        try {
          Thread.sleep(500);
        } catch (InterruptedException e) {
        }
      }
    });
    Thread.sleep(700);
    assertEquals("11: a gap between paints does", 1, pauseState());
    resume();

    assertTrue(Game.readSettings(SHIPPED));
    // Without key 13, pauseApp leaves the game running.
    BoxALMidlet.midletInstance.pauseApp();
    Game.frames(2);
    assertEquals("pauseApp does not pause", 0, pauseState());
    assertTrue(Game.readSettings(SHIPPED + "13,\n"));
    BoxALMidlet.midletInstance.pauseApp();
    assertEquals("13: pauseApp does", 1, pauseState());
    // startApp is called before the key press that ends the pause.
    BoxALMidlet.midletInstance.startApp();
    resume();

    // Key 14 makes a hidden canvas pause the game. The pause shows up on a later frame, so the
    // test waits for it rather than checking once.
    assertTrue(Game.readSettings(SHIPPED + "11,100000\n14,\n")); // hideNotify off, isShown checked
    Game.frames(2);
    display.setCurrent(new Form("away"));
    awaitPause();
    display.setCurrent(MainCanvas.instance);
    resume();
    assertTrue(Game.readSettings(SHIPPED));
  }

  /** A paint taken as the first one, on the display's thread where its paints run. */
  static void firstPaint(final Image on) {
    Display.getDisplay(BoxALMidlet.midletInstance).callSerially(new Runnable() {
      public void run() {
        // Setting needsInit makes this paint act as the first one, where key 23 takes its size
        // from the Graphics target.
        Game.write(MainCanvas.class, "needsInit", Boolean.TRUE);
        MainCanvas.instance.paint(on.getGraphics());
      }
    });
    // One frame lets the queued runnable run before the caller checks the size.
    Game.frames(1);
  }

  @Test
  public void dKey23TakesTheScreenSizeFromTheFirstPaint() {
    Image small = Image.createImage(176, 208);
    firstPaint(small);
    // Without key 23 the width stays 240 even though the paint went to a 176 by 208 image.
    assertEquals("without 23", 240, GameServices.gameScreenWidth);
    assertTrue(Game.readSettings(SHIPPED + "23,\n"));
    firstPaint(small);
    assertEquals(176, GameServices.gameScreenWidth);
    assertEquals(208, GameServices.gameScreenHeight);
    // Painting on the emulator's own screen then gives its height of 320.
    firstPaint(Game.screen);
    assertEquals(320, GameServices.gameScreenHeight);
    assertTrue(Game.readSettings(SHIPPED));
  }
}
