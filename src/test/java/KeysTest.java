/*
 * Runs inside the game through InGame, in name order, so each test starts where the one before
 * left the game: test a waits for the main menu and ends back on it, and test d reads the main
 * menu's selection. Keys are fed straight to MainCanvas, as key codes or as digit characters, and
 * read back from the private fields of GameEngine and MenuScreen.
 */
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import org.junit.FixMethodOrder;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.junit.runners.MethodSorters;

/** The digit keys as arrows and fire, and the key state the frames see (MainCanvas, GameEngine). */
@RunWith(InGame.class)
@FixMethodOrder(MethodSorters.NAME_ASCENDING)
public class KeysTest {

  private static int directions() {
    // Only the four direction bits of the mask are kept; test b shows right as 0x2 and down as
    // 0x8.
    return Game.readInt(GameEngine.class, "keyMask") & 0xF;
  }

  private static int menu(String name) {
    return Game.readInt(MenuScreen.class, name);
  }

  @Test
  public void aTheDetectedLayoutMakes6And4And8And2TheArrowsAnd5Fire() {
    Game.mainMenu();
    assertEquals("MicroEmulator gives layout 1", 1, MainCanvas.layoutIndex);
    Game.press('6');
    assertEquals(1, menu("selectedIndex"));
    Game.press('4');
    assertEquals(0, menu("selectedIndex"));
    Game.press('6');
    Game.press('6');
    // From index 0, the two presses select item 2, and 5 fires it to open screen 4.
    Game.press('5'); // help
    assertEquals(4, MenuScreen.currentScreen);
    Game.press('8');
    assertEquals(1, menu("selectedIndex"));
    Game.press('2');
    assertEquals(0, menu("selectedIndex"));
    Game.press(Game.SOFT_R);
    assertEquals(0, MenuScreen.currentScreen);
  }

  @Test
  public void bOppositeDirectionsClearEachOther() {
    MainCanvas.instance.keyPressed(Game.LEFT);
    MainCanvas.instance.keyPressed(Game.RIGHT);
    assertEquals("right only", 0x2, directions());
    MainCanvas.instance.keyReleased(Game.RIGHT);
    // Left is still held, yet its bit does not come back once right is released.
    assertEquals("left stays cleared", 0, directions());
    MainCanvas.instance.keyReleased(Game.LEFT);
    MainCanvas.instance.keyPressed(Game.UP);
    MainCanvas.instance.keyPressed(Game.DOWN);
    assertEquals("down only", 0x8, directions());
    MainCanvas.instance.keyReleased(Game.DOWN);
    MainCanvas.instance.keyReleased(Game.UP);
    Game.frames(2);
  }

  private static boolean doubleTapAfterAGapOf(int frames) {
    Game.press('1');
    Game.frames(frames);
    MainCanvas.instance.keyPressed('1');
    Game.frames(2);
    // Bit 24 is read while the second press is still held.
    boolean doubleTap = (GameEngine.keysNow & 1 << 24) != 0;
    MainCanvas.instance.keyReleased('1');
    Game.frames(2);
    return doubleTap;
  }

  @Test
  public void cTheSameKeyTwiceInsideTheWindowIsADoubleTap() {
    BoxALMidlet.doubleTapDelay = 3000;
    assertTrue(doubleTapAfterAGapOf(0));
    // The gap is press's 3 trailing frames plus 12, about 750 ms of sleeps, which is past the 400
    // ms that -999 leaves in force.
    BoxALMidlet.doubleTapDelay = -999;
    assertTrue("the default window is 400 ms", !doubleTapAfterAGapOf(12));
  }

  @Test
  public void dLatchedKeysKeepAPressShorterThanAFrame() {
    int index = menu("selectedIndex");
    BoxALMidlet.latchKeys = false;
    MainCanvas.instance.keyPressed(Game.RIGHT);
    MainCanvas.instance.keyReleased(Game.RIGHT);
    Game.frames(4);
    assertEquals("lost between frames", index, menu("selectedIndex"));
    BoxALMidlet.latchKeys = true;
    MainCanvas.instance.keyPressed(Game.RIGHT);
    MainCanvas.instance.keyReleased(Game.RIGHT);
    Game.frames(4);
    // The main menu has four items, so a right press on the last one wraps to 0.
    assertEquals("latched for the next frame", (index + 1) % 4, menu("selectedIndex"));
  }
}
