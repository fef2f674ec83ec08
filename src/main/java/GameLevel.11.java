import java.io.DataInputStream;
import java.io.InputStream;

import javax.microedition.lcdui.Graphics;

public final class GameLevel implements GameFonts
{

  private static BitmapFont[] fonts = GameCanvas2.dialogs;
  static int viewHeight;
  static int screenWidth;
  static int cameraX3;
  static int cameraY2;
  static Graphics graphics;
  private static byte[] randomTable = new byte[256];
  private static byte[][] tileTypes;
  private static int blockType;
  private static int cursorRow;
  private static int frameCounter;
  private static int backgroundType;
  private static int mapWidth;
  private static int lastTick;
  private static int mapWidth2;
  private static int[][] entities = new int[64][31];
  static short[][] scriptCode;
  private static String message;
  private static int messageTimer;
  private static ItemList messageLines;
  private static byte[][] streamBuffers;
  private static int[] streamPositions;
  private static int[] runRemaining;
  private static int[] runValues;
  private static InputStream dataStream;
  private static DataInputStream dataReader;

  /**
   * Restarts only when a different script is requested; -1 leaves the current script running.
   * Resets the position, delay and flags, then runs the first step at once.
   */
  private static void startScript(int entity, int script)
  {
    if (script == -1) {
      return;
    }
    if (entities[entity][22] != script)
    {
      entities[entity][22] = script;
      entities[entity][23] = 0;
      entities[entity][28] = 0;
      entities[entity][29] = 0;
      runScript(entity);
    }
  }

  // Steps the entity's animation script; negative codes are control opcodes, others start a frame.
  private static void runScript(int entity)
  {
    try
    {
      int i;
      if ((i = entities[entity][22]) == 0) {
        return;
      }
      // Field 28 is the frame delay. A new code is fetched only once it runs out. Because it is
      // already below zero here, the recursive calls below fetch the next code straight away.
      if (entities[entity][28]-- <= 0)
      {
        short s;
        if ((s = scriptCode[i][entities[entity][23]++]) < 0)
          switch (s)
          {
          case -1: 
            entities[entity][22] = 0;
            break;
          case -2: 
            // Stays on the -2 code, so it is re-read every 99 ticks and the script holds.
            entities[entity][28] = 99;
            entities[entity][23]--;
            break;
          case -3: 
            entities[entity][23] = 0;
            runScript(entity);
            break;
          case -4: 
            entities[entity][22] = scriptCode[i][entities[entity][23]++];
            entities[entity][23] = 0;
            entities[entity][29] = 0;
            runScript(entity);
            break;
          case -5: 
            entities[entity][28] = scriptCode[i][entities[entity][23]++];
            entities[entity][25]++;
            break;
          case -6: 
            entities[entity][28] = scriptCode[i][entities[entity][23]++];
            entities[entity][25]--;
            break;
          case -7: 
            // The operand slot is at index p; jumping to p - (n + 2) lands n + 1 codes before the
            // -7 itself.
            entities[entity][23] -= (scriptCode[i][entities[entity][23]] + 2);
            runScript(entity);
            break;
          case -9: 
            GameCanvas2.loadSound(scriptCode[i][entities[entity][23]++]);
            runScript(entity);
            break;
          case -10: 
            entities[entity][29] |= scriptCode[i][entities[entity][23]++];
            runScript(entity);
            break;
          case -11: 
            entities[entity][29] &= (scriptCode[i][entities[entity][23]++] ^ 0xFFFFFFFF);
            runScript(entity);
            break;
          case -12: 
            runScript(entity);
            break;
          case -13: 
            runScript(entity);
            break;
          default: 
            break;
          }
        else {
          // A frame takes five codes: the frame id plus four values, the last being its delay.
          entities[entity][24] = s;
          int j = entities[entity][23];
          entities[entity][25] = scriptCode[i][(j++)];
          entities[entity][26] = scriptCode[i][(j++)];
          entities[entity][27] = scriptCode[i][(j++)];
          entities[entity][28] = scriptCode[i][(j++)];
          entities[entity][23] = j;
        }
      }
      if ((entities[entity][29] & 0x20) != 0) {
        SpriteEffects.addJitteredSprite(entities[entity][4], entities[entity][5]);
      }
      if ((entities[entity][29] & 0x40) == 0) return;
      // Bit 0x40 is one-shot: it is cleared so the effect and sound fire once per set.
      entities[entity][29] &= 0xFFFFFFBF;
      SpriteEffects.spawnEffectOffset(7, entities[entity][4], entities[entity][5], 0, 0);
      GameCanvas2.loadSound(19);
    }
    catch (Throwable e) {}
  }

