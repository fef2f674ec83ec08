import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import org.junit.Test;
import org.junit.runner.RunWith;

/** GameServices.getString: ids 0-14 from the built-in table, the others from /language.en-GB. */
@RunWith(InGame.class)
public class StringsTest {

  @Test
  public void builtInIdsByLanguageFileIdsByOffsetMissingIdsNull() {
    Game.mainMenu();
    assertEquals("ENGLISH", GameServices.getString(0));
    assertEquals("Continue", GameServices.getString(4));
    assertTrue(GameServices.getString(14).startsWith("Game Suspended"));
    GameServices.wordTableCode = 2;
    assertEquals("the language's column", "Weiter", GameServices.getString(4));
    GameServices.wordTableCode = 0;
    assertEquals("String 15", GameServices.getString(15));
    assertEquals("Only 1 Darwin Left", GameServices.getString(73));
    assertEquals("Now", GameServices.getString(87));
    assertNull(GameServices.getString(5000));
  }
}
