import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import org.junit.FixMethodOrder;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.junit.runners.MethodSorters;
import org.microemu.MIDletBridge;
import org.microemu.app.ui.Message;
import org.microemu.app.ui.MessageListener;

/** Job 4: the second main-menu item shows the /a.png splash, and L there opens the portal and quits. */
@RunWith(InGame.class)
@FixMethodOrder(MethodSorters.NAME_ASCENDING)
public class LeaveTest {

  /** The exit screen (the menus' action 37, state 1) stays up to four seconds before it quits. */
  @Test
  public void job4AnExitScreenWaitsBeforeItQuits() {
    Game.mainMenu();
    GameEngine canvas = (GameEngine) Game.read(LevelSelect.class, "engine");
    canvas.changeState(1);
    Game.frames(10);
    assertEquals("still on the exit screen", 1, GameEngine.state);
    canvas.changeState(2);
    Game.mainMenu();
  }

  @Test
  public void job4SplashThenLRequestsThePortalUrlAndQuits() throws InterruptedException {
    Game.mainMenu();
    Game.press(Game.RIGHT);
    Game.press(Game.FIRE);
    assertEquals(2, MenuScreen.currentScreen);
    Game.frames(1);
    assertEquals("black around the splash", 0, Game.pixel(2, 2));
    assertTrue("the splash in the middle", Game.pixel(120, 160) != 0);
    // headless MicroEmulator shows a platform request as an info message
    final StringBuffer requested = new StringBuffer();
    Message.addListener(new MessageListener() {
      public void showMessage(int level, String title, String text, Throwable throwable) {
        requested.append(text);
      }
    });
    MainCanvas.instance.keyPressed(Game.SOFT_L);
    for (int i = 0; i < 100 && (requested.length() == 0 || MIDletBridge.getCurrentMIDlet() == BoxALMidlet.midletInstance); i++) {
      Thread.sleep(50);
    }
    assertTrue(requested.toString(), requested.toString().indexOf("http://portal.example/") >= 0);
    assertTrue("the game has quit", MIDletBridge.getCurrentMIDlet() != BoxALMidlet.midletInstance);
  }
}
