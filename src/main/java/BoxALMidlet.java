import java.io.InputStream;
import java.util.Hashtable;

import javax.microedition.midlet.MIDlet;

public class BoxALMidlet extends MIDlet {
  
  private static GameCanvas2 engine;
  static BoxALMidlet midletInstance = null;
  static String platformName = "";

  private static int cachedKey = -1;
  private static String cachedLine;
  private static Hashtable configTable;

  // values read from /boxal.inf, named after the key of their line
  static boolean option1Enabled;
  static boolean option2Enabled;
  static int option2Value;
  static boolean option3Enabled;
  static boolean option11Enabled;
  static int option11Value;
  private static boolean option12Enabled;
  static boolean option13Enabled;
  static boolean option14Enabled;
  static boolean option21Enabled;
  static int option21Value1;
  static int option21Value2;
  static boolean option23Enabled;
  static boolean option25Enabled;
  static boolean option26Enabled;
  static boolean option27Enabled;
  static boolean option28Enabled;
  static boolean levelTableEnabled;
  public static int[][] levelTable = new int[19][2];
  static boolean option61Enabled;
  static boolean option63Enabled;
  static boolean useLevelOrder;
  private static int levelOrderA;
  private static int levelOrderB;
  static boolean option68Enabled;
  static int option68Value1;
  static int option68Value2;
  static int option68Value3;
  static int option68Value4;
  static boolean option73Enabled;
  static boolean option74Enabled;
  static int option74Value;
  static boolean option77Enabled;
  static boolean option78Enabled;
  static boolean option79Enabled;
  static boolean option80Enabled;
  static boolean option81Enabled;
  static boolean option82Enabled;
  static boolean option83Enabled;
  static int option101Value;
  static boolean option102Enabled;
  static boolean exitOnDestroy;
  static int exitMode;
  static String launchOptions;
  static boolean option111Enabled;
  static boolean option112Enabled;
  static boolean option113Enabled;
  static boolean option114Enabled;
  static boolean option115Enabled;
  static boolean option131Enabled;
  static boolean modeOne;
  static boolean modeTwo;
  static boolean modeThree;
  private static boolean pauseSoundStop;
  static boolean option229Enabled;
  static int option229Value1;
  static int option229Value2;
  static boolean option232Enabled;
  static boolean option243Enabled;
  static boolean option244Enabled;
  static boolean option245Enabled;
  static boolean option246Enabled;
  static String extraOptions;

  private static boolean firstRun = true;

  /**
   * Case-insensitive substring test. An empty search string always matches.
   */
  static boolean containsIgnoreCase(String text, String search) {
    if (text.toLowerCase().indexOf(search.toLowerCase()) >= 0) {
      return true;
    }
    return false;
  }

  // key 111 counts as enabled when the settings file has no line for it
  private static boolean flagEnabled(int key, int sub) {
    boolean enabled = false;
    if (key == 111) {
      enabled = true;
    }
    if (configTable == null) {
      return enabled;
    }
    String value;
    if ((value = stringSetting(key, 0)) != null) {
      if (value.equals("")) {
        return false;
      }
      return true;
    }
    return enabled;
  }
  
  /**
   * Returns -999 when no settings are loaded, the key has no line, or the field is missing or
   * blank. A non-numeric field throws NumberFormatException.
   */
  private static int intSetting(int key, int sub) {
    if (configTable == null) {
      return -999;
    }
    String value;
    if ((value = stringSetting(key, sub)) != null) {
      if (value.equals("")) {
        return -999;
      }
      return Integer.valueOf(value).intValue();
    }
    return -999;
  }
  
  /**
   * Keeps the last line looked up, so reading several fields of one key does only one table
   * lookup. A missing key resets the cache to -1.
   */
  private static String stringSetting(int key, int sub) {
    if (configTable == null) {
      return null;
    }
    if (cachedKey != key) {
      if ((cachedLine = (String) configTable.get(new Integer(key))) == null) {
        cachedKey = -1;
        return null;
      }
      cachedKey = key;
    }
    return splitField(cachedLine, sub, ',');
  }

  /**
   * Field index counts separators and results are trimmed. For example, ("1, 5 ,7", 1, ',') gives
   * "5", and ("1,5", 3, ',') gives null.
   */
  private static String splitField(String text, int index, char separator) {
    int pos = -1;
    for (int k = 0; k < index; k++) {
      if ((pos = text.indexOf(separator, pos + 1)) == -1) {
        return null;
      }
    }
    int end;
    if ((end = text.indexOf(separator, pos + 1)) == -1) {
      return text.substring(pos + 1).trim();
    }
    return text.substring(pos + 1, end).trim();
  }

