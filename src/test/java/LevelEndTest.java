import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import java.lang.reflect.Method;

import javax.microedition.lcdui.Image;

import org.junit.FixMethodOrder;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.junit.runners.MethodSorters;

/**
 * Jobs 19-21: the rooms and the HUD, a win with its rank, medal and saved score, a fail; and the
 * rules beneath them: rescue counting and the rank thresholds of each room type.
 */
@RunWith(InGame.class)
@FixMethodOrder(MethodSorters.NAME_ASCENDING)
public class LevelEndTest {

  /** What the record store holds for the level: the scores as the game reads them at start. */
  static int saved(int level) throws Exception {
    int[] now = GameEngine.scores.clone();
    GameEngine.resetProgress();
    Method load = GameEngine.class.getDeclaredMethod("loadSettings");
    load.setAccessible(true);
    load.invoke(null);
    int stored = GameEngine.scores[level];
    System.arraycopy(now, 0, GameEngine.scores, 0, now.length);
    return stored;
  }

  static byte[] encoded(int text) {
    return GameEngine.bitmapFonts[3].encodeText(GameServices.getString(text));
  }

  static void backToLevelSelect() {
    Game.press(Game.FIRE);
    Game.until("level select", new Game.Condition() {
      public boolean holds() {
        return GameEngine.state == 3;
      }
    });
  }

  @Test
  public void a_lessonCountsItsRescuesAndAWinShowsTheResultsAndSavesTheRank() throws Exception {
    Game.mainMenu();
    GameEngine.resetProgress();
    GameEngine.saveSettings();
    Play.start(1, 0);
    assertEquals(2, Play.level("darwinsLeft")); // two Twonks
    Game.until("a rescue", new Game.Condition() {
      public boolean holds() {
        return Play.level("darwinsLeft") == 1;
      }
    });
    assertEquals(0, Play.level("pendingMode"));
    Play.results();
    assertEquals(3, Play.level("pendingMode")); // won
    assertEquals(0, Play.level("darwinsLeft"));
    assertArrayEquals(encoded(75), (byte[]) Game.read(GameLevel.class, "resultKey")); // lesson complete
    assertEquals(1, GameEngine.scores[0]); // a lesson always earns the rosette
    assertEquals(Config.tierSpriteIds[1], Play.level("overlaySpriteIndex"));
    assertEquals(1, saved(0));
    backToLevelSelect();
  }

  @Test
  public void b_aPuzzlesMedalFollowsTheRewindsAndOnlyABetterOneIsSaved() throws Exception {
    int[] rewinds = {1, 0, 1};
    int[] stored = {3, 4, 4}; // silver for 1 to 3 rewinds, gold for none
    for (int round = 0; round < 3; round++) {
      Play.start(1, 1);
      int extinguisher = Play.find(16);
      Game.until("the Screeb away", new Game.Condition() {
        public boolean holds() {
          return Play.entity(Play.find(12))[4] >> 8 > 110;
        }
      });
      Play.approach(extinguisher);
      Game.press(Game.UP);
      if (rewinds[round] > 0) {
        Game.press(Game.FIRE);
        Play.aim(Game.UP, 0); // straight up
        Play.throwAndCatch(extinguisher);
        Game.press(35); // mini-map: one moment back, and on from there
        Game.press(Game.FIRE);
        Game.press(35);
        Game.press(Game.SOFT_R);
      }
      assertEquals(rewinds[round], Play.level("scoreValue"));
      Play.walkTo(Play.entity(Play.find(28))[4] >> 8);
      Play.results();
      assertEquals(stored[round], GameEngine.scores[1]);
      assertEquals(stored[round], saved(1));
      boolean better = round < 2;
      assertEquals(better ? Config.tierSpriteIds[stored[round]] : 0, Play.level("overlaySpriteIndex"));
      assertEquals(!better, Game.read(GameLevel.class, "hasStats")); // else the stored medal's lines
      backToLevelSelect();
    }
  }

