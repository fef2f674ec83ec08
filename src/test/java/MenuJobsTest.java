/*
 * Plays one game through the menu jobs in name order: launch, streamed archive reads, pause on a
 * hidden canvas, the carousel, help, about, the blinking labels with touch soft keys, and Start
 * into level select. Each test starts from the menu row the previous one left. For example, c ends
 * on row 0, d goes two right to help and comes back on row 2, e goes one right to about and comes
 * back on row 3, f's taps open and close about, and g's RIGHT wraps to row 0. MenuScreen's and
 * GameEngine's private fields are read through Game by name.
 */
import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import java.io.ByteArrayInputStream;
import java.io.DataInputStream;
import java.io.InputStream;
import java.util.Arrays;

import javax.microedition.lcdui.Display;
import javax.microedition.lcdui.Form;

import org.junit.FixMethodOrder;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.junit.runners.MethodSorters;

/** Jobs 1, 2, 5, 6, 7, 25 and 8 of the job list, one game played through in this order. */
@RunWith(InGame.class)
@FixMethodOrder(MethodSorters.NAME_ASCENDING)
public class MenuJobsTest {

  private static int menu(String name) {
    return Game.readInt(MenuScreen.class, name);
  }

  @Test
  public void aJob1LaunchReadsTheSettingsFileAndOpensTheMainMenu() {
    Game.mainMenu();
    // the shipped /boxal.inf has keys 61, 63 and 113
    assertTrue(BoxALMidlet.useMusicSounds && BoxALMidlet.forceImages);
    // The main menu without GameEngine.menuFlag has four rows, and launch leaves row 0 selected.
    assertEquals(4, MenuScreen.itemCount);
    assertEquals(0, menu("selectedIndex"));
  }

  @Test
  public void aJob1TheArchiveStreamedInShortReadsReadsAsTheFile() throws Exception {
    // The first three 1024-byte blocks of the archive; readFully throws if the resource is
    // shorter.
    byte[] file = new byte[3072];
    new DataInputStream(MenuJobsTest.class.getResourceAsStream("/res.datA")).readFully(file);
    BoxALMidlet.PCMMEMLOAD = false; // no /boxal.inf: the archive is streamed
    try {
      GameServices.closeStream();
      GameServices.seekArchive(0);
      GameServices.readUnsignedByte(); // opens the archive and buffers its first 1024 bytes
      // Serves the bytes after the buffered first block, 1024 to 3071, so the stream picks up
      // exactly where the buffer ends.
      final ByteArrayInputStream rest = new ByteArrayInputStream(file, 1024, 2048);
      Game.write(GameServices.class, "archiveStream", new InputStream() { // at most 100 bytes a read
        public int read() {
          return rest.read();
        }

        public int read(byte[] b, int off, int len) {
          // Capping each read at 100 bytes makes readBytes loop over short reads: 2048 bytes take
          // 21 reads, 20 of 100 and one of 48.
          return rest.read(b, off, Math.min(len, 100));
        }
      });
      // Seeking to 1024 moves past the buffered block, so the 2048 bytes compared must all come
      // through the short-read stream.
      GameServices.seekArchive(1024);
      assertArrayEquals(Arrays.copyOfRange(file, 1024, 3072), GameServices.readBytes(new byte[2048]));
    } finally {
      // Closes the swapped stream and puts PCMMEMLOAD back to true, the value the other tests run
      // with, even when the assertion fails.
      GameServices.closeStream();
      BoxALMidlet.PCMMEMLOAD = true;
    }
  }

  @Test
  public void bJob2HidingTheCanvasPausesUntilAKey() {
    Display display = Display.getDisplay(BoxALMidlet.midletInstance);
    // Showing another Displayable hides the canvas; the wait ends when the engine enters
    // pauseState 1.
    display.setCurrent(new Form("other"));
    Game.until("the pause", new Game.Condition() {
      public boolean holds() {
        return Game.readInt(GameEngine.class, "pauseState") == 1;
      }
    });
    // The canvas is shown again but stays paused until a key is pressed, which the three checks
    // over the next ten frames confirm.
    display.setCurrent(MainCanvas.instance);
    int tick = menu("animTick");
    long pausedBefore = ((Long) Game.read(GameEngine.class, "pausedTotal")).longValue();
    Game.frames(10);
    assertEquals("the menu stands still", tick, menu("animTick"));
    assertEquals("white paused screen", 0xFFFFFF, Game.pixel(5, 5));
    assertEquals("music paused", Boolean.TRUE, Game.read(GameEngine.class, "musicPending"));
    Game.press('1');
    assertEquals(0, Game.readInt(GameEngine.class, "pauseState"));
    long paused = ((Long) Game.read(GameEngine.class, "pausedTotal")).longValue() - pausedBefore;
    // The span from hiding to the key press must add at least 500 to pausedTotal, because paused
    // time is kept out of game time.
    assertTrue("paused span left out of game time: " + paused, paused >= 500);
    Game.frames(3);
    assertTrue(menu("animTick") > tick);
    // The key that resumes is used up by the resume and does not move the menu.
    assertEquals("the resuming key does not move the menu", 0, menu("selectedIndex"));
  }

