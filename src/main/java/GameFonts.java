import javax.microedition.lcdui.Font;

public interface GameFonts {
   Font menuFont = Font.getFont(64, 0, 8);
   Font smallFont = Font.getFont(64, 0, 0);
   int fontHeight = menuFont.getHeight();
   /**
    * Line spacing is font height plus 3, never below 20 pixels.
    */
   byte lineSpacing = (byte)Math.max(20, fontHeight + 3);
   // Reads the font's height once when the fonts are set up. Not a static interface method:
   // MicroEmulator rewrites the calls in each class it loads, and a rewritten call to one fails to link.
   boolean initialized = menuFont.getHeight() >= 0;
}
