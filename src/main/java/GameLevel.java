import java.io.DataInputStream;
import java.io.InputStream;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

public final class GameLevel implements GameFonts
{
  /**
   * Both arrays are copied once, when this class is initialized, so a later reassignment of
   * GameCanvas2.screens or dialogs is not seen here.
   */
  private static SpriteSheet[] sprites = GameCanvas2.screens;
  private static BitmapFont fonts[] = GameCanvas2.dialogs;
  static int viewHeight;
  static int screenWidth; // Width and height of the viewable screen space.
  static int baseX1;
  static int baseY1; // The main view's base x, y coordinates.
  private static String currentText;
  private static GameCanvas2 displayManager;
  static Graphics graphics;
  private static byte[] randomTable = new byte[256];
  private static int randomIndex, lastCheck;
  private static int attackTimer;
  private static byte[][] tileTypes;
  private static byte[][] floorTypes;
  private static byte[][] tileOwners;
  private static short[][] tileFlags;
  private static short animTable[] = new short[208];
  private static byte[][] frameData;
  static private int[][] entityData = new int[32][7];
  static private int zoneIndex;
  static private byte[] keyBuffer = new byte[24];
  static private int blockType;
  static private int cursorRow;
  static private int frameCounter;
  static private int backgroundType;
  static private int mapWidth;
  static private int mapHeight;
  static private int mapHeight2;
  static private int groundLevel;
  static private int lastTick;
  static private int mapWidth2;
  static private int worldHeight;
  static private int leftPad;
  static private int topPad;
  static private byte[][] backgroundMap = new byte[32][32];
  static private int backgroundWidth;
  static private int backgroundHeight;
  static private int scrollRows;
  static private int cameraX;
  static private int baseRow;
  static private int tileStride;
  static private int spawnCount;
  static private int boundMinX;
  static private int boundMinY;
  static private int boundMaxX;
  static private int boundMaxY;
  static private int playerIndex;
  static private int cursorX;
  static private int cursorY;
  static private int lastActorX;
  static private int isLandscape;
  static private int lastDrawX;
  static private int lastDrawY;
  static private int facing;
  static private int dashTimer;
  static private int hitCount;
  static private short blinkTimer;
  static private short blinkOdd;
  static private short blinkEven;
  static private int[][] entities = new int[64][31];
  static private int firstActor;
  static private int firstEnemyUnit;
  static private int thirdListHead;
  static private int fourthListHead;
  private static int currentCell;
  static private int actionState;
  static private int targetEntity;
  static private int targetType;
  static private int cameraX2;
  static private int cameraY;
  static private int animPhase;
  static private short menuTarget;
  static private long frameTime;
  static private short gameMode;
  static private short previousPhase;
  static private short flagBits;
  private static int modeKind;
  static private int pauseTimer;
  private static int randomSeed;
  static private Image backBuffer;
  static private Graphics backgroundGraphics;
  static private int backgroundWidth2;
  static private int backgroundHeight2;
  static private Image backgroundImage;
  static private short script[];
  static private short scriptEnd;
  static private short scriptPc;
  static private short callQueue[] = new short[16];
  static private short callQueueFlags[] = new short[16];
  static private int queueHead;
  static private short returnPcStack[] = new short[8];
  static private short loopCountStack[] = new short[8];
  static private short savedFlagStack[] = new short[8];
  static private short stackDepth;
  static private short lastSpawned;
  static private short previousObject;
  static private short phaseTimer;
  static private short pendingFlags;
  static private short delayTicks;
  static private short timeoutTicks;
  static private short pendingCommand;
  static private short[] variableValues = new short[16];
  static short[][] scriptCode;
  static private short[][] blockFlags = new short[16][2];
  static private short[][] blockRules = new short[9][12];
  static private int currentTable;
  static private short[] typeCounts = new short[16];
  static private short blockRow;
  static private short blockBits;
  static private short blockCol;
  static private short[][] regionBounds = new short[3][4];
  static private int boundX;
  static private int boundY;
  static private boolean blocked;
  private static short eventCounter;
  static private short alertTimer;
  static private int jumpCharge;
  static private boolean dirty;
  static private int rollbackTick;
  static private int pointerFlashTimer;
  static private int delayTimer;
  static private String label = " WOOOooo  Aaaaahhhh!   ";
  static private String textSecondary = " Wheeeeeee!!  Yaaayyy! ";
  static private ItemList menuStore;
  static private byte[] statusBytes;
  static private int clockLimit;
  static private int clockElapsed;
  static private int scoreValue;
  static private int scoreTarget;
  static private boolean hasOverlay;
  static private boolean pauseRequested;
  static private int pauseCounter;
  static private boolean isPaused;
  static private int hudX;
  static private int hudY;
  static private int hudWidth;
  static private int hudHeight;
  static private int hudLeft;
  static private int hudTop;
  static private byte[] hudText;
  static private String clockText = "";
  static private String titleText = "";
  static private String selectedItemA = "";
  static private String infoText = "";
  static private String helpText = "";
  private static int startTurn;
  private static int flashTimer;
  private static int clockActive;
  private static int clockSpacing;
  private static int clockHeight;
  private static int clockOffsetX;
  private static int clockY;
  private static int itemPadding;
  private static int displayCounter;
  private static int lastBlockId;
  private static int hitCooldown;
  private static int idleTicks;
  private static byte[] dataBuffer;
  private static int levelIndex;
  private static int eventFlags;
  private static int fadeRed;
  private static int fadeGreen;
  private static int bronzeThreshold;
  private static int difficulty;
  private static int levelLimit;
  private static byte[] scoreLabel;
  private static int blinkTimer2;
  static private int gameState;
  static private int introY;
  static private int introStep;
  static private int introTimer;
  static private int highlightIndex;
  static private byte[] loadingToken;
  static private byte[] resultToken;
  static private byte[] helpBytes;
  static private boolean hasStats;
  static private ItemList panel;
  static private int resultSpriteIndex;
  static private ItemList loadingTask;
  static private byte[] encodedName;
  static private byte[][] animFrames;
  static private int overlaySpriteIndex;
  static private int[] shakeSteps = {-4, -6, -4, 0};
  static private int[] shakeWave = {0, -5, -8, -5, 0, -1};
  static private int shakeWaveCount = 6;
  static private int[] lineOffsets;
  static private int lineCount;
  static private int lineHeight;
  static private int shakeY = 0;
  static private int shakeX = 0;
  static private int cellSize;
  static private int boardOriginX;
  static private int boardOriginY;
  static private int boardCols;
  static private int boardRows;
  static private int animStep = 0;
  static private int loadingFrame;
  static private int animTick;
  static private int pulseTick;
  static private int hoverIndex;
  static private int hoverRow;
  static private ItemList pendingA = new ItemList(0);
  static private ItemList pendingB = new ItemList(0);
  static private int[] watchedTypes = {12, 11, 13, 19, 12, 11, 13};
  static private boolean[] watchedDone = {true, true, true, false, false, false, false};
  static private int relX;
  static private int baseRow2;
  static private int[] cursorOffsets = {12, 9, 8, 14, 15, 13};
  static private int[] cursorIndexes = {4, 10, 11, 5, 6, 7};
  static private int dirtyFlag;
  static private String message;
  static private int messageTimer;
  static private ItemList messageLines;
  static private byte[][] streamBuffers = new byte[3][];
  static private int[] streamPositions = new int[3];
  static private int[] m_radioPivotId = new int[3];
  static private int[] runValues = new int[3];
  static private InputStream dataStream = null;
  static private DataInputStream dataReader = null;
  static private int[] sinTable = {38, 36, 36, 34, 32, 31, 29, 26, 23, 21, 20, 17, 13, 13};
  static private int[] cosTable = {0, 8, 16, 24, 32, 36, 31, 26, 20, 12, 5, 5, 5, 5};

