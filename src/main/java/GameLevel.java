/*
 * Runs one level at a time from static state. loadLevel reads the tile layers and the background
 * from data files and derives tile flags and block groups. initLevel resets the counters, chains
 * the 64 entity rows into lists and runs the level script, which spawns entities that are then
 * linked. updateView places the camera, and restartLevel repeats loadLevel, initLevel and
 * updateView in that order. Each frame, tick advances one of three things: the result screen, the
 * paused map view with its rollback stepping, or play (script, timers, actors, block loads,
 * collisions, camera). paint then draws the matching screen.
 */
import java.io.ByteArrayInputStream;
import java.io.DataInputStream;
import java.io.InputStream;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

/**
 * Static state for one level and its painting: a result screen, a full-map view, or the scrolling
 * play view. All level state is held in static fields, so only one level exists at a time. Each
 * entity is an int[31] row of entities. Slot 4 is x and slot 5 is y, with 8 fractional bits: 256
 * units are one pixel and 4096 (16 px, >> 12) are one cell. tileFlags and tileOwners are indexed
 * [x][y] by cell. Bit 5 of slot 9 means facing toward negative x, and bit 0 flags the row for
 * removal at the start of the next update.
 */
public final class GameLevel implements GameFonts
{
  /**
   * These hold the references of GameEngine.spriteSheets and bitmapFonts as they were when this class was
   * initialised. Later changes to elements are seen here, but a later reassignment of those fields
   * is not.
   */
  private static SpriteSheet[] sprites = GameEngine.spriteSheets;
  private static BitmapFont fonts[] = GameEngine.bitmapFonts;
  /** height of the visible play area in pixels */
  static int viewHeight;
  /** width of the visible play area in pixels */
  static int screenWidth;
  /**
   * Horizontal screen centre in pixels. The camera puts a focus point on screen by setting cameraX
   * to the point minus screenCenterX, and HUD and result text is centred on this column.
   */
  static int screenCenterX;
  /** screen row that splits the camera zones */
  static int screenCenterY;
  /** scratch text: the path of the data file being read, or a text being built */
  private static String currentText;
  /**
   * Engine passed to setEngine. It is used here only for soft-key labels and for state changes,
   * such as changeState(3) when the result screen is left.
   */
  private static GameEngine displayManager;
  /**
   * Target of every draw call in paint and its helpers. restoreClip resets its clip to the play
   * area after helpers narrow it.
   */
  static Graphics graphics;
  /**
   * setEngine fills this with 256 bytes from SpriteEffects.nextRandom. It is read with
   * randomIndex++ & 255, so the cursor wraps and the sequence repeats every 256 reads.
   */
  private static byte[] randomTable = new byte[256];
  /**
   * randomIndex is that cursor. Each play tick rebuilds leftSoftKeyId and rightSoftKeyId, and they
   * are sent to the engine only when they differ from its current labels.
   */
  private static int randomIndex, leftSoftKeyId;
  private static int rightSoftKeyId;
  /** tile ids of the base layer, indexed [row][column] */
  private static byte[][] tileTypes;
  /** tile ids of the block layer, indexed [row][column] */
  private static byte[][] blockTiles;
  /** block group owning each tile, indexed [column][row]; -1 for none */
  private static byte[][] tileOwners;
  /** combined tile flags, indexed [column][row] */
  private static short[][] tileFlags;
  /** flags for each tile id */
  private static short tileTypeFlags[] = new short[208];
  /**
   * Cache of each tileTypes row as (tile id, run length) byte pairs, built lazily by drawTileMap.
   * Any code that edits tileTypes or rebuilds the tile strip sets this to null, so the next draw
   * builds it again.
   */
  private static byte[][] groundRuns;
  /** block groups: state, x, y, width, height, load, timer */
  static private int[][] blockGroups = new int[32][7];
  /**
   * Number of blockGroups rows filled by loadLevel. serializeState and restoreState size and walk
   * the group data by this count, so it must stay the same between a save and its restore.
   */
  static private int blockGroupCount;
  /**
   * Head entity of each of the 24 draw layers, -1 when a layer is empty; the rest of each list is
   * chained through entity slot 12. buildSpriteLists rebuilds them before every play paint and
   * after a rollback restore.
   */
  static private byte[] layerHeads = new byte[24];
  /**
   * Style indexes read from the map entry, each of which a per-level override can replace. Each
   * one selects a sprite sheet variant in loadLevel, and blockType and ladderType also pick
   * map-view icon frames through mapSolidFrames and mapLadderFrames.
   */
  static private int blockType;
  static private int floorType;
  static private int ladderType;
  /**
   * Entry in backs.dat. From 6 upward, drawTileMap wraps background rows instead of repeating the
   * edge row; 6 also selects the alternate ambient effect in updateView.
   */
  static private int backgroundType;
  /** map width in tiles */
  static private int mapWidth;
  /** map height in tiles */
  static private int mapHeight;
  /**
   * Map rows used for the camera's lower bound and for the map view. loadLevel sets it to
   * mapHeight, and script command 174 can shorten it.
   */
  static private int scrollHeight;
  static private int mapPixelWidth;
  static private int mapPixelHeight;
  /**
   * Map size in entity units, 4096 per tile. Physics compares positions against these to tell when
   * something leaves the map.
   */
  static private int mapWidthFixed;
  static private int mapHeightFixed;
  /**
   * Tiles of padding, rounded up, by which a map smaller than the view falls short on each side.
   * It is recomputed together with the camera bounds.
   */
  static private int marginTilesX;
  static private int marginTilesY;
  /**
   * Background tile ids indexed [column][row]. loadLevel fills only backgroundWidth by
   * backgroundHeight of the 32 by 32 array.
   */
  static private byte[][] backgroundMap = new byte[32][32];
  static private int backgroundWidth;
  static private int backgroundHeight;
  static private int backgroundScroll;
  /**
   * Top-left corner of the view in map pixels. Entities are drawn at (x >> 8) - cameraX, so one
   * unit of camera is one screen pixel.
   */
  static private int cameraX;
  static private int cameraY;
  static private int tileStride;
  static private int spawnCount;
  /**
   * Camera limits from computeViewBounds. Free look scrolls only inside them, and updateCamera
   * applies them last.
   */
  static private int cameraMaxX;
  static private int cameraMaxY;
  static private int cameraMinX;
  static private int cameraMinY;
  /**
   * Entity driven by the keys, or -1 for none. spawnActor makes the first type 10 the player;
   * selectNextUnit, selectNearestUnit, processCollide and state 18 can move control to another
   * unit.
   */
  static private int playerIndex;
  /**
   * Camera point in 1/256 px, -1 when unset. updateCamera narrows its scroll window around each
   * point that is set. focusX is cleared at the start of updateActors and again at the start of
   * paintEntities.
   */
  static private int focusX;
  static private int focusY;
  static private int extraFocusX;
  static private int extraFocusY;
  /**
   * While slowFocusX is set, updateCamera caps its step at 16 px instead of 32.
   */
  static private int slowFocusX;
  static private int slowFocusY;
  /**
   * -1 when the player faces negative x, 1 otherwise, and 0 just after a unit is selected. It
   * shifts the camera lead by screenWidth / 8 in that direction.
   */
  static private int playerFacing;
  /**
   * Camera step of the previous frame. Each new step may exceed it by at most a quarter of the
   * maximum step, which gives the camera its acceleration.
   */
  static private int lastScrollDeltaX;
  static private int lastScrollDeltaY;
  /**
   * Counts down once per play tick. Its value becomes a view offset on one axis, so the shake
   * shrinks as it runs out.
   */
  static private short shakeTimer;
  static private short viewOffsetX;
  static private short viewOffsetY;
  /**
   * 64 entity slots of 31 ints each; every index passed to the methods below must stay under 64.
   * Fields used here: [0] type, [2] state (30 and up is dead), [3] next slot in its list (-1 ends
   * it; actorListHead and enemyListHead are the two list heads), [4]/[5] position in 1/256 px,
   * [9] flags, [12] next in the layer list, [16] linked entity, [18]/[19] velocity.
   */
  static private int[][] entities = new int[64][31];
  /**
   * Heads of the two live lists linked through slot 3, -1 when empty. Behaviour, drawing and
   * collisions walk only the actor list; group lookups and script removals also search the enemy
   * list.
   */
  static private int actorListHead;
  static private int enemyListHead;
  /**
   * Unused slots chained through slot 3. spawnActor takes the head, and freeing pushes slots back
   * on.
   */
  static private int freeList;
  /**
   * Removed entities that still belong to a group (slot 13 non-zero) wait here until no live
   * member of that group remains. Parking them lets markGroupFlags still read their slot 15 bits.
   */
  static private int deadLinked;
  /**
   * Slot of the type 1 entity that initLevel creates first. It simulates the aimed throw for
   * drawTrajectory; writing 99999 into its slot 6 makes updateActors copy the player's aim again.
   */
  private static int projectile;
  /**
   * Result code from the last physics step or trajectory test: 1 at rest, 4 a unit reached, 5 and
   * 6 something struck, 8 fell off the map, 9 type 30 or 31 or an obstacle reached. drawTrajectory
   * picks its marker sprite from it.
   */
  static private int hitResult;
  /**
   * Entity hit by the trajectory preview and its state at that moment. If that state changes
   * later, the preview resets and searches again.
   */
  static private int hitTarget;
  static private int hitTargetState;
  /**
   * Cap for the preview step count in slot 10 of the type 1 entity. applyLevelFlags sets 128, and
   * script command 175 can change it.
   */
  static private int aimRangeLimit;
  /**
   * Steps simulated past the reachable range, drawn as grey hollow dots.
   */
  static private int extraSteps;
  /**
   * Frame counter for blinking and bobbing. It does not advance while a waiting message (mode 2)
   * is shown outside the pause view, and startBomb does nothing while it is below 4.
   */
  static private int animPhase;
  /**
   * Text id that showWaitingMessage passes to MenuScreen.
   */
  static private short waitingMessageId;
  /**
   * Time the waiting message opened. A select key is ignored for the first 500 ms after it.
   */
  static private long frameTime;
  /**
   * 0 for play and 2 while a waiting message holds the game; command 138 can set other values.
   * previousGameMode holds the mode to return to when the message closes.
   */
  static private short gameMode;
  static private short previousGameMode;
  /**
   * Level-wide switches set by script commands 134 and 135 and saved with rollback states. 0x1
   * hides the marker and messages, 0x2 blocks walking, 0x4 freezes actors, 0x10 shakes, 0x20
   * freezes all but state 13. 0x40, 0x80, 0x100 and 0x200 lock throwing, starting an aim,
   * cancelling and adjusting it. 0x400 and 0x800 limit stepping back and saving, 0x1000 shows help
   * on pause.
   */
  static private short flagBits;
  /**
   * 1 or 3, as passed to scheduleTransition. Mode 1 gives the result screen subtitle 78 and no
   * rank.
   */
  private static int pendingMode;
  /**
   * Ticks left before the level ends, 83 when scheduled. While it runs, the seconds counter is
   * frozen.
   */
  static private int transitionTimer;
  private static int elapsedSeconds;
  /**
   * Off-screen image of the drawn background, at least the size of the view. The play view tiles
   * it with half-speed parallax; while paused, renderWorld draws the map view into it instead.
   */
  static private Image backBuffer;
  static private Graphics backgroundGraphics;
  static private int backBufferWidth;
  static private int backBufferHeight;
  /**
   * 256 by 320 image whose row n holds frame n of sheet 11 sixteen times across. A run of up to 16
   * equal ground tiles with id n + 1 is therefore drawn with one drawRegion call.
   */
  static private Image tileStrip;
  /**
   * Level script loaded by initLevel. scriptPc indexes it and scriptEnd is its length, so the
   * interpreter stops at the end.
   */
  static private short script[];
  static private short scriptEnd;
  static private short scriptPc;
  /** ring buffer of fired trigger events */
  static private short callQueue[] = new short[16];
  /**
   * Event kind of each queue entry: 1 calls the target and saves pc and wait; any other value
   * jumps to it.
   */
  static private short callQueueFlags[] = new short[16];
  /**
   * Next write position in the 16-entry ring. checkTriggers writes there and advances it;
   * runScript searches from it for the oldest waiting entry.
   */
  static private int queueHead;
  /**
   * Eight-deep stacks shared by calls, trigger calls and counted loops, one entry per nesting
   * level.
   */
  static private short returnPcStack[] = new short[8];
  static private short loopCountStack[] = new short[8];
  static private short savedWaitStack[] = new short[8];
  static private short stackDepth;
  /**
   * Entity most recently spawned or selected by the script. Most per-entity commands act on it;
   * previousObject is the one before it.
   */
  static private short lastSpawned;
  static private short previousObject;
  /**
   * Wait mask: 0 runs commands, 1 waits for a trigger event, 2 for a delay, 8 for a waiting
   * message, 128 for group flags, 256 for key bit 16. Command 114 can set any other bits.
   */
  static private short scriptWait;
  /**
   * Bits raised since the last script run: 2 when a delay ends, 8 when a waiting message closes,
   * 0x40 when the camera has stopped. runScript clears the set at the end of each run.
   */
  static private short pendingFlags;
  /**
   * Counters set by commands 106 and 108, each decremented once per script run.
   */
  static private short delayTicks;
  static private short timeoutTicks;
  /**
   * Message opened by command 145, 147 or 188, or -1. paint shows the message panel while it is
   * set.
   */
  static private short shownMessageId;
  static private short[] variableValues = new short[16];
  /**
   * Animation scripts indexed by script id. They hold frame records of five shorts (sheet, frame,
   * x and y offset, delay) and negative control codes.
   */
  static short[][] scriptCode;
  /** per group: flags set on any member, flags set on all members */
  static private short[][] groupFlags = new short[16][2];
  /** triggers: condition count, event type, event target, then conditions of three values each */
  static private short[][] triggers = new short[9][12];
  /**
   * Trigger being built by commands 110, 111, 112 and 187.
   */
  static private int currentTrigger;
  /**
   * Members per group tag across the actor and enemy lists, rebuilt each play tick.
   */
  static private short[] groupMemberCounts = new short[16];
  /**
   * Group, mask and flag column that command 113 waits on.
   */
  static private short waitGroup;
  static private short waitGroupFlags;
  static private short waitGroupFlagSet;
  /**
   * Up to three rectangles in pixels, as left, top, right, bottom; a left edge of -1 marks an
   * unused slot. Entering one raises group flag 256 << index once.
   */
  static private short[][] regionBounds = new short[3][4];
  /**
   * Position of the last entity that raised group flags or was selected by command 129. A spawn
   * command with x -2 uses it.
   */
  static private int lastTriggerX;
  static private int lastTriggerY;
  /**
   * Set by processCollide when the player touches something it can take or catch. It stops the
   * next update's up key from also starting a ladder climb.
   */
  static private boolean climbBlocked;
  /**
   * Live entities with bit 512 of slot 9. Spawns count it up and units leaving in state 13 count
   * it down; reaching 0 schedules the end of the level.
   */
  private static short darwinsLeft;
  /**
   * Units launched off screen in state 30. paint shows an icon while it is non-zero, and command
   * 177 clears it.
   */
  static private short darwinsLost;
  /**
   * Grows while the aim keys are held; jumpCharge >> 4 is the angle change per frame.
   */
  static private int jumpCharge;
  static private boolean lostIconShown;
  /**
   * Unit to mark and the frames left to draw the marker; a selection change sets the timer to 16.
   */
  static private int focusUnit;
  static private int focusTimer;
  /**
   * While positive, play updates are skipped; it is set after automatic selection moves to another
   * unit.
   */
  static private int delayTimer;
  /**
   * Texts dropped one character at a time behind a fast-flying unit, indexed by the particle's
   * slot 8. Type 14 units use altBannerText.
   */
  static private String bannerText = " WOOOooo  Aaaaahhhh!   ";
  static private String altBannerText = " Wheeeeeee!!  Yaaayyy! ";
  /** saved states for rollback */
  static private ItemList rollbackStack;
  /**
   * State saved on entering the pause view. It is restored when the step-back offset returns to 0.
   */
  static private byte[] pauseSnapshot;
  /**
   * Most saved states kept and shown: 5 by default. Command 168 can lower it and trims the oldest
   * states.
   */
  static private int clockLimit;
  /**
   * Number of states in rollbackStack, kept in step with every push, trim and pop.
   */
  static private int clockElapsed;
  /**
   * Counts each step-back restore made in the pause view. Without the bonus or time mode, the
   * result rank is judged on it, fewer being better.
   */
  static private int scoreValue;
  /**
   * Set to 2 when a rollback is resumed. While it is non-zero, doors of types 7 to 9 do not close.
   */
  static private int hintTimer;
  /**
   * Free-look mode: the keys move the camera and play input is consumed.
   */
  static private boolean hasOverlay;
  static private boolean cursorPending;
  /**
   * Sides that can still scroll, drawn as arrows: 1 left, 2 right, 4 up, 8 down.
   */
  static private int scrollDirections;
  static private boolean isPaused;
  /**
   * Offset of the map view inside the pause image. It starts centred and moves 8 px per frame
   * while a key is held.
   */
  static private int scrollX;
  static private int scrollY;
  /**
   * Map view size at 8 px per tile, over scrollHeight rows.
   */
  static private int clipWidth;
  static private int clipHeight;
  /**
   * How many saved states back the pause view is showing; 0 is the moment of pausing.
   */
  static private int clockOffset;
  static private int menuScroll;
  /**
   * Label drawn above the clock pointer, and its encoded form.
   */
  static private byte[] clockLabel;
  static private String clockText = "";
  static private String resultText = "";
  static private String awardText = "";
  static private String roomText = "";
  static private String adviceText = "";
  /**
   * elapsedSeconds when the pause began. After a restore, the difference gives the seconds shown
   * on the clock.
   */
  private static int pauseSeconds;
  /**
   * 0 when no help is open, otherwise help page 1 to 4, which show messages 320 to 323.
   */
  private static int helpPage;
  /**
   * Pause clock layout. clockActive is the number of states shown, capped at clockLimit; spacing
   * and offsets come from the size of sheet 90.
   */
  private static int clockActive;
  private static int clockSpacing;
  private static int clockHeight;
  private static int clockOffsetX;
  private static int clockY;
  private static int itemPadding;
  /**
   * Points in bonus mode, raised by hits on types 21 and 22.
   */
  private static int bonusScore;
  /**
   * Seconds shown in the HUD. It counts up, or down from 60 with flag 0x400000, and script command
   * 173 can set it.
   */
  private static int timerSeconds;
  /**
   * Points for the next type 22 hit. A throw or ledge hop resets it to 50, and each hit raises it
   * by 10.
   */
  private static int nextHitScore;
  /**
   * Play ticks since the last second; 20 ticks make one second.
   */
  private static int secondTicks;
  private static byte[] statusText;
  /**
   * Low byte of the level flags. It selects the level's entries in s.dat and m.dat, its saved
   * score and its Config.levelOverrides entries.
   */
  private static int levelIndex;
  /**
   * High 24 bits of the level flags, which choose modes: 0x100000 bonus score, 0x200000 time,
   * 0x400000 countdown, 0x800000 a level with no result screen. 0x10000 to 0x80000 choose result
   * texts and music.
   */
  private static int eventFlags;
  /**
   * Rank thresholds. Their meaning depends on the mode, and script command 170 can replace them.
   */
  private static int goldLimit;
  private static int silverLimit;
  private static int bronzeLimit;
  /**
   * Current HUD tier: 2 to 5 in bonus mode, 2 to 4 in time mode. drawScoreBadge picks its frame
   * from it.
   */
  private static int rankTier;
  /**
   * Threshold at which updateRankTier must be consulted again.
   */
  private static int nextTierLimit;
  /**
   * Encoded text of the next threshold, drawn beside the badge, or null.
   */
  private static byte[] scoreLabel;
  /**
   * Frames of badge blinking left after a tier change; 99999999 at the top bonus tier.
   */
  private static int badgeBlinkTimer;
  /**
   * 0 during play. 2 to 6 are the stages of the result screen, which tick and paint handle instead
   * of play.
   */
  static private int gameState;
  /**
   * Horizontal offset of the result panel while it slides in and shakes.
   */
  static private int panelOffsetX;
  /**
   * Step counter of the current stage, and ticks since the title wave started.
   */
  static private int introStep;
  static private int introTimer;
  static private int highlightIndex;
  static private byte[] resultKey;
  static private byte[] resultToken;
  static private byte[] helpBytes;
  static private boolean hasStats;
  static private ItemList awardLines;
  static private int resultSpriteIndex;
  static private ItemList loadingTextLines;
  static private byte[] locationKey;
  static byte[][] popupTexts;
  static private int overlaySpriteIndex;
  static private int[] shakeSteps = {-4, -6, -4, 0};
  static private int[] shakeWave = {0, -5, -8, -5, 0, -1};
  static private int shakeWaveCount = 6;
  static private int[] titleCharOffsets;
  static private int titleLength;
  static private int titleWidth;
  static private int resultOffsetY = 0;
  static private int resultOffsetX = 0;
  static private int cellSize;
  static private int boardOriginX;
  static private int boardOriginY;
  static private int boardCols;
  static private int boardRows;
  static private int animStep = 0;
  static private int loadingFrame;
  static private int scrollClampMinX;
  static private int scrollClampMaxX;
  static private int scrollClampMinY;
  static private int scrollClampMaxY;
  static private ItemList contactOthers = new ItemList(0);
  static private ItemList contactUnits = new ItemList(0);
  static private int[] watchedTypes = {12, 11, 13, 19, 12, 11, 13};
  static private boolean[] watchedDone = {true, true, true, false, false, false, false};
  static private int viewX;
  static private int viewY;
  static private int[] mapSolidFrames = {12, 9, 8, 14, 15, 13};
  static private int[] mapLadderFrames = {4, 10, 11, 5, 6, 7};
  static private int dirtyFlag;
  static private String message;
  static private int messageTimer;
  static private ItemList messageLines;
  static private byte[][] streamBuffers = new byte[3][];
  static private int[] streamPositions = new int[3];
  static private int[] runRemaining = new int[3];
  static private int[] runValues = new int[3];
  static private InputStream dataStream = null;
  static private DataInputStream dataReader = null;
  static private int[] speedTable = {38, 36, 36, 34, 32, 31, 29, 26, 23, 21, 20, 17, 13, 13};
  static private int[] angleTable = {0, 8, 16, 24, 32, 36, 31, 26, 20, 12, 5, 5, 5, 5};

  /**
   * Stores the engine reference and fills the random byte table.
   */
  static void setEngine(GameEngine refPlayer) {
    displayManager = refPlayer;
    GameLevel.backBuffer = null;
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
    levelIndex = levelFlags & 0xff;
    eventFlags = levelFlags & 0xffffff00;
    // In this mode updateRankTier compares timerSeconds against these values with <=. 999999999
    // stands in for a limit that is never reached.
    if ((eventFlags & 0x00200000) != 0) {
      goldLimit = 120;
      silverLimit = 300;
      bronzeLimit = 999999999;
    } else if ((eventFlags & 0x00100000) != 0) {
      goldLimit = 1000;
      silverLimit = 500;
      bronzeLimit = 250;
    } else {
      // updateRankTier ignores these values unless flag 0x00100000 or 0x00200000 is set.
      goldLimit = 0;
      silverLimit = 3;
      bronzeLimit = 999999999;
    }
    String text;
    if ((eventFlags & 0x00800000) != 0) {
      text = GameServices.getString(362);
      locationKey = fonts[3].encodeText(GameServices.getString(LevelSelect.districtNameIds[LevelSelect.currentMap - 1]));
    } else {
      text = GameServices.getString(166);
    }
    loadingTextLines = new ItemList(2);
    MenuScreen.wrapText(text, (screenWidth * 5) / 8, loadingTextLines, 0);
    aimRangeLimit = 128;
    extraSteps = 64;
  }

  private static void addBonusScore(int points) {
    bonusScore += points;
    // nextTierLimit holds the next threshold, so the tier is only re-evaluated once the counter
    // reaches it.
    if (bonusScore >= nextTierLimit) {
      updateRankTier();
    }
  }

  // Raises the reached tier once the counter passes the next threshold.
  private static void updateRankTier() {
    // Here the tier can only rise (g > rankTier). With the 250/500/1000 thresholds, a counter of
    // 600 gives tier 4 and sets nextTierLimit to 1000.
    if ((eventFlags & 0x00100000) != 0) {
      int g;
      if (bonusScore >= goldLimit) {
        g = 5;
      } else if (bonusScore >= silverLimit) {
        g = 4;
      } else if (bonusScore >= bronzeLimit) {
        g = 3;
      } else {
        g = 2;
      }
      if (g > rankTier) {
        rankTier = g;
        if (rankTier > 2) {
          badgeBlinkTimer = 40;
        }
        switch (g) {
          case 2: {
            nextTierLimit = bronzeLimit;
            break;
          }
          case 3: {
            nextTierLimit = silverLimit;
            break;
          }
          case 4: {
            nextTierLimit = goldLimit;
            break;
          }
          case 5: {
            nextTierLimit = 99999999;
            badgeBlinkTimer = 99999999;
            return;
          }
        }
        String countdown = "00000" + nextTierLimit;
        countdown = countdown.substring(countdown.length() - 5);
        scoreLabel = fonts[1].encodeText(countdown);
      }
    }
    // Here the tier follows timerSeconds and can go down as well as up. With 120/300, a value of
    // 100 gives tier 4, 200 gives 3, and 400 gives 2 with no label.
    if ((eventFlags & 0x00200000) != 0) {
      int g;
      if (timerSeconds <= goldLimit) {
        g = 4;
      } else if (timerSeconds <= silverLimit) {
        g = 3;
      } else {
        g = 2;
      }
      if (g != rankTier) {
        rankTier = g;
        if (rankTier != 4) {
          badgeBlinkTimer = 40;
        }
        switch (g) {
          case 3: {
            nextTierLimit = silverLimit;
            scoreLabel = timeToBytes(silverLimit);
            break;
          }
          case 4: {
            nextTierLimit = goldLimit;
            scoreLabel = timeToBytes(goldLimit);
            break;
          }
          default: {
            nextTierLimit = 999999999;
            scoreLabel = null;
            break;
          }
        }
      }
    }
  }

  private static byte[] timeToBytes(int seconds) {
    return fonts[1].encodeText(formatTime(seconds));
  }

  // Formats seconds as m:ss.
  private static String formatTime(int seconds) {
    int mins = seconds / 60;
    seconds -= (mins * 60);
    int tens = seconds / 10;
    int ones = seconds - (tens * 10);
    currentText = "" + mins;
    currentText = currentText + ":";
    currentText = currentText + tens;
    currentText = currentText + ones;
    return currentText;
  }

