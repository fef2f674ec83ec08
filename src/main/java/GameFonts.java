import javax.microedition.lcdui.Font;

public interface GameFonts {
   Font menuFont = Font.getFont(Font.FACE_PROPORTIONAL, Font.STYLE_PLAIN, Font.SIZE_SMALL);
   Font mediumFont = Font.getFont(Font.FACE_PROPORTIONAL, Font.STYLE_PLAIN, Font.SIZE_MEDIUM);
   int fontHeight = menuFont.getHeight();
   /**
    * Line spacing is font height plus 3, never below 20 pixels.
    */
   byte lineSpacing = (byte)Math.max(20, fontHeight + 3);
   // Reads the font's height once when the fonts are set up. Not a static interface method:
   // MicroEmulator rewrites the calls in each class it loads, and a rewritten call to one fails to link.
   boolean initialized = menuFont.getHeight() >= 0;
}