  /**
   * Stores the engine reference and fills the random byte table.
   */
  static void setEngine(GameCanvas2 refPlayer) {
    displayManager = refPlayer;
    GameLevel.backBuffer = null;
    // All 256 entries are filled, and the cast keeps only the low 8 bits of each random value.
    for( int i = 0; i < 256; ++i )
      randomTable[i] = (byte) SpriteEffects.nextRandom();
    randomIndex = 0;
    tileStride = 0;
    spawnCount = 0;
  }

  private static void restoreClip()
  {
    graphics.setClip(0, 0, screenWidth, viewHeight);
  }

  /**
   * Flags controlling various aspects of the level (packed from master data).
   */
  static void applyLevelFlags(int levelFlags) {
    // The low byte is the level index and the upper 24 bits are event flags, e.g. 0x00100003 gives
    // level 3 with flags 0x00100000.
    levelIndex = levelFlags & 0xff;
    eventFlags = levelFlags & 0xffffff00;
    // In this mode updateDifficulty compares lastBlockId against these values with <=. 999999999
    // stands in for a limit that is never reached.
    if ((eventFlags & 0x00200000) != 0) {
      fadeRed = 120;
      fadeGreen = 300;
      bronzeThreshold = 999999999;
    } else if ((eventFlags & 0x00100000) != 0) {
      fadeRed = 1000;
      fadeGreen = 500;
      bronzeThreshold = 250;
    } else {
      // updateDifficulty ignores these values unless flag 0x00100000 or 0x00200000 is set.
      fadeRed = 0;
      fadeGreen = 3;
      bronzeThreshold = 999999999;
    }
    String text;
    if ((eventFlags & 0x00800000) != 0) {
      text = GameServices.getString(362);
      encodedName = fonts[3].encodeText(GameServices.getString(LevelSelect.titleIds[LevelSelect.currentLevel - 1]));
    } else {
      text = GameServices.getString(166);
    }
    loadingTask = new ItemList(2);
    // Wraps the text to 5/8 of the screen width, e.g. 150 px on a 240 px screen.
    MenuScreen.wrapText(text, (screenWidth * 5) / 8, loadingTask, 0);
    cameraX2 = 128;
    cameraY = 64;
  }

