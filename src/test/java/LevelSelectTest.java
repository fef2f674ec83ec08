/*
 * Drives level select inside the running game, one step per test in name order, each test picking
 * up where the previous one stopped. a opens the island from the main menu, b enters district 1
 * and starts its lesson, c plays that lesson out back to level select, and d returns to the island
 * to move on to district 4. Progress is written through UnlockRulesTest.score before the keys are
 * pressed, and the helpers poll GameEngine's statics and LevelSelect's private fields, read by
 * name, until the expected map and state show. The class teardown wipes and saves progress,
 * because the record store outlives this class.
 */
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import org.junit.AfterClass;
import org.junit.FixMethodOrder;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.junit.runners.MethodSorters;

/**
 * Jobs 9-12 as a player runs them: the island, a district's path, the unlock news after a won
 * level, the snow cutscene (the locks and the credits are UnlockRulesTest's). Progress is set in
 * the game's save data (scores).
 */
@RunWith(InGame.class)
@FixMethodOrder(MethodSorters.NAME_ASCENDING)
public class LevelSelectTest {
  /**
   * The value of LevelSelect's private "state" field at which a map takes input; await and d's
   * island wait compare against it.
   */
  static final int PLAY = 3;

  /** Leaves the record store (shared by every game the tests start) as a new game's. */
  @AfterClass
  public static void newGameSave() {
    // Progress is reset before saving, so the record written holds a new game's data and not the
    // scores these tests put in.
    GameEngine.resetProgress();
    GameEngine.saveSettings();
  }

  /**
   * The field is named by a string, so a rename in LevelSelect only shows up when the tests run.
   */
  static int ls(String field) {
    return Game.readInt(LevelSelect.class, field);
  }

  /** Waits until level select shows the map (0 = island, n = district n) in the given state. */
  static void await(final int map, final int state) {
    Game.until("map " + map + " in state " + state, new Game.Condition() {
      public boolean holds() {
        // All three must hold in the same poll: engine state 3, the wanted map, and the wanted
        // LevelSelect state.
        return GameEngine.state == 3 && LevelSelect.currentMap == map && ls("state") == state;
      }
    });
  }

  static void awaitGame(final int state) {
    Game.until("game state " + state, new Game.Condition() {
      public boolean holds() {
        return GameEngine.state == state;
      }
    });
  }

  static boolean[] locked() {
    // Indexed by node, as given by UnlockRulesTest.node; true means the node cannot be started.
    return (boolean[]) Game.read(LevelSelect.class, "itemLocked");
  }

  @Test
  public void a_islandOffersOpenDistrictsPansToThemAndLeavesWithR() {
    Game.mainMenu();
    GameEngine.resetProgress();
    UnlockRulesTest.score(1, 1, UnlockRulesTest.LESSON, 1);
    Game.press(Game.FIRE);
    await(0, PLAY);
    // With district 3 locked, DOWN finds nothing to move to and the selection stays on item 0.
    Game.press(Game.DOWN); // district 3 is locked
    assertEquals(0, ls("selectedItem"));
    Game.press(Game.RIGHT);
    assertEquals(1, ls("selectedItem"));
    Game.until("the camera on district 2", new Game.Condition() {
      public boolean holds() {
        // The camera target is derived from the district's cursor offset; with an offset of 40 the
        // wait ends at cameraX 80.
        return LevelSelect.cameraX == 120 - Config.cursorOffsets[2];
      }
    });
    Game.press(Game.FIRE);
    await(2, PLAY);
    Game.press(Game.SOFT_R);
    await(0, PLAY);
    assertEquals(1, ls("selectedItem"));
    Game.press(Game.SOFT_R);
    Game.mainMenu();
  }

