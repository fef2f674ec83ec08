/*
 * Checks that the game's progress goes into record 0 of the record store and comes back on a later
 * start. Each test sets values, saves them or writes raw bytes, then calls startAgain. Any value
 * seen after startAgain must therefore have been read back from the record. The tests share one
 * store and run in name order. Test b fixes the record's byte layout, and test c checks that a
 * short or absent record fills only what it holds.
 */
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.lang.reflect.Method;

import org.junit.FixMethodOrder;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.junit.runners.MethodSorters;

/** Job 23, and the save record (GameEngine.saveSettings/loadSettings) in the game's record store. */
@RunWith(InGame.class)
@FixMethodOrder(MethodSorters.NAME_ASCENDING)
public class SaveTest {

  /** What a new start reads: the store's header found anew, new-game values, then record 0. */
  static void startAgain() throws Exception {
    // Drops the cached store header so the next store access finds it again, as a fresh launch
    // does.
    Game.write(GameServices.class, "recordStoreHeader", null);
    Game.write(GameServices.class, "headerRecordId", Integer.valueOf(1879048191));
    GameServices.allocateSlots(1);
    // Resetting to new-game values first means any value that differs afterwards can only have
    // come from record 0.
    GameEngine.resetProgress();
    // loadSettings is not public, so it is called by reflection with a null receiver, as a static
    // method.
    Method load = GameEngine.class.getDeclaredMethod("loadSettings");
    load.setAccessible(true);
    load.invoke(null);
  }

  @Test
  public void aJob23ANewStoreIsANewGameAndAWonMedalOutlastsARestart() throws Exception {
    Game.mainMenu();
    // A null record here is what lets the loader keep new-game values.
    assertNull("a new store has no progress yet", GameServices.loadData(0));
    assertEquals(1, GameEngine.settings[0]);
    assertEquals(1, GameEngine.settings[2]);
    for (int i = 0; i < 100; i++) {
      assertEquals(0, GameEngine.scores[i]);
    }
    Play.start(1, 0);
    Play.results();
    // Reads the score slot of level 0 straight after its results; startAgain can only give the
    // same value back if the results were saved.
    int medal = GameEngine.scores[0];
    assertTrue(medal > 0);
    startAgain();
    assertEquals(medal, GameEngine.scores[0]);
  }

  @Test
  public void bTheRecordIs19SettingsThen100ScoreLevelPairsThenTheTwoCutsceneFlags() throws Exception {
    for (int i = 0; i < 19; i++) {
      GameEngine.settings[i] = i == 1 ? 0 : 50 + i; // 1 is the language
    }
    // This reads the game's own array reference, so the writes below change the values that
    // saveSettings writes.
    int[] levels = (int[]) Game.read(GameEngine.class, "levels");
    for (int i = 0; i < 100; i++) {
      GameEngine.scores[i] = i % 4;
      levels[i] = 1000 + i;
    }
    LevelSelect.cutsceneDone = true;
    LevelSelect.skipScenes = false;
    GameEngine.saveSettings();
    byte[] record = GameServices.loadData(0);
    // 19 ints (76 bytes) plus 100 pairs of ints (800 bytes) plus two one-byte booleans gives 76 +
    // 800 + 2 = 878.
    assertEquals(878, record.length);
    DataInputStream in = new DataInputStream(new ByteArrayInputStream(record));
    for (int i = 0; i < 19; i++) {
      assertEquals(i == 1 ? 0 : 50 + i, in.readInt());
    }
    for (int i = 0; i < 100; i++) {
      assertEquals(i % 4, in.readInt());
      assertEquals(1000 + i, in.readInt());
    }
    assertTrue(in.readBoolean());
    assertFalse(in.readBoolean());
    startAgain();
    // Each expected value is traced from what was saved: settings[3] was 50 + 3, scores[99] was 99
    // % 4 = 3, and levels[99] was 1000 + 99.
    assertEquals(53, GameEngine.settings[3]);
    assertEquals(3, GameEngine.scores[99]);
    assertEquals(1099, levels[99]);
    assertTrue(LevelSelect.cutsceneDone);
  }

  @Test
  public void cAShortRecordSetsWhatItHoldsAMissingOneLeavesNewGameValues() throws Exception {
    ByteArrayOutputStream bytes = new ByteArrayOutputStream();
    DataOutputStream out = new DataOutputStream(bytes);
    for (int i = 0; i < 19; i++) {
      out.writeInt(i == 3 ? 2 : 0);
    }
    // The record stops after 19 * 4 + 8 = 84 bytes, with no further pairs and no flags.
    out.writeInt(3); // score and level of level 0, then the record ends
    out.writeInt(7);
    GameServices.saveData(0, bytes.toByteArray());
    startAgain();
    assertEquals(2, GameEngine.settings[3]);
    assertEquals(3, GameEngine.scores[0]);
    // Level 1 has no pair in the record, and the missing flag leaves cutsceneDone at its new-game
    // false.
    assertEquals(0, GameEngine.scores[1]);
    assertFalse(LevelSelect.cutsceneDone);

    // A null record must leave every value at its new-game value, including settings[3], which the
    // short record had set to 2.
    GameServices.saveData(0, null);
    startAgain();
    assertEquals(0, GameEngine.settings[3]);
    assertEquals(0, GameEngine.scores[0]);
  }
}
