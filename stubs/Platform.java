import java.io.ByteArrayInputStream;

import javax.microedition.lcdui.Display;
import javax.microedition.media.Manager;
import javax.microedition.media.Player;

/**
 * Plain stand-in for the outside publisher SDK that BoxALMidlet hands itself to. The SDK is not
 * part of the project and cannot be had, so only what the game calls is here: the constructor
 * starts the game, and soundSupported tells whether the host's media Manager plays the game's audio
 * types (audio/midi music, audio/x-wav effects).
 */
final class Platform {

  static boolean soundSupported = plays("audio/midi") && plays("audio/x-wav");

  Platform(final BoxALMidlet midlet, Object listener) {
    // startGame runs on the display's event thread. MicroEmulator runs this constructor and then
    // startApp on its own thread, so the two may come in either order; startApp acts only once
    // startGame has run.
    Display.getDisplay(midlet).callSerially(new Runnable() {
      public void run() {
        midlet.startGame();
      }
    });
  }

  // MicroEmulator's Manager lists no content types at all, so it is asked for a player instead; it
  // gives none (null or an exception) for a type it cannot play.
  private static boolean plays(String type) {
    try {
      Player player = Manager.createPlayer(new ByteArrayInputStream(new byte[0]), type);
      if (player != null) {
        player.close();
        return true;
      }
    } catch (Exception ex) {
    }
    return false;
  }
}
