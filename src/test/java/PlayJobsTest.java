/*
 * Takes the shipped levels from loading through play: a reaches the first level through the menu
 * and level select, and the later tests start levels with Play.start and read the player's row and
 * GameLevel's private fields. shown joins a Screen's private lines by reflection. drawnStrings
 * paints one frame through a Graphics that forwards every call to the real screen and keeps the
 * text of each drawString. Texts are matched to GameStrings tables by index, so the English entry
 * the game holds can be compared with the Chinese one it shows. d goes on from the level c leaves,
 * with the ball in hand, so the two must run in that order.
 */
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import java.lang.reflect.Field;
import java.util.Vector;

import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

import org.junit.FixMethodOrder;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.junit.runners.MethodSorters;

/**
 * Jobs 13-17 on the shipped levels: loading, moving, carry/aim/throw, look-around and the mini-map's
 * rewind, and the script's messages.
 */
@RunWith(InGame.class)
@FixMethodOrder(MethodSorters.NAME_ASCENDING)
public class PlayJobsTest {

  /** The lines a Screen text box holds, joined: the Chinese text it draws. */
  static String shown(Screen box) throws Exception {
    // Throws NoSuchFieldException if Screen's private field is renamed.
    Field lines = Screen.class.getDeclaredField("lines");
    lines.setAccessible(true);
    StringBuffer text = new StringBuffer();
    // Lines are joined with no separator, so the expected texts drop their "\n" before comparing.
    for (Object line : (Vector<?>) lines.get(box)) {
      text.append(line);
    }
    return text.toString();
  }

  /** The strings the game draws in one paint; the paint goes on to the screen as the frames paint it. */
  static Vector<String> drawnStrings() {
    final Vector<String> drawn = new Vector<String>();
    final Graphics g = Game.screen.getGraphics();
    // Every Graphics method is overridden to forward to the screen's own Graphics, so the frame
    // still reaches the screen; only drawString also keeps its text.
    final Graphics recorder = new Graphics() {
      public void drawString(String text, int x, int y, int anchor) {
        drawn.addElement(text);
        g.drawString(text, x, y, anchor);
      }
      public void setColor(int rgb) { g.setColor(rgb); }
      public int getColor() { return g.getColor(); }
      public int getDisplayColor(int rgb) { return g.getDisplayColor(rgb); }
      public void setFont(Font font) { g.setFont(font); }
      public Font getFont() { return g.getFont(); }
      public void setClip(int x, int y, int w, int h) { g.setClip(x, y, w, h); }
      public void clipRect(int x, int y, int w, int h) { g.clipRect(x, y, w, h); }
      public int getClipX() { return g.getClipX(); }
      public int getClipY() { return g.getClipY(); }
      public int getClipWidth() { return g.getClipWidth(); }
      public int getClipHeight() { return g.getClipHeight(); }
      public void copyArea(int x, int y, int w, int h, int toX, int toY, int a) { g.copyArea(x, y, w, h, toX, toY, a); }
      public void drawArc(int x, int y, int w, int h, int from, int arc) { g.drawArc(x, y, w, h, from, arc); }
      public void fillArc(int x, int y, int w, int h, int from, int arc) { g.fillArc(x, y, w, h, from, arc); }
      public void drawLine(int x, int y, int toX, int toY) { g.drawLine(x, y, toX, toY); }
      public void drawRect(int x, int y, int w, int h) { g.drawRect(x, y, w, h); }
      public void fillRect(int x, int y, int w, int h) { g.fillRect(x, y, w, h); }
      public void drawRoundRect(int x, int y, int w, int h, int aw, int ah) { g.drawRoundRect(x, y, w, h, aw, ah); }
      public void fillRoundRect(int x, int y, int w, int h, int aw, int ah) { g.fillRoundRect(x, y, w, h, aw, ah); }
      public void fillTriangle(int x1, int y1, int x2, int y2, int x3, int y3) { g.fillTriangle(x1, y1, x2, y2, x3, y3); }
      public void drawImage(Image image, int x, int y, int a) { g.drawImage(image, x, y, a); }
      public void drawRegion(Image image, int x, int y, int w, int h, int t, int toX, int toY, int a) {
        g.drawRegion(image, x, y, w, h, t, toX, toY, a);
      }
      public void drawRGB(int[] rgb, int offset, int scan, int x, int y, int w, int h, boolean alpha) {
        g.drawRGB(rgb, offset, scan, x, y, w, h, alpha);
      }
    };
    // Game.paint runs one paint of the current state into the recorder.
    Game.paint(recorder);
    return drawn;
  }

  static int indexOf(String[] table, Object text) {
    // The search starts at 1 and 0 means not found, so entry 0 never matches and callers check for
    // a result above 0.
    for (int i = 1; i < table.length; i++) {
      if (table[i].equals(text)) {
        return i;
      }
    }
    return 0;
  }