  /**
   * Must run while configTable is still filled, because loadSettingsFile clears it right after
   * this call.
   */
  private static void applySettings() {
    option1Enabled = flagEnabled(1, 0);
    option2Enabled = flagEnabled(2, 0);
    option2Value = intSetting(2, 1);
    option3Enabled = flagEnabled(3, 0);
    option11Enabled = flagEnabled(11, 0);
    option11Value = intSetting(11, 1);
    option12Enabled = flagEnabled(12, 0);
    option13Enabled = flagEnabled(13, 0);
    option14Enabled = flagEnabled(14, 0);
    option21Enabled = flagEnabled(21, 0);
    option21Value1 = intSetting(21, 1);
    option21Value2 = intSetting(21, 2);
    flagEnabled(22, 0);
    option23Enabled = flagEnabled(23, 0);
    option25Enabled = flagEnabled(25, 0);
    option26Enabled = flagEnabled(26, 0);
    option27Enabled = flagEnabled(27, 0);
    option28Enabled = flagEnabled(28, 0);
    levelTableEnabled = flagEnabled(41, 0);
    if (levelTableEnabled) {
      // Each of the 19 fields after the key has the form "a:b". "3:40" gives {3, 40}, and "3"
      // gives {3, -999}. A missing field makes splitField throw, which aborts the whole load.
      for (int i = 0; i < 19; i++) {
        String line = stringSetting(41, i + 1);
        String value = splitField(line, 0, ':');
        try {
          levelTable[i][0] = Integer.parseInt(value);
        } catch (NumberFormatException ex) {
          levelTable[i][0] = -999;
        }
        value = splitField(line, 1, ':');
        try {
          levelTable[i][1] = Integer.parseInt(value);
        } catch (NumberFormatException ex) {
          levelTable[i][1] = -999;
        }
      }
    }
    flagEnabled(42, 0);
    flagEnabled(43, 0);
    flagEnabled(60, 0);
    option61Enabled = flagEnabled(61, 0);
    intSetting(61, 1);
    option63Enabled = flagEnabled(63, 0);
    intSetting(63, 1);
    useLevelOrder = flagEnabled(65, 0);
    levelOrderA = intSetting(65, 1);
    levelOrderB = intSetting(65, 2);
    option68Enabled = flagEnabled(68, 0);
    option68Value1 = intSetting(68, 1);
    option68Value2 = intSetting(68, 2);
    option68Value3 = intSetting(68, 3);
    option68Value4 = intSetting(68, 4);
    option73Enabled = flagEnabled(73, 0);
    option74Enabled = flagEnabled(74, 0);
    option74Value = intSetting(74, 1);
    flagEnabled(76, 0);
    option77Enabled = flagEnabled(77, 0);
    option78Enabled = flagEnabled(78, 0);
    option79Enabled = flagEnabled(79, 0);
    option80Enabled = flagEnabled(80, 0);
    option81Enabled = flagEnabled(81, 0);
    option82Enabled = flagEnabled(82, 0);
    option83Enabled = flagEnabled(83, 0);
    option101Value = intSetting(101, 1);
    option102Enabled = flagEnabled(102, 0);
    exitOnDestroy = flagEnabled(103, 0);
    exitMode = intSetting(103, 1);
    option111Enabled = flagEnabled(111, 0);
    option112Enabled = flagEnabled(112, 0);
    option113Enabled = flagEnabled(113, 0);
    option114Enabled = flagEnabled(114, 0);
    option115Enabled = flagEnabled(115, 0);
    launchOptions = stringSetting(200, 1);
    option131Enabled = flagEnabled(131, 0);
    // These three are mutually exclusive, because each is a different value of field 1 of key 131.
    modeOne = intSetting(131, 1) == 1;
    modeTwo = intSetting(131, 1) == 2;
    modeThree = intSetting(131, 1) == 3;
    // pauseSoundStop stays false when key 200 has no line.
    if (launchOptions != null) {
      pauseSoundStop = (launchOptions.indexOf("STOP_SOUND_IN_PAUSEAPP") != -1);
    }
    if (useLevelOrder) {
      // Indices are only checked against the upper bound.
      if (levelOrderA < GameServices.alertTypes.length) {
        GameServices.evenSoundAlert = GameServices.alertTypes[levelOrderA];
      }
      if (levelOrderB < GameServices.alertTypes.length) {
        GameServices.oddSoundAlert = GameServices.alertTypes[levelOrderB];
      }
    }
    option229Enabled = flagEnabled(229, 0);
    option229Value1 = intSetting(229, 1);
    option229Value2 = intSetting(229, 2);
    flagEnabled(242, 0);
    option232Enabled = flagEnabled(232, 0);
    option243Enabled = flagEnabled(243, 0);
    option244Enabled = flagEnabled(244, 0);
    option245Enabled = flagEnabled(245, 0);
    option246Enabled = flagEnabled(246, 0);
    extraOptions = stringSetting(246, 1);
  }