  @Test
  public void cJob5CarouselSlidesBothWaysAndRWithoutALevelStaysOnTheMenu() {
    Game.press(Game.RIGHT);
    assertEquals(1, menu("selectedIndex"));
    Game.press(Game.LEFT);
    // From row 1, two LEFTs go to 0 and then wrap to 3, the last of four rows.
    Game.press(Game.LEFT);
    assertEquals("wraps to the last item", 3, menu("selectedIndex"));
    Game.press(Game.RIGHT);
    // RIGHT wraps back to row 0, and R with no level to return to leaves state 2 on main screen 0.
    Game.press(Game.SOFT_R);
    Game.frames(3);
    assertEquals(2, GameEngine.state);
    assertEquals(0, MenuScreen.currentScreen);
    assertEquals(4, MenuScreen.itemCount);
    assertEquals(0, menu("selectedIndex"));
  }

  @Test
  public void dJob6HelpListPagesScrollAndBack() {
    Game.press(Game.RIGHT);
    Game.press(Game.RIGHT);
    Game.press(Game.FIRE);
    assertEquals(4, MenuScreen.currentScreen);
    assertEquals(4, MenuScreen.itemCount);
    Game.press(Game.DOWN);
    // Row 1 of the help list opens screen 10, where UP and DOWN scroll firstVisible one line at a
    // time.
    Game.press(Game.FIRE);
    assertEquals(10, MenuScreen.currentScreen);
    Game.press(Game.DOWN);
    assertEquals("scrolled one line", 1, menu("firstVisible"));
    Game.press(Game.UP);
    assertEquals(0, menu("firstVisible"));
    Game.press(Game.SOFT_R);
    assertEquals(4, MenuScreen.currentScreen);
    assertEquals("the list keeps its row", 1, menu("selectedIndex"));
    Game.press(Game.SOFT_R);
    assertEquals(0, MenuScreen.currentScreen);
    assertEquals(2, menu("selectedIndex"));
  }

  @Test
  public void eJob7AboutShowsNameAndVersionFromTheJad() {
    Game.press(Game.RIGHT);
    Game.press(Game.FIRE);
    assertEquals(5, MenuScreen.currentScreen);
    String name = BoxALMidlet.midletInstance.getAppProperty("MIDlet-Name");
    ItemList texts = (ItemList) Game.read(MenuScreen.class, "itemTexts");
    BitmapFont font = GameEngine.bitmapFonts[0];
    assertArrayEquals(font.encodeText(name), texts.getByteArray(0));
    // Expected texts come from the JAD's MIDlet-Name and MIDlet-Version, encoded with font 0; the
    // version gets a leading "v".
    assertArrayEquals(font.encodeText("v" + BoxALMidlet.midletInstance.getAppProperty("MIDlet-Version")),
        texts.getByteArray(1));
    Game.press(Game.SOFT_R);
    assertEquals(0, MenuScreen.currentScreen);
    assertEquals(3, menu("selectedIndex"));
  }

  /**
   * The colour of the right label's text, told from its blend with the blue ground: 'Y' for the
   * yellow 0xFFFF99, 'L' for the lilac 0xCCCCFF.
   */
  private static char labelColour() {
    // One frame is run first so the sampled pixels are freshly painted.
    Game.frames(1);
    int yellow = 0;
    int lilac = 0;
    // Samples the 40 by 20 area at x 200 to 239, y 300 to 319.
    for (int y = 300; y < 320; y++) {
      for (int x = 200; x < 240; x++) {
        int c = Game.pixel(x, y);
        int r = c >> 16;
        int g = c >> 8 & 0xFF;
        int b = c & 0xFF;
        // Pure lilac 0xCCCCFF passes this test (blue 0xFF, red 0xCC); pure yellow 0xFFFF99 fails
        // it (blue 0x99, red 0xFF) and is counted by the next test instead.
        if (b == 0xFF && r > 0xA0 && r < 0xF0) {
          lilac++;
        } else if (b > 0x40 && b < 0xE0 && r > 0xA0 && g > 0xA0) {
          yellow++;
        }
      }
    }
    // A tie counts as lilac.
    return yellow > lilac ? 'Y' : 'L';
  }

  @Test
  public void fJob25LabelsBlinkAndTheBottomCornersActAsSoftKeys() {
    assertEquals(1, GameEngine.leftLabelId);
    assertEquals(4, GameEngine.rightLabelId);
    // The wait below only ends once the label changes colour, so a label that never blinks times
    // out.
    final char first = labelColour();
    Game.until("the label's other colour", new Game.Condition() {
      public boolean holds() {
        return labelColour() != first;
      }
    });
    // bottom-left corner: L selects the highlighted item (about)
    MainCanvas.instance.pointerPressed(10, 305);
    // Each tap is a press and a release with frames between them, and the screen is checked only
    // after the release.
    Game.frames(3);
    MainCanvas.instance.pointerReleased(10, 305);
    Game.frames(3);
    assertEquals(5, MenuScreen.currentScreen);
    // bottom-right corner: R goes back
    MainCanvas.instance.pointerPressed(230, 305);
    Game.frames(3);
    MainCanvas.instance.pointerReleased(230, 305);
    Game.frames(3);
    assertEquals(0, MenuScreen.currentScreen);
  }

  @Test
  public void gJob8StartSlidesTheLogoOutAndOpensLevelSelect() {
    Game.press(Game.RIGHT);
    // From about (row 3) RIGHT wraps to row 0, Start.
    assertEquals(0, menu("selectedIndex"));
    int logoX = menu("logoX");
    Game.press(Game.FIRE);
    // FIRE switches to screen 31 at once; level select (state 3, phase 8) follows later, and logoX
    // must have grown by then.
    assertEquals(31, MenuScreen.currentScreen);
    Game.until("level select", new Game.Condition() {
      public boolean holds() {
        return GameEngine.state == 3 && GameEngine.phase == 8;
      }
    });
    assertTrue("the logo slid out", menu("logoX") > logoX);
  }
}