  @Test
  public void b_districtPathPlaysItsIntroFirstThenLocksAndStartsNodes() {
    UnlockRulesTest.score(1, 1, UnlockRulesTest.LESSON, 0);
    Game.press(Game.FIRE);
    await(0, PLAY);
    Game.press(Game.FIRE);
    // The first FIRE on district 1 plays its intro level before the path shows.
    awaitGame(5); // district 1's intro level (Config.pendingLevels)
    assertEquals(0, Config.pendingLevels[0]);
    // R opens the pause menu, two DOWNs reach its third row, FIRE asks, and L confirms the return.
    Game.press(Game.SOFT_R); // pause menu: 返回岛屿, yes
    Game.press(Game.DOWN);
    Game.press(Game.DOWN);
    Game.press(Game.FIRE);
    Game.press(Game.SOFT_L);
    await(1, PLAY);
    int lesson = UnlockRulesTest.node(1, UnlockRulesTest.LESSON), puzzle = UnlockRulesTest.node(1, UnlockRulesTest.PUZZLE);
    assertTrue(!locked()[lesson] && locked()[puzzle]);
    // One RIGHT per node from the lesson to the puzzle, with 12 frames between presses.
    for (int node = 0; node < puzzle; node++) {
      Game.press(Game.RIGHT);
      Game.frames(12);
    }
    assertEquals(puzzle, ls("selectedItem"));
    // FIRE on the locked puzzle opens a dialog with string 70 instead of starting it, and a second
    // FIRE closes it.
    Game.press(Game.FIRE);
    assertTrue((Boolean) Game.read(LevelSelect.class, "pendingDialog"));
    assertEquals(GameServices.getString(70), Game.read(MenuScreen.class, "messageText"));
    Game.press(Game.FIRE);
    assertTrue(!(Boolean) Game.read(LevelSelect.class, "pendingDialog"));
    while (ls("selectedItem") > lesson) {
      Game.frames(12);
      Game.press(Game.LEFT);
    }
    Game.press(Game.FIRE);
    // State 4 (loading) must come before state 5 (play).
    awaitGame(4);
    awaitGame(5);
  }

  @Test
  public void c_aWonLessonShowsTheNewsAndFlashesTheUnlockedNode() {
    Game.until("the lesson won", new Game.Condition() {
      public boolean holds() {
        // While the lesson is in play, each poll presses FIRE and waits 20 frames, paging through
        // its messages and then the results until state 3 returns.
        if (GameEngine.state == 5) {
          Game.press(Game.FIRE); // the lesson's messages, then the results
          Game.frames(20);
        }
        return GameEngine.state == 3;
      }
    });
    Game.until("the news", new Game.Condition() {
      public boolean holds() {
        return (Boolean) Game.read(LevelSelect.class, "pendingDialog");
      }
    });
    assertEquals(GameServices.getString(422), Game.read(MenuScreen.class, "messageText"));
    Game.press(Game.FIRE);
    assertEquals(GameServices.getString(423), Game.read(MenuScreen.class, "messageText"));
    Game.press(Game.FIRE);
    // State 11 comes between the closed news and the playable map.
    assertEquals(11, ls("state")); // the unlocked puzzle flashes
    await(1, PLAY);
    assertTrue(!locked()[UnlockRulesTest.node(1, UnlockRulesTest.PUZZLE)]);
    assertEquals(4, ((int[]) Game.read(LevelSelect.class, "itemStates"))[UnlockRulesTest.node(1, UnlockRulesTest.LESSON)]); // its medal
  }

  @Test
  public void d_theFirstMoveToDistrict4PlaysTheSnow() {
    UnlockRulesTest.score(2, 3, UnlockRulesTest.LESSON, 1);
    Game.press(Game.SOFT_R);
    // moveDirection 0 means no move is in progress, so the UP press below is taken on a map at
    // rest.
    Game.until("the island", new Game.Condition() {
      public boolean holds() {
        return LevelSelect.currentMap == 0 && ls("state") == PLAY && ls("moveDirection") == 0;
      }
    });
    Game.press(Game.UP);
    assertEquals(3, ls("selectedItem"));
    // The first UP to district 4 starts the cutscene timer; the wait below ends when it reaches 0,
    // and cutsceneDone is set by then.
    assertTrue(ls("cutsceneTimer") > 0);
    Game.until("the end of the snow", new Game.Condition() {
      public boolean holds() {
        return ls("cutsceneTimer") == 0;
      }
    });
    assertTrue(LevelSelect.cutsceneDone);
    Game.press(Game.FIRE);
    await(4, PLAY);
  }
}
