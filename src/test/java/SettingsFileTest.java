/*
 * Feeds settings texts to the game's /boxal.inf reader and checks the BoxALMidlet statics it sets.
 * Each line is a numeric key followed by comma-separated fields. Fields are trimmed, and a blank
 * or missing field gives -999. A key with no line gets its default. Key 41 takes 19 fields of the
 * form a:b into keyTable, and MainCanvas.loadLayout builds key-code mapping from that table. A
 * reader failure returns false and keeps the earlier values, while an empty text succeeds and
 * resets every value.
 */
import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import org.junit.Test;
import org.junit.runner.RunWith;

/** BoxALMidlet's reader of /boxal.inf, run on file texts given here (Game.readSettings). */
@RunWith(InGame.class)
public class SettingsFileTest {

  @Test
  public void fieldsAreTrimmedBlankOrMissingOnesGiveMinus999() {
    Game.mainMenu();
    // Traced: "68, 3 ,,7" gives maxToneNote 3, then a blank field (-999), then 7, and
    // maxToneVolume finds no field (-999). "23\r" has no comma, so its key is "23". "246,ad" has
    // no newline, so it is dropped.
    assertTrue(Game.readSettings("21,176,208\n68, 3 ,,7\n23\r\n200,STOP_SOUND_IN_PAUSEAPP\n246,ad"));
    assertTrue(BoxALMidlet.ORIENTATION_LANDSCAPE_RIGHT);
    assertEquals(176, BoxALMidlet.CANVAS_FIXED_WIDTH_VALUE);
    assertEquals(208, BoxALMidlet.CANVAS_FIXED_HEIGHT_VALUE);
    assertTrue(BoxALMidlet.toneMode);
    assertEquals(3, BoxALMidlet.maxToneNote);
    assertEquals("blank field", -999, BoxALMidlet.minToneNote);
    assertEquals(7, BoxALMidlet.minToneDuration);
    assertEquals("missing field", -999, BoxALMidlet.maxToneVolume);
    assertTrue("a line without comma keys on all but its last character", BoxALMidlet.ORIENTATION_ALLOW_ANY);
    assertEquals("STOP_SOUND_IN_PAUSEAPP", BoxALMidlet.launchOptions);
    assertEquals(Boolean.TRUE, Game.read(BoxALMidlet.class, "pauseSoundStop"));
    assertFalse("a last line without newline is not stored", BoxALMidlet.IS_AD_VERSION);
    assertFalse("no line, off", BoxALMidlet.useMusicSounds);
    assertTrue("no line for 111, on", BoxALMidlet.PCMMEMLOAD);
  }

  @Test
  public void key41PairsFillTheKeyTableThatTheLayoutMapsFrom() {
    Game.mainMenu();
    StringBuffer line = new StringBuffer("41");
    for (int i = 0; i < 19; i++) {
      // Row 5 gets "1005" (no colon) and row 6 gets "x:2006" (not a number). Every other row i
      // gets the pair 1000+i:2000+i.
      line.append(i == 5 ? ",1005" : i == 6 ? ",x:2006" : "," + (1000 + i) + ":" + (2000 + i));
    }
    assertTrue(Game.readSettings(line + "\n"));
    assertTrue(BoxALMidlet.keyTableEnabled);
    assertArrayEquals(new int[] {1000, 2000}, BoxALMidlet.keyTable[0]);
    assertArrayEquals("no colon", new int[] {1005, -999}, BoxALMidlet.keyTable[5]);
    assertArrayEquals("not a number", new int[] {-999, 2006}, BoxALMidlet.keyTable[6]);
    // Both codes of a row map to that row's key. Codes 1003 and 1002 show that row 3 is UP and row
    // 2 is FIRE. Rows 7 to 15 give '1' to '9', 16 gives '*', 17 gives '0' and 18 gives '#'. A code
    // in no row, such as 77, is returned unchanged.
    MainCanvas.loadLayout();
    assertEquals(Game.UP, GameServices.mapKeyCode(1003));
    assertEquals(Game.FIRE, GameServices.mapKeyCode(1002));
    assertEquals(Game.SOFT_L, GameServices.mapKeyCode(1000));
    assertEquals("column 1, row 7", '1', GameServices.mapKeyCode(2007));
    assertEquals("column 0, row 17", '0', GameServices.mapKeyCode(1017));
    assertEquals('*', GameServices.mapKeyCode(1016));
    assertEquals('#', GameServices.mapKeyCode(1018));
    assertEquals(77, GameServices.mapKeyCode(77));
  }

  @Test
  public void aBadFileOrNoFileFailsAndLeavesTheValuesAnEmptyOneGivesDefaults() {
    Game.mainMenu();
    // A blank field still counts as a line for key 61, which turns the music on.
    assertTrue(Game.readSettings("61,\n"));
    assertTrue(BoxALMidlet.useMusicSounds);
    // Each of these three failures returns false without touching useMusicSounds, which stays on.
    assertFalse("non-numeric key", Game.readSettings("music,1\n"));
    assertFalse("key 41 short of its 19 fields", Game.readSettings("41,1:2\n"));
    assertFalse("no file", Game.readSettings(null));
    assertTrue(BoxALMidlet.useMusicSounds);
    // An empty text has no lines, so every key takes its default: music off and doubleTapDelay
    // -999.
    assertTrue(Game.readSettings(""));
    assertFalse(BoxALMidlet.useMusicSounds);
    assertEquals(-999, BoxALMidlet.doubleTapDelay);
  }
}