  private static void advanceClock(int seconds) {
    displayCounter += seconds;
    // levelLimit holds the next threshold, so the tier is only re-evaluated once the counter
    // reaches it.
    if (displayCounter >= levelLimit) {
      updateDifficulty();
    }
  }

  // Raises the reached tier once the counter passes the next threshold.
  private static void updateDifficulty() {
    // Here the tier can only rise (g > difficulty). With the 250/500/1000 thresholds, a counter of
    // 600 gives tier 4 and sets levelLimit to 1000.
    if ((eventFlags & 0x00100000) != 0) {
      int g;
      if (displayCounter >= fadeRed) {
        g = 5;
      } else if (displayCounter >= fadeGreen) {
        g = 4;
      } else if (displayCounter >= bronzeThreshold) {
        g = 3;
      } else {
        g = 2;
      }
      if (g > difficulty) {
        difficulty = g;
        // The flash is shown only for tiers above 2.
        if (difficulty > 2) {
          blinkTimer2 = 40;
        }
        switch (g) {
          case 2: {
            levelLimit = bronzeThreshold;
            break;
          }
          case 3: {
            levelLimit = fadeGreen;
            break;
          }
          case 4: {
            levelLimit = fadeRed;
            break;
          }
          // Tier 5 returns before the label is rebuilt, so scoreLabel keeps the previous target.
          case 5: {
            levelLimit = 99999999;
            blinkTimer2 = 99999999;
            return;
          }
        }
        // Pads to five digits, e.g. 500 becomes "00000500" and then "00500". Values over 99999
        // keep only their last five digits.
        String countdown = "00000" + levelLimit;
        countdown = countdown.substring(countdown.length() - 5);
        scoreLabel = fonts[1].encodeText(countdown);
      }
    }
    // Here the tier follows lastBlockId and can go down as well as up. With 120/300, a value of
    // 100 gives tier 4, 200 gives 3, and 400 gives 2 with no label.
    if ((eventFlags & 0x00200000) != 0) {
      int g;
      if (lastBlockId <= fadeRed) {
        g = 4;
      } else if (lastBlockId <= fadeGreen) {
        g = 3;
      } else {
        g = 2;
      }
      if (g != difficulty) {
        difficulty = g;
        // The flash runs on every tier change except a change to tier 4.
        if (difficulty != 4) {
          blinkTimer2 = 40;
        }
        switch (g) {
          case 3: {
            levelLimit = fadeGreen;
            scoreLabel = timeToBytes(fadeGreen);
            break;
          }
          case 4: {
            levelLimit = fadeRed;
            scoreLabel = timeToBytes(fadeRed);
            break;
          }
          default: {
            levelLimit = 999999999;
            scoreLabel = null;
            break;
          }
        }
      }
    }
  }