  static void awaitSelect(final int map) {
    Game.until("level select map " + map, new Game.Condition() {
      public boolean holds() {
        // LevelSelect state 3 is the map taking input.
        return GameEngine.state == 3 && LevelSelect.currentMap == map && Game.readInt(LevelSelect.class, "state") == 3;
      }
    });
  }

  @Test
  public void a_loadingFillsTheBarShowsAChineseTipAndPlaysTheDistrictsMusic() throws Exception {
    Game.mainMenu();
    GameEngine.resetProgress();
    Config.pendingLevels[0] = 0; // the district's intro level plays without a tip
    // FIRE on the main menu opens the island, FIRE there opens district 1, and FIRE on its first
    // node loads the level.
    Game.press(Game.FIRE);
    awaitSelect(0);
    Game.press(Game.FIRE);
    awaitSelect(1);
    Game.press(Game.FIRE);
    Game.until("loading", new Game.Condition() {
      public boolean holds() {
        // Waits for progress above 0 in state 4, so the paint below is taken during loading.
        return GameEngine.state == 4 && GameEngine.progress > 0;
      }
    });
    assertTrue(drawnStrings().contains("载入中……"));
    // Below 256 the bar is still filling; it reads exactly 256 once play begins.
    assertTrue(GameEngine.progress < 256);
    // loadingTip holds the English tip, and its index picks the Chinese tip that should be drawn.
    int tip = indexOf(GameStrings.tipsEnglish, Game.read(GameScreen.class, "loadingTip"));
    assertTrue(tip > 0);
    assertEquals(GameStrings.tipsChinese[tip].replace("\n", ""), shown(MainCanvas.primaryScreen));
    Game.until("play", new Game.Condition() {
      public boolean holds() {
        return GameEngine.state == 5;
      }
    });
    assertEquals(256, GameEngine.progress);
    // Play starts with tune 2, district 1's.
    assertEquals(2, Game.readInt(GameEngine.class, "musicId")); // district 1's tune
  }

  @Test
  public void b_walkingAcceleratesLedgesDropAndLaddersClimb() {
    Play.start(1, 1);
    final int x = Play.player()[4];
    MainCanvas.instance.keyPressed(Game.RIGHT);
    Game.frames(2);
    // Word [18] is walking speed: after 2 frames it lies between 0 and 1024, after 10 it is 1024,
    // and 4 frames after release it is back to 0.
    int early = Play.player()[18];
    Game.frames(8);
    MainCanvas.instance.keyReleased(Game.RIGHT);
    assertTrue(early > 0 && early < 1024);
    assertEquals(1024, Play.player()[18]); // full speed
    Game.frames(4);
    assertEquals(0, Play.player()[18]);
    // 8192 in 1/256 px is 32 px walked.
    assertTrue(Play.player()[4] > x + 8192);

    Play.start(4, 1); // the fireman stands on a ledge
    final int y = Play.player()[5];
    Play.hold(Game.RIGHT, "a fall off the ledge", new Game.Condition() {
      public boolean holds() {
        return Play.player()[2] == 6;
      }
    });
    Play.await(Play.level("playerIndex"), 0);
    // y grows downward, so the landing is more than 32 px below the ledge.
    assertTrue(Play.player()[5] > y + 8192);

    Play.start(2, 0); // a ladder in column 5, which the Funzie comes down first
    final int funzie = Play.find(13);
    Game.until("the Funzie off the ladder", new Game.Condition() {
      public boolean holds() {
        return Play.entity(funzie)[4] >> 8 > 120;
      }
    });
    Play.walkTo(68);
    Play.walkTo(82); // from a stand, so it stops in column 5
    final int foot = Play.player()[5];
    Play.hold(Game.UP, "a tile up the ladder", new Game.Condition() {
      public boolean holds() {
        // State 3 is climbing, and 4096 is 16 px, one tile up.
        return Play.player()[2] == 3 && Play.player()[5] < foot - 4096; // before the Funzie's rescue ends the lesson
      }
    });

    Play.start(4, 4); // a hall two screens wide
    final int camera = Play.level("cameraX");
    Play.hold(Game.RIGHT, "the camera following", new Game.Condition() {
      public boolean holds() {
        return Play.level("cameraX") > camera + 48;
      }
    });
    Game.until("the view ahead of the fireman", new Game.Condition() {
      public boolean holds() {
        // cameraX + 120 is taken as the view's centre; with cameraX 100 the wait holds while the
        // player is left of 204 px.
        return Play.level("cameraX") + 120 > (Play.player()[4] >> 8) + 16; // its centre leads by 30 px
      }
    });
    // However far the player walks, the camera stays within cameraMaxX.
    assertTrue(Play.level("cameraX") <= Play.level("cameraMaxX"));
  }

