/*
 * Reads the /boxal.inf resource into a table keyed by each line's leading number, copies its
 * comma-separated fields into the static option fields, then drops the table so later lookups fall
 * back to defaults. startGame does this load once, before creating the engine and screens and
 * detecting the platform, because those steps read the options. startApp, pauseApp and destroyApp
 * then consult the same static options. destroyApp resets the first-run flag, so the next
 * startGame repeats the whole setup.
 */
import java.io.InputStream;
import java.util.Hashtable;

import javax.microedition.midlet.MIDlet;

public class BoxALMidlet extends MIDlet {
  
  private static GameEngine engine;
  static BoxALMidlet midletInstance = null;
  static String platformName = "";

  /**
   * Key whose line is held in cachedLine, or -1 when no line is cached; it lets repeated reads of
   * fields from one key skip the table lookup.
   */
  private static int cachedKey = -1;
  private static String cachedLine;
  /**
   * Maps each settings key, as an Integer, to its full raw line; it is non-null only while
   * loadSettingsFile is parsing and applying.
   */
  private static Hashtable configTable;

  // values read from /boxal.inf, in the order of their keys
  static boolean option1Enabled;
  static boolean option2Enabled;
  static int option2Value;
  static boolean ENABLE_FORCE_GC_;
  static boolean option11Enabled;
  static int option11Value;
  private static boolean option12Enabled;
  static boolean option13Enabled;
  static boolean option14Enabled;
  static boolean ORIENTATION_LANDSCAPE_RIGHT;
  static int CANVAS_FIXED_WIDTH_VALUE;
  static int CANVAS_FIXED_HEIGHT_VALUE;
  static boolean ORIENTATION_ALLOW_ANY;
  static boolean option25Enabled;
  static boolean option26Enabled;
  static boolean option27Enabled;
  static boolean option28Enabled;
  static boolean keyTableEnabled;
  /**
   * Nineteen pairs, filled from key 41 only when that key is present; otherwise every entry stays
   * zero.
   */
  public static int[][] keyTable = new int[19][2];
  static boolean useMusicSounds;
  static boolean useFxSound;
  static boolean USE_ALERT_SOUNDS;
  private static int evenAlertIndex;
  private static int oddAlertIndex;
  static boolean toneMode;
  static int maxToneNote;
  static int minToneNote;
  static int minToneDuration;
  static int maxToneVolume;
  static boolean IS_DELAY_SOUND;
  static boolean useVolumeControl;
  static int maxVolume;
  static boolean preLoadSound;
  static boolean FORCE_SOUND_LOAD;
  static boolean STOP_PREVIOUS_ON_LOAD;
  static boolean useBufferBeforeStart;
  static boolean loopAllSound;
  static boolean DEALLOCATE_ON_END_STOP;
  static boolean REALIZE_ON_LOAD;
  static int doubleTapDelay;
  static boolean latchKeys;
  static boolean exitOnDestroy;
  static int exitMode;
  static String launchOptions;
  static boolean PCMMEMLOAD;
  static boolean compactMode;
  static boolean forceImages;
  static boolean keepRgb;
  static boolean cacheImages;
  static boolean option131Enabled;
  static boolean modeOne;
  static boolean modeTwo;
  static boolean modeThree;
  private static boolean pauseSoundStop;
  static boolean option229Enabled;
  static int option229Value1;
  static int option229Value2;
  static boolean HALF_SCREEN;
  static boolean IS_NOT_VIBRATE;
  static boolean soundMuted;
  static boolean useAltSelectSound;
  static boolean IS_AD_VERSION;
  static String ADVERSION_TEXT;
  // no key sets these
  static boolean showAboutExtra;
  static boolean largeScreen;
  static boolean flexibleLayout;

  /**
   * True until startGame first runs, and true again after destroyApp.
   */
  private static boolean firstRun = true;