  private static byte[] timeToBytes(int seconds) {
    String s = formatTime(seconds);
    return fonts[1].encodeText(s);
  }

  // Formats seconds as m:ss.
  private static String formatTime(int seconds) {
    // The result is m:ss with unpadded minutes, e.g. 125 gives "2:05". The result is also left in
    // currentText.
    int mins = seconds / 60;
    seconds -= (mins * 60);
    int tens = seconds / 10;
    int ones = seconds - (tens * 10);
    currentText = "" + mins;
    currentText = "" + currentText + ":";
    currentText = "" + currentText + tens;
    currentText = "" + currentText + ones;
    return currentText;
  }

  /**
   * Resets the level state, loads the level script and links the entities it creates.
   */
  static void initLevel() {
    GameCanvas2.logPairLong("Init Level ", levelIndex);
    gameMode = 0;
    gameState = 0;
    modeKind = 0;
    pauseTimer = 0;
    flagBits = (short) 0;
    animPhase = 0;
    randomSeed = 0;
    blinkTimer = (short) 0;
    blocked = false;
    eventCounter = (short) 0;
    alertTimer = (short) 0;
    jumpCharge = 0;
    dirty = true;
    rollbackTick = -1;
    pointerFlashTimer = 0;
    delayTimer = 0;
    isPaused = false;
    hasOverlay = false;
    pauseRequested = false;
    randomSeed = 0;
    clockElapsed = 0;
    scoreValue = 0;
    clockLimit = 5;
    menuStore = new ItemList(1, 5);
    animFrames = new byte[4][];
    displayCounter = 0;
    lastBlockId = 0;
    if ((eventFlags & 0x00400000) != 0) {
      // With flag 0x00400000 the value starts at 60, shown as "1:00".
      lastBlockId = 60;
    }
    dataBuffer = timeToBytes(lastBlockId);
    difficulty = 0;
    for( int i = 0; i < 3; ++i ) {
      regionBounds[i][0] = -1;
    }
    playerIndex = -1;
    lastDrawX = -1;
    lastActorX = -1;
    cursorX = -1;
    facing = 0;
    frameData = null;
    int level = getChosenIndex();
    closeDataFile();
    currentText = "/s.dat";
    loadDataFile("/s.dat", level);
    // The header holds three shorts. Only the second one, the word count, is kept; a negative
    // count makes the array allocation throw.
    readShort2(0);
    short count = swapBytes((short) readShort2(0));
    readShort2(0);
    script = new short[count];
    for( int i = 0; i < count; ++i ) {
      script[i] = swapBytes((short) readShort2(0));
    }
    closeDataFile();
    // The script length must fit in a short.
    scriptEnd = (short) script.length;
    scriptPc = (short) 0;
    stackDepth = (short) 0;
    phaseTimer = (short) 0;
    pendingFlags = (short) 0;
    delayTicks = (short) 0;
    timeoutTicks = (short) 0;
    pendingCommand = (short) -1;
    variableValues = new short[16];
    queueHead = 0;
    for( int i = 0; i < 16; ++i ) {
      callQueue[i] = -1;
    }
    for( int i = 0; i < 9; ++i ) {
      blockRules[i][0] = 0;
    }
    for( int i = 0; i < 9; ++i ) {
      blockRules[i][0] = 0;
    }
    firstActor = -1;
    firstEnemyUnit = -1;
    thirdListHead = 0;
    fourthListHead = -1;
    // Chain all entity slots into the free list.
    for( int i = 0; i < 64; ++i ) {
      entities[i][3] = i + 1;
      entities[i][0] = 0;
    }
    // -1 ends the chain at the last slot. Type 0 in column 0 marks a slot as unused.
    entities[63][3] = -1;
    currentCell = allocateCell(1, 0, 0);
    entities[currentCell][2] = 0;
    // The linking passes below walk the firstActor list that the script builds, so they must run
    // after it.
    runScript();
    int enemyId = 0;
    for( int i = firstActor; i != -1; i = entities[i][3] ) {
      int type = entities[i][0];
      GameScreen.requestLinked(type);
      switch( type ) {
        case 7:
        case 8:
        case 9: {
          // Pair up entities sharing the same ID.
          int target = entities[i][1];
          boolean connected = false;
          GameCanvas2.logPairLong("Searching for Shutter ID: ", target);
          for( int j = firstActor; j != -1; j = entities[j][3] ) {
            int linkedId = entities[j][1];
            // A match is on the same ID or its negation. If several entities match, column 14 ends
            // up holding the last one found, but every match gets the same group number in column
            // 8.
            if( i != j && (linkedId == target || linkedId == -target) ) {
              entities[i][14] = j;
              entities[j][14] = i;
              entities[i][8] = enemyId;
              entities[j][8] = enemyId;
              connected = true;
            }
          }
          // The group number advances only when a partner was found, so groups are numbered 0, 1,
          // 2 without gaps.
          if( connected ) {
            ++enemyId;
          }
          break;
        }
        case 27:
        {
          // Link every later entity with the same ID into a ring.
          if( entities[i][14] == -1 ) {
            // Each later member points back to the previous one, and the first points to the last.
            // For example, i, a, b gives a→i, b→a, i→b. Members get column 14 set here, so the
            // outer loop skips them.
            int targetLink = entities[i][1];
            int last = i;
            for( int j = entities[i][3]; j != -1; j = entities[j][3] ) {
              int linkedId;
              if( (linkedId = entities[j][1]) == targetLink || linkedId == -targetLink ) {
                entities[j][14] = last;
                entities[j][8] = enemyId;
                last = j;
              }
            }
            entities[i][14] = last;
            entities[i][8] = enemyId;
            ++enemyId;
          }
          break;
        }
      }
    }
    // 56 is requested only if at least one group was formed.
    if( enemyId > 0 )
      GameScreen.markRequested(56);
    for( int i = firstActor; i != -1; i = entities[i][3] ) {
      switch( entities[i][0] ) {
        case 7:
        case 8:
        case 9:
        case 26: {
          if( entities[i][0] == 26 ) {
            // Clears bits 8–11 and every bit from 24 up, then adds 0x600. For example, 0x5340
            // becomes 0x5640. Column 5 is then raised by 0x200 before settling.
            entities[i][4] = (entities[i][4] & 0xfff0ff) + (3 << 9);
            entities[i][5] = entities[i][5] - (1 << 9);
            settleUnitY(i);
          }
          // A negative ID gets flags 0x10004 and sequence 2 instead of stamping a tile.
          if( entities[i][1] < 0 ) {
            entities[i][9] = entities[i][9] | 0x10004;
            setSequence(i, 2);
          } else {
            stampUnitTile(i, 0x1001);
          }
          break;
        }
        case 24:
        case 25: {
          // Mark the two tiles the entity covers.
          settleUnitY(i);
          // Positions carry 12 fractional bits per tile. Subtracting half a tile picks the left
          // one of the two tiles under the unit, e.g. x = 0x3400 covers columns 2 and 3. Both
          // columns must lie inside tileFlags.
          int colIdx = (entities[i][4] - (1 << (12 - 1))) >> 12;
          int rowIdx = (entities[i][5] >> 12) + 1;
          // Type 24 sets bit 1024 and type 25 sets bit 256.
          int DL = (entities[i][0] == 24) ? 1024 : 256;
          tileFlags[colIdx][rowIdx] |= DL;
          tileFlags[colIdx + 1][rowIdx] |= DL;
          // Slot indexes stay below 64, so 0x80 | i fits in the byte with the top bit set.
          tileOwners[colIdx][rowIdx] = (byte) (0x80 | i);
          tileOwners[colIdx + 1][rowIdx] = (byte) (0x80 | i);
          break;
        }
      }
    }
    for( int i = firstActor; i != -1; i = entities[i][3] ) {
      if( (entities[i][9] & 0x4000) != 0 )
      {
        settleUnitY(i);
      }
    }
    updateDifficulty();
  }