  private static boolean loadSettingsFile() {
    String path = "/boxal.inf";
    try {
      InputStream in;
      // This resolves against String.class, and the leading slash makes the path absolute from the
      // archive root.
      if ((in = path.getClass().getResourceAsStream(path)) == null) {
        return false;
      }
      try {
        StringBuffer buffer = new StringBuffer();
        configTable = new Hashtable();
        int ch;
        // Each byte becomes one char with no charset decoding. A final line without '\n' is never
        // stored.
        while ((ch = in.read()) != -1) {
          if ((char) ch == '\n') {
            String line;
            int comma;
            if ((comma = (line = buffer.toString()).indexOf(',')) == -1) {
              // A line with no comma uses all but its last character as the key, so "23\r" gives
              // 23.
              comma = line.length() - 1;
            }
            // A repeated key keeps its last line. A non-numeric key throws, and the load returns
            // false.
            configTable.put(new Integer(Integer.parseInt(line.substring(0, comma))), line);
            buffer.delete(0, buffer.length());
          }
          else {
            buffer.append((char) ch);
          }
        }
        in.close();
        applySettings();
        // From here on, every lookup returns null, -999 or its default.
        configTable = null;
        return true;
      }
      catch (Throwable ex) {
      }
    }
    catch (Throwable ex) {
    }
    return false;
  }

  public BoxALMidlet() {
    new Platform(this, null);
  }

  static void createEngine() {
    GameScreen2.game = engine = new GameCanvas2();
  }

  public final void startGame() {
    // Setup runs once, until destroyApp sets firstRun back to true.
    if (firstRun) {
      midletInstance = this;
      try {
        // Cleared before loading, so startApp and pauseApp act even if a later step throws.
        firstRun = false;
        if (!loadSettingsFile()) {
          // destroyApp does not stop execution, so startup continues with default settings.
          destroyApp(true);
        }
        GameScreen2.markStarted();
        if (!option23Enabled && GameScreen2.started) {
          createEngine();
        }
        GameScreen2.createScreens();
        String sysName = "microedition.platform";
        String name;
        if ((name = System.getProperty(sysName)) == null) {
          name = new StringBuffer("NULL from ").append(sysName).toString();
        }
        platformName = name;
        if (platformName == null) {
          platformName = "NULL";
        }
        if (!containsIgnoreCase(platformName, "nokia")
            && !containsIgnoreCase(platformName, "samsung")
            && !containsIgnoreCase(platformName, "motorola")
            && !containsIgnoreCase(platformName, "sharp")
            && !containsIgnoreCase(platformName, "ericsson")
            && !containsIgnoreCase(platformName, "j2me")
            && !containsIgnoreCase(platformName, "vs")
            && !containsIgnoreCase(platformName, "benq")) {
          containsIgnoreCase(platformName, "sagem");
        }
        GameScreen2.layoutIndex = GameScreen2.instance.hide();
        GameScreen2.loadLayout();
      }
      catch (Throwable ex) {
      }
    }
  }

  protected void startApp() {
    try {
      // Only acts once startGame has run.
      if (option13Enabled && !firstRun && GameScreen2.instance != null && !option11Enabled) {
        GameScreen2.instance.setActive(true);
      }
    }
    catch (Throwable ex) {
    }
  }

  protected void pauseApp() {
    if (option13Enabled && !option12Enabled && !firstRun
        && GameScreen2.instance != null && !option11Enabled) {
      GameScreen2.instance.openRecordStore();
    }
    if (pauseSoundStop) {
      GameServices.stopAllSounds();
    }
  }

  public void destroyApp(boolean unconditional) {
    // Lets the next startGame call repeat the whole setup.
    firstRun = true;
    // Opening exitUrl needs key 103 present with field 1 equal to 2. Failures are ignored.
    if (exitOnDestroy && exitMode == 2 && GameScreen2.exitUrl != null) {
      try {
        midletInstance.platformRequest(GameScreen2.exitUrl);
      }
      catch (Throwable ex) {
      }
    }
  }
}