  @Test
  public void c_upCarriesDownPutsDownFireAimsAndThrowsAndAThrowUpIsCaught() {
    Play.start(4, 3); // two firemen: 0 selects the other one
    Game.until("the message that waits", new Game.Condition() {
      public boolean holds() {
        // gameMode 2 is a message that holds play until F.
        return Play.level("gameMode") == 2;
      }
    });
    Game.frames(12); // F closes it after half a second
    Game.press(Game.FIRE);
    int first = Play.level("playerIndex");
    // Key code 48 switches to the other fireman (type 10), and a second press switches back.
    Game.press(48);
    int second = Play.level("playerIndex");
    assertTrue(second != first);
    assertEquals(10, Play.entity(second)[0]);
    Game.press(48);
    assertEquals(first, Play.level("playerIndex"));

    Play.start(1, 2); // the bonus room: a ball and no Darwins
    final int ball = Play.find(21);
    Play.approach(ball);
    Game.press(Game.UP);
    // State 4 is carrying, and [16] is the carried entity; DOWN sets it to -1.
    assertEquals(4, Play.player()[2]);
    assertEquals(ball, Play.player()[16]);
    Game.press(Game.DOWN);
    assertEquals(-1, Play.player()[16]);
    Game.until("the ball down", new Game.Condition() {
      public boolean holds() {
        return Play.entity(ball)[2] == 0 || Play.player()[16] == ball; // its bounce may land in the hands
      }
    });
    // The ball is picked up again only if its bounce did not already land it in the hands.
    if (Play.player()[16] != ball) {
      Game.press(Game.UP);
    }
    Game.press(Game.FIRE);
    assertEquals(5, Play.player()[2]); // aiming
    int angle = Play.player()[6];
    // Word [10] of the projectile entity counts the preview's steps and is above 0 while aiming.
    assertTrue(Play.entity(Play.level("projectile"))[10] > 0); // the dotted preview's steps
    Game.press(Game.UP);
    // UP lowers the angle value in [6]; 0 is straight up.
    assertTrue(Play.player()[6] < angle);
    Game.press(Game.LEFT);
    Game.press(Game.LEFT); // a double tap turns round
    // Bit 32 of the player's flags is set by the turn.
    assertTrue((Play.player()[9] & 32) != 0);
    Game.press(Game.SOFT_R); // cancels the aim
    assertEquals(4, Play.player()[2]);
    Game.press(Game.FIRE);
    Play.aim(Game.UP, 0); // straight up
    Play.throwAndCatch(ball);
  }

  @Test
  public void d_starLooksAroundAndHashRewindsToASavedMoment() {
    // Key 42 turns the look-around overlay on and a second press turns it off.
    Game.press(42);
    assertTrue((Boolean) Game.read(GameLevel.class, "hasOverlay"));
    Game.press(42);
    assertFalse((Boolean) Game.read(GameLevel.class, "hasOverlay"));
    final int ball = Play.player()[16];
    // clockElapsed counts saved moments; each throw adds one.
    int saved = Play.level("clockElapsed");
    Game.press(Game.FIRE);
    Play.throwAndCatch(ball); // the throw saves a moment
    assertEquals(saved + 1, Play.level("clockElapsed"));
    // Key 35 pauses on the clock, which reads "Now"; each FIRE then steps one moment back, giving
    // clockOffset 1 and a "-N Seconds" label.
    Game.press(35);
    assertTrue((Boolean) Game.read(GameLevel.class, "isPaused"));
    assertEquals("Now", Game.read(GameLevel.class, "clockText"));
    Game.press(Game.FIRE); // one moment back: aiming, before the throw
    assertEquals(1, Play.level("clockOffset"));
    assertTrue(((String) Game.read(GameLevel.class, "clockText")).matches("-\\d+ Seconds"));
    assertEquals(ball, Play.player()[16]);
    assertEquals(5, Play.player()[2]);
    Game.press(35); // play goes on from there
    assertFalse((Boolean) Game.read(GameLevel.class, "isPaused"));
    // Resuming from the rewound moment drops the later one, so clockElapsed is back to its value
    // before the throw, and scoreValue counts one rewind.
    assertEquals(saved, Play.level("clockElapsed"));
    assertEquals(1, Play.level("scoreValue")); // rewinds used
    Game.frames(5);
    assertEquals(ball, Play.player()[16]);
    // The rewound state persists: five frames later the player is still aiming the ball.
    assertEquals(5, Play.player()[2]);

    Play.start(4, 4); // look around a hall two screens wide
    final int x = Play.player()[4];
    final int camera = Play.level("cameraX");
    Game.press(42);
    Play.hold(Game.RIGHT, "the view panned", new Game.Condition() {
      public boolean holds() {
        return Play.level("cameraX") > camera + 64;
      }
    });
    // Panning with the overlay on moves cameraX by over 64 px while the player's x stays
    // unchanged.
    assertEquals(x, Play.player()[4]); // the fireman stays
    Game.press(42);
    assertFalse((Boolean) Game.read(GameLevel.class, "hasOverlay"));
  }