  /**
   * Resets the level state, loads the level script and links the entities it creates.
   */
  static void initLevel() {
    GameEngine.logPairLong("Init Level ", levelIndex);
    gameMode = 0;
    gameState = 0;
    pendingMode = 0;
    transitionTimer = 0;
    flagBits = 0;
    animPhase = 0;
    elapsedSeconds = 0;
    shakeTimer = 0;
    climbBlocked = false;
    darwinsLeft = 0;
    darwinsLost = 0;
    jumpCharge = 0;
    lostIconShown = true;
    focusUnit = -1;
    focusTimer = 0;
    delayTimer = 0;
    isPaused = false;
    hasOverlay = false;
    cursorPending = false;
    elapsedSeconds = 0;
    clockElapsed = 0;
    scoreValue = 0;
    clockLimit = 5;
    rollbackStack = new ItemList(1, 5);
    popupTexts = new byte[4][];
    bonusScore = 0;
    timerSeconds = 0;
    if ((eventFlags & 0x00400000) != 0) {
      timerSeconds = 60;
    }
    statusText = timeToBytes(timerSeconds);
    rankTier = 0;
    for( int i = 0; i < 3; ++i ) {
      regionBounds[i][0] = -1;
    }
    playerIndex = -1;
    slowFocusX = -1;
    extraFocusX = -1;
    focusX = -1;
    playerFacing = 0;
    groundRuns = null;
    int level = getChosenIndex();
    closeDataFile();
    currentText = "/s.dat";
    loadDataFile("/s.dat", level);
    readRunShort(0);
    short count = swapBytes((short) readRunShort(0));
    readRunShort(0);
    script = new short[count];
    for( int i = 0; i < count; ++i ) {
      script[i] = swapBytes((short) readRunShort(0));
    }
    closeDataFile();
    scriptEnd = (short) script.length;
    scriptPc = 0;
    stackDepth = 0;
    scriptWait = 0;
    pendingFlags = 0;
    delayTicks = 0;
    timeoutTicks = 0;
    shownMessageId = -1;
    variableValues = new short[16];
    queueHead = 0;
    for( int i = 0; i < 16; ++i ) {
      callQueue[i] = -1;
    }
    for( int i = 0; i < 9; ++i ) {
      triggers[i][0] = 0;
    }
    for( int i = 0; i < 9; ++i ) {
      triggers[i][0] = 0;
    }
    actorListHead = -1;
    enemyListHead = -1;
    freeList = 0;
    deadLinked = -1;
    // Chain all entity slots into the free list.
    for( int i = 0; i < 64; ++i ) {
      entities[i][3] = i + 1;
      entities[i][0] = 0;
    }
    entities[63][3] = -1;
    projectile = spawnActor(1, 0, 0);
    entities[projectile][2] = 0;
    // The linking passes below walk the actorListHead list that the script builds, so they must run
    // after it.
    runScript();
    int groupId = 0;
    for( int i = actorListHead; i != -1; i = entities[i][3] ) {
      int type = entities[i][0];
      GameScreen.requestLinked(type);
      switch( type ) {
        case 7:
        case 8:
        case 9: {
          // Pair up entities sharing the same ID.
          int target = entities[i][1];
          boolean connected = false;
          GameEngine.logPairLong("Searching for Shutter ID: ", target);
          for( int j = actorListHead; j != -1; j = entities[j][3] ) {
            int linkedId = entities[j][1];
            if( i != j && (linkedId == target || linkedId == -target) ) {
              entities[i][14] = j;
              entities[j][14] = i;
              entities[i][8] = groupId;
              entities[j][8] = groupId;
              connected = true;
            }
          }
          if( connected ) {
            ++groupId;
          }
          break;
        }
        case 27:
        {
          // Link every later entity with the same ID into a ring.
          if( entities[i][14] == -1 ) {
            int targetLink = entities[i][1];
            int last = i;
            for( int j = entities[i][3]; j != -1; j = entities[j][3] ) {
              int linkedId;
              if( (linkedId = entities[j][1]) == targetLink || linkedId == -targetLink ) {
                entities[j][14] = last;
                entities[j][8] = groupId;
                last = j;
              }
            }
            entities[i][14] = last;
            entities[i][8] = groupId;
            ++groupId;
          }
          break;
        }
      }
    }
    if( groupId > 0 )
      GameScreen.markRequested(56);
    for( int i = actorListHead; i != -1; i = entities[i][3] ) {
      switch( entities[i][0] ) {
        case 7:
        case 8:
        case 9:
        case 26: {
          if( entities[i][0] == 26 ) {
            entities[i][4] = (entities[i][4] & 0xfff0ff) + (3 << 9);
            entities[i][5] = entities[i][5] - (1 << 9);
            settleOnSurface(i);
          }
          if( entities[i][1] < 0 ) {
            entities[i][9] = entities[i][9] | 0x10004;
            setSequence(i, 2);
          } else {
            stampTileFlags(i, 0x1001);
          }
          break;
        }
        case 24:
        case 25: {
          // Mark the two tiles the entity covers.
          settleOnSurface(i);
          int colIdx = (entities[i][4] - (1 << (12 - 1))) >> 12;
          int rowIdx = (entities[i][5] >> 12) + 1;
          int mask = (entities[i][0] == 24) ? 1024 : 256;
          tileFlags[colIdx][rowIdx] |= mask;
          tileFlags[colIdx + 1][rowIdx] |= mask;
          tileOwners[colIdx][rowIdx] = (byte) (0x80 | i);
          tileOwners[colIdx + 1][rowIdx] = (byte) (0x80 | i);
          break;
        }
      }
    }
    for( int i = actorListHead; i != -1; i = entities[i][3] ) {
      if( (entities[i][9] & 0x4000) != 0 )
      {
        settleOnSurface(i);
      }
    }
    updateRankTier();
  }