  private static void showMessage(String text)
  {
    message = text;
    messageTimer = 40;
    messageLines = new ItemList(2);
    // Wraps to seven eighths of the screen width, e.g. 240 gives 210.
    MenuScreen.wrapText(text, screenWidth * 7 >> 3, messageLines, 0);
  }

  private static void drawMessage()
  {
    String str;
    if (messageTimer <= 0) return;
    int k = fonts[0].getHeight();
    int i = cameraY2 >> 1;
    for (int j = 0; j < messageLines.size(); j++)
    {
      // Blink between yellow and red once per second
      if (System.currentTimeMillis() / 1000L % 2L == 0L) {
        GameScreen2.primaryScreen.setColor(16776960);
      }
      else
        GameScreen2.primaryScreen.setColor(16711680);
      str = GameStrings.ingameMessages[0];
      if ("Only 1 Darwin Left".equals(message)) {
        str = GameStrings.ingameMessages[1];
      } else if ("Darwins Remaining".equals(message.substring(message
        .length() - 17, message.length()))) {
        // Keeps the count before the space, e.g. "12 Darwins Remaining" gives "12".
        String str2 = message.substring(0, message
          .indexOf("Darwins Remaining") - 1);
        str = str2 + GameStrings.ingameMessages[2];
      }
      // The anchor is HCENTER | TOP.
      graphics.drawString(str, cameraX3, i, 1 | 0x10);

      i += k;
    }

    messageTimer -= 1;
  }

  // Opens the data file and seeks to the entry whose offset is stored at the given index of its header table.
  private static void loadDataFile(String fileName, int index)
  {
    int m;
    runRemaining[0] = 0;
    runValues[0] = 0;
    try
    {
      if ((dataStream = GameServices.openResource(fileName)) == null) {
        throw new Exception("cannot find data file " + fileName);
      }
      dataReader = new DataInputStream(dataStream);

      // The header holds 4-byte little-endian offsets; for index 3 it skips 12 bytes.
      dataReader.skip(m = index << 2);

      int k = (k = (k = (k = dataReader.read()) | dataReader.read() << 8) | dataReader.read() << 16) | dataReader.read() << 24;

      // Offset minus the m + 4 bytes already read, e.g. offset 100 with m 12 skips 84.
      dataReader.skip(k - m - 4);
    }
    catch (Exception e) {
      e.printStackTrace();
    }
  }

  /**
   * Each close is tried separately. Nulling the reader makes stream 0 fall back to its buffer.
   */
  private static void closeDataFile() {
    try {
      dataReader.close();
    }
    catch (Exception e) {}
    try
    {
      dataStream.close();
    }
    catch (Exception e) {}
    dataStream = null;
    dataReader = null;
  }

  private static int readShort2(int stream)
  {
    int j;
    int i;
    // The high byte comes first.
    return (i = readRun(0)) << 8 | (j = readRun(0));
  }

  // Run-length decoding: a byte >= 128 repeats the next byte (n - 125) times, otherwise n + 1 literal bytes follow.
  private static int readRun(int stream)
  {
    int i;
    if (runRemaining[stream] == 0)
    {
      if ((i = readByte(stream)) >= 128) {
        // The sign of runRemaining holds the mode: positive repeats, negative literals, zero reads
        // a new header. For example, 130 gives 5 repeats.
        runRemaining[stream] = (i - 128 + 3);
        runValues[stream] = readByte(stream);
      }
      else {
        runRemaining[stream] = (-i - 1);
      }
    }
    if (runRemaining[stream] > 0)
    {
      runRemaining[stream] -= 1;
      return runValues[stream];
    }

    // Literal runs count up toward zero.
    runRemaining[stream] += 1;
    return i = readByte(stream);
  }

  private static int readByte(int stream)
  {
    int i;
    if (stream == 0 && dataReader != null) {
      try {
        i = dataReader.read();
      } catch (Exception e) {
        i = 0;
      }
    }
    else
    {
      i = streamBuffers[stream][streamPositions[stream]];
      streamPositions[stream]++;
    }
    // Maps signed bytes to 0..255; an end-of-stream -1 becomes 255.
    if (i < 0) {
      i += 256;
    }
    return i;
  }

  /**
   * For example, 0x1234 becomes 0x3412.
   */
  private static short swapBytes(short value) {
    return (short)(((value & 0xFF00) >> 8 & 0xFF) + ((value & 0xFF) << 8 & 0xFF00));
  }
}