  @Test
  public void c_bonusRoomScoresCoinsCountsDownAndFailsUnderItsMinimum() throws Exception {
    Play.start(1, 2);
    int clock = Play.level("timerSeconds");
    assertNotNull(Game.read(GameLevel.class, "scoreLabel")); // the HUD's next target
    Play.walkTo(112); // over the first two coins
    assertTrue(Play.level("bonusScore") > 0);
    assertTrue(Play.level("timerSeconds") < clock);
    Game.write(GameLevel.class, "timerSeconds", Integer.valueOf(1));
    Play.results();
    int score = Play.level("bonusScore");
    assertEquals(String.valueOf(score), Game.read(GameLevel.class, "resultText")); // the coins' score alone
    int rank = score >= 100 ? 4 : score >= 60 ? 3 : score >= 10 ? 2 : 0; // the level script's gold, silver, minimum
    assertEquals(rank, GameEngine.scores[2]);
    backToLevelSelect();

    Play.start(1, 2); // nothing collected
    Game.write(GameLevel.class, "timerSeconds", Integer.valueOf(1));
    Play.results();
    assertArrayEquals(encoded(78), (byte[]) Game.read(GameLevel.class, "resultKey")); // 失败!
    assertNull(Game.read(GameLevel.class, "helpBytes")); // no medal
    assertEquals(rank, GameEngine.scores[2]);
    backToLevelSelect();
  }

  @Test
  public void d_dangerRoomIsTimedAndItsTimeGivesTheMedal() throws Exception {
    Play.start(2, 2); // won only if the pillow breaks the Screeb's deadly drop off the ledge
    int clock = Play.level("timerSeconds");
    Play.results();
    int time = Play.level("timerSeconds");
    assertTrue(time > clock);
    int rank = time <= 120 ? 4 : time <= 300 ? 3 : 2; // a timed room's gold and silver times
    assertEquals(rank, GameEngine.scores[5]);
    assertEquals(rank, saved(5));
    assertTrue(((String) Game.read(GameLevel.class, "resultText")).matches("\\d+:\\d\\d"));
    backToLevelSelect();
  }

  @Test
  public void e_aPanicRoomsFloodRisesAndDrownsTheTwonkAsTheScriptFails() {
    Play.start(3, 2);
    int flood = Play.find(30);
    int y = Play.entity(flood)[5];
    Game.frames(20);
    assertTrue(Play.entity(flood)[5] < y);
    Play.results();
    assertEquals(1, Play.level("pendingMode"));
    assertArrayEquals(encoded(78), (byte[]) Game.read(GameLevel.class, "resultKey"));
    assertEquals(0, Play.level("overlaySpriteIndex"));
    assertEquals(0, GameEngine.scores[8]);
    backToLevelSelect();
  }

  @Test
  public void f_theHudCountsTheDarwinsLeftAfterEachRescue() {
    Play.start(4, 4); // three Twonks walk to the exit
    assertEquals(3, Play.level("darwinsLeft"));
    Game.until("a rescue", new Game.Condition() {
      public boolean holds() {
        return Play.level("darwinsLeft") == 2;
      }
    });
    assertEquals("2" + GameServices.getString(74), Game.read(GameLevel.class, "message")); // 2个剩余的受困者
    assertTrue(Play.level("messageTimer") > 0);
    Game.until("the next rescue", new Game.Condition() {
      public boolean holds() {
        return Play.level("darwinsLeft") == 1;
      }
    });
    assertEquals(GameServices.getString(73), Game.read(GameLevel.class, "message")); // 还有1个受困者
    Play.results();
    backToLevelSelect();
  }

  @Test
  public void g_theHudsWavyTextPassesOverALineBreakAndAnUnmappedCharacter() {
    BitmapFont font = GameEngine.bitmapFonts[1];
    font.drawWavyText(Image.createImage(240, 40).getGraphics(), font.encodeText("1:00\n\u00e9"), 2, 2, 20, null, 0, 0);
  }
}