  /**
   * Centres the view on the player and spawns the level's ambient effects.
   */
  static void updateView() {
    if( playerIndex != -1 ) {
      // Bit 0x20 turns the entity to face left.
      facing = ((entities[playerIndex][9] & 0x20) != 0) ? -1 : 1;
      // The camera leads the player by an eighth of the screen in the facing direction (30 px on a
      // 240 px screen) and sits 16 px above it. Shifting by 8 gives pixels.
      int maxfx = (entities[playerIndex][4] >> 8) + facing * (screenWidth >> 3);
      int ofpwy = (entities[playerIndex][5] >> 8) - 16;
      cameraX = maxfx - baseX1;
      baseRow = ofpwy - baseY1;
    }
    dashTimer = 0;
    hitCount = 0;
    refreshScreen();
    releaseBackground();
    GameCanvas2.openRecordStore();
    SpriteEffects.clearAll();
    // Background 6 overrides the cutscene effects, and those override the per-level ones. Levels
    // other than 1–3 get no effects here.
    if( backgroundType == 6 ) {
      for( int i = 0; i < 10; ++i ) {
        SpriteEffects.spawnEffectAt(27, SpriteEffects.randomBelow(screenWidth), SpriteEffects.randomBelow(viewHeight), 0, 0, 0);
      }
    } else {
      if( LevelSelect.cutsceneDone ) {
        for( int i = 0; i < 10; ++i ) {
          SpriteEffects.spawnEffectAt(15, SpriteEffects.randomBelow(screenWidth), SpriteEffects.randomBelow(viewHeight), 0, 0, 0);
          SpriteEffects.spawnEffectAt(16, SpriteEffects.randomBelow(screenWidth), SpriteEffects.randomBelow(viewHeight), 0, 0, 0);
        }
      } else {
        switch( LevelSelect.currentLevel ) {
          case 1:
            for( int i = 0; i < 3; ++i ) {
              SpriteEffects.spawnEffectAt(18, SpriteEffects.randomBelow(screenWidth), SpriteEffects.randomBelow(viewHeight), 0, 0, 0);
              SpriteEffects.spawnEffectAt(21, SpriteEffects.randomBelow(screenWidth), SpriteEffects.randomBelow(viewHeight), 0, 0, 0);
            }
            break;
          case 2:
            for( int i = 0; i < 15; ++i ) {
              SpriteEffects.spawnEffectAt(22, SpriteEffects.randomBelow(screenWidth), SpriteEffects.randomBelow(viewHeight), 0, 0, 0);
            }
            break;
          case 3:
            for( int i = 0; i < 5; ++i ) {
              SpriteEffects.spawnEffectAt(19, SpriteEffects.randomBelow(screenWidth), SpriteEffects.randomBelow(viewHeight), 0, 0, 0);
              SpriteEffects.spawnEffectAt(20, SpriteEffects.randomBelow(screenWidth), SpriteEffects.randomBelow(viewHeight), 0, 0, 0);
            }
            break;
        }
      }
    }
    gameMode = 0;
  }

