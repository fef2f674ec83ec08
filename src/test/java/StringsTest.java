/*
 * Checks GameServices.getString. Ids 0 to 14 come from a built-in table whose column is chosen by
 * wordTableCode, and other ids come from the loaded language file. An unknown id, or a file that
 * did not load, gives null.
 */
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
    // Column 2 turns id 4 into "Weiter"; setting the code back to 0 restores the first column for
    // the next checks.
    GameServices.wordTableCode = 2;
    assertEquals("the language's column", "Weiter", GameServices.getString(4));
    GameServices.wordTableCode = 0;
    assertEquals("Only 1 Darwin Left", GameServices.getString(73));
    assertNull(GameServices.getString(5000));
  }

  @Test
  public void aLanguageWhoseFileIsMissingAtFirstLoadGivesNullForTheFileIds() {
    Game.mainMenu();
    // Clearing both cached fields makes loadBabble load again instead of keeping the en-GB data.
    Game.write(GameServices.class, "wordTableData", null);
    Game.write(GameServices.class, "WORDTABLEIS", null);
    try {
      GameServices.loadBabble("/language", null, 2); // only en-GB ships
      assertEquals("Weiter", GameServices.getString(4));
      assertNull(GameServices.getString(73));
    } finally {
      // Reloads language 0 so the tests that follow get the file's strings again.
      GameServices.loadBabble("/language", null, 0);
    }
  }
}
