import static org.junit.Assert.assertEquals;

import org.junit.Test;
import org.junit.runner.RunWith;

@RunWith(InGame.class)
public class StartTest {

  @Test
  public void startReachesTheMainMenuAndArrowsMoveItsCarousel() {
    Game.mainMenu();
    assertEquals(0, Game.readInt(MenuScreen.class, "selectedIndex"));
    Game.press(Game.RIGHT);
    assertEquals(1, Game.readInt(MenuScreen.class, "selectedIndex"));
  }
}