  /**
   * Case-insensitive substring test, e.g. ("Nokia6300", "nokia") gives true.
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
    // Field 0 is the key number itself, which the loader never stores empty, so any present line
    // makes the flag true; a missing line gives false, or true for key 111.
    if ((value = stringSetting(key, 0)) != null) {
      if (value.equals("")) {
        return false;
      }
      return true;
    }
    return enabled;
  }
  
  /**
   * Returns field sub as an int, or -999 when the table, the line or the field is absent or the
   * field is empty; a non-numeric field throws NumberFormatException, which loadSettingsFile
   * catches and treats as a failed load.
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
  
  private static String stringSetting(int key, int sub) {
    if (configTable == null) {
      return null;
    }
    // Only a different key triggers a table lookup; a miss clears the cache so a line from another
    // key is never reused.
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
   * Returns the trimmed field at index, or null when the text has fewer separators; e.g. ("21,
   * 240, 320", 2, ',') skips past the commas at positions 2 and 7 and returns "320".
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
   * Must run while configTable is loaded. Each flag comes from field 0 of its key and each value
   * from a later field of the same line, so reads are grouped per key to reuse the cached line.
   */
  private static void applySettings() {
    option1Enabled = flagEnabled(1, 0);
    option2Enabled = flagEnabled(2, 0);
    option2Value = intSetting(2, 1);
    ENABLE_FORCE_GC_ = flagEnabled(3, 0);
    option11Enabled = flagEnabled(11, 0);
    option11Value = intSetting(11, 1);
    option12Enabled = flagEnabled(12, 0);
    option13Enabled = flagEnabled(13, 0);
    option14Enabled = flagEnabled(14, 0);
    ORIENTATION_LANDSCAPE_RIGHT = flagEnabled(21, 0);
    CANVAS_FIXED_WIDTH_VALUE = intSetting(21, 1);
    CANVAS_FIXED_HEIGHT_VALUE = intSetting(21, 2);
    flagEnabled(22, 0);
    ORIENTATION_ALLOW_ANY = flagEnabled(23, 0);
    option25Enabled = flagEnabled(25, 0);
    option26Enabled = flagEnabled(26, 0);
    option27Enabled = flagEnabled(27, 0);
    option28Enabled = flagEnabled(28, 0);
    keyTableEnabled = flagEnabled(41, 0);
    // Fields 1 to 19 of key 41 are each a pair like "5:-7", stored as {5, -7}; a half that is not
    // an integer becomes -999.
    if (keyTableEnabled) {
      for (int i = 0; i < 19; i++) {
        String line = stringSetting(41, i + 1);
        String value = splitField(line, 0, ':');
        try {
          keyTable[i][0] = Integer.parseInt(value);
        } catch (NumberFormatException ex) {
          keyTable[i][0] = -999;
        }
        value = splitField(line, 1, ':');
        try {
          keyTable[i][1] = Integer.parseInt(value);
        } catch (NumberFormatException ex) {
          keyTable[i][1] = -999;
        }
      }
    }
    flagEnabled(42, 0);
    flagEnabled(43, 0);
    flagEnabled(60, 0);
    useMusicSounds = flagEnabled(61, 0);
    intSetting(61, 1);
    useFxSound = flagEnabled(63, 0);
    intSetting(63, 1);
    USE_ALERT_SOUNDS = flagEnabled(65, 0);
    evenAlertIndex = intSetting(65, 1);
    oddAlertIndex = intSetting(65, 2);
    toneMode = flagEnabled(68, 0);
    maxToneNote = intSetting(68, 1);
    minToneNote = intSetting(68, 2);
    minToneDuration = intSetting(68, 3);
    maxToneVolume = intSetting(68, 4);
    IS_DELAY_SOUND = flagEnabled(73, 0);
    useVolumeControl = flagEnabled(74, 0);
    maxVolume = intSetting(74, 1);
    flagEnabled(76, 0);
    preLoadSound = flagEnabled(77, 0);
    FORCE_SOUND_LOAD = flagEnabled(78, 0);
    STOP_PREVIOUS_ON_LOAD = flagEnabled(79, 0);
    useBufferBeforeStart = flagEnabled(80, 0);
    loopAllSound = flagEnabled(81, 0);
    DEALLOCATE_ON_END_STOP = flagEnabled(82, 0);
    REALIZE_ON_LOAD = flagEnabled(83, 0);
    doubleTapDelay = intSetting(101, 1);
    latchKeys = flagEnabled(102, 0);
    exitOnDestroy = flagEnabled(103, 0);
    exitMode = intSetting(103, 1);
    PCMMEMLOAD = flagEnabled(111, 0);
    compactMode = flagEnabled(112, 0);
    forceImages = flagEnabled(113, 0);
    keepRgb = flagEnabled(114, 0);
    cacheImages = flagEnabled(115, 0);
    launchOptions = stringSetting(200, 1);
    option131Enabled = flagEnabled(131, 0);
    // Field 1 of key 131 selects at most one mode, 1, 2 or 3; -999 or any other value leaves all
    // three false.
    modeOne = intSetting(131, 1) == 1;
    modeTwo = intSetting(131, 1) == 2;
    modeThree = intSetting(131, 1) == 3;
    // When key 200 is absent, pauseSoundStop keeps its earlier value.
    if (launchOptions != null) {
      pauseSoundStop = (launchOptions.indexOf("STOP_SOUND_IN_PAUSEAPP") != -1);
    }
    if (USE_ALERT_SOUNDS) {
      // A missing or negative index (-999) leaves the alert unchanged.
      if (evenAlertIndex >= 0 && evenAlertIndex < GameServices.alertTypeList.length) {
        GameServices.evenSoundAlert = GameServices.alertTypeList[evenAlertIndex];
      }
      if (oddAlertIndex >= 0 && oddAlertIndex < GameServices.alertTypeList.length) {
        GameServices.oddSoundAlert = GameServices.alertTypeList[oddAlertIndex];
      }
    }
    option229Enabled = flagEnabled(229, 0);
    option229Value1 = intSetting(229, 1);
    option229Value2 = intSetting(229, 2);
    flagEnabled(242, 0);
    HALF_SCREEN = flagEnabled(232, 0);
    IS_NOT_VIBRATE = flagEnabled(243, 0);
    soundMuted = flagEnabled(244, 0);
    useAltSelectSound = flagEnabled(245, 0);
    IS_AD_VERSION = flagEnabled(246, 0);
    ADVERSION_TEXT = stringSetting(246, 1);
  }