  static void playLevelMusic() {
    // Level 1 plays track 2 by default. The flags are checked in order, so 0x00040000 wins over
    // the other two.
    int muse = 2 + LevelSelect.currentLevel - 1;
    if( (eventFlags & 0x00040000) != 0 ) {
      muse = 7;
    } else if( (eventFlags & 0x00080000) != 0 ) {
      muse = 8;
    } else if( (eventFlags & 0x00020000) != 0 ) {
      muse = 9;
    }
    GameCanvas2.playMusic(muse, true);
  }

  static void releaseAll() {
    tileTypes = null;
    floorTypes = null;
    tileOwners = null;
    tileFlags = null;
    frameData = null;
    backBuffer = null;
    backgroundImage = null;
    // animFrames must be allocated (initLevel does this). It is null after this call, so a second
    // call before initLevel would throw.
    for( int i = 0; i < 4; ++i )
      animFrames[i] = null;
    animFrames = null;
  }

  static void restartLevel() {
    menuStore = null;
    GameServices.collectGarbage();
    // The level must be loaded before initLevel reads its data, and initLevel must run before
    // updateView positions the camera on the player.
    loadLevel();
    initLevel();
    updateView();
    GameCanvas2.refillBuffer();
    GameCanvas2.openRecordStore();
    if( gameMode == 2 ) {
      displayManager.writeSlotInt(4, 9);
    }
  }

