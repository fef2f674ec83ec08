import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import org.junit.FixMethodOrder;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.junit.runners.MethodSorters;

/** Key codes to game actions, and the key state the frames see (GameScreen2, GameCanvas2). */
@RunWith(InGame.class)
@FixMethodOrder(MethodSorters.NAME_ASCENDING)
public class KeysTest {

  private static int directions() {
    return Game.readInt(GameCanvas2.class, "keyMask") & 0xF;
  }

  @Test
  public void aTheDetectedLayoutKeepsTheStandardCodesAndGameActionMapsThem() {
    Game.mainMenu();
    assertEquals("MicroEmulator gives layout 1", 1, GameScreen2.layoutIndex);
    for (int code = -7; code <= -1; code++) {
      assertEquals(code, GameServices.mapKeyCode(code));
    }
    int[][] actions = {{-6, 3}, {-7, 4}, {-5, 8}, {'5', 8}, {-1, 1}, {'2', 1}, {-3, 2}, {'4', 2},
        {-4, 5}, {'6', 5}, {-2, 6}, {'8', 6}, {'*', 11}, {'#', 12}, {'1', 0}};
    for (int i = 0; i < actions.length; i++) {
      assertEquals("code " + actions[i][0], actions[i][1], GameServices.gameAction(actions[i][0]));
    }
  }

  @Test
  public void bOppositeDirectionsClearEachOther() {
    GameScreen2.instance.keyPressed(Game.LEFT);
    GameScreen2.instance.keyPressed(Game.RIGHT);
    assertEquals("right only", 0x2, directions());
    GameScreen2.instance.keyReleased(Game.RIGHT);
    assertEquals("left stays cleared", 0, directions());
    GameScreen2.instance.keyReleased(Game.LEFT);
    GameScreen2.instance.keyPressed(Game.UP);
    GameScreen2.instance.keyPressed(Game.DOWN);
    assertEquals("down only", 0x8, directions());
    GameScreen2.instance.keyReleased(Game.DOWN);
    GameScreen2.instance.keyReleased(Game.UP);
    Game.frames(2);
  }

  private static boolean doubleTapAfterAGapOf(int frames) {
    Game.press('1');
    Game.frames(frames);
    GameScreen2.instance.keyPressed('1');
    Game.frames(2);
    boolean doubleTap = (GameCanvas2.keysNow & 1 << 24) != 0;
    GameScreen2.instance.keyReleased('1');
    Game.frames(2);
    return doubleTap;
  }

  @Test
  public void cTheSameKeyTwiceInsideTheWindowIsADoubleTap() {
    BoxALMidlet.doubleTapDelay = 3000;
    assertTrue(doubleTapAfterAGapOf(0));
    BoxALMidlet.doubleTapDelay = -999;
    assertTrue("the default window is 400 ms", !doubleTapAfterAGapOf(12));
  }

  @Test
  public void dLatchedKeysKeepAPressShorterThanAFrame() {
    int index = Game.readInt(MenuScreen.class, "selectedIndex");
    BoxALMidlet.latchKeys = false;
    GameScreen2.instance.keyPressed(Game.RIGHT);
    GameScreen2.instance.keyReleased(Game.RIGHT);
    Game.frames(4);
    assertEquals("lost between frames", index, Game.readInt(MenuScreen.class, "selectedIndex"));
    BoxALMidlet.latchKeys = true;
    GameScreen2.instance.keyPressed(Game.RIGHT);
    GameScreen2.instance.keyReleased(Game.RIGHT);
    Game.frames(4);
    assertEquals("latched for the next frame", (index + 1) % 4, Game.readInt(MenuScreen.class, "selectedIndex"));
  }
}
