import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;

import org.junit.Test;
import org.junit.runner.RunWith;

/** GameServices.getString: ids 0-14 from the built-in table, the others from /language.en-GB. */
@RunWith(InGame.class)
public class StringsTest {

  @Test
  public void builtInIdsByLanguageFileIdsByOffsetMissingIdsNull() {
    Game.mainMenu();
    assertEquals("Continue", GameServices.getString(4));
    GameServices.wordTableCode = 2;
    assertEquals("the language's column", "Weiter", GameServices.getString(4));
    GameServices.wordTableCode = 0;
    assertEquals("Only 1 Darwin Left", GameServices.getString(73));
    assertNull(GameServices.getString(5000));
  }
}