  @Test
  public void e_theScriptShowsItsMessagesInChinese() throws Exception {
    Play.start(1, 0);
    Game.until("a message", new Game.Condition() {
      public boolean holds() {
        // messageLines turns non-null when a message opens; 8 frames later its English text is
        // read.
        return Game.read(MenuScreen.class, "messageLines") != null;
      }
    });
    Game.frames(8);
    final String first = (String) Game.read(MenuScreen.class, "messageText");
    int message = indexOf(GameStrings.gameMessageEn, first);
    assertTrue(first, message > 0);
    // The Chinese entry at the same index, without line breaks, must be what the primary screen
    // shows.
    assertEquals(GameStrings.gameMessageCh[message].replace("\n", ""), shown(MainCanvas.primaryScreen));
    final int twonk = Play.find(11);
    final int x = Play.entity(twonk)[4];
    Game.until("the next message", new Game.Condition() {
      public boolean holds() {
        return !first.equals(Game.read(MenuScreen.class, "messageText"));
      }
    });
    // The Twonk has moved by the next message, so these messages do not hold play.
    assertTrue(Play.entity(twonk)[4] != x); // play goes on under the messages

    Play.start(4, 3); // the squad lesson
    Game.until("its message that waits", new Game.Condition() {
      public boolean holds() {
        return Play.level("gameMode") == 2;
      }
    });
    final int walker = Play.find(11);
    int at = Play.entity(walker)[4];
    Game.frames(12);
    // With gameMode 2 the walker stays still for 12 frames until FIRE sets gameMode back to 0 and
    // starts the shake.
    assertEquals(at, Play.entity(walker)[4]); // the level waits for F
    assertTrue(indexOf(GameStrings.gameMessageEn, Game.read(MenuScreen.class, "messageText")) > 0);
    Game.press(Game.FIRE);
    assertEquals(0, Play.level("gameMode"));
    assertTrue(Play.level("shakeTimer") > 0); // the screen shakes
    Game.until("the script waiting for F", new Game.Condition() {
      public boolean holds() {
        return Play.level("scriptWait") == 256;
      }
    });
    Game.frames(10);
    // A scriptWait of 256 stays put for 10 frames; only FIRE moves the script on.
    assertEquals(256, Play.level("scriptWait"));
    Game.press(Game.FIRE);
    assertTrue((Play.level("flagBits") & 0x10) != 0); // shaking and vibrating for a while
    // During the shake, the two view offsets add up to 2.
    assertTrue(Play.level("viewOffsetX") + Play.level("viewOffsetY") == 2);
    Game.until("the shaking over", new Game.Condition() {
      public boolean holds() {
        return (Play.level("flagBits") & 0x10) == 0;
      }
    });
  }

  @Test
  public void f_aSheetIsMadeFromItsOwnEntryAndAColourMixKeepsTheBlue() {
    // Entry 0 yields 96 frames.
    assertEquals(96, SpriteSheet.createSheet(0).frameCount()); // the glyphs, not the loader's 8 frames
    SpriteSheet.queueColorMix(256, 256, 256, 256); // plain factors that change nothing
    // Three sheets of entry 123: one drawn plain, one with the mix applied at once, and one with
    // the mix applied per draw.
    SpriteSheet[] sheets = {SpriteSheet.createSheet(123, 0), SpriteSheet.createSheet(123, 0), SpriteSheet.createSheet(123, 4)};
    sheets[1].applyColorMix(32 << 16, 32 << 8, 32, 256, 16); // the identity matrix, decoded now
    sheets[2].applyColorMix(32 << 16, 32 << 8, 32, 256, 16); // and per draw
    Image image = Image.createImage(96, 32);
    int[] rgb = new int[1];
    for (int i = 0; i < 3; i++) {
      sheets[i].finish();
      // Each sheet is drawn at x 32 * i, and the pixel at its centre, (32 * i + 16, 16), is
      // sampled with alpha masked off; all three must give the same 0xFBFBFB.
      sheets[i].draw(image.getGraphics(), 32 * i, 0, 0, 0);
      image.getRGB(rgb, 0, 1, 32 * i + 16, 16, 1, 1);
      assertEquals("sheet " + i, 0xFBFBFB, rgb[0] & 0xFFFFFF); // white as the pack stores it
    }
  }
}