  /**
   * Returns true only when the resource exists and every line is parsed and applied; any exception
   * clears configTable and returns false.
   */
  private static boolean loadSettingsFile() {
    String path = "/boxal.inf";
    try {
      InputStream in;
      // getResourceAsStream with an absolute path, called through String's class, reads /boxal.inf
      // from the root of the application archive.
      if ((in = path.getClass().getResourceAsStream(path)) == null) {
        return false;
      }
      try {
        StringBuffer buffer = new StringBuffer();
        configTable = new Hashtable();
        int ch;
        // Lines are split on '\n' one byte at a time, and text after the last newline is never
        // stored.
        while ((ch = in.read()) != -1) {
          if ((char) ch == '\n') {
            String line;
            int comma;
            // The key is the number before the first comma. A line with no comma drops its last
            // character, so "112" followed by a carriage return gives key 112, while a bare "112"
            // gives key 11. A repeated key replaces the earlier line.
            if ((comma = (line = buffer.toString()).indexOf(',')) == -1) {
              comma = line.length() - 1;
            }
            configTable.put(new Integer(Integer.parseInt(line.substring(0, comma))), line);
            buffer.delete(0, buffer.length());
          }
          else {
            buffer.append((char) ch);
          }
        }
        in.close();
        applySettings();
        // With the table dropped, every later flagEnabled, intSetting and stringSetting call
        // returns its default.
        configTable = null;
        return true;
      }
      catch (Throwable ex) {
        configTable = null;
        in.close();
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
    // Stores the one engine both here and in MainCanvas.game.
    MainCanvas.game = engine = new GameEngine();
  }

  public final void startGame() {
    // Setup runs only while firstRun is true, so later calls do nothing until destroyApp sets it
    // back.
    if (firstRun) {
      midletInstance = this;
      try {
        firstRun = false;
        // Settings must load first because the ORIENTATION_ALLOW_ANY check below reads them; on
        // failure destroyApp is called and the rest of this block still runs.
        if (!loadSettingsFile()) {
          destroyApp(true);
        }
        MainCanvas.markStarted();
        if (!ORIENTATION_ALLOW_ANY && MainCanvas.started) {
          createEngine();
        }
        MainCanvas.createScreens();
        String sysName = "microedition.platform";
        String name;
        // When the property is missing, the name becomes "NULL from microedition.platform", so
        // platformName is never null after this.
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
        MainCanvas.layoutIndex = MainCanvas.instance.detectPlatform();
        MainCanvas.loadLayout();
      }
      catch (Throwable ex) {
      }
    }
  }

  protected void startApp() {
    try {
      // Resumes only after setup has run, with option13 on and option11 off; any exception is
      // ignored.
      if (option13Enabled && !firstRun && MainCanvas.instance != null && !option11Enabled) {
        MainCanvas.instance.resumeGame(true);
      }
    }
    catch (Throwable ex) {
    }
  }

  protected void pauseApp() {
    // Same conditions as startApp plus option12 off; stopping sounds depends only on the
    // STOP_SOUND_IN_PAUSEAPP launch option.
    if (option13Enabled && !option12Enabled && !firstRun
        && MainCanvas.instance != null && !option11Enabled) {
      MainCanvas.instance.pauseGame();
    }
    if (pauseSoundStop) {
      GameServices.stopAllSounds();
    }
  }

  public void destroyApp(boolean unconditional) {
    // Resetting firstRun makes the next startGame repeat the whole setup, including the settings
    // load.
    firstRun = true;
    // The exit URL is opened only when key 103 is present and its field 1 equals 2; failures from
    // platformRequest are ignored.
    if (exitOnDestroy && exitMode == 2 && MainCanvas.exitUrl != null) {
      try {
        midletInstance.platformRequest(MainCanvas.exitUrl);
      }
      catch (Throwable ex) {
      }
    }
  }
}
