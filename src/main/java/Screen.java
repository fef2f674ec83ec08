import java.util.Vector;

import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;

/**
 * Text box for the Chinese texts that BitmapFont cannot draw. The text is wrapped to the box width
 * with a system font and drawn line by line in one colour, top-left at the given point.
 */
class Screen {
  private Font font = Font.getDefaultFont();
  // Colours that setMode picks from; MainCanvas gives both boxes {0xFF0000}.
  private int[] colors;
  private int color;
  private int width;
  private int height;
  private Vector lines = new Vector();

  void setFont(Font font) {
    this.font = font;
  }

  void setColors(int[] colors) {
    this.colors = colors;
  }

  // Mode n draws in colors[n]; the reward text uses mode 0.
  void setMode(int mode) {
    color = colors[mode];
  }

  void setColor(int rgb) {
    color = rgb;
  }

  void setSize(int width, int height) {
    this.width = width;
    this.height = height;
  }

  /**
   * Breaks the text at '\n' and before the character that would make a line wider than the box.
   * Lines that would reach below the box height are dropped.
   */
  void setText(String text) {
    lines.removeAllElements();
    int start = 0;
    while (start < text.length() && (lines.size() + 1) * font.getHeight() <= height) {
      int end = start;
      while (end < text.length() && text.charAt(end) != '\n'
          && (end == start || font.substringWidth(text, start, end + 1 - start) <= width)) {
        end++;
      }
      lines.addElement(text.substring(start, end));
      start = (end < text.length() && text.charAt(end) == '\n') ? end + 1 : end;
    }
  }

  int getHeight() {
    return lines.size() * font.getHeight();
  }

  void paint(Graphics g, int x, int y) {
    g.setFont(font);
    g.setColor(color);
    for (int i = 0; i < lines.size(); i++) {
      g.drawString((String) lines.elementAt(i), x, y + i * font.getHeight(), Graphics.TOP | Graphics.LEFT);
    }
  }

  void draw(Graphics g, int x, int y) {
    paint(g, x, y);
  }
}
