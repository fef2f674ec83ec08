import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import javax.microedition.lcdui.Display;
import javax.microedition.lcdui.Form;

import org.junit.FixMethodOrder;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.junit.runners.MethodSorters;

/** Job 22, the in-game menu, and the pause bookkeeping it and a hidden canvas rest on. */
@RunWith(InGame.class)
@FixMethodOrder(MethodSorters.NAME_ASCENDING)
public class PauseMenuTest {

  static int twonkX() {
    return Play.entity(Play.find(11))[4];
  }

  /** R in play opens the menu; DOWN moves to the row, F chooses it. */
  static void choose(int row) {
    if (GameCanvas2.state == 5) {
      Game.press(Game.SOFT_R);
    }
    for (int i = 0; i < row; i++) {
      Game.press(Game.DOWN);
    }
    Game.press(Game.FIRE);
  }

  @Test
  public void aJob22RShowsTheMenuWhoseRowsResumeRestartLeaveHelpAndQuit() {
    Game.mainMenu();
    Play.start(1, 0);
    Game.press(Game.SOFT_R);
    assertEquals(6, GameCanvas2.state);
    assertEquals(1, MenuScreen.currentScreen);
    assertEquals(5, MenuScreen.itemCount);
    assertEquals("the menu's panel", 0x55A8FF, Game.pixel(5, 100));
    choose(0); // 继续游戏
    assertEquals(5, GameCanvas2.state);
    int x = twonkX();
    Game.frames(20);
    int walked = twonkX();
    assertTrue("play goes on", walked > x);
    choose(1); // 重置
    assertEquals(5, GameCanvas2.state);
    assertTrue("the level starts again", twonkX() < walked);

    choose(2); // 返回岛屿 asks first; R goes back to the menu, L to level select
    assertEquals(20, MenuScreen.currentScreen);
    Game.press(Game.SOFT_R);
    assertEquals(1, MenuScreen.currentScreen);
    assertEquals(2, Game.readInt(MenuScreen.class, "selectedIndex"));
    Game.press(Game.FIRE);
    Game.press(Game.SOFT_L);
    assertEquals(3, GameCanvas2.state);

    Play.start(1, 0);
    choose(3); // 游戏帮助
    assertEquals(4, MenuScreen.currentScreen);
    Game.press(Game.SOFT_R);
    assertEquals(1, MenuScreen.currentScreen);
    Game.press(Game.DOWN);
    Game.press(Game.FIRE); // 退出游戏 asks first; L goes to the main menu
    assertEquals(3, MenuScreen.currentScreen);
    assertEquals(6, GameCanvas2.state);
    Game.press(Game.SOFT_L);
    Game.mainMenu();
  }

  @Test
  public void bPausedTimeIsLeftOutTheLevelStandsStillInTheMenuAndWhileHidden() {
    Play.start(1, 0);
    Game.press(Game.SOFT_R);
    int x = twonkX();
    Game.frames(10);
    assertEquals("in the menu", x, twonkX());
    choose(0);
    long total = ((Long) Game.read(GameCanvas2.class, "pausedTotal")).longValue();
    long start = GameServices.startTimeMillis;
    Display display = Display.getDisplay(BoxALMidlet.midletInstance);
    display.setCurrent(new Form("away"));
    Game.until("the pause", new Game.Condition() {
      public boolean holds() {
        return Game.readInt(GameCanvas2.class, "pauseState") == 1;
      }
    });
    x = twonkX();
    long hidden = System.currentTimeMillis();
    Game.frames(10);
    long back = System.currentTimeMillis();
    display.setCurrent(GameScreen2.instance);
    Game.frames(2);
    assertEquals("while hidden", x, twonkX());
    assertTrue("the hidden span moves the start time on", GameServices.startTimeMillis - start >= back - hidden);
    Game.press('1');
    long paused = ((Long) Game.read(GameCanvas2.class, "pausedTotal")).longValue() - total;
    assertTrue("paused " + paused, paused >= 500);
    Game.frames(5);
    assertTrue(twonkX() > x);
  }
}
