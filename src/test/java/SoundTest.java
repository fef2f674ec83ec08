/*
 * Watches the game's sound calls through Recorder proxies. The proxies go into the game's fxPlayer
 * array and into MicroEmulator's device factory. playing() scans the 16 tune slots and fails if
 * more than one is started. Test a follows tunes from screen to screen, the pause menu, a click
 * effect and vibration, and puts the device and its settings back afterwards. Test b moves
 * musicTimer back by a tune's length and checks that the tune restarts only after the pause menu
 * closes.
 */
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import java.lang.reflect.InvocationHandler;
import java.lang.reflect.Method;
import java.lang.reflect.Proxy;

import javax.microedition.lcdui.Display;
import javax.microedition.media.Player;

import org.junit.FixMethodOrder;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.junit.runners.MethodSorters;

/**
 * Job 24 and the music restart, by what the game asks of MicroEmulator's players and device. This
 * host has no sound device: its MIDI players open without a sequencer but keep their state, and
 * its WAV players cannot be made, so effects are watched through a recording player.
 */
@RunWith(InGame.class)
@FixMethodOrder(MethodSorters.NAME_ASCENDING)
public class SoundTest {

  /** Notes the calls made on an object (and passes them on to the real one, if any). */
  static class Recorder implements InvocationHandler {
    final StringBuffer calls = new StringBuffer();
    final Object real;

    Recorder(Object real) {
      this.real = real;
    }

    public Object invoke(Object proxy, Method method, Object[] args) throws Throwable {
      // Logs the method name, with the argument when there is exactly one. For example,
      // setLoopCount(1) followed by start gives "setLoopCount(1) start ".
      calls.append(method.getName()).append(args != null && args.length == 1 ? "(" + args[0] + ") " : " ");
      if (real != null) {
        // With a real object, the call goes through to it, so the wrapped device still works.
        return method.invoke(real, args);
      }
      // A proxy returning null for a primitive return type would throw, so int and long calls get
      // 0. getState then returns 0, which is not Player.STARTED, so a recorded slot never counts
      // as playing.
      return method.getReturnType() == int.class ? (Object) Integer.valueOf(0) : method.getReturnType() == long.class ? (Object) Long.valueOf(0) : null;
    }
  }

  static Player[] players() {
    // This is the game's own array, so replacing an element changes which player the game calls.
    return (Player[]) Game.read(GameServices.class, "fxPlayer");
  }

  /** The tune whose player is started, -1 for none; the others must be stopped. */
  static int playing() {
    int tune = -1;
    // Only the first 16 slots hold tunes; slot 24, for example, is the menu's click effect.
    for (int i = 0; i < 16; i++) {
      if (players()[i].getState() == Player.STARTED) {
        assertEquals("one tune at a time", -1, tune);
        tune = i;
      }
    }
    return tune;
  }

  static Recorder record(int sound) {
    Recorder recorder = new Recorder(null);
    players()[sound] = (Player) Proxy.newProxyInstance(Player.class.getClassLoader(), new Class<?>[] {Player.class}, recorder);
    return recorder;
  }

  @Test
  public void aJob24MusicPerScreenPausedWithThePauseMenuEffectsAndVibration() throws Exception {
    Game.mainMenu();
    assertEquals(0, playing());
    Game.press(Game.FIRE);
    Game.until("level select's tune", new Game.Condition() {
      public boolean holds() {
        return GameEngine.state == 3 && playing() == 1;
      }
    });
    Play.start(1, 0);
    assertEquals("district 1", 2, playing());
    Game.press(Game.SOFT_R);
    assertEquals("paused", -1, playing());
    Recorder click = record(24);
    Game.press(Game.FIRE);
    assertEquals(2, playing());
    assertEquals("the menu's click", "setLoopCount(1) start ", click.calls.toString());

    // The device classes come from the class loader of Display, the one the game's classes use.
    // The proxy set here is therefore the device the game actually reaches.
    ClassLoader host = Display.class.getClassLoader();
    Class<?> factory = Class.forName("org.microemu.device.DeviceFactory", true, host);
    Class<?> device = Class.forName("org.microemu.device.Device", true, host);
    Object real = factory.getMethod("getDevice").invoke(null);
    Recorder vibration = new Recorder(real);
    factory.getMethod("setDevice", device).invoke(null, Proxy.newProxyInstance(host, new Class<?>[] {device}, vibration));
    // The old bits are kept so the finally block can restore them.
    short bits = ((Short) Game.read(GameLevel.class, "flagBits")).shortValue();
    try {
      Game.write(GameLevel.class, "flagBits", Short.valueOf((short) (bits | 0x10))); // the level shakes
      Game.frames(2);
      assertTrue(vibration.calls.toString(), vibration.calls.toString().indexOf("vibrate(100)") >= 0);
      // One frame passes before the log is cleared, so calls made before the setting took hold are
      // not counted.
      GameEngine.settings[2] = 0; // vibration off
      Game.frames(1);
      vibration.calls.setLength(0);
      Game.frames(2);
      assertTrue(vibration.calls.toString(), vibration.calls.toString().indexOf("vibrate") < 0);
    } finally {
      Game.write(GameLevel.class, "flagBits", Short.valueOf(bits));
      factory.getMethod("setDevice", device).invoke(null, real);
      // Vibration is set back to on, its new-game value, for the tests that follow.
      GameEngine.settings[2] = 1;
    }
  }

  @Test
  public void bALoopedTuneStartsAgainOnceItsLengthHasPassedButNotWhilePaused() {
    Play.start(1, 0);
    int tune = Game.readInt(GameEngine.class, "musicId");
    Recorder music = record(tune);
    Game.frames(5);
    assertEquals("within its length", "", music.calls.toString());
    Game.press(Game.SOFT_R);
    music.calls.setLength(0);
    // Moves the timer back by the tune's length in milliseconds (n seconds gives n * 1000). The
    // tune's length has then passed, but no call may come while the pause menu is open.
    GameEngine.musicTimer -= GameScreen.tuneSeconds[tune] * 1000;
    Game.frames(5);
    assertEquals("in the pause menu", "", music.calls.toString());
    Game.press(Game.FIRE);
    // On resuming, the tune is started. The length check then stops it and starts it again with a
    // loop count of 1.
    assertEquals("resumed, then past its length", "start stop setLoopCount(1) start ", music.calls.toString());
    // After the restart the timer has been set to the current time, within one second.
    assertTrue(System.currentTimeMillis() - GameEngine.musicTimer < 1000);
  }
}