  /**
   * Centres the view on the player and spawns the level's ambient effects.
   */
  static void updateView() {
    if( playerIndex != -1 ) {
      playerFacing = ((entities[playerIndex][9] & 0x20) != 0) ? -1 : 1;
      int targetX = (entities[playerIndex][4] >> 8) + playerFacing * (screenWidth >> 3);
      int targetY = (entities[playerIndex][5] >> 8) - 16;
      cameraX = targetX - screenCenterX;
      cameraY = targetY - screenCenterY;
    }
    lastScrollDeltaX = 0;
    lastScrollDeltaY = 0;
    updateCamera();
    redrawBackground();
    GameEngine.clearKeys();
    SpriteEffects.clearAll();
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
        switch( LevelSelect.currentMap ) {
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
    int track = 2 + LevelSelect.currentMap - 1;
    if( (eventFlags & 0x00040000) != 0 ) {
      track = 7;
    } else if( (eventFlags & 0x00080000) != 0 ) {
      track = 8;
    } else if( (eventFlags & 0x00020000) != 0 ) {
      track = 9;
    }
    GameEngine.playMusic(track, true);
  }

  static void releaseAll() {
    tileTypes = null;
    blockTiles = null;
    tileOwners = null;
    tileFlags = null;
    groundRuns = null;
    backBuffer = null;
    tileStrip = null;
    // popupTexts must be allocated (initLevel does this). It is null after this call, so a second
    // call before initLevel would throw.
    for( int i = 0; i < 4; ++i )
      popupTexts[i] = null;
    popupTexts = null;
  }

  static void restartLevel() {
    rollbackStack = null;
    GameServices.collectGarbage();
    loadLevel();
    initLevel();
    updateView();
    GameEngine.scheduleMusicRestart();
    GameEngine.clearKeys();
    if( gameMode == 2 ) {
      displayManager.setSoftKeyLabels(4, 9);
    }
  }

  private static void updateIntro() {
    switch( gameState ) {
      case 2: {
          ++introStep;
          panelOffsetX = -(8 - introStep) * screenWidth / 8;
          if( introStep == 8 ) {
            introStep = 0;
            ++gameState;
          }
          break;
        }
      case 3: {
          panelOffsetX = shakeSteps[introStep++];
          if( panelOffsetX == 0 ) {
            introStep = 0;
            ++gameState;
          }
          break;
        }
      case 4: {
          int frontLine = ++introTimer / 2;
          int waveIndex = introTimer & 1;
          // Line i uses wave index (introTimer & 1) + 2*(frontLine - i), so each line lags the one below
          // it by one pair of ticks. Indexes past the wave's end hold the line at 0.
          for( int i = frontLine; i >= 0; --i ) {
            if( i < titleLength ) {
              if( waveIndex < shakeWaveCount ) {
                titleCharOffsets[i] = shakeWave[waveIndex];
              } else {
                titleCharOffsets[i] = 0;
              }
            }
            waveIndex += 2;
          }
          // The sprite moves across titleWidth, centred on screenCenterX, for the first 2*titleLength
          // ticks.
          if( introTimer < (titleLength << 1) ) {
            int spriteX = introTimer * titleWidth / (titleLength << 1) + screenCenterX - titleWidth / 2;
            SpriteEffects.addJitteredSprite(spriteX << 8, (resultOffsetY + 64) << 8);
          }
          if( introTimer > (titleLength + shakeWaveCount) << 1 ) {
            if( introTimer > (BoxALMidlet.largeScreen ? boardCols + 1 : 19) ) {
              ++gameState;
              introStep = 0;
            }
          }
          break;
        }
      case 5: {
          if( ++introStep > 20 || resultToken == null ) {
            ++gameState;
            displayManager.setSoftKeyLabels(4, -1);
          }
          break;
        }
      case 6: {
          ++introStep;
          if( introStep == 2 && !hasStats ) {
            cameraX = 0;
            cameraY = 0;
          }
          if( !hasStats && (introStep % 2 == 0) ) {
            SpriteEffects.spawnEffect(17);
          }
          if( (GameEngine.keysChanged & 0x20210) != 0 ) {
            releaseAll();
            displayManager.changeState(3);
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
      if( highlightIndex >= (BoxALMidlet.largeScreen ? boardCols + boardRows : 32) ) {
        highlightIndex = 0;
      }
    }
    SpriteEffects.updateEffects();
  }

    static void tick()
    {
        animStep++;
        if (gameState != 0)
        {
            updateIntro();
            return;
        }
        // The level ends when transitionTimer counts down to zero. With flag 0x800000 it finishes
        // directly. Otherwise the result screen is built once, and later ticks go to
        // updateIntro.
        if (transitionTimer > 0 && --transitionTimer <= 0)
        {
            if ((eventFlags & 0x800000) != 0)
            {
                releaseAll();
                displayManager.changeState( 3);
                return;
            }
            displayManager.setSoftKeyLabels( -1, -1);
            SpriteEffects.clearAll();
            backBuffer       = null;
            rollbackStack       = null;
            GameScreen.clearTransient();
            gameState = 2;
            panelOffsetX = -screenWidth;
            introStep = 0;
            introTimer = 0;
            highlightIndex = -1;
            // Rank earned (0 = none), and the text ids of the result screen.
            int rank = 0;
            int subtitleId = 76;
            int titleId = 79;
            int textId  = 0;
            String score = "" + scoreValue;
            int awardTextId = 0;
            int roomTextId  = 0;
            int adviceTextId  = 0;
            if ((eventFlags & 0x10000) != 0)
            {
                rank = 1;
                subtitleId = 75;
                titleId = 0;
                textId  = 82;
            }
            else if (pendingMode == 1)
            {
                subtitleId = 78;
                titleId = 0;
            }
            else
            {
                if ((eventFlags & 0x400000) != 0)
                {
                    subtitleId = 77;
                }
                if ((eventFlags & 0x100000) != 0)
                {
                    titleId = 81;
                    score = "" + bonusScore;

                    // In bonus mode a higher value is better. In time and score modes a lower one
                    // is better. goldLimit is tested first, so it must hold the best bound
                    // of the two.
                    if (bonusScore >= goldLimit)
                    {
                        rank = 4;
                        textId  = 85;
                    }
                    else if (bonusScore >= silverLimit)
                    {
                        rank = 3;
                        textId  = 84;
                    }
                    else if (bonusScore < bronzeLimit)
                    {
                        subtitleId = 78;
                    }
                    else
                    {
                        rank = 2;
                        textId  = 83;
                    }
                }
                else if ((eventFlags & 0x200000) != 0)
                {
                    titleId = 80;
                    score = formatTime(timerSeconds);

                    if (timerSeconds <= goldLimit)
                    {
                        rank = 4;
                        textId  = 85;
                    }
                    else if (timerSeconds <= silverLimit)
                    {
                        rank = 3;
                        textId  = 84;
                    }
                    else
                    {
                        rank = 2;
                        textId  = 83;
                    }
                }
                else
                {
                    if (scoreValue <= goldLimit)
                    {
                        rank = 4;
                        textId  = 85;
                    }
                    else if (scoreValue <= silverLimit)
                    {
                        rank = 3;
                        textId  = 84;
                    }
                    else
                    {
                        rank = 2;
                        textId  = 83;
                    }
                }
            }

            overlaySpriteIndex  = 0;
            hasStats = false;
            resultSpriteIndex = 0;
            if (rank > GameEngine.scores[levelIndex])
            {
                GameEngine.scores[levelIndex] = rank;
                GameEngine.saveSettings();
                overlaySpriteIndex  = Config.tierSpriteIds[rank];
                GameScreen.markRequested(overlaySpriteIndex);
            }
            else
            {
                textId  = 0;
                hasStats = true;
                int storedRank = GameEngine.scores[levelIndex];
                resultSpriteIndex = Config.storedTierSpriteIds[storedRank];
                if (resultSpriteIndex > 0)
                {
                    GameScreen.markRequested(resultSpriteIndex);
                }
                if (storedRank >= 1)
                {
                    awardTextId = 362 + storedRank;
                    if ((eventFlags & 0x40000) != 0)
                    {
                        if (storedRank == 2)
                        {
                            roomTextId  = 376;
                            adviceTextId  = 378;
                        }
                        else if (storedRank == 3)
                        {
                            roomTextId  = 377;
                            adviceTextId  = 378;
                        }
                        else
                        {
                            roomTextId  = 375;
                            adviceTextId  = 379;
                        }
                    }
                    else if ((eventFlags & 0x20000) != 0)
                    {
                        roomTextId  = 372;
                        if (storedRank == 4)
                        {
                            adviceTextId  = 374;
                        }
                        else if (LevelSelect.currentMap == 0x5)
                        {
                            adviceTextId  = 382;
                        }
                        else if ((eventFlags & 0x200000) != 0)
                        {
                            adviceTextId  = 381;
                        }
                        else
                        {
                            adviceTextId  = 373;
                        }
                    }
                    else if ((eventFlags & 0x10000) != 0)
                    {
                        roomTextId  = 367;
                    }
                    else if ((eventFlags & 0x80000) != 0)
                    {
                        roomTextId  = 369;
                        if (storedRank != 4)
                        {
                            adviceTextId  = 384;
                        }
                    }
                    else
                    {
                        roomTextId  = 368;
                        if (storedRank == 4)
                        {
                            adviceTextId  = 371;
                        }
                        else
                        {
                            adviceTextId  = 370;
                        }
                    }
                }
                else
                {
                    adviceTextId  = 385;
                }
            }
            GameScreen.markBackground();
            GameScreen.markIds(Config.resultsSprites, 0);
            GameScreen.markRequested(3);
            GameScreen.markRequested(4);
            GameScreen.markRequested(41);
            GameScreen.markRequested(162);
            GameScreen.markRequested(163);
            GameScreen.markRequested(164);
            GameScreen.markRequested(165);
            GameScreen.unloadUnused();
            while (GameScreen.loadNextPending())
            {
                ;
            }
            GameServices.closeStream();
            cellSize    = sprites[4].getWidth() + 2;
            // Count how many cells fit across and down the board area.
            int cellCount = 0;
            int offset = 0;
            for (int boardWidth = screenWidth - 2; offset < boardWidth; offset += cellSize)
            {
                cellCount++;
            }
            boardCols = cellCount - 1;
            boardOriginX = screenWidth - (boardCols * cellSize - 2) >> 1;
            cellCount = 0;
            offset = 0;
            int boardHeight = viewHeight - (viewHeight >> 2) - 18 - 13;
            for (; offset < boardHeight; offset += cellSize)
            {
                cellCount++;
            }
            boardRows = cellCount - 1;
            boardOriginY = (boardHeight - (boardRows * cellSize - 2) >> 1) + (viewHeight >> 2);
            resultOffsetY = viewHeight - sprites[3].getHeight() >> 1;
            resultOffsetX = screenWidth - sprites[3].getWidth() >> 1;
            String title = GameServices.getString(subtitleId);
            titleLength = title.length();
            titleCharOffsets = new int[titleLength + 1];
            for (int loop = 0; loop <= titleLength; loop++)
            {
                titleCharOffsets[loop] = -9999;
            }
            resultKey = fonts[3].encodeText(title);
            titleWidth = fonts[3].measureWidth(resultKey);
            resultToken  = null;
            if (titleId > 0)
            {
                resultToken  = fonts[3].encodeText(GameServices.getString(titleId));
            }
            fonts[3].encodeText(score);
            resultText   = score;
            helpBytes  = null;
            if (textId > 0)
            {
                helpBytes  = fonts[3].encodeText(GameServices.getString(textId));
            }
            awardLines        = null;
            String tips = "";
            if (awardTextId > 0)
            {
                tips += ' ';
                tips += GameServices.getString(awardTextId);
                awardText  = GameServices.getString(awardTextId);
            }
            if (roomTextId > 0)
            {
                tips += ' ';
                tips += GameServices.getString(roomTextId);
                roomText = GameServices.getString(roomTextId);
            }
            if (adviceTextId > 0)
            {
                tips += ' ';
                tips += GameServices.getString(adviceTextId);
                adviceText = GameServices.getString(adviceTextId);
            }
            awardLines    = new ItemList(2);
            MenuScreen.wrapText(tips, screenWidth - 7 - 7, awardLines, 0);
            updateIntro();
            return;
        }

        if (gameMode != 2 || isPaused)
        {
            animPhase++;
        }

        boolean canStepBack = (clockElapsed > 0 && ((eventFlags & 0x800000) == 0) && (((flagBits & 0x400) == 0) || GameEngine.soundFlag));

        boolean pausePressed = false;
        if (!isPaused && (GameEngine.keysChanged & 0x400000) != 0)
        {
            pausePressed = true;
        }
        if (pausePressed)
        {
            isPaused = true;
            GameEngine.keysChanged = 0;
            clipWidth  = mapWidth << 3;
            clipHeight = scrollHeight << 3;
            scrollX  = -((screenWidth - clipWidth) >> 1);
            scrollY  = -((viewHeight - clipHeight) >> 1);
            clockOffset = 0;
            menuScroll = 0;
            dirtyFlag = 1;
            helpPage = 0;
            clockActive         = clockElapsed;
            if (clockActive > clockLimit)
            {
                clockActive = clockLimit;
            }
            if (clockActive > 0)
            {
                itemPadding = 2;
                clockSpacing = sprites[90].getWidth() + itemPadding;
                clockHeight = sprites[90].getHeight();
                clockY = viewHeight - 20 - clockHeight;
                clockOffsetX = (clockSpacing * (clockLimit + 1) - itemPadding) >> 1;
            }
            if ((flagBits & 0x1000) != 0)
            {
                helpPage = 1;
                MenuScreen.showMessage(320, 10);
            }
            if (helpPage > 0)
            {
                displayManager.setSoftKeyLabels( 4, -1);
            }
            else if (canStepBack)
            {
                displayManager.setSoftKeyLabels( 21, 2);
            }
            else
            {
                displayManager.setSoftKeyLabels( -1, 2);
            }
            // This snapshot is what offset 0 returns to. pauseSeconds keeps the elapsed seconds for
            // the step-back label.
            pauseSnapshot = serializeState();
            pauseSeconds       = elapsedSeconds;
            clockText       = GameServices.getString(87);
            clockLabel       = fonts[0].encodeText(clockText);
        }

        if (isPaused)
        {
            boolean resumePressed = false;
            boolean nextMessage = false;
            boolean stepPressed  = false;
            if ((GameEngine.keysChanged & 0x400400) != 0 && helpPage == 0)
            {
                resumePressed = true;
            }
            if ((GameEngine.keysChanged & 0x20210) != 0)
            {
                if (helpPage > 0)
                {
                    nextMessage = true;
                }
                else
                {
                    stepPressed  = true;
                }
            }

            if (helpPage == 0 && resumePressed)
            {
                GameEngine.keysChanged = 0;
                isPaused = false;
                redrawBackground();
                GameEngine.clearKeys();
                // Only a nonzero offset rolls back. At offset 0 the state is the one from entry to
                // the pause (restored from pauseSnapshot when the offset wrapped back to 0).
                if (clockOffset > 0)
                {
                    popRollback(clockOffset);
                    markGroupFlags(playerIndex, 2048);
                    hintTimer = 2;
                    GameEngine.scheduleMusicRestart();
                }
                if (gameMode == 2)
                {
                    gameMode = previousGameMode;
                    pendingFlags |= 8;
                }
                if ((eventFlags & 0x800000) != 0)
                {
                    displayManager.setSoftKeyLabels( -1, 4);
                }
                else
                {
                    displayManager.setSoftKeyLabels( -1, 9);
                }
                return;
            }

            if (nextMessage && helpPage > 0)
            {
                helpPage++;
                if (helpPage > 4)
                {
                    helpPage = 0;
                    MenuScreen.hideMessage();
                    flagBits &= ~0x1000;
                    if (canStepBack)
                    {
                        displayManager.setSoftKeyLabels( 21, 2);
                    }
                    else
                    {
                        displayManager.setSoftKeyLabels( -1, 2);
                    }
                }
                else
                {
                    MenuScreen.showMessage(320 + helpPage - 1, 10);
                }
            }

            if (canStepBack && clockLimit > 0)
            {
                int previousOffset = clockOffset;
                if (stepPressed)
                {
                    clockOffset++;
                    if (clockOffset > clockLimit || clockOffset > clockElapsed)
                    {
                        clockOffset = 0;
                    }
                }
                if (previousOffset != clockOffset)
                {
                    if (clockOffset == 0)
                    {
                        restoreState(pauseSnapshot);
                        entities[projectile][6] = 99999;
                    }
                    else
                    {
                        byte[] savedState = rollbackStack.getByteArray(clockElapsed - clockOffset);
                        if (savedState != null)
                        {
                            restoreState(savedState);
                            scoreValue++;
                            entities[projectile][6] = 99999;
                        }
                    }
                    buildSpriteLists();
                    // elapsedSeconds goes up once per 20-tick unit in play, so pauseSeconds - elapsedSeconds
                    // after a restore is the number of those units stepped back, shown with a
                    // leading "-".
                    clockText       = clockOffset == 0 ? GameServices.getString(87
                                      ) : ("-" + (pauseSeconds - elapsedSeconds)) + GameServices.getString(86);
                    clockLabel       = fonts[0].encodeText(clockText);
                }
            }

            // scrollDirections marks which sides can still scroll: 1 left, 2 right, 4 up, 8 down. The bound
            // is tested before the 8 px move, so the view can pass the 4 px margin by up to one
            // step.
            scrollDirections = 0;
            if (scrollY > -4)
            {
                scrollDirections |= 4;
                if ((GameEngine.keysNow & 0x4004) != 0)
                {
                    scrollY -= 8;
                }
            }
            if (scrollY < (clipHeight - viewHeight) + 4)
            {
                scrollDirections |= 8;
                if ((GameEngine.keysNow & 0x100008) != 0)
                {
                    scrollY += 8;
                }
            }
            if (scrollX > -4)
            {
                scrollDirections |= 1;
                if ((GameEngine.keysNow & 0x10001) != 0)
                {
                    scrollX -= 8;
                }
            }
            if (scrollX < (clipWidth - screenWidth) + 4)
            {
                scrollDirections |= 2;
                if ((GameEngine.keysNow & 0x40002) != 0)
                {
                    scrollX += 8;
                }
            }

            if ((GameEngine.keysNow != 0) || resumePressed || stepPressed)
            {
                dirtyFlag = 1;
            }
            if (dirtyFlag != 0)
            {
                renderWorld(backgroundGraphics, scrollX, scrollY);
            }
            else
            {
                backgroundGraphics.setClip(0, 0, backBufferWidth, backBufferHeight);
            }
            return;
        }

        // These are the default screen slots for play. Mode 2, the overlay and the ending each
        // replace them. setSoftKeyLabels is called only when the pair differs from what GameEngine
        // shows.
        leftSoftKeyId = -1;
        rightSoftKeyId = 9;
        if (gameMode == 2)
        {
            boolean backReturn = (GameServices.getTimeMillis() - frameTime) >= 500L &&
                                 (GameEngine.keysChanged & 0x20210) != 0;
            if (backReturn)
            {
                MenuScreen.hideMessage();
                gameMode = previousGameMode;
                pendingFlags |= 8;
                return;
            }
            leftSoftKeyId = 4;
        }
        if (!hasOverlay && (GameEngine.keysChanged & 0x800000) != 0)
        {
            hasOverlay = true;
            GameEngine.keysChanged = 0;
        }
        if (hasOverlay)
        {
            if ((GameEngine.keysChanged & 0x820210) != 0)
            {
                hasOverlay = false;
                GameEngine.keysChanged = 0;
            }
            else
            {
                scrollDirections = 0;
                int keysNow = GameEngine.keysNow;
                // Here the camera may move down to cameraMinX/Y and up to cameraMaxX/Y, in 4 px
                // steps. The keys are then consumed so play logic below sees no input.
                if (cameraY > cameraMinY)
                {
                    scrollDirections |= 4;
                    if ((keysNow & 0x4004) != 0)
                    {
                        cameraY -= 4;
                    }
                }
                if (cameraY < cameraMaxY)
                {
                    scrollDirections |= 8;
                    if ((keysNow & 0x100008) != 0)
                    {
                        cameraY += 4;
                    }
                }
                if (cameraX > cameraMinX)
                {
                    scrollDirections |= 1;
                    if ((keysNow & 0x10001) != 0)
                    {
                        cameraX -= 4;
                    }
                }
                if (cameraX < cameraMaxX)
                {
                    scrollDirections |= 2;
                    if ((keysNow & 0x40002) != 0)
                    {
                        cameraX += 4;
                    }
                }
                GameEngine.keysNow = 0;
                GameEngine.keysChanged = 0;
            }
        }
        countGroupMembers();
        runScript();
        viewOffsetX = 0;
        viewOffsetY = 0;
        // A running shakeTimer lands in viewOffsetY or viewOffsetX by its parity. Flag 0x10 instead
        // alternates the value 2 with animPhase.
        if (shakeTimer > 0)
        {
            shakeTimer--;
            if ((shakeTimer & 1) == 0)
            {
                viewOffsetY  = shakeTimer;
            }
            else
            {
                viewOffsetX = shakeTimer;
            }
        }
        if ((flagBits & 0x10) != 0)
        {
            if ((animPhase & 1) == 0)
            {
                viewOffsetY  = 2;
            }
            else
            {
                viewOffsetX = 2;
            }
            GameEngine.vibrateIfEnabled(100);
        }
        if (gameMode == 0)
        {
            if ((flagBits & 0x20) == 0 && transitionTimer == 0)
            {
                secondTicks++;
                if (secondTicks >= 20)
                {
                    secondTicks = 0;
                    elapsedSeconds++;
                    // Flag 0x400000 counts timerSeconds down and schedules transition 3 when it
                    // reaches exactly 0. Otherwise it counts up, and flag 0x200000 ends the level
                    // at nextTierLimit.
                    if ((eventFlags & 0x400000) != 0)
                    {
                        timerSeconds--;
                        if (timerSeconds == 0)
                        {
                            scheduleTransition(3, false);
                        }
                    }
                    else
                    {
                        timerSeconds++;
                        if ((eventFlags & 0x200000) != 0 && timerSeconds >= nextTierLimit)
                        {
                            updateRankTier();
                        }
                    }
                    statusText = timeToBytes(timerSeconds);
                }
            }
            if (delayTimer > 0)
            {
                delayTimer--;
            }
            else
            {
                if ((GameEngine.keysChanged & 0x1000) != 0)
                {
                    selectNextUnit();
                }
                if (hintTimer > 0)
                {
                    hintTimer--;
                }
                SpriteEffects.updateEffects();
                clearBlockLoads();
                updateActors();
                updateCrumblingBlocks();
                performCollisionCheck();
            }
        }
        updateCamera();
        if (hasOverlay)
        {
            leftSoftKeyId = 4;
            rightSoftKeyId = -1;
        }
        if ((eventFlags & 0x800000) != 0)
        {
            leftSoftKeyId = 4;
            rightSoftKeyId = -1;
        }
        if (leftSoftKeyId != GameEngine.leftLabelId || rightSoftKeyId != GameEngine.rightLabelId)
        {
            displayManager.setSoftKeyLabels( leftSoftKeyId, rightSoftKeyId);
        }
        if ((GameEngine.keysChanged & 0x400) != 0)
        {
            if ((eventFlags & 0x800000) == 0)
            {
                displayManager.changeState( 6);
                return;
            }
        }
        else if ((GameEngine.keysChanged & 0x20210) != 0 && (eventFlags & 0x800000) != 0)
        {
            releaseAll();
            displayManager.changeState( 3);
        }
    }

    /**
     * Draws one of three screens: the result screen when gameState is non-zero, otherwise the map
     * view when isPaused is set, otherwise the play view with its HUD.
     */
    static void paint() {
        int n;
        int pos;
        int textY;
        if (gameState != 0) {
            int areaTop = 0;
            int areaHeight = 0;
            if (!BoxALMidlet.flexibleLayout) {
                if (gameState == 3 || resultOffsetY > 0 || resultOffsetX > 0) {
                    graphics.setColor(-16777216);
                    graphics.fillRect(0, 0, screenWidth, viewHeight);
                }
                sprites[3].draw(graphics, panelOffsetX + resultOffsetX, resultOffsetY, 0);
            } else {
                int top = viewHeight >> 2;
                int height = viewHeight - top - 31;
                graphics.setColor(254, 133, 144);
                graphics.fillRect(0, 0, screenWidth, viewHeight);
                graphics.setColor(255, 98, 255);
                graphics.fillRect(1, top, screenWidth - 2, height);
                areaTop = top + 15;
                int innerHeight = height - 30;
                graphics.setColor(255, 92, 242);
                graphics.fillRect(16, areaTop, screenWidth - 32, innerHeight);
                areaTop += 6;
                areaHeight = innerHeight - 12;
                graphics.setColor(255, 79, 227);
                graphics.fillRect(22, areaTop, screenWidth - 44, areaHeight);
            }
            if (BoxALMidlet.flexibleLayout) {
                int topX = boardOriginX;
                int topY = boardOriginY;
                int bottomX = boardOriginX + (boardCols - 1) * cellSize;
                int bottomY = boardOriginY + (boardRows - 1) * cellSize;
                int light = 0;
                while (light < boardCols && light < introTimer) {
                    int topFrame = light & 1;
                    int bottomFrame = boardCols + boardRows + light & 1;
                    if (light == highlightIndex) {
                        topFrame += 2;
                        bottomFrame += 2;
                    }
                    sprites[4].draw(graphics, topX, topY, topFrame, 0);
                    sprites[4].draw(graphics, bottomX, bottomY, bottomFrame, 0);
                    topX += cellSize;
                    bottomX -= cellSize;
                    ++light;
                }
                int leftX = boardOriginX;
                int leftY = boardOriginY + (boardRows - 1) * cellSize;
                int rightX = boardOriginX + (boardCols - 1) * cellSize;
                int rightY = boardOriginY;
                light = 0;
                while (light < boardRows && light < introTimer) {
                    int rightFrame = boardCols + 1 + light & 1;
                    int leftFrame = boardRows + 1 + light & 1;
                    // Side lights are numbered after the top row, so highlightIndex is offset by
                    // boardCols.
                    if (light == highlightIndex - boardCols) {
                        rightFrame += 2;
                        leftFrame += 2;
                    }
                    sprites[4].draw(graphics, leftX, leftY, leftFrame, 0);
                    sprites[4].draw(graphics, rightX, rightY, rightFrame, 0);
                    leftY -= cellSize;
                    rightY += cellSize;
                    ++light;
                }
            } else {
                int frame;
                for (n = 0; n < 18 && n < introTimer; ++n) {
                    pos = 7 + 18 * 12 - n * 12;
                    frame = n & 1;
                    if (n == highlightIndex) {
                        frame += 2;
                    }
                    sprites[4].draw(graphics, pos + resultOffsetX, 77 + resultOffsetY, frame, 0);
                }

                for (n = 0; n < 18 && n < introTimer; ++n) {
                    pos = 7 + n * 12;
                    frame = n + 14 & 1;
                    if (n == highlightIndex) {
                        frame += 2;
                    }
                    sprites[4].draw(graphics, pos + resultOffsetX, 245 + resultOffsetY, frame, 0);
                }
                for (n = 0; n < 14 && n < introTimer; ++n) {
                    pos = 77 + 14 * 12 - n * 12;
                    frame = n + 14 + 18 & 1;
                    if (n == highlightIndex - 18) {
                        frame += 2;
                    }
                    sprites[4].draw(graphics, 223 + resultOffsetX, pos + resultOffsetY, frame, 0);
                }

                for (n = 0; n < 14 && n < introTimer; ++n) {
                    pos = 77 + n * 12;
                    frame = n & 1;
                    if (n == highlightIndex - 18) {
                        frame += 2;
                    }
                    sprites[4].draw(graphics, 7 + resultOffsetX, pos + resultOffsetY, frame, 0);
                }
            }

            if (gameState >= 6 && overlaySpriteIndex > 0 && sprites[overlaySpriteIndex] != null) {
                int spriteY;
                if (BoxALMidlet.flexibleLayout) {
                    spriteY = (sprites[overlaySpriteIndex].maxHeight() >= areaHeight) ? areaTop : ((areaHeight - sprites[overlaySpriteIndex].maxHeight() >> 1) + areaTop);
                } else {
                    spriteY = 95 + resultOffsetY;
                }
                sprites[overlaySpriteIndex].draw(graphics, (screenWidth >> 1), spriteY, 0, 1);
            }
            int titleY;
            if (BoxALMidlet.flexibleLayout) {
                titleY = (viewHeight >> 3);
            } else {
                titleY = 32 + resultOffsetY;
            }
            MenuScreen.setFontColor(graphics, GameFonts.mediumFont, 0);
            // The message is chosen by a slice of the decimal digits of the key bytes.
            final byte[] key = resultKey;
            String digits = "";
            for (int i = 0; i < key.length; ++i) {
                digits = digits + key[i];
            }
            final String slice = digits.substring(4, digits.length() / 2);
            int messageIndex;
            if ("76101115115111110326".equals(slice)) {
                messageIndex = 1;
            } else if ("761011181011083267".equals(slice)) {
                messageIndex = 2;
            } else if ("7097105".equals(slice)) {
                messageIndex = 3;
            } else {
                messageIndex = 0;
            }
            graphics.drawString(GameStrings.completeMessages[messageIndex], screenCenterX, titleY, Graphics.TOP | Graphics.HCENTER);
            SpriteEffects.renderEffects(graphics, 0, 0);
            if (gameState >= 5) {
                if (resultToken != null && !hasStats) {
                    if (BoxALMidlet.flexibleLayout) {
                        textY = areaTop + (areaHeight >> 2);
                    } else {
                        textY = 112 + resultOffsetY;
                    }
                    MenuScreen.setFontColor(graphics, GameFonts.mediumFont, 0);
                    graphics.drawString(GameStrings.complete2Messages[KeyCodeLookup.codeFromPairKey(resultToken)], screenCenterX, textY, Graphics.TOP | Graphics.HCENTER);
                    if (introStep > 4) {
                        if (BoxALMidlet.flexibleLayout) {
                            textY = areaTop + (areaHeight >> 1);
                        } else {
                            textY = 150 + resultOffsetY;
                        }
                        MenuScreen.setFontColor(graphics, GameFonts.mediumFont, 0);
                        graphics.drawString(resultText, screenCenterX, textY, Graphics.TOP | Graphics.HCENTER);
                    }
                }
                if (gameState >= 6) {
                    if (hasStats) {
                        final int height = fonts[0].getHeight();
                        int rewardY;
                        if (BoxALMidlet.flexibleLayout) {
                            rewardY = areaTop + (areaHeight >> 2);
                        } else {
                            rewardY = 95;
                        }
                        if (awardLines != null) {
                            String rewardText = "";
                            int awardIndex = 0;
                            // Each award line is looked up in the English table and the matching
                            // entry of the parallel table is appended. Index 0 also means "not
                            // found", so entry 0 is never appended.
                            for (int i = 0; i < GameStrings.completeFail3En.length; ++i) {
                                if (awardText.equals(GameStrings.completeFail3En[i])) {
                                    awardIndex = i;
                                    break;
                                }
                            }
                            int roomIndex = 0;
                            for (int i = 0; i < GameStrings.completeFail3En.length; ++i) {
                                if (roomText.equals(GameStrings.completeFail3En[i])) {
                                    roomIndex = i;
                                    break;
                                }
                            }
                            int adviceIndex = 0;
                            for (int i = 0; i < GameStrings.completeFail3En.length; ++i) {
                                if (adviceText.equals(GameStrings.completeFail3En[i])) {
                                    adviceIndex = i;
                                    break;
                                }
                            }
                            if (awardIndex > 0) {
                                rewardText = rewardText + GameStrings.completeFail3Ch[awardIndex];
                            }
                            if (roomIndex > 0) {
                                rewardText = rewardText + GameStrings.completeFail3Ch[roomIndex];
                            }
                            if (adviceIndex > 0) {
                                rewardText = rewardText + GameStrings.completeFail3Ch[adviceIndex];
                            }
                            MainCanvas.primaryScreen.setSize(120, 320);
                            MainCanvas.primaryScreen.setMode(0);
                            MainCanvas.primaryScreen.setText(rewardText);
                            MainCanvas.primaryScreen.draw(graphics, screenCenterX - 60, rewardY);
                        }
                        final int spriteY = rewardY + height;
                        if (resultSpriteIndex > 0 && sprites[resultSpriteIndex] != null) {
                            sprites[resultSpriteIndex].draw(graphics, screenCenterX, spriteY, 0, 0);
                        }
                    }
                    if ((introStep & 0x3) != 0x0 && helpBytes != null) {
                        if (BoxALMidlet.flexibleLayout) {
                            textY = areaTop + (areaHeight >> 1) + (areaHeight >> 2);
                        } else {
                            textY = 200 + resultOffsetY;
                        }
                        if (KeyCodeLookup.codeFromQuadKey(helpBytes) == 1) {
                            MenuScreen.setFontColor(graphics, GameFonts.mediumFont, 16777215);
                        } else {
                            MenuScreen.setFontColor(graphics, GameFonts.mediumFont, 0);
                        }
                        graphics.drawString(GameStrings.awardLabels[KeyCodeLookup.codeFromQuadKey(helpBytes)], screenCenterX, textY, Graphics.TOP | Graphics.HCENTER);
                    }
                }
            }
        } else if (isPaused) {
            graphics.drawImage(backBuffer, 0, 0, Graphics.TOP | Graphics.LEFT);
            drawDirectionMarkers();
            drawClock();
        } else {
            buildSpriteLists();
            drawScrollingBackground();
            paintEntities();
            if (hasOverlay) {
                if (sprites[55] != null) {
                    n = sprites[55].defaultHeight();
                    sprites[55].draw(graphics, screenCenterX, screenCenterY, 0, 0);
                    sprites[55].draw(graphics, n, n, 1, 0);
                    sprites[55].draw(graphics, screenWidth - n, n, 2, 0);
                    sprites[55].draw(graphics, n, viewHeight - n, 3, 0);
                    sprites[55].draw(graphics, screenWidth - n, viewHeight - n, 4, 0);
                }
                drawDirectionMarkers();
            }
            if (badgeBlinkTimer > 0) {
                --badgeBlinkTimer;
            }
            if ((eventFlags & 0x100000) != 0x0) {
                final String padded = "00000" + bonusScore;
                final byte[] scoreDigits = fonts[1].encodeText(padded.substring(padded.length() - 5));
                fonts[1].drawWavyText(graphics, scoreDigits, 2, 2, Graphics.TOP | Graphics.LEFT, null, 0, 0);
                // While badgeBlinkTimer counts down, the badge shows only when bit 1 is clear, so it
                // blinks every two frames. Once the timer reaches 0 it stays visible.
                if ((badgeBlinkTimer & 0x2) == 0x0) {
                    drawScoreBadge();
                }
            }

            if ((eventFlags & 0x400000) != 0x0) {
                // The text sits centred on the bottom edge.
                if (timerSeconds >= 10 || secondTicks < 10) {
                    fonts[1].drawWavyText(graphics, statusText, screenCenterX, viewHeight, Graphics.BOTTOM | Graphics.HCENTER, null, 0, 0);
                }
            } else {
                if ((eventFlags & 0x200000) != 0x0) {
                    fonts[1].drawWavyText(graphics, statusText, 2, 2, Graphics.TOP | Graphics.LEFT, null, 0, 0);
                    if ((badgeBlinkTimer & 0x2) == 0x0) {
                        drawScoreBadge();
                    }
                }
            }
            if (sprites[91] != null && darwinsLost > 0) {
                if (!isPaused && (eventFlags & 0x800000) == 0) {
                    if (lostIconShown) {
                        sprites[91].draw(graphics, screenWidth - 4, 4 + (sprites[91].defaultHeight() >> 1), animPhase >> 1 & 0x3, 8);
                    }
                }
            }
            drawMessage();
            if ((flagBits & 0x1) == 0x0) {
                if (focusTimer > 0) {
                    --focusTimer;
                    // Entity positions are 8-bit fixed point; >>8 gives pixels, which are then
                    // made screen-relative. The focusTimer term makes the marker bob over a range
                    // of 8 px.
                    int markerX = (entities[focusUnit][4] >> 8) - cameraX;
                    int markerY = (entities[focusUnit][5] >> 8) - cameraY + (focusTimer & 0x7);
                    sprites[8].draw(graphics, markerX, markerY, 0, 0);
                }
                // The title is painted whenever gameMode is 2 or shownMessageId is set, and never in
                // phase 10.
                if (gameMode != 2) {
                    if (shownMessageId != -1) {
                        if (GameEngine.phase != 10) {
                            MenuScreen.paintMessage();
                        }
                    }
                }
                if (gameMode == 2) {
                    if (GameEngine.phase != 10) {
                        MenuScreen.paintMessage();
                    }
                }
            }
            if ((eventFlags & 0x800000) != 0x0) {
                if (--loadingFrame < 0) {
                    loadingFrame = 11;
                }
                if (loadingTextLines.size() > 0) {
                    MenuScreen.setFontColor(graphics, GameFonts.mediumFont, 5573268);
                    graphics.drawString("\u6b63\u5728\u8fdb\u5165\u2026", screenCenterX, 0, Graphics.TOP | Graphics.HCENTER);
                }
                MenuScreen.setFontColor(graphics, GameFonts.mediumFont, 16224770);
                graphics.drawString(GameStrings.locationNames[KeyCodeLookup.codeFromShortKey(locationKey)], screenCenterX, 32, Graphics.TOP | Graphics.HCENTER);
            }
        }
    }

    private static void buildSpriteLists() {
        for (int i = 0; i < 24; ++i) {
            layerHeads[i] = -1;
        }
        int i = actorListHead;
        while (i != -1) {
            int layer;
            if ((entities[i][29] & 0x10) != 0) {
                layer = 22;
            } else if (entities[i][2] == 8) {
                final int owner = entities[i][16];
                layer = GameScreen.metaTable[entities[owner][0]][2];
                if ((entities[i][29] & 0x2) != 0x0) {
                    --layer;
                } else {
                    ++layer;
                }
            } else {
                layer = GameScreen.metaTable[entities[i][0]][2];
            }
            entities[i][12] = layerHeads[layer];
            layerHeads[layer] = (byte)i;
            i = entities[i][3];
        }
    }

    private static void buildBackground() {
        GameServices.collectGarbage();
        if (backgroundHeight == 0 || backgroundWidth == 0) {
            return;
        }
        backBufferWidth = Math.max(screenWidth, backgroundWidth << 4);
        backBufferHeight = Math.max(viewHeight, backgroundHeight << 4);
        backBuffer = Image.createImage(backBufferWidth, backBufferHeight);
        backgroundGraphics = backBuffer.getGraphics();
        final int startRow = (backgroundHeight << 4) - viewHeight >> 5;
        GameScreen.loadSprite(9);
        drawTileMap(backgroundGraphics, 0, startRow, 0, 0, backBufferWidth, backBufferHeight, true, false);
        sprites[9] = null;
        GameScreen.loadSprite(11);
        tileStrip = Image.createImage(256, 320);
        final Graphics stripGraphics = tileStrip.getGraphics();
        for (int i = 0; i < 20; ++i) {
            for (int j = 0; j < 16; ++j) {
                sprites[11].draw(stripGraphics, j << 4, i << 4, i, 32768);
            }
        }
        // Dropping the run cache makes drawTileMap rebuild it from tileTypes.
        groundRuns = null;
        sprites[11] = null;
        GameServices.collectGarbage();
    }

    private static void drawScrollingBackground() {
        int startX;
        if (cameraX < 0) {
            startX = 0;
        } else {
            startX = -(cameraX >> 1) % backBufferWidth;
        }
        int startY;
        if (backBufferHeight <= viewHeight) {
            startY = 0;
        } else if ((startY = -(cameraY >> 1)) > 0) {
            startY = 0;
        } else if (startY < viewHeight - backBufferHeight) {
            startY = viewHeight - backBufferHeight;
        }
        restoreClip();
        while (startY < viewHeight) {
            while (startX < screenWidth) {
                graphics.drawImage(backBuffer, startX, startY, Graphics.TOP | Graphics.LEFT);
                startX += backBuffer.getWidth();
            }
            startY += backBuffer.getHeight();
        }
        int offsetX = -(cameraX & 0xF) + viewOffsetX;
        int offsetY = -(cameraY & 0xF) + viewOffsetY;
        int tileX = cameraX >> 4;
        int tileY = cameraY >> 4;
        drawTileMap(graphics, tileX, tileY, offsetX, offsetY, screenWidth + 1, viewHeight + 16, false, true);
    }

    /**
     * Draws 16 px tile rows starting at map cell (tileX, tileY). The background layer is drawn
     * from backgroundMap via sheet 9; the foreground is drawn from ground runs, then the
     * overlay.
     */
    private static void drawTileMap(final Graphics graphics, final int tileX, final int tileY, final int x, final int y, final int width, final int height, final boolean drawBackground, final boolean drawForeground) {
        if (graphics == null) {
            return;
        }
        int flags = 0;
        if (graphics == backgroundGraphics) {
            flags = 32768;
        }
        final int right = x + width;
        final int bottom = y + height;
        int drawY = y;
        int row = tileY;
        while (drawY < bottom) {
            if (drawBackground) {
                int backgroundRow;
                // Below mode 6, rows outside the map repeat the edge row; from mode 6 on, rows
                // wrap. Columns always wrap, which holds for columns no lower than -backgroundWidth.
                if (backgroundType < 6) {
                    backgroundRow = row;
                    if (row < 0) {
                        backgroundRow = 0;
                    } else if (backgroundRow >= backgroundHeight) {
                        backgroundRow = backgroundHeight - 1;
                    }
                } else {
                    backgroundRow = (row + backgroundHeight) % backgroundHeight;
                }
                if (sprites[9] == null) {
                    return;
                }
                int drawX = x;
                int column = tileX;
                while (drawX < right) {
                    final int backgroundColumn = (column + backgroundWidth) % backgroundWidth;
                    sprites[9].draw(graphics, drawX, drawY, backgroundMap[backgroundColumn][backgroundRow], flags);
                    drawX += 16;
                    ++column;
                }
            }
            if (drawForeground) {
                if (row >= 0) {
                    if (row < mapHeight) {
                        int column = tileX;
                        int drawX = x;
                        if (column < 0) {
                            drawX += 16 * -column;
                            column = 0;
                        }
                        // Ground rows are cached as (tile, run length) pairs, runs of at most 16.
                        if (groundRuns == null) {
                            final int maxRun = 16;
                            groundRuns = new byte[tileTypes.length][];
                            for (int k = 0; k < tileTypes.length; ++k) {
                                byte[] tiles = tileTypes[k];
                                groundRuns[k] = new byte[tiles.length << 1];
                                byte[] runs = groundRuns[k];
                                int out = 0;
                                int runLength = 0;
                                byte value = tiles[0];
                                for (int l = 0; l < tiles.length; ++l) {
                                    if (runLength >= maxRun || tiles[l] != value) {
                                        runs[out] = value;
                                        runs[out + 1] = (byte)runLength;
                                        runLength = 0;
                                        out += 2;
                                        value = tiles[l];
                                    }
                                    ++runLength;
                                }
                                runs[out] = value;
                                runs[out + 1] = (byte)runLength;
                            }
                        }
                        byte[] runs = groundRuns[row];
                        int index = 0;
                        if (column > 0) {
                            drawX -= column << 4;
                        }
                        while (drawX < right) {
                            byte tile = runs[index];
                            int count;
                            if ((count = runs[index + 1]) == 0) {
                                break;
                            }
                            if (tile == 0) {
                                drawX += count << 4;
                            } else {
                                if (tile <= 20) {
                                    graphics.drawRegion(tileStrip, 0, tile - 1 << 4, count << 4, 16, 0, drawX, drawY, Graphics.TOP | Graphics.LEFT);
                                    drawX += count << 4;
                                } else {
                                    while (count > 0 && drawX < right) {
                                        if (tile <= 25) {
                                            sprites[12].draw(graphics, drawX, drawY, tile - 22 & 0xFF, flags);
                                        }
                                        drawX += 16;
                                        --count;
                                    }
                                }
                            }
                            index += 2;
                        }
                        if (blockTiles == null) {
                            return;
                        }
                        final byte[] overlay = blockTiles[row];
                        int overlayColumn = tileX;
                        int overlayX = x;
                        if (overlayColumn < 0) {
                            overlayX += 16 * -overlayColumn;
                            overlayColumn = 0;
                        }
                        for (; overlayX < right && overlayColumn < mapWidth; overlayX += 16, ++overlayColumn) {
                            byte tile;
                            if ((tile = overlay[overlayColumn]) != 0) {
                                int frame = tile;
                                if (frame != 31 && frame > 25) {
                                    int sheet;
                                    if (frame <= 28) {
                                        sheet = 13;
                                        frame -= 26;
                                    } else {
                                        if (frame > 127) {
                                            continue;
                                        }
                                        frame -= 32;
                                        sheet = 10;
                                        if ((frame & 0xF) > 3 && (frame & 0xF) < 8) {
                                            sheet = 171;
                                        }
                                    }
                                    if (frame < 0) {
                                        frame += 256;
                                    }
                                    sprites[sheet].draw(graphics, overlayX, drawY, frame, flags);
                                }
                            }
                        }
                    }
                }
            }
            drawY += 16;
            ++row;
        }
    }

    private static void redrawBackground() {
        if (backgroundGraphics != null) {
            if (sprites[9] == null) {
                GameScreen.loadSprite(9);
            }
            drawTileMap(backgroundGraphics, 0, 0, 0, 0, backBufferWidth, backBufferHeight, true, false);
            sprites[9] = null;
        }
    }

    private static void drawScoreBadge() {
        int frame = 1;
        if (rankTier == 3) {
            frame = 2;
        }
        if (rankTier == 4) {
            frame = 3;
        }
        if (sprites[124] == null) {
            return;
        }
        // Frame 1 is the default, with frame 2 for badge type 3 and frame 3 for type 4.
        // The text is right-aligned against the badge.
        sprites[124].draw(graphics, screenWidth - 7, 7, frame, 0);
        if (scoreLabel != null) {
            fonts[1].drawWavyText(graphics, scoreLabel, screenWidth - 14, 2, Graphics.TOP | Graphics.RIGHT, null, 0, 0);
        }
    }

    private static void drawDirectionMarkers() {
        final int[] offsets = {0, 1, 2, 1, 0, -1, -2, -1};
        final int half = sprites[8].defaultHeight() / 2;
        final int thirdWidth = screenWidth / 3;
        final int thirdHeight = viewHeight / 3;
        final int bob = offsets[animPhase & 0x7];
        if ((scrollDirections & 0x4) != 0x0) {
            sprites[8].draw(graphics, thirdWidth, half + bob, 0, 0);
            sprites[8].draw(graphics, thirdWidth << 1, half + bob, 0, 0);
        }
        if ((scrollDirections & 0x8) != 0x0) {
            sprites[8].draw(graphics, thirdWidth, viewHeight - half - bob, 1, 0);
            sprites[8].draw(graphics, thirdWidth << 1, viewHeight - half - bob, 1, 0);
        }
        if ((scrollDirections & 0x1) != 0x0) {
            sprites[8].draw(graphics, half + bob, thirdHeight, 2, 0);
            sprites[8].draw(graphics, half + bob, thirdHeight << 1, 2, 0);
        }
        if ((scrollDirections & 0x2) != 0x0) {
            sprites[8].draw(graphics, screenWidth - half - bob, thirdHeight, 3, 0);
            sprites[8].draw(graphics, screenWidth - half - bob, thirdHeight << 1, 3, 0);
        }

    }

    // Narrows the allowed scroll range around the points of interest, then eases the
    // scroll position towards it with a limited, accelerating step.
    private static void updateCamera() {
        int oldScrollX = cameraX;
        int oldScrollY = cameraY;
        int maxStep = 32;
        scrollClampMinX = cameraMinX;
        scrollClampMaxX = cameraMaxX;
        scrollClampMinY = cameraMinY;
        scrollClampMaxY = cameraMaxY;
        int marginX = screenWidth >> 2;
        int marginY = viewHeight >> 2;
        if (focusX != -1) {
            narrowScrollClamp(focusX >> 8, (focusY >> 8) - 16, marginX, marginY);
        }
        if (playerIndex != -1) {
            narrowScrollClamp(entities[playerIndex][4] >> 8, (entities[playerIndex][5] >> 8) - 16, marginX, marginY);
        }
        if (slowFocusX != -1) {
            maxStep = 16;
            narrowScrollClamp(slowFocusX >> 8, (slowFocusY >> 8) - 16, marginX, marginY);
        }
        if (extraFocusX != -1) {
            narrowScrollClamp(extraFocusX >> 8, (extraFocusY >> 8) - 16, marginX, marginY);
        }
        if (playerIndex != -1) {
            narrowScrollClamp((entities[playerIndex][4] >> 8) + playerFacing * (screenWidth >> 3), (entities[playerIndex][5] >> 8) - 16, marginX / 2, marginY / 2);
        }
        int clampedX = cameraX;
        int clampedY = cameraY;
        if (clampedX < scrollClampMinX) {
            clampedX = scrollClampMinX;
        }
        if (clampedX > scrollClampMaxX) {
            clampedX = scrollClampMaxX;
        }
        if (clampedY < scrollClampMinY) {
            clampedY = scrollClampMinY;
        }
        if (clampedY > scrollClampMaxY) {
            clampedY = scrollClampMaxY;
        }
        if (!hasOverlay) {
            int stepX = clampedX - cameraX;
            int stepY = clampedY - cameraY;
            final int acceleration = maxStep >> 2;
            if (stepX > 0) {
                final int limit = ((lastScrollDeltaX > 0) ? lastScrollDeltaX : 0) + acceleration;
                int step = 1 + (stepX >> 2);
                if (step > maxStep) {
                    step = maxStep;
                }
                stepX = step;
                if (step > limit) {
                    stepX = limit;
                }
            }
            else if (stepX < 0) {
                final int limit = ((lastScrollDeltaX < 0) ? lastScrollDeltaX : 0) - acceleration;
                int step = -1 + (stepX >> 2);
                if (step < -maxStep) {
                    step = -maxStep;
                }
                stepX = step;
                if (step < limit) {
                    stepX = limit;
                }
            }
            if (stepY > 0) {
                final int limit = ((lastScrollDeltaY > 0) ? lastScrollDeltaY : 0) + acceleration;
                int step = 1 + (stepY >> 2);
                if (step > maxStep) {
                    step = maxStep;
                }
                stepY = step;
                if (step > limit) {
                    stepY = limit;
                }
            }
            else if (stepY < 0) {
                final int limit = ((lastScrollDeltaY < 0) ? lastScrollDeltaY : 0) - acceleration;
                int step = -1 + (stepY >> 2);
                if (step < -maxStep) {
                    step = -maxStep;
                }
                stepY = step;
                if (step < limit) {
                    stepY = limit;
                }
            }
            cameraX += stepX;
            cameraY += stepY;
            lastScrollDeltaX = stepX;
            lastScrollDeltaY = stepY;
        }
        if (cameraX < cameraMinX) {
            cameraX = cameraMinX;
        }
        if (cameraX > cameraMaxX) {
            cameraX = cameraMaxX;
        }
        if (cameraY < cameraMinY) {
            cameraY = cameraMinY;
        }
        if (cameraY > cameraMaxY) {
            cameraY = cameraMaxY;
        }
        if (oldScrollX == cameraX && oldScrollY == cameraY) {
            pendingFlags |= 0x40;
        }
        else {
            pendingFlags &= 0xFFFFFFBF;
        }
    }
    
    private static void narrowScrollClamp(final int x, final int y, final int marginX, final int marginY) {
        final int minX = x - screenCenterX - marginX;
        final int maxX = x - screenCenterX + marginX;
        final int minY = y - screenCenterY - marginY;
        final int maxY = y - screenCenterY + marginY;
        if (scrollClampMinX < minX) {
            scrollClampMinX = minX;
            if (minX > scrollClampMaxX) {
                scrollClampMinX = scrollClampMaxX;
            }
        }
        if (scrollClampMaxX > maxX) {
            scrollClampMaxX = maxX;
            if (maxX < scrollClampMinX) {
                scrollClampMaxX = scrollClampMinX;
            }
        }
        if (scrollClampMinY < minY) {
            scrollClampMinY = minY;
            if (minY > scrollClampMaxY) {
                scrollClampMinY = scrollClampMaxY;
            }
        }
        if (scrollClampMaxY > maxY) {
            scrollClampMaxY = maxY;
            if (maxY < scrollClampMinY) {
                scrollClampMaxY = scrollClampMinY;
            }
        }
    }
    
    private static void attachRandomAnimation(final int entity) {
        attachAnimation(entity, SpriteEffects.nextShuffled(1, 424, 427));
    }
    
    private static void attachAnimation(final int entity, final int textId) {
        int slot = -1;
        for (int i = 0; i < 4; ++i) {
            if (popupTexts[i] == null) {
                slot = i;
                break;
            }
        }
        if (slot >= 0) {
            popupTexts[slot] = fonts[0].encodeText(GameServices.getString(textId));
            final short spawnedActor = spawnActor(33, entities[entity][4] - 1024, entities[entity][5] - 5120);
            entities[spawnedActor][8] = slot;
        }
    }
    
    private static short spawnActor(final int type, final int x, final int y) {
        int i = -1;
        if (freeList == -1) {
            // No free slot: reuse an active entity marked as replaceable, else slot 1.
            for (i = actorListHead; i != -1; i = entities[i][3]) {
                if ((entities[i][9] & 0x20000) != 0x0) {
                    break;
                }
            }
            if (i == -1) {
                i = 1;
            }
        }
        else {
            i = freeList;
            freeList = entities[freeList][3];
            entities[i][3] = actorListHead;
            actorListHead = i;
        }
        final int nextLink = entities[i][3];
        for (int j = 0; j < 31; ++j) {
            entities[i][j] = 0;
        }
        entities[i][3] = nextLink;
        entities[i][0] = type;
        entities[i][4] = x;
        entities[i][5] = y;
        entities[i][11] = y;
        entities[i][9] = GameScreen.metaTable[type][6];
        entities[i][14] = -1;
        if ((GameScreen.metaTable[type][6] & 0x100) != 0x0) {
            startScript(i, GameScreen.metaTable[type][5]);
        }
        if (type == 10 && playerIndex == -1) {
            playerIndex = i;
        }
        return (short)i;
    }
    
    private static void releaseEntity(final int entity) {
        entities[entity][2] = 32;
        if (entity != actorListHead) {
            for (int i = actorListHead; i != -1; i = entities[i][3]) {
                if (entities[i][3] == entity) {
                    entities[i][3] = entities[entity][3];
                    break;
                }
            }
        }
        else {
            actorListHead = entities[entity][3];
        }
        if (entities[entity][13] == 0) {
            entities[entity][3] = freeList;
            freeList = entity;
        }
        else {
            releaseLinked(entity);
        }
    }
    
    // Parks the entity until no active or enemy entity is left in its group, then frees the group.
    private static void releaseLinked(final int entity) {
        final int group = entities[entity][13];
        entities[entity][3] = deadLinked;
        deadLinked = entity;
        markGroupFlags(entity, 1);
        for (int i = actorListHead; i != -1; i = entities[i][3]) {
            if (entities[i][13] == group) {
                return;
            }
        }
        for (int j = enemyListHead; j != -1; j = entities[j][3]) {
            if (entities[j][13] == group) {
                return;
            }
        }
        freeGroup(group);
    }
    
    private static void freeGroup(final int group) {
        int next;
        for (int i = deadLinked; i != -1; i = next) {
            next = entities[i][3];
            if (entities[i][13] == group) {
                if (i != deadLinked) {
                    for (int j = deadLinked; j != -1; j = entities[j][3]) {
                        if (entities[j][3] == i) {
                            entities[j][3] = entities[i][3];
                            break;
                        }
                    }
                }
                else {
                    deadLinked = entities[i][3];
                }
                entities[i][3] = freeList;
                freeList = i;
            }
        }
    }
    
    private static void releaseFlaggedEnemies() {
        int next;
        for (int i = enemyListHead; i != -1; i = next) {
            next = entities[i][3];
            if ((entities[i][9] & 0x1) != 0x0) {
                if (i != enemyListHead) {
                    for (int j = enemyListHead; j != -1; j = entities[j][3]) {
                        if (entities[j][3] == i) {
                            entities[j][3] = entities[i][3];
                            break;
                        }
                    }
                }
                else {
                    enemyListHead = entities[i][3];
                }
                if (entities[i][13] == 0) {
                    entities[i][3] = freeList;
                    freeList = i;
                }
                else {
                    releaseLinked(i);
                }
            }
        }
    }

    // Drops entities flagged for removal, then runs each remaining entity's behaviour by type.
    private static void updateActors() {
        // These four are reset to -1 every frame. extraFocusX and extraFocusY are set again only by
        // type 36 below.
        focusY = -1;
        focusX = -1;
        extraFocusY = -1;
        extraFocusX = -1;
        int next;
        for (int actor = actorListHead; actor != -1; actor = next) {
            // next is read before releaseEntity, so the walk goes on past a removed row whatever
            // that call does to its link slot.
            next = entities[actor][3];
            if ((entities[actor][9] & 0x1) != 0) {
                releaseEntity(actor);
            }
        }
        if ((flagBits & 0x4) != 0) {
            return;
        }
        if (playerIndex != -1 && (flagBits & 0x20) == 0) {
            updateEntity(playerIndex);
        }
        for (int actor = actorListHead; actor != -1; actor = entities[actor][3]) {
            if ((flagBits & 0x20) == 0 || entities[actor][2] == 13 || (entities[actor][9] & 8192) != 0) {
                if ((GameScreen.metaTable[entities[actor][0]][6] & 256) != 0) {
                    runScript(actor);
                }
                int[] actorRow = entities[actor];
                actorRow[9] &= -33554433;
                if (entities[actor][2] == 8) {
                    int[] carried = entities[actor];
                    int parentId = carried[16];
                    int[] parentRow = entities[parentId];
                    int eased = 0;
                    int offsetY = 3328;
                    int offsetX = 768;
                    if ((carried[9] & 512) != 0) {
                        offsetY = 5120;
                        offsetX = 0;
                    }
                    // A nonzero eased makes the position go through wrapAngle instead of being set
                    // directly.
                    switch (getSequence(actor)) {
                        case 3:
                        case 10:
                            eased = 1;
                            break;
                        case 7:
                            eased = 1;
                            offsetY = 0;
                            break;
                        case 8:
                        case 9:
                            offsetY = 0;
                            offsetX = 3072;
                            break;
                    }
                    if ((parentRow[9] & 0x20) != 0) {
                        offsetX = -offsetX;
                    }
                    if (eased != 0) {
                        carried[4] = wrapAngle(carried[4], parentRow[4] - offsetX, 768);
                        carried[5] = wrapAngle(carried[5], parentRow[5] - offsetY, 768);
                    } else {
                        carried[4] = parentRow[4] - offsetX;
                        carried[5] = parentRow[5] - offsetY;
                    }
                    carried[9] = (carried[9] & -33) | (parentRow[9] & 32);
                } else {
                    if ((entities[actor][9] & 8388608) != 0) {
                        if (entities[actor][2] == 6) {
                            int id = entities[actor][14];
                            int distY;
                            if ((distY = entities[actor][5] - entities[id][5] >> 8) < 0) {
                                distY = -distY;
                            }
                            int distX;
                            if ((distX = entities[actor][4] - entities[id][4] >> 8) < 0) {
                                distX = -distX;
                            }
                            if (distX >= 16 || distY >= 32) {
                                entities[actor][9] &= -8388609;
                            }
                        } else {
                            entities[actor][9] &= -8388609;
                        }
                    }
                    switch (entities[actor][0]) {
                        case 1:
                            if (entities[actor][2] == 0) {
                                if (playerIndex != -1 && entities[playerIndex][2] == 5) {
                                    int[] follower = entities[actor];
                                    follower[2] = 5;
                                    follower[14] = playerIndex;
                                    follower[6] = 99999;
                                    follower[17] = entities[playerIndex][17];
                                }
                            } else if (entities[actor][14] != playerIndex || entities[playerIndex][2] != 5) {
                                entities[actor][2] = 0;
                            }
                            if (entities[actor][2] != 0) {
                                if (entities[actor][6] != entities[playerIndex][6]
                                        || entities[actor][4] != entities[playerIndex][4]
                                        || entities[actor][5] != entities[playerIndex][5]
                                        || (entities[actor][9] & 0x20) != (entities[playerIndex][9] & 0x20)) {
                                    int[] follower = entities[actor];
                                    follower[6] = entities[playerIndex][6];
                                    follower[4] = entities[playerIndex][4];
                                    follower[5] = entities[playerIndex][5];
                                    follower[9] = (follower[9] & -33) | (entities[playerIndex][9] & 32);
                                    setVelocityFromAngle(playerIndex, actor, -1);
                                    follower[10] = 0;
                                    follower[8] = 0;
                                    follower[2] = 5;
                                }
                                if (entities[actor][2] == 5) {
                                    int[] follower = entities[actor];
                                    // Slot 10 grows by 64 per frame, capped at aimRangeLimit.
                                    follower[10] += 64;
                                    if (follower[10] > aimRangeLimit) {
                                        follower[10] = aimRangeLimit;
                                    }
                                }
                            }
                            break;
                        case 2:
                            if (entities[actor][2] == 6) {
                                if (!stepEntity(actor)) {
                                    entities[actor][2] = 0;
                                }
                            } else {
                                int speed;
                                if ((entities[actor][9] & 32) == 0) {
                                    speed = 650;
                                } else {
                                    speed = -650;
                                }
                                if (moveHorizontal(actor, true, speed)) {
                                    entities[actor][9] ^= 32;
                                }
                                if ((entities[actor][9] & 32768) != 0) {
                                    entities[actor][9] &= -32769;
                                    entities[actor][9] ^= 32;
                                }
                                entities[actor][10]++;
                                if (entities[actor][10] > 50 + SpriteEffects.randomBelow(12)) {
                                    SpriteEffects.spawnEffectOffset(28, entities[actor][4], entities[actor][5], 0, 0);
                                    entities[actor][9] |= 1;
                                }
                            }
                            break;
                        case 3:
                        case 4:
                        case 5:
                        case 6: {
                            int state = (entities[actor][9] & 65536) != 0 ? 10 : 0;
                            entities[actor][9] &= -65537;
                            if (entities[actor][2] != state) {
                                entities[actor][2] = state;
                                int target = entities[actor][14];
                                if (state == 10) {
                                    boolean flip = true;
                                    if (entities[actor][0] == 6) {
                                        flip = (entities[actor][10] & 1) == 0;
                                        entities[actor][10]++;
                                    }
                                    setFlipped(target, flip);
                                    setSequence(actor, flip ? 1 : 0);
                                } else if (entities[actor][0] == 3) {
                                    setFlipped(target, false);
                                    setSequence(actor, 0);
                                } else if (entities[actor][0] == 5) {
                                    int timer = 32;
                                    if (entities[actor][30] > 0) {
                                        timer = entities[actor][30];
                                    }
                                    entities[actor][10] = timer;
                                    entities[actor][6] = -1;
                                }
                            }
                            if (entities[actor][0] == 5 && entities[actor][2] == 0 && entities[actor][10] > 0) {
                                entities[actor][10]--;
                                int frame;
                                if ((frame = entities[actor][10] / 20) != entities[actor][6]) {
                                    entities[actor][6] = frame;
                                    short spawned = spawnActor(35, entities[actor][4], entities[actor][5]);
                                    entities[spawned][1] = frame + 1;
                                }
                                if (entities[actor][10] == 0) {
                                    setFlipped(entities[actor][14], false);
                                    setSequence(actor, 0);
                                }
                            }
                            break;
                        }
                        case 7:
                        case 8:
                        case 9: {
                            int state;
                            if ((state = (entities[actor][9] & 65536) != 0 ? 10 : 0) != entities[actor][2]) {
                                if (state == 10) {
                                    entities[actor][2] = state;
                                    setSequence(actor, 1);
                                    stampTileFlags(actor, 0);
                                    dropUnsupported();
                                } else if ((entities[actor][9] & 16777216) == 0 && hintTimer == 0) {
                                    entities[actor][2] = state;
                                    setSequence(actor, 3);
                                    stampTileFlags(actor, 4097);
                                } else {
                                    setSequence(actor, 4);
                                }
                            }
                            entities[actor][9] &= -16777217;
                            break;
                        }
                        case 10:
                            if (actor != playerIndex) {
                                updateEntity(actor);
                            }
                            break;
                        case 11:
                        case 12:
                        case 13:
                        case 14: {
                            int[] unit = entities[actor];
                            int type = unit[0];
                            if (unit[2] == 6 || unit[2] == 7) {
                                focusOnEntity(actor);
                                selectNearestUnit(actor);
                                if (!stepEntity(actor)) {
                                    if (unit[2] != 30) {
                                        setState(actor, 0, 12);
                                    }
                                    pushOutOfWalls(actor);
                                } else if (unit[10] < bannerText.length()) {
                                    int velX = unit[18];
                                    int velY = unit[19];
                                    if ((animPhase & 1) == 0 && velX * velX + velY * velY > 1048576) {
                                        int count = unit[10]++;
                                        int absX = Math.abs(entities[actor][18]);
                                        int absY = Math.abs(entities[actor][19]);
                                        for (; absX > 2048 || absY > 2048; absX >>= 1, absY >>= 1) {
                                        }
                                        if (entities[actor][18] < 0) {
                                            absX = -absX;
                                        }
                                        if (entities[actor][19] < 0) {
                                            absY = -absY;
                                        }
                                        short spawned = spawnActor(34, entities[actor][4] - (absX << 2),
                                                entities[actor][5] - (absY << 2));
                                        entities[spawned][8] = count;
                                        entities[spawned][1] = entities[actor][0];
                                    }
                                }
                            }
                            if (playerIndex == -1) {
                                focusOnEntity(actor);
                            }
                            switch (unit[2]) {
                                case 0:
                                case 4: {
                                    int dir;
                                    if ((unit[9] & 32) == 0) {
                                        dir = 256;
                                    } else {
                                        dir = -256;
                                    }
                                    switch (type) {
                                        case 14:
                                            if (unit[2] != 4) {
                                                if (entities[actor][22] == 112) {
                                                    startScript(actor, 100);
                                                }
                                                if (moveHorizontal(actor, true, dir)) {
                                                    unit[10] = 0;
                                                    setState(actor, 9, 19);
                                                }
                                                // find the first entity of type 38 or 21
                                                int other = actorListHead;
                                                for (;;) {
                                                    if (other == -1) {
                                                        break;
                                                    }
                                                    if (entities[other][0] == 38 || entities[other][0] == 21) {
                                                        break;
                                                    }
                                                    other = entities[other][3];
                                                }
                                                if (other != -1 && isClearPath(actor, other)) {
                                                    if (unit[4] - 4096 > entities[other][4]
                                                            && (unit[9] & 32) == 0) {
                                                        unit[9] |= 32;
                                                    } else if (unit[4] + 4096 < entities[other][4]
                                                            && (unit[9] & 32) != 0) {
                                                        unit[9] &= -33;
                                                    }
                                                }
                                            } else {
                                                int holder = entities[actor][16];
                                                if (entities[holder][30] == 0) {
                                                    entities[holder][30] = 60;
                                                }
                                                if (--entities[holder][30] <= 0) {
                                                    switch (entities[holder][0]) {
                                                        case 16:
                                                            dropHeld(actor);
                                                            break;
                                                        case 19:
                                                            dropHeld(actor);
                                                            explodeEntity(holder);
                                                            startScript(actor, 256);
                                                            for (int other = actorListHead; other != -1; other = entities[other][3]) {
                                                                switch (entities[other][0]) {
                                                                    case 10:
                                                                    case 11:
                                                                    case 12:
                                                                    case 13:
                                                                        setState(other, 30, 16);
                                                                        break;
                                                                    case 15:
                                                                        setState(other, 30, 1);
                                                                        break;
                                                                    default:
                                                                        break;
                                                                }
                                                            }
                                                            for (int n = 0; n < 40; n++) {
                                                                SpriteEffects.spawnEffect(25);
                                                            }
                                                            releaseEntity(holder);
                                                            break;
                                                        case 38:
                                                            dropHeld(actor);
                                                            releaseEntity(holder);
                                                            setStateAnim(holder, 1);
                                                            attachAnimation(actor, 428);
                                                            break;
                                                        default:
                                                            dropHeld(actor);
                                                            break;
                                                    }
                                                    setState(actor, 0, 12);
                                                } else if (entities[holder][0] == 38 || entities[holder][0] == 19) {
                                                    int frame = entities[holder][30] / 20;
                                                    if (entities[holder][30] % 20 == 0) {
                                                        short spawned = spawnActor(35, entities[actor][4],
                                                                entities[actor][5] - 2560);
                                                        entities[spawned][1] = frame;
                                                    }
                                                }
                                            }
                                            break;
                                        case 12:
                                            if (moveHorizontal(actor, true, dir * 3)) {
                                                unit[10] = 0;
                                                setState(actor, 9, 19);
                                            }
                                            break;
                                        case 13:
                                            dir <<= 1;
                                        default:
                                            if (moveHorizontal(actor, true, dir)) {
                                                unit[9] ^= 32;
                                                if (unit[17] == 0) {
                                                    setSequence(actor, 13);
                                                }
                                            }
                                            break;
                                    }
                                    if ((unit[9] & 32768) != 0) {
                                        unit[9] &= -32769;
                                        unit[9] ^= 32;
                                    }
                                    int tileX;
                                    if (type == 13 && unit[17] == 0 && unit[10]++ > 6
                                            && (tileX = unit[4] >> 8 & 15) >= 6 && tileX <= 10) {
                                        if ((getTileFlagsAt(unit[4], unit[5] + 256) & 16) != 0) {
                                            setState(actor, 3, 19);
                                            unit[6] = 128;
                                            unit[5] += 512;
                                            unit[4] = (unit[4] & -4096) + 2048;
                                        } else if ((getTileFlagsAt(unit[4], unit[5]) & 16) != 0) {
                                            setState(actor, 3, 19);
                                            unit[6] = 0;
                                            unit[5] -= 512;
                                            unit[4] = (unit[4] & -4096) + 2048;
                                        }
                                    }
                                    if (getSequence(actor) == 0) {
                                        setSequence(actor, 12);
                                    }
                                    break;
                                }
                                case 3:
                                    if (unit[6] == 0) {
                                        unit[5] -= 512;
                                        if ((getTileFlagsAt(unit[4], unit[5]) & 16) == 0) {
                                            setState(actor, 0, 12);
                                            unit[10] = 0;
                                        }
                                    } else if ((getTileFlagsAt(unit[4], unit[5] + 512) & 16) == 0) {
                                        setState(actor, 0, 12);
                                        unit[10] = 0;
                                    } else {
                                        unit[5] += 512;
                                    }
                                    if (unit[2] == 0) {
                                        int tileX = unit[4] >> 12;
                                        int tileY = unit[5] >> 12;
                                        if ((unit[9] & 32) != 0) {
                                            tileX--;
                                        } else {
                                            tileX++;
                                        }
                                        if ((tileFlags[tileX][tileY + 1] & 1) == 0
                                                || (tileFlags[tileX][tileY] & 1) != 0) {
                                            unit[9] ^= 32;
                                        }
                                    }
                                    break;
                                case 9: {
                                    int limit = 7;
                                    if (type == 14) {
                                        limit = 21;
                                    }
                                    if (unit[10] < limit) {
                                        int speed;
                                        if ((unit[9] & 32) == 0) {
                                            speed = 256;
                                        } else {
                                            speed = -256;
                                        }
                                        if (type == 12) {
                                            speed *= 3;
                                        }
                                        moveHorizontal(actor, false, speed);
                                    }
                                    if (unit[10]++ >= 16) {
                                        setState(actor, 6, 2);
                                        unit[19] = 0;
                                        unit[18] = 0;
                                    }
                                    break;
                                }
                                case 13: {
                                    focusOnEntity(actor);
                                    // When slot 22 reaches 0, the unit is removed and clears flag
                                    // 0x20. The one that brings darwinsLeft to 0 schedules
                                    // transition 3; a counter already at 0 goes negative and never
                                    // schedules it.
                                    if (unit[22] == 0) {
                                        setStateAnim(actor, 64);
                                        unit[9] |= 1;
                                        flagBits &= -33;
                                        if (--darwinsLeft == 0) {
                                            scheduleTransition(3, true);
                                        } else {
                                            if ((eventFlags & 0x830000) == 0) {
                                                if (darwinsLeft == 1) {
                                                    showMessage(GameServices.lookupString(73));
                                                } else {
                                                    String text = GameServices.lookupString(74);
                                                    currentText = "" + darwinsLeft;
                                                    showMessage(currentText = currentText + text);
                                                }
                                            }
                                        }
                                    } else {
                                        int targetId;
                                        if ((targetId = unit[14]) != -1) {
                                            unit[4] = wrapAngle(unit[4], entities[targetId][4], 768);
                                            unit[5] = wrapAngle(unit[5], entities[targetId][5], 768);
                                        }
                                    }
                                    break;
                                }
                                case 30:
                                    focusOnEntity(actor);
                                    // Bit 4 of slot 29 launches the unit upward at 2048 units (8
                                    // px) per frame into state 31, counted in darwinsLost.
                                    if ((unit[29] & 16) != 0) {
                                        unit[18] = 0;
                                        unit[19] = -2048;
                                        unit[2] = 31;
                                        darwinsLost++;
                                    }
                                    break;
                                case 31:
                                    // Gravity adds 256 per frame, so from -2048 it rises for 8
                                    // frames. It is removed once more than 1.5 view heights below
                                    // cameraY, e.g. 480 px with viewHeight 320.
                                    unit[5] += unit[19];
                                    unit[19] += 256;
                                    if ((unit[5] >> 8) - cameraY > (viewHeight * 3) / 2) {
                                        setStateAnim(actor, 8192);
                                        unit[9] |= 1;
                                    }
                                    break;
                            }
                            checkRegionEntry(actor);
                            addBlockLoad(actor);
                            break;
                        }
                        case 15: {
                            switch (entities[actor][2]) {
                                case 0: {
                                    if (getSequence(actor) == 0) {
                                        setSequence(actor, 3);
                                    }
                                    int speed;
                                    if ((entities[actor][9] & 32) == 0) {
                                        speed = 256;
                                    } else {
                                        speed = -256;
                                    }
                                    boolean moved = moveHorizontal(actor, true, speed);
                                    if ((entities[actor][9] & 32768) != 0 || moved) {
                                        entities[actor][9] &= -32769;
                                        entities[actor][9] ^= 32;
                                    }
                                    for (int other = actorListHead; other != -1; other = entities[other][3]) {
                                        if (entities[other][0] == 10 && isClearPath(actor, other)) {
                                            entities[actor][14] = other;
                                            setState(actor, 11, 4);
                                            break;
                                        }
                                    }
                                    break;
                                }
                                case 6:
                                    if (!stepEntity(actor)) {
                                        if (entities[actor][5] - entities[actor][11] > 20224) {
                                            setState(actor, 30, 1);
                                        } else {
                                            setState(actor, 0, 8);
                                        }
                                    }
                                    break;
                                case 9:
                                    if (entities[actor][10] < 7) {
                                        int speed;
                                        if ((entities[actor][9] & 32) == 0) {
                                            speed = 768;
                                        } else {
                                            speed = -768;
                                        }
                                        moveHorizontal(actor, false, speed);
                                    }
                                    if (entities[actor][10]++ >= 16) {
                                        setState(actor, 6, 2);
                                        entities[actor][19] = 0;
                                        entities[actor][18] = 0;
                                    }
                                    break;
                                case 11: {
                                    int speed;
                                    if ((entities[actor][9] & 32) == 0) {
                                        speed = 768;
                                    } else {
                                        speed = -768;
                                    }
                                    if (moveHorizontal(actor, true, speed)) {
                                        entities[actor][10] = 0;
                                        setState(actor, 9, 6);
                                        entities[actor][19] = 0;
                                    } else {
                                        if ((entities[actor][9] & 32768) != 0) {
                                            entities[actor][9] &= -32769;
                                            entities[actor][9] ^= 32;
                                        }
                                        if (!isClearPath(actor, entities[actor][14])) {
                                            entities[actor][14] = -1;
                                            setState(actor, 0, 5);
                                        }
                                    }
                                    break;
                                }
                                case 12:
                                    if (++entities[actor][10] > 10) {
                                        setState(actor, 0, 3);
                                    }
                                    break;
                                case 30:
                                    focusOnEntity(actor);
                                    // Unlike units, type 15 calls explodeEntity instead of counting
                                    // darwinsLost, and its removal sets no animation.
                                    if ((entities[actor][29] & 16) != 0) {
                                        entities[actor][18] = 0;
                                        entities[actor][19] = -2048;
                                        entities[actor][2] = 31;
                                        explodeEntity(actor);
                                    }
                                    break;
                                case 31:
                                    entities[actor][5] += entities[actor][19];
                                    entities[actor][19] += 256;
                                    if ((entities[actor][5] >> 8) - cameraY > (viewHeight * 3) / 2) {
                                        entities[actor][9] |= 1;
                                    }
                                    break;
                            }
                            checkRegionEntry(actor);
                            addBlockLoad(actor);
                            break;
                        }
                        case 16:
                        case 20:
                            if (entities[actor][2] != 6 && entities[actor][2] != 7) {
                                break;
                            }
                            focusOnEntity(actor);
                            selectNearestUnit(actor);
                            if (!stepEntity(actor)) {
                                setState(actor, 0, 0);
                            }
                            break;
                        case 17:
                        case 18:
                        case 19:
                        case 23:
                        case 38:
                            if (entities[actor][2] == 6 || entities[actor][2] == 7) {
                                setFocus(entities[actor][4], entities[actor][5], true);
                                selectNearestUnit(actor);
                                if (!stepEntity(actor)) {
                                    // Type 18 landing from state 6 goes through startBomb; the
                                    // others, and type 18 from state 7, clamp x. They land in
                                    // state 0 with 12 while bit 16 of slot 9 is set.
                                    if ((entities[actor][0] == 18) && entities[actor][2] != 7) {
                                        startBomb(actor);
                                    } else {
                                        pushOutOfWalls(actor);
                                    }
                                    if ((entities[actor][9] & 65536) != 0) {
                                        setState(actor, 0, 12);
                                    } else {
                                        setState(actor, 0, 0);
                                    }
                                    if (entities[actor][0] == 19 && entities[actor][30] != 0) {
                                        explodeEntity(actor);
                                    }
                                }
                            }
                            if (entities[actor][2] == 30) {
                                entities[actor][9] |= 1;
                            }
                            break;
                        case 21:
                            if (entities[actor][2] == 6 || entities[actor][2] == 7) {
                                focusOnEntity(actor);
                                if (!stepEntity(actor)) {
                                    setState(actor, 11, 0);
                                }
                            } else if (entities[actor][2] == 11) {
                                focusOnEntity(actor);
                                moveHorizontal(actor, false, entities[actor][18]);
                                if ((getTileFlagsAt(entities[actor][4], entities[actor][5] + 256) & 1) != 0) {
                                    entities[actor][10] = 0;
                                    setState(actor, 6, 2);
                                    entities[actor][19] = 0;
                                } else if ((entities[actor][9] & 32768) != 0) {
                                    entities[actor][9] &= -32769;
                                    entities[actor][9] ^= 32;
                                    entities[actor][18] = -entities[actor][18];
                                }
                            }
                            break;
                        case 22:
                            if (entities[actor][2] == 30 && entities[actor][22] == 0) {
                                entities[actor][9] |= 1;
                            }
                            break;
                        case 25:
                            if (entities[actor][1] == 1) {
                                int speed;
                                if ((entities[actor][9] & 32) == 0) {
                                    speed = 256;
                                } else {
                                    speed = -256;
                                }
                                int mask = (entities[actor][0] == 24) ? 1024 : 256;
                                int cellX = ((entities[actor][4] - 2048) >> 12);
                                int cellY = (entities[actor][5] >> 12) + 1;
                                // clear the two cells under the old position
                                if (cellX >= 0 && cellX < tileFlags.length - 1) {
                                    short[] column = tileFlags[cellX];
                                    column[cellY] = ((short) (column[cellY] & ~mask));
                                    short[] nextColumn = tileFlags[cellX + 1];
                                    nextColumn[cellY] = ((short) (nextColumn[cellY] & ~mask));
                                    tileOwners[cellX][cellY] = -1;
                                    tileOwners[cellX + 1][cellY] = -1;
                                }
                                if (moveHorizontal(actor, true, speed)) {
                                    entities[actor][9] ^= 32;
                                }
                                if ((entities[actor][9] & 32768) != 0) {
                                    entities[actor][9] &= -32769;
                                    entities[actor][9] ^= 32;
                                }
                                // mark the two cells under the new position as owned by this entity
                                if ((cellX = ((entities[actor][4] - 2048) >> 12)) >= 0
                                        && cellX < tileFlags.length - 1) {
                                    cellY = ((entities[actor][5] >> 12) + 1);
                                    short[] column = tileFlags[cellX];
                                    column[cellY] = ((short) (column[cellY] | mask));
                                    short[] nextColumn = tileFlags[cellX + 1];
                                    nextColumn[cellY] = ((short) (nextColumn[cellY] | mask));
                                    tileOwners[cellX][cellY] = (byte) (0x80 | actor);
                                    tileOwners[cellX + 1][cellY] = (byte) (0x80 | actor);
                                }
                                entities[actor][25]++;
                                entities[actor][9] &= -257;
                            }
                            break;
                        case 26:
                            if (entities[actor][2] == 10 && entities[actor][22] == 0) {
                                entities[actor][2] = 32;
                                setStateAnim(actor, 1);
                                setState(actor, 30, 2);
                            }
                            if (entities[actor][1] == 1) {
                                entities[actor][9] &= -257;
                                entities[actor][25]++;
                            }
                            break;
                        case 27:
                            if (entities[actor][2] == 19) {
                                if ((entities[actor][29] & 8) != 0) {
                                    entities[actor][29] &= -9;
                                    setState(actor, 0, 0);
                                    int receiver = entities[actor][14];
                                    int held = entities[actor][16];
                                    setState(receiver, 20, 1);
                                    entities[receiver][16] = held;
                                    entities[held][29] |= 128;
                                    int innerHeld;
                                    if ((innerHeld = entities[held][16]) != -1) {
                                        entities[innerHeld][29] |= 128;
                                    }
                                    SpriteEffects.addJitteredSprite(entities[actor][4] + 1024,
                                            entities[actor][5] - 1024);
                                    SpriteEffects.addJitteredSprite(entities[actor][4] - 1024,
                                            entities[actor][5] - 2048);
                                    SpriteEffects.addJitteredSprite(entities[actor][4] + 1024,
                                            entities[actor][5] - 3072);
                                    SpriteEffects.addJitteredSprite(entities[actor][4] - 1024,
                                            entities[actor][5] - 4096);
                                }
                            } else if (entities[actor][2] == 20) {
                                int held = entities[actor][16];
                                if (entities[held][0] == 10) {
                                    setFocus(entities[actor][4], entities[actor][5], true);
                                }
                                if ((entities[actor][29] & 8) != 0) {
                                    entities[actor][29] &= -9;
                                    setState(actor, 0, 0);
                                    int[] carried = entities[held];
                                    carried[10] = 0;
                                    carried[4] = entities[actor][4];
                                    carried[5] = entities[actor][5];
                                    settleOnSurface(held);
                                    carried[29] &= -133;
                                    int innerHeld;
                                    if ((innerHeld = entities[held][16]) != -1) {
                                        entities[innerHeld][29] &= -129;
                                    }
                                    SpriteEffects.addJitteredSprite(entities[actor][4] + 1024,
                                            entities[actor][5] - 1024);
                                    SpriteEffects.addJitteredSprite(entities[actor][4] - 1024,
                                            entities[actor][5] - 2048);
                                    SpriteEffects.addJitteredSprite(entities[actor][4] + 1024,
                                            entities[actor][5] - 3072);
                                    SpriteEffects.addJitteredSprite(entities[actor][4] - 1024,
                                            entities[actor][5] - 4096);
                                }
                            }
                            break;
                        case 28:
                            if (entities[actor][2] == 30) {
                                if (entities[actor][22] == 0) {
                                    entities[actor][9] |= 1;
                                }
                            } else if (entities[actor][2] == 6) {
                                if (updatePhysics(actor, false)) {
                                    setState(actor, 0, 0);
                                    setStateAnim(actor, 16);
                                }
                            } else if (entities[actor][22] == 235 && --entities[actor][10] < 0) {
                                setSequence(actor, 2);
                                entities[actor][9] &= -33;
                                entities[actor][10] = (16 + randomTable[randomIndex++ & 255]) & 31;
                            }
                            break;
                        case 29:
                            if ((entities[actor][2] == 13) && ((flagBits & 32) == 0)
                                    && (getSequence(actor) == 0)) {
                                entities[actor][2] = 0;
                            }
                            break;
                        case 30:
                            // Bit 6 of slot 9 marks first-frame setup as done. Type 30 starts 20
                            // px below mapHeightFixed at x 0 and rises 2 px per frame until it
                            // reaches pixel row slot 6, then moves by slot 7 per frame.
                            if ((entities[actor][9] & 64) == 0) {
                                entities[actor][9] |= 64;
                                entities[actor][4] = 0;
                                entities[actor][5] = mapHeightFixed + 5120;
                            }
                            if (entities[actor][5] > (entities[actor][6] << 8)) {
                                entities[actor][5] -= 512;
                            } else {
                                entities[actor][5] -= entities[actor][7];
                            }
                            for (int other = actorListHead; other != -1; other = entities[other][3]) {
                                if ((entities[other][9] & 1024) == 0 && (entities[other][5] > entities[actor][5])) {
                                    switch (entities[other][0]) {
                                        case 10:
                                            if (entities[other][2] == 6) {
                                                GameEngine.playEffect(80);
                                            }
                                            dropHeld(other);
                                            setState(other, 30, 17);
                                            break;
                                        case 16:
                                            if (entities[other][2] == 6) {
                                                GameEngine.playEffect(80);
                                            }
                                            entities[other][2] = 0;
                                            entities[other][5] = entities[actor][5];
                                            break;
                                        case 11:
                                        case 12:
                                        case 13:
                                        case 14:
                                            int state = entities[other][2];
                                            if (state == 8) {
                                                dropHeld(entities[other][16]);
                                            }
                                            if (state == 6) {
                                                GameEngine.playEffect(80);
                                            }
                                            setState(other, 30, 17);
                                            break;
                                        case 28:
                                            setState(other, 30, 1);
                                            GameEngine.playEffect(20);
                                            break;
                                        default:
                                            break;
                                    }
                                }
                            }
                            break;
                        case 31:
                            if ((entities[actor][9] & 64) == 0) {
                                entities[actor][9] |= 64;
                                entities[actor][4] = -5120;
                                entities[actor][5] = 0;
                            }
                            if (entities[actor][4] < (entities[actor][6] << 8)) {
                                entities[actor][4] += 512;
                            } else {
                                entities[actor][4] += entities[actor][7];
                            }
                            for (int other = actorListHead; other != -1; other = entities[other][3]) {
                                if ((entities[other][9] & 1024) == 0 && (entities[other][4] < entities[actor][4])) {
                                    switch (entities[other][0]) {
                                        case 10:
                                            dropHeld(other);
                                            setState(other, 30, 16);
                                            break;
                                        case 11:
                                        case 12:
                                        case 13:
                                        case 14:
                                            if (entities[other][2] == 8) {
                                                dropHeld(entities[other][16]);
                                            }
                                            setState(other, 30, 16);
                                            break;
                                        case 28:
                                            setState(other, 30, 1);
                                            break;
                                        default:
                                            break;
                                    }
                                }
                            }
                            break;
                        case 34:
                            entities[actor][5] -= 256;
                            entities[actor][10]++;
                            if (entities[actor][10] >= 8) {
                                entities[actor][9] |= 1;
                            }
                            break;
                        case 35:
                            entities[actor][5] -= 256;
                            entities[actor][10]++;
                            if (entities[actor][10] >= 8) {
                                entities[actor][9] |= 1;
                            }
                            break;
                        case 36:
                            if ((entities[actor][9] & 64) == 0) {
                                entities[actor][9] |= 64;
                                setSequence(actor, entities[actor][1]);
                            }
                            extraFocusX = entities[actor][4];
                            extraFocusY = entities[actor][5];
                            break;
                        case 37:
                            // one-shot effect: bit 6 marks it as done, bit 0 flags the entity for removal
                            if ((entities[actor][9] & 64) == 0) {
                                entities[actor][9] |= 65;
                                switch (entities[actor][1]) {
                                    case 1:
                                        SpriteEffects.addJitteredSprite(entities[actor][4],
                                                entities[actor][5]);
                                        break;
                                    case 2:
                                        SpriteEffects.addJitteredSprite(entities[actor][4]
                                                + 1024, entities[actor][5] + 1024);
                                        SpriteEffects.addJitteredSprite(entities[actor][4]
                                                + 1024, entities[actor][5] - 1024);
                                        SpriteEffects.addJitteredSprite(entities[actor][4]
                                                - 1024, entities[actor][5] + 1024);
                                        SpriteEffects.addJitteredSprite(entities[actor][4]
                                                - 1024, entities[actor][5] - 1024);
                                        break;
                                    case 3:
                                        SpriteEffects.spawnEffectOffset(7,
                                                entities[actor][4], entities[actor][5], 0,
                                                0);
                                        GameEngine.playEffect(19);
                                        break;
                                    default:
                                        SpriteEffects.addTrailSprite(entities[actor][4],
                                                entities[actor][5]);
                                        break;
                                }
                            }
                            break;
                        default:
                            break;
                    }
                }
                int kindId;
                // Types 17, 18, 19 and 23 with bit 16 set count slot 6 down and call explodeEntity at
                // 0. Each 20-frame band change is recorded in slot 8 and, except for type 19,
                // spawns a marker 10 px above showing frame + 1. From 60 with slot 8 at 0, markers
                // show 3, 2 and 1 at 59, 39 and 19.
                if (((entities[actor][9] & 65536) != 0)
                        && ((kindId = entities[actor][0]) == 17 || kindId == 18 || kindId == 19 || kindId == 23)) {
                    if (--entities[actor][6] <= 0) {
                        explodeEntity(actor);
                    } else {
                        int frame;
                        if ((frame = entities[actor][6] / 20) != entities[actor][8]) {
                            entities[actor][8] = frame;
                            if (kindId != 19) {
                                short spawned = spawnActor(35, entities[actor][4], entities[actor][5]
                                        - 2560);
                                entities[spawned][1] = frame + 1;
                            }
                        }
                    }
                }
            }
        }
    }

   private static void updateEntity(int index) {
      if ((entities[index][9] & 64) == 0) {
         entities[index][9] |= 64;
         entities[index][6] = 32;
         if (index == playerIndex) {
            startScript(index, 5);
         }
      }

      int keys = GameEngine.keysNow;
      switch(entities[index][2]) {
      case 0:
         if (index == playerIndex) {
            int startX = entities[index][4];
            int facing = entities[index][9] & 32;
            if (tryMove(index, keys, true)) {
               // Record the position before the move, then restore the moved state
               int movedX = entities[index][4];
               int speedX = entities[index][18];
               entities[index][4] = startX;
               entities[index][18] = 0;
               pushRollback();
               entities[index][4] = movedX;
               entities[index][18] = speedX;
               entities[index][19] = -768;
               setState(index, 6, 11);
               nextHitScore = 50;
               break;
            }

            if ((keys & 16388) != 0 && !climbBlocked && (getTileFlagsAt(entities[index][4], entities[index][5] - 256) & 16) != 0) {
               setState(index, 3, 19);
               entities[index][5] -= 256;
               entities[index][4] = (entities[index][4] & -4096) + 2048;
               entities[index][18] = 0;
            }

            if ((keys & 1048584) != 0 && (getTileFlagsAt(entities[index][4], entities[index][5] + 256) & 16) != 0) {
               setState(index, 3, 19);
               entities[index][5] += 256;
               entities[index][4] = (entities[index][4] & -4096) + 2048;
               entities[index][18] = 0;
            }

            if (entities[index][2] == 0 && (entities[index][9] & 32) != facing) {
               setSequence(index, 13);
            }
         }
         break;
      case 3:
         if (index == playerIndex) {
            entities[index][9] &= -1048577;
            if ((keys & 16388) != 0) {
               entities[index][9] |= 1048576;
               entities[index][5] -= 768;
               if ((getTileFlagsAt(entities[index][4], entities[index][5]) & 16) == 0) {
                  settleOnSurface(index);
                  setState(index, 0, 0);
               }
            }

            if ((keys & 1048584) != 0) {
               entities[index][9] |= 1048576;
               entities[index][5] += 768;
               if ((getTileFlagsAt(entities[index][4], entities[index][5]) & 16) == 0) {
                  settleOnSurface(index);
                  setState(index, 0, 0);
               }
            }
         }

         if ((entities[index][9] & 1048576) == 0) {
            entities[index][28] = 1;
         }
         break;
      case 4:
         if (index == playerIndex) {
            int carried = entities[index][16];
            tryMove(index, keys, true);
            if ((flagBits & 128) == 0) {
               leftSoftKeyId = 10;
               if ((GameEngine.keysChanged & 131600) != 0) {
                  setState(index, 5, 7);
                  setSequence(carried, 7);
                  markGroupFlags(index, 32);
               }
            }

            if ((GameEngine.keysChanged & 1048584) != 0) {
               dropHeld(index);
               entities[index][2] = 17;
            }
         }
         break;
      case 5:
         if (index == playerIndex) {
            int carried = entities[index][16];
            if ((GameEngine.keysChanged & 16777216) != 0) {
               int oldFlags = entities[index][9];
               if ((keys & 65537) != 0) {
                  entities[index][9] |= 32;
               }

               if ((keys & 262146) != 0) {
                  entities[index][9] &= -33;
               }

               if (oldFlags != entities[index][9] && (flagBits & 512) != 0) {
                  markGroupFlags(index, 128);
               }
            }

            int facing = entities[index][9] & 32;
            tryMove(index, keys, true);
            entities[index][9] = entities[index][9] & -33 | facing;
            if ((flagBits & 256) == 0) {
               rightSoftKeyId = 11;
               if ((GameEngine.keysChanged & 1024) != 0) {
                  setState(index, 4, 10);
                  setSequence(carried, 10);
                  GameEngine.keysChanged &= -1025;
               }
            }

            if ((flagBits & 512) == 0) {
               if ((keys & 1064972) != 0) {
                  markGroupFlags(index, 128);
                  if (jumpCharge == 0) {
                     jumpCharge = 16;
                  } else {
                     jumpCharge += 2;
                  }
               } else {
                  jumpCharge = 0;
               }

               if ((keys & 16388) != 0) {
                  entities[index][6] -= jumpCharge >> 4;
               }

               if ((keys & 1048584) != 0) {
                  entities[index][6] += jumpCharge >> 4;
               }

               entities[index][6] = clamp(entities[index][6], 0, 96);
            }

            if ((flagBits & 64) == 0) {
               leftSoftKeyId = 12;
               if ((GameEngine.keysChanged & 131600) != 0) {
                  pushRollback();
                  nextHitScore = 50;
                  startScript(index, 171 + (randomTable[randomIndex++ & 255] & 1));
                  entities[index][10] = 0;
                  entities[index][16] = -1;
                  entities[index][17] = 0;
                  entities[carried][16] = -1;
                  setState(index, 0, 6);
                  setState(carried, 6, 11);
                  setVelocityFromAngle(index, carried, -1);
                  entities[carried][14] = index;
                  entities[carried][20] = entities[index][20];
                  entities[carried][9] |= 8388608;
                  markGroupFlags(carried, 16384);
                  if ((entities[carried][9] & 512) != 0) {
                     markGroupFlags(index, 4096);
                  }
               }
            }
         }
         break;
      case 6:
         if (updatePhysics(index, false)) {
            setState(index, 0, 0);
         } else if (index == playerIndex) {
            tryMove(index, keys, false);
         }
         break;
      case 16:
         entities[index][2] = 2;
         break;
      case 17:
         if ((keys & 1048584) == 0) {
            entities[index][2] = 0;
         }
         break;
      case 18:
         playerIndex = index;
         playerFacing = 0;
         setState(index, 0, 4);
         break;
      case 30:
         if ((entities[index][29] & 16) != 0) {
            entities[index][18] = 0;
            entities[index][19] = -2048;
            entities[index][2] = 31;
            if (index == playerIndex && (eventFlags & 524288) != 0) {
               selectNextUnit();
            }
         }
         break;
      case 31:
         // Falls with gravity of 256 per frame. It is flagged with bit 1 once it is more than 1.5
         // screen heights below cameraY, measured in pixels.
         entities[index][5] += entities[index][19];
         entities[index][19] += 256;
         if ((entities[index][5] >> 8) - cameraY > viewHeight * 3 / 2) {
            entities[index][9] |= 1;
            if (index == playerIndex) {
               selectNextUnit();
            }
         }
         break;
      default:
         break;
      }

      entities[index][10]++;
      entities[index][20] = findRegionAt(index);
      addBlockLoad(index);
      if (entities[index][2] == 4 || entities[index][2] == 5) {
         int carried = entities[index][16];
         if ((entities[carried][9] & 512) != 0 && entities[carried][0] != 14) {
            addBlockLoad(index);
         }
      }

      checkRegionEntry(index);
      if (index == playerIndex) {
         int state = entities[index][2];
         if (state == 2) {
            setState(index, 0, 4);
         }

         if (state == 0 || state == 4 || state == 6) {
            playerFacing = (entities[index][9] & 32) != 0 ? -1 : 1;
         }
      } else {
         if (entities[index][2] == 0) {
            setState(index, 2, 3);
         }

         if (entities[index][2] == 15) {
            setSequence(index, 3);
         }
      }

      if ((entities[index][9] & 1048576) != 0) {
         switch(entities[index][22]) {
         case 1:
            setStateAnim(index, 12);
            break;
         case 9:
            setStateAnim(index, 9);
            return;
         case 22:
            setStateAnim(index, 22);
         }
      } else {
         switch(entities[index][22]) {
         case 10:
            setStateAnim(index, 8);
            break;
         case 13:
            setStateAnim(index, 0);
            break;
         case 23:
            setStateAnim(index, 21);
         }
      }

   }

   private static void setFlipped(int index, boolean flipped) {
      int[] entity = entities[index];
      if ((entity[9] & 4) != 0) {
         flipped = !flipped;
      }

      int oldFlags = entity[9];
      int newFlags = flipped ? oldFlags | 65536 : oldFlags & -65537;
      if (oldFlags != newFlags) {
         entity[9] = newFlags;
         GameEngine.playEffect(24);
      }

   }

   private static void setState(int index, int state, int sequence) {
      entities[index][2] = state;
      if (state == 6 || state == 7) {
         entities[index][11] = entities[index][5];
         entities[index][10] = 0;
      }

      if (state == 30) {
         entities[index][9] |= 1024;
         if (entities[index][0] == 10 || entities[index][0] == 13) {
            dropHeld(index);
            // dropHeld may change the state, so 30 is written again after it.
            entities[index][2] = state;
         }
      }

      if ((entities[index][9] & 256) != 0) {
         startScript(index, GameScreen.metaTable[entities[index][0]][5] + sequence);
      }

   }

   private static void setStateAnim(int index, int sequence) {
      setSequence(index, sequence);
      if (entities[index][2] == 4) {
         int carried = entities[index][16];
         switch(sequence) {
         case 8:
            setSequence(carried, 8);
            break;
         case 9:
            setSequence(carried, 9);
            break;
         case 21:
            setSequence(carried, 4);
            break;
         case 22:
            setSequence(carried, 5);
         }
      }

   }

   private static void setSequence(int index, int sequence) {
      startScript(index, GameScreen.metaTable[entities[index][0]][5] + sequence);
   }

   private static int getSequence(int index) {
      return entities[index][22] - GameScreen.metaTable[entities[index][0]][5];
   }

   private static boolean tryMove(int index, int keys, boolean checkEdge) {
      entities[index][9] &= -1048577;
      if ((flagBits & 2) == 0) {
         if ((keys & 65537) != 0) {
            entities[index][9] |= 1048608;
            entities[index][18] = clamp(entities[index][18] - 128, -1024, 0);
            return moveHorizontal(index, checkEdge, entities[index][18]);
         }

         if ((keys & 262146) != 0) {
            entities[index][9] |= 1048576;
            entities[index][9] &= -33;
            entities[index][18] = clamp(entities[index][18] + 128, 0, 1024);
            return moveHorizontal(index, checkEdge, entities[index][18]);
         }
      }

      if (entities[index][18] != 0) {
         if (entities[index][18] > 0) {
            entities[index][18] = clamp(entities[index][18] - 256, 0, 1024);
         } else {
            entities[index][18] = clamp(entities[index][18] + 256, -1024, 0);
         }

         return moveHorizontal(index, checkEdge, entities[index][18]);
      } else {
         return false;
      }
   }

   private static boolean moveHorizontal(int index, boolean checkEdge, int dx) {
      if ((entities[index][29] & 4) != 0) {
         return false;
      } else {
         entities[index][4] += dx;
         int left = entities[index][4] - 1024;
         int right = entities[index][4] + 1024;
         if (left >= 0 && right < mapWidthFixed) {
            short leftTile = getTileFlagsAt(left, entities[index][5]);
            short rightTile = getTileFlagsAt(right, entities[index][5]);
            int solidMask = 1;
            if (entities[index][0] == 14) {
               solidMask = 65;
            }

            if (((leftTile | rightTile) & solidMask) == 0) {
               // Report walking off an edge when the tile below the leading side is open
               if (checkEdge) {
                  if (dx < 0) {
                     if ((getTileFlagsAt(left, entities[index][5] + 256) & solidMask) == 0) {
                        adjustX(index, dx, 1024);
                        return true;
                     }
                  } else if ((getTileFlagsAt(right, entities[index][5] + 256) & solidMask) == 0) {
                     adjustX(index, dx, 1024);
                     return true;
                  }
               }

               return false;
            } else {
               adjustX(index, dx, 1024);
               entities[index][9] |= 32768;
               return false;
            }
         } else {
            adjustX(index, dx, 1024);
            entities[index][9] |= 32768;
            return false;
         }
      }
   }

   private static void adjustX(int index, int dx, int margin) {
      int previousX = entities[index][4] - dx;
      int snappedX;
      if (dx > 0) {
         snappedX = (previousX & -4096 | 4095) - margin;
      } else {
         snappedX = (previousX & -4096) + margin;
      }

      entities[index][4] = snappedX;
   }

   private static boolean updatePhysics(int index, boolean bounce) {
      int x = entities[index][4];
      int oldY = entities[index][5];
      boolean breaksTiles = (entities[index][9] & 128) != 0 && entities[index][2] != 7;
      int typeFlags = entities[index][9];
      if (entities[index][0] == 1) {
         typeFlags = GameScreen.metaTable[entities[index][17]][6];
      }

      entities[index][5] += entities[index][19];
      entities[index][19] += 128;
      if (entities[index][19] > 3840) {
         entities[index][19] = 3840;
      }

      int rawY = entities[index][5];
      if (entities[index][5] < entities[index][11]) {
         entities[index][11] = entities[index][5];
      }

      if (entities[index][5] < 0) {
         entities[index][5] = 0;
      } else if (entities[index][5] >= mapHeightFixed) {
         if (entities[index][0] == 10) {
            entities[index][19] = 0;
            setState(index, 30, 15);
            return false;
         }

         if ((typeFlags & 512) != 0) {
            entities[index][19] = 0;
            if (entities[index][0] != 1) {
               setState(index, 30, 15);
               int owner = entities[index][14];
               if (owner != -1) {
                  releaseEntity(owner);
               }
            }

            hitResult = 8;
            return false;
         }

         if (entities[index][0] != 1) {
            entities[index][9] |= 1;
         }

         hitResult = 8;
         return false;
      }

      int y = entities[index][5];
      short tile;
      if (((tile = getTileFlagsAt(x, entities[index][5])) & 1) != 0
            && !(entities[index][0] == 1 && (tile & 64) != 0 && entities[index][17] != 14)) {
         if (breaksTiles && tryBreakGlass(x, y)) {
            if (entities[index][0] == 19) {
               startBomb(index);
               return true;
            }

            if (entities[index][0] == 1 && entities[index][17] == 19) {
               hitResult = 5;
               return true;
            }

            return false;
         }

         if (entities[index][19] < 128) {
            entities[index][5] = oldY;
            entities[index][19] = 0;
            if (entities[index][0] == 18) {
               return true;
            }

            if (entities[index][0] == 19) {
               startBomb(index);
               return true;
            }

            int heldType;
            if (entities[index][0] == 1 && ((heldType = entities[index][17]) == 18 || heldType == 19)) {
               hitResult = 5;
               return true;
            }

            return false;
         }

         if (breaksTiles && tryBreakGlass(x, y)) {
            if (entities[index][0] == 19) {
               startBomb(index);
               return true;
            }

            if (entities[index][0] == 1 && entities[index][17] == 19) {
               hitResult = 5;
               return true;
            }

            return false;
         }

         settle: {
            if (entities[index][0] == 1 && entities[index][17] != 14) {
               int[] entity = entities[index];
               // Scans down one pixel row at a time to the first solid tile. It then climbs back
               // up while the tile is solid without bit 64, stopping above y 0. If nothing solid
               // is found before mapHeightFixed, it backs up one row.
               do {
                  if ((getTileFlagsAt(entity[4], entity[5]) & 1) != 0) {
                     // Climb back up out of the solid tiles
                     boolean done = false;
                     while (!done) {
                        short below;
                        if (((below = getTileFlagsAt(entity[4], entity[5])) & 1) != 0 && (below & 64) == 0) {
                           entity[5] -= 256;
                           if (entity[5] >= 0) {
                              continue;
                           }
                        }

                        done = true;
                     }

                     break settle;
                  }

                  entity[5] += 256;
               } while (entity[5] < mapHeightFixed);

               entity[5] -= 256;
            } else {
               settleOnSurface(index);
            }
         }

         if ((tile & 1280) != 0) {
            if ((tile & 256) != 0) {
               bounce = entities[index][19] >= 1280;
            }

            if ((tile & 1024) != 0) {
               bounce = true;
            }

            byte kind;
            if (entities[index][0] != 1 && entities[index][0] != 2 && ((kind = getTileOwnerAt(x, rawY)) & 128) != 0) {
               setSequence(kind & 127, 1);
               SpriteEffects.spawnBurst(x, y, x >> 12, y >> 12, 2, 2, 8, 0, 3, 0);
            }
         }

         int fallDistance = entities[index][5] - entities[index][11];
         if ((entities[index][0] == 14 || entities[index][17] == 14) && fallDistance >= 20224) {
            if ((entities[index][9] & 32) != 0) {
               entities[index][18] = -512;
            } else {
               entities[index][18] = 512;
            }
         }

         if (bounce) {
            entities[index][9] |= 33554432;
            if ((typeFlags & 512) != 0) {
               if (fallDistance > 20224 && (tile & 1280) == 0 && entities[index][0] != 14 && entities[index][17] != 14) {
                  entities[index][19] = 0;
                  if (entities[index][0] != 1) {
                     setState(index, 30, 15);
                     int owner = entities[index][14];
                     if (owner != -1) {
                        releaseEntity(owner);
                     }
                  }

                  hitResult = 8;
                  return true;
               }

               entities[index][11] = entities[index][5];
            }

            if ((tile & 1024) != 0 && entities[index][2] != 7) {
               entities[index][19] = 256 - entities[index][19];
               if (entities[index][0] != 1) {
                  GameEngine.playEffect(23);
               }
            } else if ((tile & 256) != 0 && entities[index][2] != 7) {
               entities[index][19] = -768;
            } else {
               if (entities[index][0] != 1 && entities[index][0] != 2) {
                  SpriteEffects.spawnEffectOffset(10, entities[index][4], entities[index][5], entities[index][18], -entities[index][19]);
               }

               if (entities[index][0] == 21 && entities[index][2] == 6 || entities[index][0] == 1 && entities[index][17] == 21) {
                  int rebound = -(entities[index][19] >> 1);
                  if (rebound > -1024) {
                     rebound = -1024;
                  }

                  entities[index][19] = rebound;
                  return false;
               }

               if (entities[index][0] != 14 && entities[index][17] != 14 || fallDistance < 20224) {
                  entities[index][19] = -(entities[index][19] >> 2);
               } else {
                  entities[index][19] = -(entities[index][19] / 2);
               }
            }

            // Rebounds weaker than 256 come to rest and count as a landing (hitResult 1).
            if (entities[index][19] > -256) {
               entities[index][19] = 0;
               hitResult = 1;
               if (entities[index][0] == 19 && entities[index][2] != 7 && (tile & 1280) == 0) {
                  startBomb(index);
               }

               return true;
            }

            if ((tile & 1280) == 0) {
               if (entities[index][0] == 19 && entities[index][2] != 7) {
                  startBomb(index);
                  return true;
               }

               if (entities[index][0] == 1 && entities[index][17] == 19) {
                  hitResult = 6;
                  return true;
               }
            }

            return false;
         }

         entities[index][19] = -(entities[index][19] - 128 >> 2);
         if (entities[index][19] < 256) {
            entities[index][19] = 0;
            hitResult = 1;
            return true;
         }
      }

      return false;
   }

   private static boolean isClearPath(int from, int to) {
      if (entities[to][2] == 30) {
         return false;
      }

      int row = entities[from][5] >> 12;
      if (row != entities[to][5] >> 12) {
         return false;
      }

      int fromColumn = entities[from][4] >> 12;
      int toColumn = entities[to][4] >> 12;
      int startColumn;
      int endColumn;
      if (entities[from][0] == 15) {
         // This type only sees in the direction it faces
         if ((entities[from][9] & 32) != 0) {
            startColumn = toColumn;
            endColumn = fromColumn;
         } else {
            startColumn = fromColumn;
            endColumn = toColumn;
         }

         if (startColumn > endColumn) {
            return false;
         }
      } else if (fromColumn < toColumn) {
         startColumn = fromColumn;
         endColumn = toColumn;
      } else {
         startColumn = toColumn;
         endColumn = fromColumn;
      }

      if (startColumn < 0) {
         startColumn = 0;
      }

      if (endColumn > mapWidth) {
         endColumn = mapWidth - 1;
      }

      for (int column = startColumn; column <= endColumn; column++) {
         if ((tileFlags[column][row] & 1) != 0) {
            return false;
         }
      }

      return true;
   }

   private static void startBomb(int index) {
      if (animPhase < 4) {
         return;
      }

      int[] entity = entities[index];
      if ((entity[9] & 65536) == 0) {
         GameEngine.logPairLong("Start Bomb: ", index);
         entity[9] |= 65536;
         int fuse = 1;
         if (entity[30] > 0) {
            fuse = entity[30];
         } else {
            switch(entity[0]) {
            case 17:
               fuse = 200;
               break;
            case 18:
               fuse = 60;
               break;
            default:
               break;
            }
         }

         entity[6] = fuse;
         entity[8] = 0;
      }
   }

   private static void setFocus(int x, int y, boolean snap) {
      focusX = x;
      focusY = y;
   }

   private static void focusOnEntity(int index) {
      setFocus(entities[index][4], entities[index][5], true);
   }

    // Explosion around an actor: hits tiles and nearby actors
    private static void explodeEntity(int targetIdx)
    {
        int sourceActor[]=entities[targetIdx];
        if(entities[targetIdx][0]!=15){
            entities[targetIdx][9]|=1;
        }
        // The position is read before unlinkSprite, so the blast centre does not depend on the
        // released slot.
        int cx=sourceActor[4];
        int cy=sourceActor[5];
        unlinkSprite(targetIdx);
        SpriteEffects.spawnEffectOffset(7,cx,cy-2048,0,0);
        GameEngine.playEffect(19);
        int minX=cx-6144>>12;
        int maxX=cx+6144>>12;
        if(minX<0){minX=0;}
        if(maxX>=mapWidth){
            maxX=mapWidth-1;
        }
        int centerRow=cy>>12;
        for(int y=centerRow-1;y<=centerRow+1;y++){
            if(y<0){continue;}
            if(y>=mapHeight){continue;}
            for(int x=minX;x<=maxX;x++){
                short tileAtt=tileFlags[x][y];
                if((tileAtt&0x860)!=0){
                    byte item=tileOwners[x][y];
                    // A set high bit makes the byte negative, which marks no item. Skipping it
                    // keeps blockGroups from being indexed with it.
                    if((item&0x80)!=0){continue;}
                    spawnBlockBurst(item,cx,cy,tileAtt&0x860);
                    setTileOccupancy(item,true);
                    blockGroups[item][0]&=~1;
                }
            }
        }
        for(int other=actorListHead;other!=-1;other=entities[other][3]){
            if(targetIdx==other){continue;}
            if((entities[other][9]&0x10000000)==0){continue;}
            if(entities[other][2]<30){
                int dx=entities[other][4]-cx;
                if(dx>-6144&&dx<6144){
                    int dy=entities[other][5]-cy;
                    if(dy>-6144&&dy<6144){
                        switch(entities[other][0]){
                            case 10:
                            case 11:
                            case 12:
                            case 13:
                            case 14:
                                setState(other,30,16);
                                break;
                            case 15:
                                setState(other,30,1);
                                break;
                            case 17:
                            case 18:
                            case 19:
                                entities[other][9]|=0x10000;
                                entities[other][6]=0;
                                break;
                            default:
                                killEntity(other);
                                break;
                        }
                    }
                }
            }
        }
    }
    /**
     * Drops the actor in steps of 256 until it is inside a tile with any of bits 0x61, then lifts
     * it until it is clear, leaving it on that surface. If nothing is found, it stops one step
     * above mapHeightFixed. An actor that starts inside such a tile is only lifted.
     */
    private static void settleOnSurface(int targetActorIdx)
    {
        int target[]=entities[targetActorIdx];
        do{
            if((getTileFlagsAt(target[4],target[5])&0x61)!=0){
                // getTileFlagsAt clamps to row 0, so without the y<0 break a solid top row would
                // keep this loop stepping upward forever.
                while((getTileFlagsAt(target[4],target[5])&0x61)!=0){
                    target[5]-=256;
                    if(target[5]<0){break;}
                }
                return;
            }
            target[5]+=256;
        }while(target[5]<mapHeightFixed);
        target[5]-=256;
    }
    /**
     * Clamps x into [1024, mapWidthFixed-1280], then pushes it out of tiles with bit 1 using probes a
     * quarter tile to either side. The right-hand push runs last and wins.
     */
    private static void pushOutOfWalls(int targetActorIdx)
    {
        int target[]=entities[targetActorIdx];
        if(target[4]<1024){
            target[4]=1024;
        }else if(target[4]>=mapWidthFixed-1024){
            target[4]=mapWidthFixed-1024-256;
        }
        while((getTileFlagsAt(target[4]-1024,target[5])&1)!=0){
            target[4]+=256;
        }
        while((getTileFlagsAt(target[4]+1024,target[5])&1)!=0){
            target[4]-=256;
        }
    }
    /**
     * Off-map coordinates read the nearest edge tile, so the border acts as if it extends outward.
     * getTileOwnerAt returns -1 instead.
     */
    private static short getTileFlagsAt(int x,int y)
{
    int cx=x>>12;
    int cy=y>>12;
    if(cx<0){cx=0;}
    if(cx>=mapWidth){cx=mapWidth-1;}
    if(cy<0){cy=0;}
    if(cy>=mapHeight) {cy=mapHeight-1;}
    return tileFlags[cx][cy];
}
    private static byte getTileOwnerAt(int x,int y)
{
    int cx=x>>12;
    int cy=y>>12;
    if(cx<0||cx>=mapWidth){return -1;}
    if(cy<0||cy>=mapHeight) {return -1;}
    return tileOwners[cx][cy];
}
    /**
     * Writes flags into the tile flags of the actor's tile and one neighbour: the tile to the left
     * for types 8 and 9, otherwise the tile above. Only the actor's own cell is range-checked.
     */
    private static void stampTileFlags(int targetActorIdx,int flags)
{
    int x=entities[targetActorIdx][4]>>12;
    int y=entities[targetActorIdx][5]>>12;
    if(x<0||y<0||
            x>=tileFlags.length||
            y>=tileFlags[x].length){return;}
    boolean leftNeighbour;
    switch(entities[targetActorIdx][0]){
        case 8:
        case 9:
            leftNeighbour=true;
            break;
        default:
            leftNeighbour=false;
    }
    tileFlags[x][y]=(short)(flags);
    if(leftNeighbour){
        tileFlags[x-1][y]=(short)(flags);
    }else{
        tileFlags[x][y-1]=(short)(flags);
    }
}
    private static void checkRegionEntry(int targetActorIdx)
    {
        int cx=entities[targetActorIdx][4]>>8;
        int cy=entities[targetActorIdx][5]>>8;
        for(int i=0;i<3;i++){
            if(regionBounds[i][0]==-1){
                continue; }
            if(cx>=regionBounds[i][0]&&cx<=regionBounds[i][2]&&
                    cy>=regionBounds[i][1]&&cy<=regionBounds[i][3]){
                regionBounds[i][0]=-1;
                markGroupFlags(targetActorIdx,256<<i);
            }
        }
    }
    /**
     * Same test as checkRegionEntry, but it returns the first matching region index without
     * consuming it, or -1.
     */
    private static int findRegionAt(int targetActorIdx)
    {
        int cx=entities[targetActorIdx][4]>>8;
        int cy=entities[targetActorIdx][5]>>8;
        for(int i=0;i<3;i++){
            if(regionBounds[i][0]==-1){
                continue;
            }
            if(cx>=regionBounds[i][0]&&cx<=regionBounds[i][2]&&
                    cy>=regionBounds[i][1]&&cy<=regionBounds[i][3]){
                return i;
            }
        }
        return -1;
    }
    private static void countGroupMembers()
    {
        for(int i=0;i<16;i++){
            groupMemberCounts[i]=0;
        }
        for(int a=actorListHead;a!=-1;a=entities[a][3]){
            groupMemberCounts[entities[a][13]]++;
        }
        for(int a=enemyListHead;a!=-1;a=entities[a][3]){
            groupMemberCounts[entities[a][13]]++;
        }
    }
    private static void performCollisionCheck()
    {
        climbBlocked=false;
        int first=actorListHead;
        while(first!=-1){
            if((entities[first][9]&0x400)!=0){
                first=entities[first][3];
                continue;
            }
            for(int second=entities[first][3];second!=-1;second=entities[second][3]) {
                if((entities[second][9]&0x400)!=0){
                    continue;
                }
                int ax=entities[first][4];
                int ay=entities[first][5];
                int bx=entities[second][4];
                int by=entities[second][5];
                int widthSum=GameScreen.metaTable[entities[first][0]][0]+GameScreen.metaTable[entities[second][0]][0]<<8;
                int aHeight=GameScreen.metaTable[entities[first][0]][1]<<8;
                int bHeight=GameScreen.metaTable[entities[second][0]][1]<<8;
                // actors in state 8 collide at the position of the actor they hold
                if(entities[first][2]==8){
                    int held=entities[first][16];
                    ax=entities[held][4];
                    ay=entities[held][5];
                    widthSum+=1280;
                }
                if(entities[second][2]==8){
                    int held=entities[second][16];
                    bx=entities[held][4];
                    by=entities[held][5];
                    widthSum+=1280;
                }
                int dx=ax-bx;
                if(dx<=-widthSum||dx>=widthSum){
                    continue;
                }
                if(ay<=by-bHeight||by<=ay-aHeight){
                    continue;
                }
                int a,b;
                // The lower type number always becomes a, so each case below only handles pairs
                // whose other type is equal or higher. When the types are equal, second becomes
                // a.
                if(entities[first][0]<entities[second][0]){
                    a=first;
                    b=second;
                }else{
                    a=second;
                    b=first;
                }
                int[] actorA=entities[a];
                int[] actorB=entities[b];
                switch(actorA[0]){
                    case 3:
                    case 4:
                    case 5:
                    case 6:
                    {
                        int typeB=actorB[0];
                        int attB=actorB[9];
                        if(typeB!=10&&typeB!=28&&typeB!=15&&(attB&0x800)==0
                                ||(actorB[2]==6||actorB[2]==7)&&(actorB[9]&0x2000000)==0){
                            break;
                        }
                        actorA[9]|=0x10000;
                        break;
                    }
                    case 7:
                    case 8:
                    case 9:
                        if(actorA[2]==10){
                            int typeB=actorB[0];
                            int attB=actorB[9];
                            if(typeB!=10&&typeB!=15&&(attB&0x800)==0){
                                break;
                            }
                            actorA[9]|=0x1000000;
                        }
                        break;
                    case 10:
                        contactUnits.addInt(a);
                        contactOthers.addInt(b);
                        break;
                    case 11:
                    case 12:
                    case 13:
                    case 14:
                        switch(actorB[0]){
                            case 15:
                            {
                                int stateB=actorB[2];
                                if(stateB!=0&&stateB!=11){
                                    break;
                                }
                                setState(a,30,18);
                                setState(b,12,7);
                                break;
                            }
                            case 16:
                            case 20:
                            {
                                if(actorA[0]!=13&&actorA[0]!=14||actorA[2]!=0||actorA[17]!=0||actorB[2]!=0){
                                    break;
                                }
                                int dy=ay-by;
                                if(dy<0){dy=-dy;}
                                if(dy<=512){
                                    if(actorA[0]==14){
                                        if(actorB[0]==16){
                                            if(playerIndex==-1){
                                                setFocus(actorA[4],actorA[5],true);
                                            }
                                            linkEntities(a,b);
                                            attachAnimation(a,110);
                                            attachAnimation(b,270);
                                        }else if(actorB[0]==20){
                                            if(playerIndex==-1){
                                                setFocus(actorA[4],actorA[5],true);
                                            }
                                            linkEntities(a,b);
                                            attachAnimation(b,269);
                                        }else{
                                            linkEntities(a,b);
                                        }
                                    }else{
                                        if(playerIndex==-1){
                                            setFocus(actorA[4],actorA[5],true);
                                        }
                                        linkEntities(a,b);
                                    }
                                }
                                break;
                            }
                            case 19:
                                if(actorA[0]==14&&actorA[2]==0&&actorB[2]!=8){
                                    linkEntities(a,b);
                                    attachAnimation(b,254);
                                }
                                break;
                            case 27:
                            {
                                if(actorA[0]!=13&&actorA[0]!=14||actorA[2]!=0||actorA[10]<=6||actorB[2]!=0){
                                    break;
                                }
                                GameEngine.keysChanged&=~0x4004;
                                actorA[29]|=4;
                                setState(b,19,1);
                                actorB[16]=a;
                                break;
                            }
                            case 28:
                                if(actorB[2]==0){
                                    if(actorA[2]!=0&&actorA[2]!=4){
                                        if(actorA[2]==3){
                                            if(actorA[5]>actorB[5]){
                                                actorA[6]=128;
                                                actorA[5]+=512;
                                            }else{
                                                actorA[6]=0;
                                                actorA[5]-=512;
                                            }
                                        }else if(actorA[2]==6){
                                            SpriteEffects.spawnEffectOffset(7,actorA[4],actorB[5],0,0);
                                            setState(a,30,16);
                                            setSequence(b,4);
                                            if(actorA[14]!=-1){
                                                releaseEntity(actorA[14]);
                                            }
                                        }
                                    }else{
                                        int rx=actorA[4]-actorB[4];
                                        if((actorA[9]&0x20)!=0){
                                            rx=-rx;
                                        }
                                        if(rx<0){
                                            actorA[9]^=0x20;
                                            if(actorA[17]==0){
                                                setSequence(a,14);
                                            }
                                            setSequence(b,3);
                                            if((actorA[9]&0x20)!=0){
                                                actorB[9]&=~0x20;
                                            }else{
                                                actorB[9]|=0x20;
                                            }
                                        }
                                    }
                                }
                                if(actorB[2]==6){
                                    SpriteEffects.spawnEffectOffset(7,actorA[4],actorB[5],0,0);
                                    setState(a,30,16);
                                }
                                break;
                            case 29:
                                if(actorA[2]==0&&actorB[2]==0){
                                    dropHeld(a);
                                    setState(a,13,1);
                                    actorA[14]=b;
                                    if(playerIndex!=-1&&actorA[0]!=14){
                                        int flip=actorA[4]<entities[playerIndex][4]?32:0;
                                        actorA[9]=actorA[9]&~0x20|flip;
                                    }
                                    setState(b,13,1);
                                    flagBits|=0x20;
                                    if(actorA[0]==12){
                                        int ofs=4096;
                                        if((actorA[9]&0x20)!=0){
                                            ofs=-4096;
                                        }
                                        SpriteEffects.spawnEffectAt(9,entities[first][4]-ofs,entities[first][5]-4096,0,0,-18);
                                    }
                                    for(int i=0;i<14;i++){
                                        SpriteEffects.spawnEffectAt(11+(14-actorA[0]),0,0,0,0,-i<<1);
                                    }
                                }
                                break;
                            case 38:
                                if(actorA[0]==14&&actorA[2]==0&&actorA[17]==0&&actorB[2]==0){
                                    int dy=ay-by;
                                    if(dy<0){dy=-dy;}
                                    if(dy<=512){
                                        if(playerIndex==-1){
                                            setFocus(actorA[4],actorA[5],true);
                                        }
                                        linkEntities(a,b);
                                        attachAnimation(a,111);
                                        attachAnimation(b,267);
                                    }
                                }
                                break;
                            default:
                                break;
                        }
                        break;
                    case 16:
                        if(actorB[0]==28&&actorB[2]==0){
                            killEntity(a);
                            setState(b,30,1);
                            GameEngine.playEffect(20);
                            if(sprites[160]!=null){
                                for(int i=0;i<2;i++){
                                    first=spawnActor(2,actorB[4],actorB[5]);
                                    setVelocityFromAngle(b,first,16);
                                    entities[first][18]>>=1;
                                    entities[first][19]>>=1;
                                    entities[first][2]=6;
                                    if(i%2==0){
                                        entities[first][9]^=0x20;
                                        entities[first][18]=-entities[first][18];
                                    }
                                }
                            }
                        }
                        break;
                    case 20:
                        if(actorB[0]==26&&actorB[2]==0&&actorB[1]!=1){
                            killEntity(a);
                            setState(b,10,1);
                            stampTileFlags(b,0);
                            actorB[9]|=0x400;
                            entities[projectile][2]=0;
                        }
                        break;
                    default:
                        break;
                }
                if(actorB[0]==23){
                    startBomb(b);
                    if(actorA[0]==21){
                        addBonusScore(500);
                        short scoreNo=spawnActor(35,entities[first][4],entities[first][5]-2560);
                        entities[scoreNo][1]=500;
                        actorA[2]=6;
                        actorA[19]=-1280;
                        actorA[18]+=actorA[4]-actorB[4]>>2;
                        if(actorA[18]>0){
                            if(actorA[18]<512){
                                actorA[18]=512;
                            }
                        }else if(actorA[18]>-512){
                            actorA[18]=-512;
                        }
                    }
                }else if(actorB[0]==22&&actorB[2]!=30){
                    setState(b,30,1);
                    actorB[9]|=0x400;
                    short scoreNo=spawnActor(35,entities[first][4],entities[first][5]-2560);
                    entities[scoreNo][1]=nextHitScore;
                    addBonusScore(nextHitScore);
                    nextHitScore+=10;
                }
            }
            first=entities[first][3];
        }
        // With several queued pairs, watchedTypes sets the precedence. For each type in turn, the head of
        // the queue is resolved when it has that type and either its processed flag is clear or it
        // has moved more than 20224 below field 11. Only the head is ever inspected, so k just
        // bounds the number of tries.
        if(contactOthers.size()>1){
            for(int typeNdx=0;typeNdx<watchedTypes.length;typeNdx++){
                for(int k=0;k<contactOthers.size();k++) {
                    int other = contactOthers.getInt(0);
                    if (entities[other][0] == watchedTypes[typeNdx]){
                        int dy = entities[other][5] - entities[other][11];
                        if (!watchedDone[typeNdx]||watchedDone[typeNdx]&&dy>20224){
                            int unit = contactUnits.getInt(0);
                            processCollide(unit, other, entities[unit][5], entities[other][5], entities[unit], entities[other]);
                            contactUnits.removeAt(0);
                            contactOthers.removeAt(0);
                        }
                    }
                }
                if(contactOthers.size()<=1)break;
            }
        }
        while(contactOthers.size()>0) {
            int unit = contactUnits.getInt(0);
            int other = contactOthers.getInt(0);
            processCollide(unit, other, entities[unit][5], entities[other][5], entities[unit], entities[other]);
            contactUnits.removeAt(0);
            contactOthers.removeAt(0);
        }
    }
    private static void processCollide(
            int a,int b,
            int ay,int by,
            int actorA[],int actorB[])
    {
        if((actorB[9]&0x800)!=0&&(actorA[2]==0||actorA[2]==2)){
            if(actorB[2]==6&&actorB[5]<actorA[5]){
                boolean canLink=true;
                if(actorB[14]==a&&(actorB[9]&0x800000)!=0){
                    canLink=false;
                }
                if(canLink){
                    if(a==playerIndex){
                        climbBlocked=true;
                    }
                    if((GameEngine.keysNow&0x15400f)==0){
                        playerIndex=a;
                        playerFacing=0;
                    }
                    linkEntities(a,b);
                    if((actorB[9]&0x200)!=0){
                        startScript(a,173);
                    }
                }
            }else if(a==playerIndex){
                int dy=ay-by;
                if(dy<0){dy=-dy;}
                if(dy<=512&&(actorB[2]==4||actorB[2]==0)){
                    climbBlocked=true;
                    boolean trigger=(GameEngine.keysChanged&0x4004)!=0;
                    if(trigger){
                        // If dropHeld returns another index, that actor is linked instead of
                        // b.
                        int linked=dropHeld(b);
                        if(linked!=-1){
                            linkEntities(a,linked);
                        }else{
                            linkEntities(a,b);
                            linked=b;
                        }
                        if(entities[linked][0]==17){
                            startBomb(b);
                        }else if(entities[linked][0]==19){
                            entities[linked][9]&=~0x10000;
                            entities[linked][30]=0;
                        }
                        GameEngine.keysChanged=0;
                    }
                }
            }
        }
        if(actorB[0]==28){
            if(actorB[2]==0){
                if(actorA[2]==6){
                    SpriteEffects.spawnEffectOffset(7,actorA[4],actorB[5],0,0);
                    setState(a,30,16);
                    setSequence(b,4);
                }
                if(actorA[2]==3){
                    if(actorA[5]>actorB[5]){
                        actorA[5]+=768;
                    }else{
                        actorA[5]-=768;
                    }
                }
                if(actorA[2]!=30){
                    // push back against the movement, or against the facing when standing still
                    if(actorA[18]>0){
                        moveHorizontal(a,true,-1024);
                    }else if(actorA[18]<0){
                        moveHorizontal(a,true,1024);
                    }else if((actorA[9]&0x20)==0){
                        moveHorizontal(a,true,-1024);
                    }else{
                        moveHorizontal(a,true,1024);
                    }
                }
            }
            if(actorB[2]==6){
                SpriteEffects.spawnEffectOffset(7,actorA[4],actorB[5],0,0);
                setState(a,30,16);
                markGroupFlags(a,8192);
            }
        }
        if(actorB[0]==27&&(actorA[2]==0||actorA[2]==4)&&a==playerIndex
                &&(GameEngine.keysChanged&0x4004)!=0&&actorB[14]!=-1){
            GameEngine.keysChanged&=~0x4004;
            actorA[29]|=4;
            setState(b,19,1);
            actorB[16]=a;
        }
        if(actorB[0]==15&&(actorB[2]==0||actorB[2]==11)){
            setState(a,30,18);
            setState(b,12,7);
        }
    }

    private static void paintEntities() {
        viewX = cameraX - viewOffsetX;
        viewY = cameraY - viewOffsetY;
        // -1 means no impact marker this frame. drawTrajectory sets focusX and focusY when it
        // draws one.
        focusY = -1;
        focusX = -1;
        for (int layer = 0; layer < 24; layer++) {
            // effects are drawn between layers 20 and 21
            if (layer == 21) {
                SpriteEffects.renderEffects(graphics, cameraX, cameraY);
            }
            int index = layerHeads[layer];
            while (index != -1) {
                restoreClip();
                final int current = index;
                int flags = entities[current][9];
                if ((flags & 1) != 0 || (entities[current][29] & 128) != 0) {
                    index = entities[current][12];
                    continue;
                }
                int screenX = (entities[current][4] >> 8) - viewX;
                int screenY = (entities[current][5] >> 8) - viewY;
                int transform = 0;
                if ((flags & 32) != 0) {
                    transform = 512;
                }
                final int type = entities[current][0];
                if ((flags & 256) != 0) {
                    final int[] entity = entities[current];

                    if (sprites[entity[24]] != null) {
                        if (entity[22] != 0) {
                            final SpriteSheet sprite = sprites[entity[24]];
                            boolean flipped = ((entity[29] & 1) != 0);
                            int offsetX = entity[26];
                            int offsetY = entity[27];
                            if ((entity[9] & 32) == 0) {
                                offsetX = -offsetX;
                            }
                            if (entity[25] >= 0 && entity[25] < sprite.frameCount()) {
                                if (flipped) {
                                    sprite.draw(graphics, screenX - offsetX, screenY + offsetY, entity[25], transform ^ 512);
                                } else {
                                    sprite.draw(graphics, screenX + offsetX, screenY + offsetY, entity[25], transform);
                                }
                            }
                        }
                    }
                } else {
                    switch (type) {
                        case 1: {
                            if (entities[current][2] != 0) {
                                drawTrajectory(current);
                            }
                            break;
                        }
                        case 25: {
                            sprites[193].draw(graphics, screenX, screenY, 0, 0);
                            int w = sprites[193].getWidth();
                            sprites[192].draw(graphics, screenX - (w >> 1), screenY, (entities[current][25] >> 1) % 8, 0);
                            sprites[192].draw(graphics, screenX + (w >> 1), screenY, (entities[current][25] >> 1) % 8, 512);
                            break;
                        }
                        case 26: {
                            int[] pattern = new int[]{0, 0, 0, 0, 1, 2, 2, 2, 2, 3, 2, 2, 2, 2, 1};
                            sprites[194].draw(graphics, screenX, screenY, pattern[(animStep >> 1) % pattern.length], 0);
                            break;
                        }
                        case 33: {
                            entities[current][5] -= 256;
                            entities[current][4] += 64;
                            int textSlot = entities[current][8];
                            byte[] popup = popupTexts[textSlot];
                            if (popup != null && popup.length != 0) {
                                fonts[0].drawWrappedText(graphics, popup, screenX, screenY, -1, -1, 0, Graphics.BOTTOM | Graphics.LEFT, false);
                            }
                            entities[current][10]++;
                            if (entities[current][10] >= 8) {
                                entities[current][9] |= 1;
                                popupTexts[textSlot] = null;
                            }
                            break;
                        }
                        case 34: {
                            currentText = bannerText;
                            if (entities[current][1] == 14) {
                                currentText = altBannerText;
                            }
                            fonts[1].drawString(graphics, currentText.substring(entities[current][8], entities[current][8] + 1), screenX, screenY, Graphics.BOTTOM | Graphics.HCENTER);
                            break;
                        }
                        case 35: {
                            currentText = "" + entities[current][1];
                            fonts[1].drawString(graphics, currentText, screenX, screenY, Graphics.BOTTOM | Graphics.HCENTER);
                            break;
                        }
                        case 30: {

                            if (sprites[25] == null) {
                                graphics.setColor(0xFF099EDE);
                                graphics.fillRect(0, screenY, screenWidth, viewHeight - screenY);
                                break;
                            }
                            graphics.setColor(0xFF099EDE);
                            graphics.fillRect(0, screenY, screenWidth, viewHeight - screenY);

                            int numFrames = sprites[25].frameCount();
                            int waterFrame = entities[current][8];


                            waterFrame++;
                            if (waterFrame >= numFrames) {
                                waterFrame = 0;
                            }


                            entities[current][8] = waterFrame;


                            for (int tx = 0; tx < screenWidth; tx += 32) {
                                sprites[25].draw(graphics, tx, screenY, waterFrame, 0);
                            }
                            break;
                        }
                        case 31: {
                            if (sprites[26] == null) {
                                graphics.setColor(0xFFF35630);
                                graphics.fillRect(0, 0, screenX, viewHeight);
                                break;
                            }

                            int wallInset = 8;
                            int wallEnd = screenX - wallInset;
                            if (wallEnd > 0) {
                                graphics.setColor(0xFFF4F2F4);
                                graphics.fillRect(0, 0, wallEnd, viewHeight);
                            }

                            int numFrames = sprites[26].frameCount();
                            int frameH = sprites[26].getHeight();
                            int wallFrame = entities[current][8];

                            wallFrame++;
                            if (wallFrame >= numFrames) {
                                wallFrame = 0;
                            }

                            entities[current][8] = wallFrame;

                            for (int ty = 0; ty < viewHeight; ty += frameH) {
                                sprites[26].draw(graphics, wallEnd, ty, wallFrame, 0);
                            }
                            break;
                        }
                    }
                }
                int markerOffset = 1;
                if ((entities[current][9] & 8) != 0) {
                    switch (entities[current][0]) {
                        case 7:
                            sprites[56].draw(graphics, screenX + markerOffset, screenY - 41, entities[current][8], 0);
                            break;
                        case 8:
                            sprites[56].draw(graphics, screenX - 26, screenY - 8, entities[current][8], 0);
                            break;
                        case 9:
                            sprites[56].draw(graphics, screenX + 27, screenY - 8, entities[current][8], 0);
                            break;
                        default:
                            sprites[56].draw(graphics, screenX + markerOffset, screenY + 7, entities[current][8], 0);
                            break;
                    }
                }

                index = entities[current][12];
            }
        }

        graphics.setClip(0, 0, screenWidth, viewHeight);
    }

    // Simulates the projectile's flight, draws the trajectory preview and impact marker,
    // then restores the projectile's state.
    private static void drawTrajectory(int obj) {
        int blink = (-animPhase) & 3;
        int savedX = entities[projectile][4];
        int savedY = entities[projectile][5];
        final int savedVx = entities[projectile][18];
        int savedVy = entities[projectile][19];
        int savedFlags = entities[projectile][9];
        int maxSteps = entities[projectile][10];
        int steps = 0;
        entities[projectile][11] = entities[projectile][5];
        boolean done = false;
        while (!done) {
            boolean moved = stepEntity(projectile);
            steps++;
            int kind = entities[projectile][17];
            int targetX = entities[obj][4];
            int targetY = entities[obj][5];
            int halfWidth = GameScreen.metaTable[kind][0];
            int height = 256 * GameScreen.metaTable[kind][1];
            boolean aiming = entities[projectile][2] == 5;
            if (aiming) {
                if (steps > entities[projectile][8] && steps <= maxSteps) {
                    int hit = -1;
                    if (moved) {
                        int obstacleType = -1;
                        boolean checkWalls = false;
                        if (kind == 20) {
                            obstacleType = 26;
                        } else if (kind == 16) {
                            obstacleType = 28;
                        } else if ((GameScreen.metaTable[kind][6] & 512) != 0) {
                            checkWalls = true;
                            obstacleType = 28;
                        }
                        for (int other = actorListHead; other != -1; other = entities[other][3]) {
                            int[] enemy = entities[other];
                            int enemyType = enemy[0];
                            if (checkWalls && (enemyType == 31 || enemyType == 30)) {
                                if (enemyType == 30) {
                                    if (targetY > enemy[5]) {
                                        hitResult = 9;
                                        done = true;
                                    }
                                } else if (enemyType == 31) {
                                    if (targetX < enemy[4]) {
                                        hitResult = 9;
                                        done = true;
                                    }
                                }
                            }
                            if ((enemy[9] & 1024) == 0 && (enemyType == 10 || enemyType == obstacleType)) {
                                int otherX = enemy[4];
                                int otherY = enemy[5];
                                int reachX = 256 * (halfWidth + GameScreen.metaTable[enemyType][0]);
                                int dx = targetX - otherX;
                                int reachY = 256 * GameScreen.metaTable[enemyType][1];
                                if (dx > -reachX && dx < reachX && otherY > targetY - height && targetY > otherY - reachY) {
                                    if (enemyType == 10) {
                                        if (other == entities[projectile][14] || enemy[2] != 0 && enemy[2] != 2 && enemy[2] != 15) {
                                            continue;
                                        }
                                        hitResult = 4;
                                    } else if ((GameScreen.metaTable[kind][6] & 512) != 0) {
                                        hitResult = 9;
                                    } else {
                                        hitResult = 5;
                                    }
                                    hit = other;
                                    done = true;
                                    break;
                                }
                            }
                        }
                    } else {
                        done = true;
                        entities[projectile][1] = hitResult;
                    }
                    entities[projectile][8] = steps;
                    if (done) {
                        entities[projectile][1] = hitResult;
                        entities[projectile][10] = steps;
                        entities[projectile][2] = 10;
                        hitTarget = hit;
                        if (hit != -1) {
                            hitTargetState = entities[hit][2];
                        }
                    }
                }
            } else if (steps >= maxSteps) {
                hitResult = entities[projectile][1];
                if (hitResult != 0) {
                    int markX = (entities[projectile][4] >> 8) - cameraX;
                    int markY = (entities[projectile][5] >> 8) - cameraY;
                    focusX = entities[projectile][4];
                    focusY = entities[projectile][5];
                    boolean blinkOn = (animPhase >> 2 & 1) != 0;
                    if (hitResult >= 8) {
                        sprites[53].draw(graphics, markX, markY, blinkOn ? 1 : 0, 0);
                    } else if (hitResult >= 4) {
                        sprites[144].draw(graphics, markX, markY, blinkOn ? 1 : 0, 0);
                    } else {
                        sprites[54].draw(graphics, markX, markY, blinkOn ? 1 : 0, 0);
                    }
                    if (hitTarget != -1 && entities[hitTarget][2] != hitTargetState) {
                        entities[projectile][2] = 0;
                    }
                }
                done = true;
            }
            if (!moved) {
                done = true;
            }
            if (steps >= maxSteps + extraSteps) {
                done = true;
            }
            // every fourth step leaves a dot of the trajectory preview
            if ((blink++ & 3) == 0 && !done) {
                boolean strong = entities[projectile][1] >= 8;
                boolean inRange = steps <= maxSteps;
                int dotX = (entities[projectile][4] >> 8) - cameraX;
                int dotY = (entities[projectile][5] >> 8) - cameraY;
                if (!inRange) {
                    graphics.setColor(-8355712);
                    graphics.fillRect(dotX, dotY - 1, 2, 1);
                    graphics.fillRect(dotX, dotY + 2, 2, 1);
                    graphics.fillRect(dotX - 1, dotY, 1, 2);
                    graphics.fillRect(dotX + 2, dotY, 1, 2);
                } else {
                    int dotColor = 65280;
                    if (strong) {
                        dotColor = 16711680;
                    }
                    graphics.setColor(0xFF000000 | dotColor);
                    graphics.fillRect(dotX - 1, dotY - 1, 4, 4);
                    graphics.setColor(-16777216);
                    graphics.fillRect(dotX - 1, dotY - 2, 4, 1);
                    graphics.fillRect(dotX - 1, dotY + 3, 4, 1);
                    graphics.fillRect(dotX - 2, dotY - 1, 1, 4);
                    graphics.fillRect(dotX + 3, dotY - 1, 1, 4);
                }
            }
        }
        entities[projectile][4] = savedX;
        entities[projectile][5] = savedY;
        entities[projectile][18] = savedVx;
        entities[projectile][19] = savedVy;
        entities[projectile][9] = savedFlags;
    }

    private static void setVelocityFromAngle(int source, int target, int angle) {
        int step = angle;

        if (angle == -1) {
            step = entities[source][6];
        }

        // interpolate speed and direction between table entries
        int index = step >> 3;
        int speed = speedTable[index] * (8 - (step & 7)) + speedTable[index + 1] * (step & 7) >> 2;
        int direction = angleTable[index] * (8 - (step & 7)) + angleTable[index + 1] * (step & 7) >> 3;

        entities[target][4] = entities[source][4];
        entities[target][5] = entities[source][5];
        entities[target][18] = (speed * lookupSin(direction)) >> 3;
        entities[target][19] = (speed * lookupSin(direction + 192)) >> 3;

        if ((entities[source][9] & 32) != 0) {
            entities[target][18] = -entities[target][18];
        }
    }

    private static boolean stepEntity(final int index) {
        if (updatePhysics(index, true)) {
            return false;
        }

        final int[] entity = entities[index];
        entity[4] += entity[18];

        // X is clamped to 0 through mapWidthFixed - 1 and bounces off either edge.
        if (entity[4] < 0) {
            entity[18] = -entity[18];
            entity[4] = 0;
        } else if (entity[4] >= mapWidthFixed) {
            entity[18] = -entity[18];
            entity[4] = mapWidthFixed - 1;
        }

        boolean collected = false;
        short tileInfo = getTileFlagsAt(entity[4], entity[5]);
        if (entity[0] == 1) {
            if ((tileInfo & 64) != 0) {
                if (entity[17] != 14) {
                    return true;
                }
            }
        }

        if ((entity[9] & 128) != 0) {
            collected = tryBreakGlass(entity[4], entity[5]);
            if (collected) {
                tileInfo = 0;
                if (entity[0] == 19) {
                    startBomb(index);
                    return false;
                } else if (entity[0] == 1) {
                    if (entity[17] == 19) {
                        hitResult = 5;
                        return false;
                    }
                }
            }
        }

        if ((tileInfo & 1) != 0) {
            adjustX(index, entity[18], 0);
            entity[18] = -entity[18];
            if (entity[18] < 0) {
                entity[9] |= 32;
            } else {
                entity[9] &= 0xFFFFFFDF;
            }
            if (entity[0] == 18) {
                return false;
            }

            if (entity[0] == 19) {
                startBomb(index);
                return false;
            }

            if (entity[0] == 1) {
                if (entity[17] == 18 || entity[17] == 19) {
                    hitResult = 5;
                    return false;
                }
            }

            if (entity[0] != 1) {
                if (entity[0] != 2) {
                    SpriteEffects.spawnEffectOffset(10, entity[4], entity[5], entity[18], entity[19]);
                }
            }
        }

        return true;
    }

    private static void linkEntities(int holder, int held) {
        entities[holder][16] = held;
        entities[holder][17] = entities[held][0];
        setState(holder, 4, 20);
        entities[held][16] = holder;
        setState(held, 8, 3);
        markGroupFlags(held, 8);
        if ((entities[held][9] & 512) != 0) {
            markGroupFlags(holder, 4);
        }
    }

    private static void killEntity(int index) {
        if (entities[index][2] == 8) {
            final int held = entities[index][16];
            entities[held][16] = -1;
            entities[held][17] = 0;
            setState(held, 0, 0);
            entities[index][16] = -1;
        }
        entities[index][2] = 30;
        entities[index][9] |= 1025;
    }

    private static int dropHeld(int index) {
        if (entities[index][17] == 0) {
            return -1;
        }
        int held = entities[index][16];
        if (held == -1) {
            return -1;
        }
        entities[held][16] = -1;
        if (entities[held][2] < 30) {
            if (entities[index][0] == 14 && entities[held][0] != 38 && entities[held][0] != 16 && entities[held][0] != 19) {
                setState(held, 6, 11);
                entities[index][16] = -1;
                entities[index][17] = 0;
                entities[held][16] = -1;
                entities[held][9] |= 8388608;
                entities[held][14] = index;
                setVelocityFromAngle(index, held, 32);
                markGroupFlags(held, 16384);
            } else {
                setState(held, 7, 6);
                entities[held][19] = 0;
                entities[held][18] = 0;
                markGroupFlags(held, 16);
            }
        }
        entities[index][16] = -1;
        entities[index][17] = 0;
        setState(index, 0, 23);
        return held;
    }

    private static boolean selectNextUnit() {
        int i = playerIndex;
        boolean scanning = true;
        if (++i >= 64) {
            scanning = false;
        }
        while (true) {
            if (!scanning) {
                i = 0;
                scanning = true;
            }
            if (scanning) {
                if (i == playerIndex) {
                    if (entities[playerIndex][2] >= 30) {
                        playerIndex = -1;
                        return false;
                    }
                    return true;
                }
                if (entities[i][0] == 10 && entities[i][2] < 30 && entities[i][2] != 15) {
                    focusTimer = 16;
                    focusUnit = i;
                    playerIndex = i;
                    playerFacing = 0;
                    markGroupFlags(playerIndex, 2);
                    return true;
                }
                i++;
                scanning = true;
                if (i >= 64) {
                    if (playerIndex == -1) {
                        return false;
                    }
                    scanning = false;
                }
            }
        }
    }

    private static void selectNearestUnit(int itemIdx) {
        int bestDist = 9999999;
        int best = -1;

        int itemX = entities[itemIdx][4];
        int itemY = entities[itemIdx][5];

        int zone = findRegionAt(itemIdx);
        entities[itemIdx][20] = zone;
        if (zone != -1) {
            for (int other = actorListHead; other != -1; other = entities[other][3]) {
                if (entities[other][0] == 10 && entities[other][2] == 0 && entities[other][20] == zone) {
                    int dx = entities[other][4] - itemX >> 8;
                    int dy = entities[other][5] - itemY >> 8;
                    int dist;
                    if ((dist = dx * dx + dy * dy) < bestDist) {
                        bestDist = dist;
                        best = other;
                        playerIndex = other;
                        playerFacing = 0;
                    }
                }
            }

            if (best != focusUnit & best != -1) {
                if (focusUnit != -1) {
                    focusTimer = 16;
                    delayTimer = 16;
                }

                focusUnit = best;
            }
        }
    }

    private static void scheduleTransition(int mode, boolean flash) {
        if (transitionTimer == 0) {
            pendingMode = mode;
            transitionTimer = 83;
            if ((eventFlags & 0x00800000) != 0) {
                return;
            }
            if (flash) {
                int other = actorListHead;
                while (other != -1) {
                    if (entities[other][0] == 10) {
                        setState(other, 13, 1);
                    }
                    other = entities[other][3];
                }
            }
            if (cursorPending) {
                cursorPending = false;
                GameEngine.keysChanged = 0;
                if (playerIndex != -1) {
                    focusOnEntity(playerIndex);
                }
            }
            GameEngine.playMusic(10, false);
        }
    }

    private static void renderWorld(Graphics graphics, int x, int y) {
	    int blockFrame = mapSolidFrames[blockType];
	    int ladderFrame = mapLadderFrames[ladderType];
	    drawTileMap(graphics, 0, 0, 0, 0, backBufferWidth, backBufferHeight, true, false);
	    graphics.setColor(0);
	    for (int i = -graphics.getClipWidth(); i < graphics.getClipHeight(); i += 2) {
		    graphics.drawLine(0, i, graphics.getClipWidth(), i + graphics.getClipWidth());
	    }

	    int w = sprites[62].maxWidth();
	    int h = sprites[62].maxHeight();
	    graphics.setClip(-x, -y, clipWidth, clipHeight);
	    for (int i = 0; i < clipHeight; i += h) {
		    for (int j = 0; j < clipWidth; j += w) {
			    sprites[62].draw(graphics, j - x, i - y, 0);
		    }
	    }

	    for (int j = 0; j < scrollHeight; j++) {
		    for (int i = 0; i < mapWidth; i++) {
			    int n = tileFlags[i][j];
			    int iconFrame = -1;
			    if ((n & 0x1000) == 0) {
				    if ((n & 64) != 0) {
					    iconFrame = 0;
				    } else if ((n & 0x800) != 0) {
					    iconFrame = 1;
				    } else if ((n & 32) != 0) {
					    iconFrame = 2;
				    } else if ((n & 1) != 0) {
					    iconFrame = blockFrame;
				    }
			    }

			    if (iconFrame >= 0) {
				    sprites[61].draw(graphics, (i << 3) - x, (j << 3) - y, iconFrame, 0);
			    }
			    if ((n & 16) != 0) {
				    sprites[61].draw(graphics, (i << 3) - x, (j << 3) - y, ladderFrame, 0);
			    }
		    }
	    }

	    // each of the 24 layers holds a linked list of entities (next index in slot 12)
	    for (int i = 0; i < 24; i++) {
		    for (int j = layerHeads[i]; j != -1; j = entities[j][12]) {
			    int type = entities[j][0];
			    int metaColumn = GameScreen.metaTable[type][4];
			    if (metaColumn != 0) {
				    int cx = entities[j][4] << 3 >> 12;
				    int cy = entities[j][5] << 3 >> 12;
				    if (entities[j][5] > scrollHeight << 12) {
					    continue;
				    }

				    if (j == playerIndex) {
					    cy -= dirtyFlag >> 1 & 1;
				    }

				    if (((type < 3 || type > 9) && type != 27 || entities[j][8] != 0 || (dirtyFlag & 2) == 0) && (type != 26 || entities[j][2] == 0)) {
					    if (type == 30) {
						    graphics.setColor(630494);
						    graphics.fillRect(-x, cy - y, clipWidth, clipHeight - cy);
					    } else if (type == 31) {
						    graphics.setColor(15947312);
						    graphics.fillRect(-x, -y, cx, clipHeight);
					    } else {
						    if (type > 7) {
							    type++;
						    }
						    if (type > 8) {
							    type++;
						    }
						    type--;
						    if (entities[j][0] == 26 && entities[j][1] == 1)
						    {
							    type = 33;
						    }
						    if (entities[j][0] == 25 && entities[j][1] == 1)
						    {
							    type = 31;
						    }
						    sprites[187].draw(graphics, cx - x, cy - y, type, Graphics.BOTTOM | Graphics.HCENTER);
					    }
				    }
			    }
		    }
	    }
	    graphics.setClip(0, 0, backBufferWidth, backBufferHeight);
	    graphics.setColor(255, 255, 255);
	    graphics.fillRect(-x - 1, -y - 1, clipWidth + 1, 1);
	    graphics.fillRect(-x - 1, -y - 1, 1, clipHeight + 1);
	    graphics.fillRect(-x - 1, -y + clipHeight, clipWidth + 1, 1);
	    graphics.fillRect(-x + clipWidth, -y - 1, 1, clipHeight + 2);
	    graphics.setColor(138, 138, 138);
	    graphics.fillRect(-x - 2, -y - 2, clipWidth + 3, 1);
	    graphics.fillRect(-x - 2, -y - 2, 1, clipHeight + 3);
	    graphics.fillRect(-x - 2, -y + clipHeight + 1, clipWidth + 3, 1);
	    graphics.fillRect(-x + clipWidth + 1, -y - 1, 1, clipHeight + 3);
	    dirtyFlag = 0;
    }

    private static void drawClock() {
	    if (clockActive > 0) {
		    for (int i = 0; i <= clockLimit; i++) {
			    int markerX = screenCenterX - clockOffsetX + i * clockSpacing + (clockSpacing >> 1);
			    int frame = 0;
			    if (i >= clockLimit - clockElapsed) {
				    frame = 1;
			    }
			    sprites[90].draw(graphics, markerX, clockY, frame, 0);
		    }

		    // The side icons sit one and a half spacings beyond clockOffsetX, on opposite sides of
		    // screenCenterX.
		    int iconOffset = clockOffsetX + (clockSpacing * 3 >> 1);
		    if (sprites[89] != null) {
			    sprites[89].draw(graphics, screenCenterX - iconOffset, clockY, 0, 0);
		    }

		    int alertFrame = animPhase >> 2 & 3;
		    if (darwinsLost > 0) {
			    sprites[91].draw(graphics, screenCenterX + iconOffset, clockY, alertFrame, 0);
		    }

		    int bob = -(animPhase >> 1 & 1);
		    // The pointer sits centred over slot clockLimit - clockOffset, and bob lifts it one
		    // pixel on alternate phases.
		    int pointerX = screenCenterX - clockOffsetX + clockSpacing * (clockLimit - clockOffset) + (clockSpacing >> 1);
		    sprites[88].draw(graphics, pointerX, clockY - (clockHeight >> 1) + bob, 0, 0);
		    if (clockLabel != null) {
			    MenuScreen.setFontColor(graphics, menuFont, 16776960);
			    String label;
			    if ("Now".equals(clockText)) {
				    label = "现在";
			    } else {
				    int index = clockText.indexOf("Second");
				    String seconds = clockText.substring(0, index);
				    label = seconds + " 秒";
			    }
			    // The label is centred above the pointer.
			    graphics.drawString(label, pointerX, clockY - clockHeight - lineSpacing, Graphics.TOP | Graphics.HCENTER);
		    }
	    }

	    if (helpPage > 0 && GameEngine.phase != 10) {
		    MenuScreen.paintMessage();
	    }
    }

    private static int getChosenIndex() {
	    return levelIndex;
    }

    // The spawn that follows takes this tag as its group, so the group's flags start again from none.
    private static void clearGroupFlags(short tag) {
	    groupFlags[tag][0] = 0;
	    groupFlags[tag][1] = 0;
    }


    private static void runScript() {
	    int operand = 0;
	    short group = 0;
	    short mask = 0;
	    short column = 0;
	    if (delayTicks > 0 && --delayTicks == 0) {
		    pendingFlags |= 2;
	    }

	    if (timeoutTicks > 0 && --timeoutTicks == 0) {
		    markGroupFlags(playerIndex, -32768);
	    }

	    if (scriptWait == 256 && (GameEngine.keysChanged & 16) != 0) {
		    scriptWait = 0;
	    }

	    // Command 113 clears waitGroupFlags first, so this wait ends only once every one of those bits
	    // is set again.
	    if (scriptWait == 128 && (groupFlags[waitGroup][waitGroupFlagSet] & waitGroupFlags) == waitGroupFlags) {
		    scriptWait = 0;
	    }

	    if ((pendingFlags & scriptWait) != 0) {
		    scriptWait = 0;
	    }

	    int i = queueHead;
	    for (int k = 0; k < 16; k++) {
		    if (callQueue[i] == -1) {
			    i = i + 1 & 0xF;
		    } else {
			    if (callQueueFlags[i] == 1) {
				    savedWaitStack [stackDepth] = scriptWait;
				    scriptWait = 0;
				    returnPcStack[stackDepth] = scriptPc;
				    stackDepth++;
				    scriptPc = callQueue[i];
			    } else {
				    scriptWait = 0;
				    scriptPc = callQueue[i];
			    }

			    callQueue[i] = -1;
			    break;
		    }
	    }

	    // Commands run until the script ends or one of them sets a non-zero wait in scriptWait.
	    while (scriptPc < scriptEnd && scriptWait == 0) {
		    short command;
		    // commands below 39 spawn an object of that type
		    if ((command = script[scriptPc++]) < 39) {
			    short x = script[scriptPc++];
			    short y = script[scriptPc++];
			    if (x == -2) {
				    x = (short) (lastTriggerX >> 8);
				    y = (short) (lastTriggerY >> 8);
			    }

			    short actor = script[scriptPc++];
			    if (actor != 0) {
				    clearGroupFlags(actor);
			    }

			    previousObject = lastSpawned;
			    lastSpawned = spawnActor(command, x << 8, y << 8);
			    entities[lastSpawned][13] = actor;
			    if ((entities[lastSpawned][9] & 512) != 0) {
				    darwinsLeft++;
			    }
		    } else {
			    int n;
			    short value;
			    switch (command) {
			    case 100:
				    scriptWait = 1;
				    break;
			    case 101:
				    scriptPc = script[scriptPc];
				    savedWaitStack[stackDepth] = 0;
				    break;
			    case 102:
				    value = script[scriptPc++];
				    returnPcStack[stackDepth] = scriptPc;
				    savedWaitStack[stackDepth] = 0;
				    stackDepth++;
				    scriptPc = value;
				    break;
			    case 103:
				    stackDepth--;
				    scriptPc = returnPcStack[stackDepth];
				    scriptWait = savedWaitStack[stackDepth];
				    break;
			    case 104:
				    loopCountStack[stackDepth] = script[scriptPc++];
				    returnPcStack[stackDepth] = scriptPc;
				    stackDepth++;
				    break;
			    case 105:
				    stackDepth--;
				    if (--loopCountStack[stackDepth] > 0) {
					    scriptPc = returnPcStack[stackDepth];
					    stackDepth++;
				    }
				    break;
			    case 106:
				    delayTicks = script[scriptPc++];
				    scriptWait = 2;
				    break;
			    case 107:
				    scriptWait = 256;
				    break;
			    case 108:
				    timeoutTicks = script[scriptPc++];
				    break;
			    case 109:
				    // operand is ignored
				    scriptPc++;
				    break;
			    case 110:
				    currentTrigger = script[scriptPc++];
				    triggers[currentTrigger][1] = script[scriptPc++];
				    triggers[currentTrigger][2] = script[scriptPc++];
				    triggers[currentTrigger][0] = 0;
				    break;
			    case 111:
				    currentTrigger = script[scriptPc++];
				    triggers[currentTrigger][0] = 0;
				    break;
			    case 112:
				    n = triggers[currentTrigger][0]++ * 3;
				    group = script[scriptPc++];
				    mask = script[scriptPc++];
				    column = script[scriptPc++];
				    triggers[currentTrigger][n + 3] = group;
				    triggers[currentTrigger][n + 4] = mask;
				    triggers[currentTrigger][n + 5] = column;
				    groupFlags[group][column] = (short) (groupFlags[group][column] & ~mask);
				    break;
			    case 113:
				    waitGroup = script[scriptPc++];
				    waitGroupFlags = script[scriptPc++];
				    waitGroupFlagSet = script[scriptPc++];
				    groupFlags[waitGroup][waitGroupFlagSet] = (short) (groupFlags[waitGroup][waitGroupFlagSet] & ~waitGroupFlags);
				    scriptWait = 128;
				    break;
			    case 114:
				    scriptWait = script[scriptPc++];
				    pendingFlags = (short) (pendingFlags & ~scriptWait);
				    break;
			    case 115:
				    entities[lastSpawned][1] = script[scriptPc++];
				    break;
			    case 116:
				    short state = script[scriptPc++];
				    if ((entities[lastSpawned][9] & 1073741824) == 0) {
					    entities[lastSpawned][2] = state;
				    }
				    break;
			    case 117:
				    int tag = script[scriptPc++];
				    state = script[scriptPc++];

				    for (int l = 0; l < 64; l++) {
					    if (entities[l][13] == tag && (entities[l][9] & 1073741824) == 0) {
						    entities[l][2] = state;
						    if (state == 15) {
							    if (l == playerIndex) {
								    selectNextUnit();
							    }
						    }
					    }
				    }
				    break;
			    case 118:
				    int flagNum = script[scriptPc++];
				    int flagValue = script[scriptPc++];
				    if ((entities[lastSpawned][9] & 1073741824) == 0) {
					    if (flagNum != -1) {
						    entities[lastSpawned][6] = flagNum;
					    }

					    if (flagValue != -1) {
						    entities[lastSpawned][7] = flagValue;
					    }
				    }
				    break;
			    case 119:
				    tag = script[scriptPc++];
				    int newFlagNum = script[scriptPc++];
				    int newFlagValue = script[scriptPc++];

				    for (int c = 0; c < 64; c++) {
					    if (entities[c][13] == tag) {
						    if ((entities[c][9] & 1073741824) == 0) {
							    if (newFlagNum != -1) {
								    entities[c][6] = newFlagNum;
							    }
							    if (newFlagValue != -1) {
								    entities[c][7] = newFlagValue;
							    }
						    }
					    }
				    }
				    break;
			    case 120:
				    n = script[scriptPc++];
				    entities[lastSpawned][9] |= n;
				    break;
			    case 121:
				    tag = script[scriptPc++];
				    n = script[scriptPc++];
				    for (int c = 0; c < 64; c++) {
					    if (entities[c][13] == tag) {
						    entities[c][9] |= n;
					    }
				    }
				    break;
			    case 122:
				    int flags = script[scriptPc++];
				    entities[lastSpawned][9] &= ~flags;
				    break;
			    case 123:
				    tag = script[scriptPc++];
				    n = script[scriptPc++];
				    for (int c = 0; c < 64; c++) {
					    if (entities[c][13] == tag) {
						    entities[c][9] &= ~n;
					    }
				    }
				    break;
			    case 124:
				    entities[lastSpawned][4] = script[scriptPc++] << 8;
				    entities[lastSpawned][5] = script[scriptPc++] << 8;
				    break;
			    case 125:
			    case 127:
			    case 160:
			    case 178:
			    case 179:
			    case 180:
			    case 181:
			    case 182:
			    case 183:
				    break;
			    case 126:
				    scriptPc++;
				    scriptPc++;
				    break;
			    case 128:
				    scriptPc++;
				    scriptPc++;
				    break;
			    case 129:
				    operand = script[scriptPc++];

				    for (int o = actorListHead; o != -1; o = entities[o][3]) {
					    if (entities[o][13] == operand) {
						    previousObject = lastSpawned;
						    lastSpawned = (short) o;
						    lastTriggerX = entities[o][4];
						    lastTriggerY = entities[o][5];
						    break;
					    }
				    }
				    break;
			    case 130:
				    operand = script[scriptPc++];
				    int object = -1;
				    for (int o = actorListHead; o != -1; o = entities[o][3]) {
					    if (entities[o][13] == operand) {
						    object = o;
						    break;
					    }
				    }

				    if (object == -1) {
					    for (int o = enemyListHead; o != -1; o = entities[o][3]) {
						    if (entities[o][13] == operand) {
							    object = o;
							    break;
						    }
					    }
				    }

				    if (object != -1) {
					    if ((entities[object][9] & 1) == 0) {
						    entities[object][9] |= 1;
						    unlinkSprite(object);
					    }

					    releaseFlaggedEnemies();
				    }
				    break;
			    case 131:
				    operand = script[scriptPc++];

				    for (int o = 0; o < 64; o++) {
					    if (entities[o][13] == operand && (entities[o][9] & 1) == 0) {
						    entities[o][9] |= 1;
						    unlinkSprite(o);
					    }
				    }

				    releaseFlaggedEnemies();
				    break;
			    case 134:
				    n = script[scriptPc++];
				    flagBits = (short) (flagBits | n);
				    break;
			    case 135:
				    flags = script[scriptPc++];
				    flagBits = (short) (flagBits & ~flags);
				    break;
			    case 136:
				    scheduleTransition(3, true);
				    scriptWait = 1;
				    break;
			    case 137:
				    scriptWait = 1;
				    scheduleTransition(1, false);
				    break;
			    case 138:
				    gameMode = script[scriptPc++];
				    break;
			    case 139:
				    scriptPc++;
				    break;
			    case 140:
				    scriptPc += 2;
				    break;
			    case 141:
				    shakeTimer = script[scriptPc++];
				    break;
			    case 144:
			    case 146:
				    waitingMessageId = script[scriptPc++];
				    if (command == 144) {
					    showWaitingMessage(4);
				    } else {
					    showWaitingMessage(1);
				    }
				    break;
			    case 145:
			    case 147:
				    int menuId = script[scriptPc++];
				    shownMessageId = (short) menuId;
				    MenuScreen.showMessage(menuId, getCameraZone());
				    break;
			    case 148:
				    int srcX = script[scriptPc++];
				    int srcY = script[scriptPc++];
				    int w = script[scriptPc++];
				    int h = script[scriptPc++];
				    int dstX = script[scriptPc++];
				    int dstY = script[scriptPc++];

				    for (short v = 0; v < h; v++) {
					    for (short u = 0; u < w; u++) {
						    int cellX = dstX + u;
						    int cellY = dstY + v;
						    tileTypes[cellY][cellX] = tileTypes[srcY + v][srcX + u];
						    blockTiles[cellY][cellX] = blockTiles[srcY + v][srcX + u];
						    tileFlags[cellX][cellY] = tileFlags[srcX + u][srcY + v];
						    tileOwners[cellX][cellY] = -1;
					    }
				    }

				    groundRuns = null;
				    entities[projectile][6] = 99999;
				    break;
			    case 151:
				    operand = script[scriptPc++];
				    scriptPc++;
				    scriptPc++;
				    int found = -1;

				    for (int o = actorListHead; o != -1; o = entities[o][3]) {
					    if (entities[o][13] == operand) {
						    found = o;
						    break;
					    }
				    }

				    if (found == -1) {
					    for (int o = enemyListHead; o != -1; o = entities[o][3]) {
						    if (entities[o][13] == operand) {
							    found = o;
							    break;
						    }
					    }
				    }
				    break;
			    case 155:
				    int regionId = script[scriptPc++];
				    regionBounds[regionId][0] = script[scriptPc++];
				    regionBounds[regionId][1] = script[scriptPc++];
				    regionBounds[regionId][2] = (short) (regionBounds[regionId][0] + script[scriptPc++]);
				    regionBounds[regionId][3] = (short) (regionBounds[regionId][1] + script[scriptPc++]);
				    break;
			    case 156:
				    regionId = script[scriptPc++];
				    regionBounds[regionId][0] = -1;
				    break;
			    case 157:
				    for (int o = actorListHead; o != -1; o = entities[o][3]) {
					    entities[o][20] = findRegionAt(o);
				    }
				    break;
			    case 158:
				    GameEngine.playEffect(script[scriptPc++]);
				    break;
			    case 159:
				    n = script[scriptPc++];
				    entities[lastSpawned][17] = n;
				    break;
			    case 161:
				    // operands are ignored
				    scriptPc += 4;
				    break;
			    case 162:
				    // operands are ignored
				    scriptPc += 7;
				    break;
			    case 163:
				    operand = script[scriptPc++];

				    for (int o = actorListHead; o != -1; o = entities[o][3]) {
					    if (entities[o][0] == operand) {
						    entities[o][9] |= 1;
					    }
				    }
				    break;
			    case 164:
				    checkTriggers();
				    break;
			    case 165:
				    entities[lastSpawned][14] = previousObject;
				    entities[previousObject][14] = lastSpawned;
				    break;
			    case 166:
				    operand = script[scriptPc++];
				    startScript(lastSpawned, operand);
				    break;
			    case 167:
				    operand = script[scriptPc++];
				    GameScreen.requestLinked(operand);
				    break;
			    case 168:
				    operand = script[scriptPc++];
				    if (!GameEngine.soundFlag) {
					    clockLimit = operand;

					    while (rollbackStack.size() > clockLimit) {
						    rollbackStack.removeAt(0);
						    clockElapsed--;
					    }
				    }
				    break;
			    case 169:
				    operand = script[scriptPc++];
				    entities[lastSpawned][30] = operand;
				    break;
			    case 170:
				    goldLimit   = script[scriptPc++];
				    silverLimit = script[scriptPc++];
				    bronzeLimit  = script[scriptPc++];
				    break;
			    case 171:
				    darwinsLeft = script[scriptPc++];
				    break;
			    case 172:
				    operand = script[scriptPc++];
				    attachRandomAnimation(operand);
				    break;

			    case 173:
				    operand = script[scriptPc++];
				    statusText = timeToBytes(timerSeconds = operand);
				    break;
			    case 174:
				    operand = script[scriptPc++];
				    scrollHeight = operand / 16;
				    computeViewBounds();
				    break;
			    case 175:
				    aimRangeLimit = script[scriptPc++];
				    extraSteps = script[scriptPc++];
				    break;
			    case 176:
				    lostIconShown = false;
				    break;
			    case 177:
				    lostIconShown = true;
				    darwinsLost = 0;
				    break;
			    case 184:
				    operand = script[scriptPc++];
				    int val = script[scriptPc++];
				    variableValues[operand] = (short) val;
				    break;
			    case 185:
				    operand = script[scriptPc++];
				    val = script[scriptPc++];
				    variableValues[operand] += val;
				    break;
			    case 186:
				    operand = script[scriptPc++];
				    val = script[scriptPc++];
				    variableValues[operand] -= val;
				    break;
			    case 187:
				    n = triggers[currentTrigger][0]++ * 3;
				    group = script[scriptPc++];
				    mask = script[scriptPc++];
				    column = script[scriptPc++];
				    triggers[currentTrigger][n + 3] = group;
				    triggers[currentTrigger][n + 4] = mask;
				    triggers[currentTrigger][n + 5] = column;
				    break;
			    case 188:
				    shownMessageId = script[scriptPc++];
				    scriptPc += 2;
				    MenuScreen.showMessage(shownMessageId, getCameraZone());
				    break;
			    case 189:
			    case 190:
				    waitingMessageId = script[scriptPc++];
				    scriptPc += 2;
				    if (command == 189) {
					    showWaitingMessage(1);
				    } else {
					    showWaitingMessage(4);
				    }
				    break;
			    default:
				    flagBits = (short) (flagBits | -32768);
			    }
		    }
	    }

	    pendingFlags = 0;
    }

	/** shows the waiting message waitingMessageId and waits for script bit 8 */
	private static void showWaitingMessage(int reason) {
		frameTime = GameServices.getTimeMillis();
		previousGameMode = gameMode;
		// The mode before the message is kept in previousGameMode, to return to when it closes.
		gameMode = 2;
		scriptWait = 8;
		GameEngine.stopAllSound();
		MenuScreen.showMessage(waitingMessageId, reason | 8 | 0x10);
	}

	private static void unlinkSprite(int index) {
		int x = entities[index][4];
		int y = entities[index][5] - 4096;
		SpriteEffects.addJitteredSprite(x + 1024, y + 1024);
		SpriteEffects.addJitteredSprite(x + 1024, y - 1024);
		SpriteEffects.addJitteredSprite(x - 1024, y + 1024);
		SpriteEffects.addJitteredSprite(x - 1024, y - 1024);

		// References to index in field 14 are cleared, but only for objects in the primary list.
		for (int i = actorListHead; i != -1; i = entities[i][3]) {
			if (entities[i][14] == index) entities[i][14] = -1;
		}
	}

	/** sets flags on an object and on its group; marks the group complete when every member has them */
	private static void markGroupFlags(int index, int flags) {
		int group = entities[index][13];
		int allSet = 1;
		if (group == 0) return;
		entities[index][15] |= flags;
		groupFlags[group][0] |= flags;
		lastTriggerX = entities[index][4];
		lastTriggerY = entities[index][5];
		int a;
		for (a = actorListHead; a != -1; a = entities[a][3]) {
			if (entities[a][13] == group && (entities[a][15] & flags) == 0) {
				allSet = 0;
				break;
			}
		}

		if (allSet != 0) {
			for (a = enemyListHead; a != -1; a = entities[a][3]) {
				if (entities[a][13] == group && (entities[a][15] & flags) == 0) {
					allSet = 0;
					break;
				}
			}
		}

		if (allSet != 0) {
			for (a = deadLinked; a != -1; a = entities[a][3]) {
				if (entities[a][13] == group && (entities[a][15] & flags) == 0) {
					allSet = 0;
					break;
				}
			}
		}

		if (allSet != 0) groupFlags[group][1] |= flags;
		checkTriggers();
	}

	private static int getCameraZone() {
		if (playerIndex != -1) {
			if ((entities[playerIndex][5] >> 8) - cameraY < screenCenterY) {
				return 4;
			} else return 1;
		}
		return 2;
	}

	/** fires every trigger whose conditions are met and queues its event */
	private static void checkTriggers() {
		for (int p = 0; p < 9; p++) {
			if (triggers[p][0] != 0) {
				boolean met = true;
				int offset = 0;

				for (int cond = 0; cond < triggers[p][0]; ++cond) {
					short mask = triggers[p][offset + 4];
					if (triggers[p][offset + 5] == 1) {
						if ((groupFlags[triggers[p][offset + 3]][1] & mask) != mask) met = false;
					} else if (triggers[p][offset + 5] == 0 && (groupFlags[triggers[p][offset + 3]][0] & mask) != mask) {
						met = false;
					}
					offset += 3;
				}

				if (met) {
					short target = triggers[p][2];
					short type = triggers[p][1];
					callQueue[queueHead] = target;
					callQueueFlags[queueHead] = type;
					queueHead = queueHead + 1 & 15;
					if (triggers[p][1] == 1) {
						// repeatable trigger: clear its conditions so it can fire again
						int clearOffset = 0;
						for (int cond = 0; cond < triggers[p][0]; ++cond) {
							groupFlags[triggers[p][clearOffset + 3]][triggers[p][clearOffset + 5]] &= ~triggers[p][clearOffset + 4];
							clearOffset += 3;
						}
						continue;
					}
					triggers[p][0] = 0;
				}
			}
		}

	}

	/** sine of an angle in 256ths of a turn, built from a quarter-wave table */
	private static int lookupSin(int a) {
		int angle;
		if ((angle = a & 255) < 64) {
			return GameScreen.quarterSine[angle];
		} else if (angle < 128) {
			return GameScreen.quarterSine[127 - angle];
		} else {
			return angle < 192 ? -GameScreen.quarterSine[angle - 128] : -GameScreen.quarterSine[255 - angle];
		}
	}

	/** moves value toward target by 768 without passing it; the third argument is not used */
	private static int wrapAngle(int value, int target, int step) {
		if (value > target && (value -= 768) < target) value = target;
		if (value < target) {
			value += 768;
			if (value > target) value = target;
		}
		return value;
	}

	private static int clamp(int value, int lo, int hi) {
		if (value < lo) return lo;
		else if (value > hi) return hi;
		return value;
	}

	/** saves the current state, keeping at most five earlier ones */
	private static void pushRollback() {
		if ((flagBits & 2048) != 0 && !GameEngine.soundFlag) {
			return;
		}
		while (rollbackStack.size() >= 5) {
			rollbackStack.removeAt(0);
			--clockElapsed;
		}

		byte[] state;
		if ((state = serializeState()) != null) {
			rollbackStack.addByteArray(state);
			++clockElapsed;
		}

	}

	private static void popRollback(int count) {
		for (int i = 0; i < count; ++i) {
			--clockElapsed;
			rollbackStack.removeAt(clockElapsed);
		}

	}

	private static byte[] serializeState() {
		byte[] result = null;

		try {
			result = new byte[1984 + (blockGroupCount << 1) + 9 << 2];
			int i = 0;
			result[i++] = (byte) (darwinsLeft >> 8);
			result[i++] = (byte) (darwinsLeft);
			result[i++] = (byte) (darwinsLost >> 8);
			result[i++] = (byte) (darwinsLost);
			result[i++] = (byte) (flagBits >> 8);
			result[i++] = (byte) (flagBits);
			result[i++] = (byte) (elapsedSeconds >>> 24);
			result[i++] = (byte) (elapsedSeconds >> 16);
			result[i++] = (byte) (elapsedSeconds >> 8);
			result[i++] = (byte) (elapsedSeconds);
			result[i++] = (byte) (playerIndex >>> 24);
			result[i++] = (byte) (playerIndex >> 16);
			result[i++] = (byte) (playerIndex >> 8);
			result[i++] = (byte) (playerIndex);
			result[i++] = (byte) (actorListHead >>> 24);
			result[i++] = (byte) (actorListHead >> 16);
			result[i++] = (byte) (actorListHead >> 8);
			result[i++] = (byte) (actorListHead);
			result[i++] = (byte) (enemyListHead >>> 24);
			result[i++] = (byte) (enemyListHead >> 16);
			result[i++] = (byte) (enemyListHead >> 8);
			result[i++] = (byte) (enemyListHead);
			result[i++] = (byte) (freeList >>> 24);
			result[i++] = (byte) (freeList >> 16);
			result[i++] = (byte) (freeList >> 8);
			result[i++] = (byte) (freeList);
			result[i++] = (byte) (deadLinked >>> 24);
			result[i++] = (byte) (deadLinked >> 16);
			result[i++] = (byte) (deadLinked >> 8);
			result[i++] = (byte) (deadLinked);

			for (int j = 0; j < 64; ++j) {
				for (int k = 0; k < 31; ++k) {
					int value;
					result[i++] = (byte) ((value = entities[j][k]) >>> 24);
					result[i++] = (byte) (value >> 16);
					result[i++] = (byte) (value >> 8);
					result[i++] = (byte) (value);
				}
			}

			for (int j = 0; j < blockGroupCount; ++j) {
				int value;
				result[i++] = (byte) ((value = blockGroups[j][0]) >>> 24);
				result[i++] = (byte) (value >> 16);
				result[i++] = (byte) (value >> 8);
				result[i++] = (byte) (value);
				result[i++] = (byte) ((value = blockGroups[j][6]) >>> 24);
				result[i++] = (byte) (value >> 16);
				result[i++] = (byte) (value >> 8);
				result[i++] = (byte) (value);
			}

			GameEngine.logPair("saved rollback: ", Integer.toString(result.length));
		} catch (Exception e) {
			;
		}

		return result;
	}

	private static void restoreState(byte[] data) {
		try {
			ByteArrayInputStream stream = new ByteArrayInputStream(data);
			DataInputStream input = new DataInputStream(stream);
			darwinsLeft = input.readShort();
			darwinsLost = input.readShort();
			flagBits = input.readShort();
			elapsedSeconds = input.readInt();
			playerIndex = input.readInt();
			actorListHead = input.readInt();
			enemyListHead = input.readInt();
			freeList = input.readInt();
			deadLinked = input.readInt();

			for (int obj = 0; obj < 64; ++obj) {
				for (int field = 0; field < 31; ++field) {
					entities[obj][field] = input.readInt();
				}

				int type;
				if ((type = entities[obj][0]) == 26 || type == 7 || type == 8 || type == 9) {
					if (entities[obj][2] != 10 && entities[obj][2] != 32 && entities[obj][2] != 30) {
						stampTileFlags(obj, 4097);
					} else {
						stampTileFlags(obj, 0);
					}
				}
			}

			for (int group = 0; group < blockGroupCount; ++group) {
				int oldState = blockGroups[group][0];
				blockGroups[group][0] = input.readInt();
				if (blockGroups[group][0] != oldState) {
					if ((blockGroups[group][0] & 1) == 0) {
						setTileOccupancy(group, true);
					} else {
						setTileOccupancy(group, false);
					}
				}

				blockGroups[group][6] = input.readInt();
			}

			stream.close();
		} catch (Exception e) {
			;
		}

		focusUnit = playerIndex;
		focusTimer = 16;
	}

	static void loadLevel() {
		int mapIndex = getChosenIndex();

		currentText = "/m.dat";
		loadDataFile("/m.dat", mapIndex);
		blockType = readByte(0);
		floorType = readByte(0);
		ladderType = readByte(0);
		backgroundType = readByte(0);
		backgroundType = LevelSelect.currentMap - 1;
		if ((eventFlags & 131072) != 0) {
			backgroundType = 6;
		} else if ((eventFlags & 262144) != 0 && LevelSelect.currentMap < 6) {
			backgroundType = 7;
		}

		if (Config.levelOverrides[levelIndex << 2] != -1) {
			blockType = Config.levelOverrides[levelIndex << 2];
		}

		if (Config.levelOverrides[(levelIndex << 2) + 1] != -1) {
			floorType = Config.levelOverrides[(levelIndex << 2) + 1];
		}

		if (Config.levelOverrides[(levelIndex << 2) + 2] != -1) {
			ladderType = Config.levelOverrides[(levelIndex << 2) + 2];
		}

		if (Config.levelOverrides[(levelIndex << 2) + 3] != -1) {
			backgroundType = Config.levelOverrides[(levelIndex << 2) + 3];
		}

		GameEngine.logPairLong("loading level : ", levelIndex);
		GameEngine.logPairLong("loading block type: ", blockType);
		GameEngine.logPairLong("loading floor type: ", floorType);
		GameEngine.logPairLong("loading ladder type: ", ladderType);
		GameEngine.logPairLong("loading background type: ", backgroundType);
		GameScreen.setSpriteState(11, 15 + blockType);
		GameScreen.setSpriteState(12, 21 + floorType);
		GameScreen.setSpriteState(13, 27 + ladderType);
		GameScreen.setSpriteState(9, 6 + backgroundType);
		mapWidth = readByte(0);
		scrollHeight = mapHeight = readByte(0);
		tileTypes = new byte[mapHeight][mapWidth];
		blockTiles = new byte[mapHeight][mapWidth];
		tileOwners = new byte[mapWidth][mapHeight];
		tileFlags = new short[mapWidth][mapHeight];
		computeViewBounds();

		int i;
		int j;
		for (i = 0; i < mapHeight; ++i) {
			for (j = 0; j < mapWidth; ++j) {
				tileTypes[i][j] = (byte) readByte(0);
			}
		}

		for (i = 0; i < mapHeight; ++i) {
			for (j = 0; j < mapWidth; ++j) {
				blockTiles[i][j] = (byte) readByte(0);
			}
		}

		closeDataFile();
		currentText = "/tiledata.dat";
		loadDataFile("/tiledata.dat", 0);

		for (i = 0; i < 208; ++i) {
			tileTypeFlags[i] = swapBytes((short) readRunShort(0));
		}

		closeDataFile();
		tileTypeFlags[31] = 1;

		// GENERATE TILE FLAGS

		for (i = 0; i < mapHeight; ++i) {
			for (j = 0; j < mapWidth; ++j) {
				short baseFlags = tileTypeFlags[tileTypes[i][j] & 127];
				short blockFlags = tileTypeFlags[blockTiles[i][j] & 127];
				int combined = (baseFlags | blockFlags) & 16383;
				if ((baseFlags & 0x8000) != 0) {
					combined |= 16384;
				}

				if ((blockFlags & 0x8000) != 0) {
					combined |= 0x8000;
				}

				tileFlags[j][i] = (short) combined;
			}
		}

		// COMPLEX TILES

		for (i = 0; i < mapHeight; ++i) {
			for (j = 0; j < mapWidth; ++j) {
				tileOwners[j][i] = -1;
			}
		}

		blockGroupCount = 0;

		for (i = 0; i < mapHeight; ++i) {
			for (j = 0; j < mapWidth; ++j) {
				int kind = tileFlags[j][i] & 2144;
				if (tileOwners[j][i] == -1 && kind != 0) {
					blockGroups[blockGroupCount][0] = kind | 1;
					if ((kind & 32) != 0) {
						GameScreen.markRequested(46);
						GameScreen.markRequested(47);
					} else if ((kind & 64) != 0) {
						GameScreen.markRequested(43);
						GameScreen.markRequested(44);
					} else {
						GameScreen.markRequested(45);
					}

					blockGroups[blockGroupCount][1] = j;
					blockGroups[blockGroupCount][2] = i;

					int width;
					for (width = 0; j + width < mapWidth && (tileFlags[j + width][i] & kind) != 0; ++width) {
						tileOwners[j + width][i] = (byte) blockGroupCount;
					}

					blockGroups[blockGroupCount][3] = width;

					int height;
					for (height = 0; i + height < mapHeight && (tileFlags[j][i + height] & kind) != 0; ++height) {
						for (int dx = 0; dx < width; ++dx) {
							tileOwners[j + dx][i + height] = (byte) blockGroupCount;
						}
					}

					blockGroups[blockGroupCount][4] = height;
					blockGroups[blockGroupCount][5] = 0;
					blockGroups[blockGroupCount][6] = 0;
					if (i > 0) {
						boolean hasTop = false;

						int dx;
						for (dx = 0; dx < width; ++dx) {
							if ((tileFlags[j + dx][i - 1] & 8) != 0) {
								hasTop = true;
							}
						}

						// the row above belongs to the group as well
						if (hasTop) {
							for (dx = 0; dx < width; ++dx) {
								tileOwners[j + dx][i - 1] = (byte) blockGroupCount;
							}

							blockGroups[blockGroupCount][0] |= 8;
							--blockGroups[blockGroupCount][2];
							++blockGroups[blockGroupCount][4];
						}
					}

					++blockGroupCount;
				}
			}
		}

		// BUILD THE DEBUG MAP (it is not printed)

		for (i = 0; i < mapHeight; ++i) {
			String header = ":";
			String line = ":";

			for (j = 0; j < mapWidth; ++j) {
				if (tileOwners[j][i] == -1) {
					line = line + ".";
				} else {
					line = line + "X";
				}
			}
		}

		// LOAD BACKGROUND

		if (backgroundType != -1) {
			currentText = "/backs.dat";
			loadDataFile("/backs.dat", backgroundType);
			backgroundWidth = readByte(0);
			backgroundHeight = readByte(0);
			backgroundScroll = 0;
			GameEngine.logPairLong("loadbgdmap = ", backgroundType);
			GameEngine.logPairLong("bgd_x_size = ", backgroundWidth);
			GameEngine.logPairLong("bgd_y_size = ", backgroundHeight);

			for (i = 0; i < backgroundHeight; ++i) {
				for (j = 0; j < backgroundWidth; ++j) {
					backgroundMap[j][i] = (byte) readByte(0);
				}
			}

			closeDataFile();
		}

		if (backBuffer == null && tileStrip == null) {
			buildBackground();
		}

	}

	private static void computeViewBounds() {
		mapWidthFixed = mapWidth << 12;
		mapHeightFixed = mapHeight << 12;
		mapPixelWidth = mapWidth << 4;
		mapPixelHeight = scrollHeight << 4;
		int marginX;
		if ((marginX = (mapPixelWidth - screenWidth) / 2) < 0) {
			marginX = 0;
		}

		if (marginX > 24) {
			marginX = 24;
		}

		cameraMinX = marginX;
		cameraMaxX = mapPixelWidth - screenWidth - marginX;
		int marginY;
		if ((marginY = mapPixelHeight - viewHeight) < 0) {
			marginY = 0;
		}

		if (marginY > 16) {
			marginY = 16;
		}

		cameraMinY = 0;
		cameraMaxY = mapPixelHeight - viewHeight - marginY;
		// tiles of padding needed when the map is smaller than the view
		if (mapPixelHeight < viewHeight) {
			marginTilesY = ((viewHeight - mapPixelHeight) / 2 + 16 - 1) / 16;
		} else {
			marginTilesY = 0;
		}

		if (mapPixelWidth < screenWidth) {
			marginTilesX = ((screenWidth - mapPixelWidth) / 2 + 16 - 1) / 16;
		} else {
			marginTilesX = 0;
		}

		if (cameraMaxX < cameraMinX) {
			cameraMaxX = cameraMinX = cameraMaxX + cameraMinX >> 1;
		}

		if (cameraMaxY < cameraMinY) {
			cameraMaxY = cameraMinY = cameraMaxY + cameraMinY >> 1;
		}

	}

	private static void clearBlockLoads() {
		for (int group = 0; group < blockGroupCount; ++group) {
			blockGroups[group][5] = 0;
		}

	}

	/** counts the object on the block group it stands on */
	private static void addBlockLoad(int index) {
		int state;
		if ((state = entities[index][2]) != 6 && state < 30) {
			if (entities[index][0] == 14) return;

			byte owner;
			if (((owner = getTileOwnerAt(entities[index][4], entities[index][5] + 256)) & 128) == 0) {
				++blockGroups[owner][5];
			}
		}
	}

	/**
	 * starts the collapse timer of crumbling block groups carrying two or more
	 * objects and removes them when it runs out
	 */
	private static void updateCrumblingBlocks() {
		int group = 0;

		while (group < blockGroupCount) {
			if ((blockGroups[group][0] & 33) == 33) {
				if (blockGroups[group][5] >= 2 && blockGroups[group][6] == 0) {
					blockGroups[group][6] = 1;
				}

				if (blockGroups[group][6] > 0) {
					++blockGroups[group][6];
					if (blockGroups[group][6] >= 16) {
						setTileOccupancy(group, true);
						blockGroups[group][0] &= -2;
						spawnBlockBurst(group, 0, 0, 32);
					} else {
						spawnBlockBurst(group, 0, 0, 0);
					}
				}
			}

			++group;
		}
	}

	private static boolean tryBreakGlass(int x, int y) {
		if ((getTileFlagsAt(x, y) & 64) == 0) return false;
		byte owner;
		if (((owner = tileOwners[x >> 12][y >> 12]) & 128) == 0 && (blockGroups[owner][0] & 64) != 0) {
			SpriteEffects.spawnEffectOffset(0, x, y, 0, 0);
			spawnBlockBurst(owner, x, y, 64);
			GameEngine.playEffect(22);
			setTileOccupancy(owner, true);
			blockGroups[owner][0] &= -2;
			return true;
		} else return false;
	}

	/** spawns the particle burst of a block group; the kind selects its look */
	private static void spawnBlockBurst(int group, int x, int y, int kind) {
		int left = blockGroups[group][1];
		int top = blockGroups[group][2];
		int width = blockGroups[group][3];
		int height = blockGroups[group][4];
		byte effect = 0;
		byte enabled = 0;
		int amount = 0;
		int frame = 0;
		switch (kind) {
		case 0:
		default:
			effect = 0;
			enabled = 0;
			frame = 6;
			amount = 1;
			break;
		case 32:
			effect = 5;
			enabled = 1;
			frame = 6;
			amount = 1;
			break;
		case 64:
			effect = 1;
			enabled = 1;
			frame = 2;
			amount = 2;
			if (width * height > 20) {
				amount = 1;
			}
			break;
		case 256:
			effect = 8;
			enabled = 1;
			frame = 0;
			amount = 0;
			break;
		case 2048:
			effect = 3;
			enabled = 1;
			frame = 4;
			amount = 0;
			break;
		}

		SpriteEffects.spawnBurst(x, y, left, top, width, height, effect, frame, enabled, amount);
	}

	/**
	 * removes (remove true) or restores (remove false) the tiles of a block group
	 */
	private static void setTileOccupancy(int group, boolean remove) {
		int state;
		short groupFlag = (short) (1 | ((state = blockGroups[group][0]) & 2144));
		int left = blockGroups[group][1];
		int top = blockGroups[group][2];

		for (int row = 0; row < blockGroups[group][4]; ++row) {
			short rowFlag = groupFlag;
			if (row == 0 && (state & 8) != 0) {
				rowFlag = 8;
			}

			for (int col = 0; col < blockGroups[group][3]; ++col) {
				if (remove) {
					if ((tileFlags[left + col][top + row] & 2153) == rowFlag) {
						tileOwners[left + col][top + row] = (byte) (blockTiles[top + row][left + col] | 128);
						blockTiles[top + row][left + col] = 0;
						tileFlags[left + col][top + row] = 0;
					}
				} else if ((tileFlags[left + col][top + row] & 2153) == 0 && (tileOwners[left + col][top + row] & 128) != 0) {
					blockTiles[top + row][left + col] = (byte) (tileOwners[left + col][top + row] & 127);
					tileFlags[left + col][top + row] = rowFlag;
					tileOwners[left + col][top + row] = (byte) group;
				}
			}
		}

		if (remove) {
			dropUnsupported();
		}
		entities[projectile][2] = 0;
	}

	/** the object linked through field 16, which is the carried one in states 4 and 5 */
	private static int getLinkedObject(int index) {
		return entities[index][16];
	}

	/** sets objects falling once the tile below them is gone */
	private static void dropUnsupported() {
		for (int obj = actorListHead; obj != -1; obj = entities[obj][3]) {
			int state;
			if ((entities[obj][9] & 536870912) != 0
					&& (getTileFlagsAt(entities[obj][4], entities[obj][5] + 256) & 1) == 0
					&& ((state = entities[obj][2]) == 0 || state == 2 || state == 4 || state == 5)
					&& (entities[obj][0] != 18 || (entities[obj][9] & 65536) == 0)) {
				if (state == 4 || state == 5) {
					int linked = getLinkedObject(obj);
					setState(linked, 6, 2);
					entities[linked][18] = 0;
					entities[linked][19] = -256;
				}

				setState(obj, 6, 2);
				entities[obj][19] = entities[obj][18] = 0;
				if (entities[obj][0] == 17) {
					startBomb(obj);
				}
			}
		}
	}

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
      int scriptId;
      if ((scriptId = entities[entity][22]) == 0) {
        return;
      }
      if (entities[entity][28]-- <= 0)
      {
        short code;
        if ((code = scriptCode[scriptId][entities[entity][23]++]) < 0)
          switch (code)
          {
          case -1: 
            entities[entity][22] = 0;
            break;
          case -2: 
            entities[entity][28] = 99;
            entities[entity][23]--;
            break;
          case -3: 
            entities[entity][23] = 0;
            runScript(entity);
            break;
          case -4: 
            entities[entity][22] = scriptCode[scriptId][entities[entity][23]++];
            entities[entity][23] = 0;
            entities[entity][29] = 0;
            runScript(entity);
            break;
          case -5: 
            entities[entity][28] = scriptCode[scriptId][entities[entity][23]++];
            entities[entity][25]++;
            break;
          case -6: 
            entities[entity][28] = scriptCode[scriptId][entities[entity][23]++];
            entities[entity][25]--;
            break;
          case -7: 
            entities[entity][23] -= (scriptCode[scriptId][entities[entity][23]] + 2);
            runScript(entity);
            break;
          case -9: 
            GameEngine.playEffect(scriptCode[scriptId][entities[entity][23]++]);
            runScript(entity);
            break;
          case -10: 
            entities[entity][29] |= scriptCode[scriptId][entities[entity][23]++];
            runScript(entity);
            break;
          case -11: 
            entities[entity][29] &= (scriptCode[scriptId][entities[entity][23]++] ^ 0xFFFFFFFF);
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
          entities[entity][24] = code;
          int j = entities[entity][23];
          entities[entity][25] = scriptCode[scriptId][(j++)];
          entities[entity][26] = scriptCode[scriptId][(j++)];
          entities[entity][27] = scriptCode[scriptId][(j++)];
          entities[entity][28] = scriptCode[scriptId][(j++)];
          entities[entity][23] = j;
        }
      }
      if ((entities[entity][29] & 0x20) != 0) {
        SpriteEffects.addJitteredSprite(entities[entity][4], entities[entity][5]);
      }
      if ((entities[entity][29] & 0x40) == 0) return;
      entities[entity][29] &= 0xFFFFFFBF;
      SpriteEffects.spawnEffectOffset(7, entities[entity][4], entities[entity][5], 0, 0);
      GameEngine.playEffect(19);
    }
    catch (Throwable e) {}
  }

  private static void showMessage(String text)
  {
    message = text;
    messageTimer = 40;
    messageLines = new ItemList(2);
    MenuScreen.wrapText(text, screenWidth * 7 >> 3, messageLines, 0);
  }

  private static void drawMessage()
  {
    String text;
    if (messageTimer <= 0) return;
    int lineHeight = fonts[0].getHeight();
    int lineY = screenCenterY >> 1;
    for (int j = 0; j < messageLines.size(); j++)
    {
      // Blink between yellow and red once per second
      if (System.currentTimeMillis() / 1000L % 2L == 0L) {
        MainCanvas.primaryScreen.setColor(16776960);
      }
      else
        MainCanvas.primaryScreen.setColor(16711680);
      text = GameStrings.ingameMessages[0];
      if ("Only 1 Darwin Left".equals(message)) {
        text = GameStrings.ingameMessages[1];
      } else if (message.endsWith("Darwins Remaining")) {
        String count = message.substring(0, message
          .indexOf("Darwins Remaining") - 1);
        text = count + GameStrings.ingameMessages[2];
      }
      graphics.drawString(text, screenCenterX, lineY, Graphics.TOP | Graphics.HCENTER);

      lineY += lineHeight;
    }

    messageTimer -= 1;
  }

  // Opens the data file and seeks to the entry whose offset is stored at the given index of its header table.
  private static void loadDataFile(String fileName, int index)
  {
    int entryPosition;
    runRemaining[0] = 0;
    runValues[0] = 0;
    try
    {
      if ((dataStream = GameServices.openResource(fileName)) == null) {
        throw new Exception("cannot find data file " + fileName);
      }
      dataReader = new DataInputStream(dataStream);

      dataReader.skip(entryPosition = index << 2);

      int offset = dataReader.read() | dataReader.read() << 8 | dataReader.read() << 16 | dataReader.read() << 24;

      // Offset minus the entryPosition + 4 bytes already read, e.g. offset 100 with entryPosition
      // 12 skips 84.
      dataReader.skip(offset - entryPosition - 4);
    }
    catch (Exception e) {
      e.printStackTrace();
    }
  }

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

  private static int readRunShort(int stream)
  {
    return readRun(stream) << 8 | readRun(stream);
  }

  // Run-length decoding: a byte >= 128 repeats the next byte (n - 125) times, otherwise n + 1 literal bytes follow.
  private static int readRun(int stream)
  {
    int header;
    if (runRemaining[stream] == 0)
    {
      if ((header = readByte(stream)) >= 128) {
        runRemaining[stream] = (header - 128 + 3);
        runValues[stream] = readByte(stream);
      }
      else {
        runRemaining[stream] = (-header - 1);
      }
    }
    if (runRemaining[stream] > 0)
    {
      runRemaining[stream] -= 1;
      return runValues[stream];
    }

    runRemaining[stream] += 1;
    return readByte(stream);
  }

  private static int readByte(int stream)
  {
    int value;
    if (stream == 0 && dataReader != null) {
      try {
        value = dataReader.read();
      } catch (Exception e) {
        value = 0;
      }
    }
    else
    {
      value = streamBuffers[stream][streamPositions[stream]];
      streamPositions[stream]++;
    }
    if (value < 0) {
      value += 256;
    }
    return value;
  }

  private static short swapBytes(short value) {
    return (short)(((value & 0xFF00) >> 8 & 0xFF) + ((value & 0xFF) << 8 & 0xFF00));
  }
}
