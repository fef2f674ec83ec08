import static org.junit.Assert.assertEquals;

import org.junit.FixMethodOrder;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.junit.runners.MethodSorters;

/** MenuScreen's scripts: the items and back action each menu gets. */
@RunWith(InGame.class)
@FixMethodOrder(MethodSorters.NAME_ASCENDING)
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
  public void bTheInGameMenuListsSixItemsAndShowsFive() {
    MenuScreen.open(2);
    assertEquals("40,41,20,4,3,19 back 40", actions());
    assertEquals(5, MenuScreen.itemCount);
  }

  @Test
  public void aTheMainMenuGetsTheLabelItemOnlyWithMenuFlag() {
    Game.mainMenu();
    GameCanvas2.menuFlag = true;
    MenuScreen.open(0);
    assertEquals("31,2,4,5,18 back 40", actions());
    GameCanvas2.menuFlag = false;
    MenuScreen.open(0);
    assertEquals("31,2,4,5 back 40", actions());
    assertEquals(4, MenuScreen.itemCount);
  }
}
