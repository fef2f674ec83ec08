import static org.junit.Assert.assertEquals;

import org.junit.Test;
import org.junit.runner.RunWith;

/**
 * MenuScreen's script for the main menu with GameEngine.menuFlag set: a fifth item, the label's
 * (without the flag the menu has the four items MenuJobsTest sees).
 */
@RunWith(InGame.class)
public class MenuScriptsTest {

  private static String actions() {
    ItemList actions = (ItemList) Game.read(MenuScreen.class, "itemActions");
    StringBuffer list = new StringBuffer();
    for (int i = 0; i < actions.size(); i++) {
      list.append(i == 0 ? "" : ",").append(actions.getInt(i));
    }
    return list + " back " + Game.readInt(MenuScreen.class, "backAction");
  }

  @Test
  public void theMainMenuGetsTheLabelItemWithMenuFlag() {
    Game.mainMenu();
    GameEngine.menuFlag = true;
    MenuScreen.open(0);
    assertEquals("31,2,4,5,18 back 40", actions());
  }
}
