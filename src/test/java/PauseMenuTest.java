import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import org.junit.Test;
import org.junit.runner.RunWith;

/** Job 22, the in-game menu: the level stands still under it, and its rows. */
@RunWith(InGame.class)
public class PauseMenuTest {

  static int twonkX() {
    return Play.entity(Play.find(11))[4];
  }

  /** R in play opens the menu; DOWN moves to the row, F chooses it. */
  static void choose(int row) {
    if (GameEngine.state == 5) {
      Game.press(Game.SOFT_R);
    }
    for (int i = 0; i < row; i++) {
      Game.press(Game.DOWN);
    }
    Game.press(Game.FIRE);
  }

  @Test
  public void job22RShowsTheMenuWhoseRowsResumeRestartLeaveHelpAndQuit() {
    Game.mainMenu();
    Play.start(1, 0);
    Game.press(Game.SOFT_R);
    assertEquals(6, GameEngine.state);
    assertEquals(1, MenuScreen.currentScreen);
    assertEquals(5, MenuScreen.itemCount);
    assertEquals("the menu's panel", 0x55A8FF, Game.pixel(5, 100));
    int x = twonkX();
    Game.frames(10);
    assertEquals("the level stands still in the menu", x, twonkX());
    choose(0); // 继续游戏
    assertEquals(5, GameEngine.state);
    Game.frames(20);
    int walked = twonkX();
    assertTrue("play goes on", walked > x);
    choose(1); // 重置
    assertEquals(5, GameEngine.state);
    assertTrue("the level starts again", twonkX() < walked);

    choose(2); // 返回岛屿 asks first; R goes back to the menu, L to level select
    assertEquals(20, MenuScreen.currentScreen);
    Game.press(Game.SOFT_R);
    assertEquals(1, MenuScreen.currentScreen);
    assertEquals(2, Game.readInt(MenuScreen.class, "selectedIndex"));
    Game.press(Game.FIRE);
    Game.press(Game.SOFT_L);
    assertEquals(3, GameEngine.state);

    Play.start(1, 0);
    choose(3); // 游戏帮助
    assertEquals(4, MenuScreen.currentScreen);
    Game.press(Game.SOFT_R);
    assertEquals(1, MenuScreen.currentScreen);
    Game.press(Game.DOWN);
    Game.press(Game.FIRE); // 退出游戏 asks first; L goes to the main menu
    assertEquals(3, MenuScreen.currentScreen);
    assertEquals(6, GameEngine.state);
    Game.press(Game.SOFT_L);
    Game.mainMenu();
  }
}
