/**
 * The game's data tables: the sprite id sets each screen requests, the level lists of the four
 * districts and per-level tile overrides. The values agree with the resource files that
 * tools/gen_resources.py writes (sprite ids exist in /tab.dat, level indexes in /m.dat and /s.dat).
 */
public final class Config {

  /** Requested at startup together with the title sprite (1 or 203). */
  static short[] menuSprites = {8, 125, 126, 201, 202};

  /** Requested when the main menu opens. */
  static short[] spriteIds = {8, 125, 126, 201, 202};

  /** Requested for every level; the entities' own sprites come from metaTable column 3. */
  static short[] levelSprites = {8, 10, 12, 13, 25, 26, 53, 54, 55, 56, 61, 62, 88, 89, 90, 91, 124, 144, 160, 171, 187, 192, 193, 194};

  /** Requested for the results screen. */
  static short[] resultsSprites = {3, 4, 8};

  /** Background sets for the normal, cutscene and skip-scene palettes (GameScreen.drawBackground). */
  static short[] defaultIds = {6, 7, 139};
  static short[] cutsceneIds = {184, 185};
  static short[] skipIds = {198, 199, 200};

  /** Loaded at once when the snow cutscene ends, and at the end of the credits. */
  static short[] preloadIds = {184, 185, 203};
  static short[] finalPreloadIds = {198, 199, 200};

  /** Level-select sprites: the credits, the common set, and one set per map (0 = island, 1..4 = districts). */
  static int[] creditsSprites = {8, 108, 166, 195, 196, 197, 205};
  static int[] mapCommonSprites = {8, 108, 172, 173, 181, 182, 189, 190, 191};
  static int[][] mapSprites = {{166}, {167}, {168}, {170}, {169}};

  /**
   * One list per district of [title string id, level word] pairs: a lesson, a puzzle and a bonus,
   * danger or panic room; district 4 ends with a second lesson and a puzzle 30 tiles wide. The
   * level word's low byte is the level index; 0x10000 lesson, 0x20000 bonus room, 0x40000 danger
   * room, 0x80000 panic room, 0x100000 score mode, 0x200000 time mode, 0x400000 countdown.
   */
  static int[] district1Levels = {130, 0x10000 | 0, 131, 1, 132, 0x520000 | 2};
  static int[] district2Levels = {133, 0x10000 | 3, 134, 4, 135, 0x240000 | 5};
  static int[] district3Levels = {136, 0x10000 | 6, 137, 7, 138, 0x80000 | 8};
  static int[] district4Levels = {139, 0x10000 | 9, 140, 10, 141, 0x80000 | 11, 142, 0x10000 | 12, 143, 13};

  /** Camera offsets (x, y) of the four district nodes on the island. */
  static int[] cursorOffsets = {-50, -30, 50, -30, -50, 40, 50, 40};

  /** Level word started on the first entry into each district, 0 = none. */
  static int[] pendingLevels = {0x10000 | 0, 0, 0, 0};

  /** Per level index: block, floor, ladder and background type; -1 keeps the level's own. */
  static byte[] levelOverrides = {
      -1, -1, -1, -1,  -1, -1, -1, -1,  -1, -1, -1, -1,
      -1, -1, -1, -1,  -1, -1, -1, -1,  -1, -1, -1, -1,
      -1, -1, -1, -1,  -1, -1, -1, -1,  -1, -1, -1, -1,
      -1, -1, -1, -1,  -1, -1, -1, -1,  -1, -1, -1, -1,
      -1, -1, -1, -1,  -1, -1, -1, -1,  -1, -1, -1, -1};

  /** Sprite shown for a newly won rank and for the stored rank (0 = none). */
  static int[] tierSpriteIds = {0, 162, 163, 164, 165};
  static int[] storedTierSpriteIds = {0, 162, 163, 164, 165};
}