  private static void updateIntro() {
    switch( gameState ) {
      case 2: {
          ++introStep;
          // Slides in over 8 ticks, e.g. on a 240 px screen -210, -180, ... up to 0.
          introY = -(8 - introStep) * screenWidth / 8;
          if( introStep == 8 ) {
            introStep = 0;
            ++gameState;
          }
          break;
        }
      case 3: {
          // shakeSteps ends with 0, which ends this stage after four ticks.
          introY = shakeSteps[introStep++];
          if( introY == 0 ) {
            introStep = 0;
            ++gameState;
          }
          break;
        }
      case 4: {
          int si = ++introTimer / 2;
          int x = introTimer & 1;
          // Line i uses wave index (introTimer & 1) + 2*(si - i), so each line lags the one below
          // it by one pair of ticks. Indexes past the wave's end hold the line at 0.
          for( int i = si; i >= 0; --i ) {
            if( i < lineCount ) {
              if( x < shakeWaveCount ) {
                lineOffsets[i] = shakeWave[x];
              } else {
                lineOffsets[i] = 0;
              }
            }
            x += 2;
          }
          // The sprite moves across lineHeight, centred on baseX1, for the first 2*lineCount
          // ticks.
          if( introTimer < (lineCount << 1) ) {
            int xx = introTimer * lineHeight / (lineCount << 1) + baseX1 - lineHeight / 2;
            SpriteEffects.addJitteredSprite(xx << 8, (shakeY + 64) << 8);
          }
          // The stage ends only after the wave has passed every line and the timer has also passed
          // a floor: boardCols + 1 on large screens, 19 otherwise.
          if( introTimer > (lineCount + shakeWaveCount) << 1 ) {
            if( introTimer > (BoxALMidlet.largeScreen ? boardCols + 1 : 19) ) {
              ++gameState;
              introStep = 0;
            }
          }
          break;
        }
      case 5: {
          // The stage ends after 20 ticks, or at once when there is no result token.
          if( ++introStep > 20 || resultToken == null ) {
            ++gameState;
            displayManager.writeSlotInt(4, -1);
          }
          break;
        }
      case 6: {
          ++introStep;
          if( introStep == 2 && !hasStats ) {
            cameraX = 0;
            baseRow = 0;
          }
          if( !hasStats && (introStep % 2 == 0) ) {
            SpriteEffects.spawnEffect(17);
          }
          boolean go = (GameCanvas2.keysChanged & 0x20210) != 0;
          if( go ) {
            releaseAll();
            displayManager.readSlotInt(3);
          }
          break;
        }
      default: {
          ++introStep;
          break;
        }
    }
    if( gameState >= 4 ) {
      ++highlightIndex;
      // highlightIndex wraps at boardCols + boardRows on large screens and at 32 otherwise.
      if( highlightIndex >= (BoxALMidlet.largeScreen ? boardCols + boardRows : 32) ) {
        highlightIndex = 0;
      }
    }
    SpriteEffects.updateEffects();
  }
}
