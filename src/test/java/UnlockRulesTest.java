import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import java.util.Arrays;

import org.junit.AfterClass;
import org.junit.FixMethodOrder;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.junit.runners.MethodSorters;

/**
 * The unlock rules LevelSelect lays its maps out by: lessons lock the later puzzles, a gold opens
 * the bonus room, a medal on every puzzle opens the danger room, every earlier lesson opens a
 * district, and a rise of the reached tier plays the credits. Scores go into the game's save data
 * (GameEngine.scores); each map is laid out anew by the keys a player presses.
 */
@RunWith(InGame.class)
@FixMethodOrder(MethodSorters.NAME_ASCENDING)
public class UnlockRulesTest {
  static final int PUZZLE = 0, LESSON = 0x10000, BONUS = 0x20000, DANGER = 0x40000, PANIC = 0x80000;
  static final int[] DISTRICT_KEYS = {Game.LEFT, Game.RIGHT, Game.DOWN, Game.UP};

  /** Leaves the record store (shared by every game the tests start) as a new game's. */
  @AfterClass
  public static void newGameSave() {
    GameEngine.resetProgress();
    GameEngine.saveSettings();
  }

  /** The node of district d (1..4) that holds its first level of the kind. */
  static int node(int d, int kind) {
    int[] table = GameScreen.districtLevels[d - 1];
    for (int i = 1; i < table.length; i += 2) {
      if ((table[i] & 0xF0000) == kind) {
        return i >> 1;
      }
    }
    throw new AssertionError("district " + d + " has no level of kind " + kind);
  }

  /** Gives every level of the kind in districts first..last the score (0 for none). */
  static void score(int first, int last, int kind, int score) {
    for (int d = first; d <= last; d++) {
      int[] table = GameScreen.districtLevels[d - 1];
      for (int i = 1; i < table.length; i += 2) {
        if ((table[i] & 0xF0000) == kind) {
          GameEngine.scores[table[i] & 255] = score;
        }
      }
    }
  }

  static boolean[] locks() {
    return ((boolean[]) Game.read(LevelSelect.class, "itemLocked")).clone();
  }

  static int state() {
    return Game.readInt(LevelSelect.class, "state");
  }

  /** Goes from a district back to the island, which lays itself out anew (or plays the credits); its locks. */
  static boolean[] island() {
    if (LevelSelect.currentMap == 0) {
      district(1);
    }
    Game.press(Game.SOFT_R);
    return awaitIsland();
  }

  static boolean[] awaitIsland() {
    Game.until("the island", new Game.Condition() {
      public boolean holds() {
        return LevelSelect.currentMap == 0 && (state() == 9 || state() == 3 && Game.readInt(LevelSelect.class, "moveDirection") == 0);
      }
    });
    return locks();
  }

  /** Enters district d through the island, past any news; the locks of its nodes (or the credits play). */
  static boolean[] district(final int d) {
    if (LevelSelect.currentMap != 0) {
      island();
    }
    awaitIsland();
    Game.press(DISTRICT_KEYS[d - 1]);
    Game.press(Game.FIRE);
    Game.until("district " + d, new Game.Condition() {
      public boolean holds() {
        if ((Boolean) Game.read(LevelSelect.class, "pendingDialog")) {
          Game.press(Game.FIRE);
        }
        return LevelSelect.currentMap == d && state() == 3 || state() == 9;
      }
    });
    return locks();
  }

  @Test
  public void a_districtsOpenOnceEveryLessonBeforeThemHasAScore() {
    Game.mainMenu();
    GameEngine.resetProgress();
    GameEngine.settings[3] = 3; // the highest tier: no credits until test e
    Config.pendingLevels[0] = 0; // district 1's intro seen
    LevelSelect.cutsceneDone = true;
    Game.press(Game.FIRE);
    assertArrayEquals(new boolean[] {false, true, true, true}, island());
    score(1, 1, LESSON, 1);
    assertArrayEquals(new boolean[] {false, false, true, true}, island());
    score(3, 3, LESSON, 1);
    assertArrayEquals(new boolean[] {false, false, true, true}, island());
    score(1, 3, LESSON, 1);
    assertArrayEquals(new boolean[] {false, false, false, false}, island());
  }

  @Test
  public void b_aLessonWithoutAScoreLocksThePuzzlesAndPanicRoomsAfterIt() {
    score(3, 3, LESSON, 0);
    boolean[] locks = district(3);
    assertTrue(locks[node(3, PUZZLE)] && locks[node(3, PANIC)]);
    score(3, 3, LESSON, 1);
    locks = district(3);
    assertFalse(locks[node(3, PUZZLE)] || locks[node(3, PANIC)]);
  }

  @Test
  public void c_aGoldInTheDistrictOpensItsBonusRoom() {
    score(1, 4, LESSON, 1);
    score(1, 1, PUZZLE, 3);
    assertTrue(district(1)[node(1, BONUS)]);
    score(1, 1, PUZZLE, 4);
    assertFalse(district(1)[node(1, BONUS)]);
  }

  @Test
  public void d_aMedalOnEveryPuzzleOpensTheDangerRoom() {
    score(2, 2, PUZZLE, 0);
    assertTrue(district(2)[node(2, DANGER)]);
    score(2, 2, PUZZLE, 2);
    assertFalse(district(2)[node(2, DANGER)]);
  }

  @Test
  public void e_aRiseOfTheReachedTierPlaysTheCredits() {
    GameEngine.settings[3] = 0;
    int[] rooms = {PUZZLE, PANIC, BONUS, DANGER};
    for (int i = 0; i < rooms.length; i++) {
      score(1, 4, rooms[i], 2);
    }
    score(4, 4, PUZZLE, 0);
    district(1);
    assertEquals(3, state()); // a puzzle without a medal: tier 0
    score(4, 4, PUZZLE, 2);
    island();
    assertEquals(9, state()); // every level with a medal: tier 2
    assertEquals(2, GameEngine.settings[3]);
    Game.press(Game.FIRE);
    district(1);
    assertEquals(3, state()); // the same tier again
    for (int i = 0; i < rooms.length; i++) {
      score(1, 4, rooms[i], 4);
    }
    island();
    assertEquals(9, state()); // every level gold: tier 3
    assertEquals(3, GameEngine.settings[3]);
    Game.press(Game.FIRE);
    GameEngine.settings[3] = 0;
    score(1, 4, BONUS, 0);
    score(1, 4, DANGER, 0);
    district(1);
    assertEquals(9, state()); // every puzzle with a medal, the rooms without: tier 1
    assertEquals(1, GameEngine.settings[3]);
  }
}
