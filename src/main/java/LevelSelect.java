/*
 * Runs a level-select screen with two views, a world map of four districts and a row of level
 * nodes for one district, plus a credits sequence that can replace them. showScene picks an entry
 * state from the scene number and the saved scores, queues sprite sheets and enters STATE_LOADING.
 * update then loads one pending sheet per call and calls layoutMenu when all are in; layoutMenu
 * works out locks, item states and the camera start, then switches to the entry state. From there
 * update drives a small state machine: arrival pan, flashing of changed item states, choosing, and
 * pans out. paint draws the current view and also advances the node slide timers, the snow
 * cutscene and the credits timeline. All state is static and shared between update and paint, so
 * both must run every frame for the animations to progress.
 */
import javax.microedition.lcdui.Graphics;

/**
 * Level selection screen with node-on-a-path map UI.
 * <p>
 * Manages the world-map level select, the node/puzzle select within a
 * level, and handles transitions between modes. Nodes appear as sprites
 * moving along a path, with interpolated positioning and bobbing.
 */
public final class LevelSelect implements GameFonts
{
    /**
     * Screen size in pixels, read throughout for layout; this class never assigns it.
     */
    static int screenHeight;

    /**
     * 0 selects the world map; 1 to 4 select a district map, whose levels are
     * GameScreen.districtLevels[currentMap - 1].
     */
    static int currentMap;
    /**
     * World-map items at an index at or above this value are locked. showScene recomputes it as
     * one plus the index of the first district holding a 65536-flagged level with score 0, or 99
     * when there is none.
     */
    static int unlockedDistricts = 1;
    static int screenWidth;
    /**
     * Camera position. On the world map the map sprite is drawn centred on it; during credits
     * cameraY is eased through the timeline.
     */
    static int cameraY;
    /**
     * Set when cutsceneTimer reaches cutsceneRevealTime. After that selectItem stops blocking
     * during the cutscene and paint spawns the occasional effect 26.
     */
    static boolean cutsceneDone;
    /**
     * When true, the snow cutscene, map shake and cutscene effects are suppressed and the world
     * map spawns effect types 11 to 14 instead. Credits step 360 sets it.
     */
    static boolean skipScenes = false;
    static int cameraX;
    /**
     * 0 when idle. selectItem sets it to 1 on the first move to district 3, and paint then raises
     * it by one per frame once stateTimer is at least 12, until it passes cutsceneEndTime. While
     * it is non-zero, back, fire and world-map navigation are ignored.
     */
    static private int cutsceneTimer;
    static int screenCenterX;
    /**
     * Animation frame counters. update advances them on odd ticks only, so they run at half the
     * tick rate and wrap at pulseFrameCount and blinkFrameCount.
     */
    static private int pulseFrame = 0;
    static private int blinkFrame = 0;
    static private int pulseFrameCount = 12;
    static private int blinkFrameCount = 5;
    /**
     * Number of the first 100 score slots holding 2 or more, counted in showScene.
     */
    static private int medalCount;

    static private GameEngine engine;
    /**
     * Shared frame counter. moveFinished counts it to 16 for camera eases, paint counts it from 0
     * for the 12-frame node slide on district maps, and several draw steps wait for it to reach
     * 12.
     */
    private static int stateTimer;
    /**
     * Global frame counter, read for animation phases; this class never advances it.
     */
    static int tick;
    /**
     * Credits timeline frame, advanced once per paint. layoutMenu starts it at 0, or at 459 when
     * the progress tier is above 1, which jumps almost straight to the closing text.
     */
    private static int sequenceStep;
    /**
     * Phase of the wavy credits title. update counts it down from 23 to 0 and wraps.
     */
    private static int scrollOffset;
    private static byte[] titleBytes;
    /**
     * Frames since the district map was entered. paint uses it to stagger the drop-in of each
     * node.
     */
    private static int animTime = 0;
    /**
     * Cycles 1..4 on each credits showing where settings[3] is 0, so the closing text rotates.
     */
    private static int fallbackTier = 1;
    /**
     * Frames elapsed in the current credits segment and that segment's length, both passed to the
     * eases in paint.
     */
    private static int stepTime;
    private static int stepDuration;

    /**
     * Per-item lock flags and states for the current map. A state is 0 for open, plus 1 for a
     * 524288-flagged level, plus 2 when locked; a score above 0 replaces it with score + 3 (4 to
     * 7).
     */
    private static boolean[] itemLocked;
    private static int[] itemStates;
    /**
     * Snapshot of the item states last shown, one row per map (0 for the world, 1 to 4 for
     * districts). STATE_NEWS compares it with itemStates to find changes to flash, and
     * advanceFlash writes each new state back into it.
     */
    private static int[][] savedStates = new int[5][];

    /**
     * Screen positions of the previous and the newly selected node. The row and the cursor ease
     * from the first pair to the second over 12 frames.
     */
    private static int prevNodeX;
    private static int prevNodeY;
    private static int nodeX;
    private static int nodeY;

    private static int selectedItem;
    /**
     * String ids of the district names, indexed by district; loadLevelTitles reads them.
     */
    static int[] districtNameIds = {89, 90, 91, 92};
    private static int targetItem;
    /**
     * Sign (-1, 0 or 1) of the last selection move. On the world map update keeps it matched to
     * the camera's direction while it eases, and drawCursor mirrors the cursor when it is
     * positive.
     */
    private static int moveDirection;
    /**
     * Wrapped title lines for the current district and level. Credits reuse levelTitles for their
     * closing text.
     */
    private static ItemList worldTitles;
    private static ItemList levelTitles;
    /**
     * ORed into GameEngine.keysNow for the direction tests. The district branch of update and
     * drawArrows both reset it to 0.
     */
    private static int lastInput = -1;
    /**
     * Easing mode for the current camera move, passed to SpriteEffects.interpolateEased.
     */
    private static int moveEasing;
    private static int previousItem;

    /**
     * 4 on the world map; on a district map, half the length of its level table.
     */
    private static int itemCount;

    /**
     * Start and end of the current eased camera move; setMoveTarget sets them and moveFinished
     * interpolates between them.
     */
    private static int startX;
    private static int startY;
    private static int targetX;
    private static int targetY;
    /**
     * markerOffset is a quarter of the map sprite's half height, and markerBase is half of
     * markerOffset. Example: a 160-pixel map gives mapHalfHeight 80, markerOffset 20 and
     * markerBase 10.
     */
    private static int markerOffset;
    private static int mapHalfHeight;
    private static int markerBase;

    /**
     * Entries of int[2]; item[1] holds the state drawn for each item. On a district map the list
     * holds two batches of itemCount entries, and menuBase points at the second.
     */
    private static ItemList menuItems;

    /**
     * Pending news: each flag makes STATE_NEWS show one message before any state flashing starts.
     */
    private static boolean newDistrictUnlock;
    private static boolean newUnlock;
    private static boolean pendingDialog;

    private static SpriteSheet[] sprites = GameEngine.spriteSheets;
    private static Graphics graphics;
    private static BitmapFont[] textFonts = GameEngine.bitmapFonts;

    /**
     * Sheets loaded so far out of totalToLoad.
     */
    private static int loadedCount;

    /**
     * Flash position: the item index times 8 plus a phase from 0 to 7 in the low three bits.
     */
    static private int flashStep;

    private static int state;
    /**
     * State entered once loading and layoutMenu finish.
     */
    private static int entryState;

    private static int totalToLoad;
    /**
     * Index in menuItems of the first entry for the current map's items.
     */
    private static int menuBase;

    // Frame counts of the snow-cutscene on the world map
    private static int cutsceneFlashTime = 40;
    /**
     * From cutsceneSkyTime a night sky band grows down from the top; at cutsceneRevealTime the
     * cutscene counts as done and more sheets are loaded; past cutsceneEndTime the timer returns
     * to 0.
     */
    private static int cutsceneSkyTime = 75;
    private static int cutsceneRevealTime = 140;
    private static int cutsceneEndTime = 190;

    /**
     * State ids held in state and entryState; setState runs each state's entry actions before
     * storing it.
     */
    static private final int STATE_LOADING = 1;
    static private final int STATE_ARRIVE_FROM_MENU = 2;
    static private final int STATE_CHOOSING = 3;
    static private final int STATE_PAN_TO_LEVEL = 6;
    static private final int STATE_PAN_TO_MENU = 7;
    static private final int STATE_ARRIVE_FROM_LEVEL = 8;
    static private final int STATE_CREDITS = 9;
    static private final int STATE_NEWS = 10;
    static private final int STATE_EDORF_DANCE = 11;

    /**
     * Indices into the sprites array for the map sheets, nodes, medals, cursor, arrows and their
     * reflections.
     */
    static private final int ID_WORLD_MAP = 166;
    static private final int ID_DISTRICT1_MAP = 167;
    static private final int ID_DISTRICT2_MAP = 168;
    static private final int ID_DISTRICT4_MAP = 169;
    static private final int ID_DISTRICT3_MAP = 170;
    static private final int ID_NODE = 173;
    static private final int ID_ARROWS = 8;
    private static final int ID_CURSOR = 108;
    static private final int ID_MEDAL_REFLECT = 189;
    static private final int ID_NODE_REFLECT = 190;
    static private final int ID_CURSOR_REFLECT = 191;
    static private final int ID_MEDAL = 172;

    /**
     * Sheets drawn by the snow cutscene and the credits timeline.
     */
    static private final int ID_SNOW = 182;
    static private final int ID_WIND1 = 181;
    static private final int ID_FOOD = 195;
    static private final int ID_GO = 196;
    static private final int ID_REINDEER = 197;
    static private final int ID_FOOD_TRAIL = 205;

    static
    {
        // Unused offset table
        int[] bobOffsets = {0, 1, 2, 3, 4, 5, 6, -5, -4, -3, -2, -1};
    }

    /** Sets the owning canvas. */
    static void setEngine(GameEngine aEngine)
    {
        // Must be called before showScene or update, which call the engine for soft keys and state
        // changes.
        engine = aEngine;
    }

    /**
     * Scene 0 starts on the world map and pans in from the right, scene 1 pans in from the left
     * after a level, and any other value keeps the current map and goes straight to STATE_NEWS. It
     * then rescans progress, may switch to credits, queues sprite sheets and enters STATE_LOADING.
     * layoutMenu runs here only when nothing is pending; otherwise update calls it once loading
     * ends.
     */
    static void showScene(int scene)
    {
        GameScreen.clearTransient();

        if (scene == 0)
        {
            currentMap = 0;
            selectedItem = 0;
            resetCursor();
            entryState = STATE_ARRIVE_FROM_MENU;
        }
        else if (scene == 1)
        {
            entryState = STATE_ARRIVE_FROM_LEVEL;
            stateTimer = 16;
        }
        else
        {
            entryState = STATE_NEWS;
        }

        // Start with no district limit so the scan below can only lower it.
        unlockedDistricts = 99;

        // Tier flags over every district's levels, with the score index in the low byte of each
        // level word. A 65536-flagged level scored below 1 clears tier 1. A level with none of
        // 0x10000, 0x20000, 0x40000 or 0x1000000 set clears tiers 1 and 2 below score 2, and tier
        // 3 below score 4. A level with one of 0x20000, 0x40000 or 0x1000000 set and 0x800000
        // clear counts only toward tiers 2 and 3.
        boolean reachedTier1 = true;
        boolean reachedTier2 = true;
        boolean reachedTier3 = true;
        for (int district = 0; district < 4; district++)
        {
            int[] table = GameScreen.districtLevels[district];

            for (int idx = 0; idx < table.length; idx += 2)
            {
                int info = table[idx + 1];

                if ((info & 65536) != 0)
                {
                    if (GameEngine.scores[info & 255] < 1)
                    {
                        if (district + 1 < unlockedDistricts)
                        {
                            unlockedDistricts = district + 1;
                        }
                        reachedTier1 = false;
                    }
                }
                else if ((info & 0x1060000) == 0)
                {
                    if (GameEngine.scores[info & 255] < 2)
                    {
                        reachedTier1 = false;
                        reachedTier2 = false;
                    }

                    if (GameEngine.scores[info & 255] < 4)
                    {
                        reachedTier3 = false;
                    }
                }
                else if ((info & 8388608) == 0)
                {
                    if (GameEngine.scores[info & 255] < 2)
                    {
                        reachedTier2 = false;
                    }

                    if (GameEngine.scores[info & 255] < 4)
                    {
                        reachedTier3 = false;
                    }
                }
            }
        }

        // Pick the highest tier still true. Example: every tier-2 condition holds but one level
        // scores 3, so reachedTier is 2.
        int reachedTier = 0;

        if (reachedTier3)
        {
            reachedTier = 3;
        }
        else if (reachedTier2)
        {
            reachedTier = 2;
        }
        else if (reachedTier1)
        {
            reachedTier = 1;
        }

        // settings[3] holds the best tier reached so far; a stored value of 4 or more is reset to
        // 0 before the comparison.
        if (GameEngine.settings[3] >= 4)
        {
            GameEngine.settings[3] = 0;
        }

        // Example: stored tier 1 and reached tier 2 counts as improved, so the tier is saved and
        // credits play; reaching the same tier again does not.
        boolean improved = false;
        if (reachedTier > GameEngine.settings[3])
        {
            improved = true;
        }

        if (improved)
        {
            GameEngine.settings[3] = reachedTier;

            GameEngine.saveSettings();
        }

        // Credits need only their own sheets; otherwise the shared map sheets are requested, then
        // the sheets of the current map.
        if (GameEngine.forceCredits || improved)
        {
            GameEngine.forceCredits = false;
            loadSprites(Config.creditsSprites);
            entryState = STATE_CREDITS;
        }
        else
        {
            loadSprites(Config.mapCommonSprites);

            GameScreen.markBackground();
            loadSprites(Config.mapSprites[currentMap]);
        }

        // Once unused sheets are dropped, the pending count is the number of update calls
        // STATE_LOADING needs, at one sheet per call.
        GameScreen.unloadUnused();
        totalToLoad = GameScreen.countPending();

        loadedCount = 0;
        // Progress runs on a 0..256 scale, matching the computation in update.
        GameEngine.progress = 0;

        setState(STATE_LOADING);

        engine.setSoftKeyLabels(-1, -1);

        // Count the score slots holding 2 or more.
        medalCount = 0;
        for (int i = 0; i < 100; i++)
        {
            int score = GameEngine.scores[i];

            if (score >= 2)
            {
                medalCount++;
            }
        }

        SpriteEffects.clearAll();

        // With nothing to load, lay out at once, so the first update already runs the entry state
        // and skips a loading frame.
        if (totalToLoad == 0)
        {
            layoutMenu();
        }

    }

    /**
     * Drops the item list so the next layoutMenu allocates a new one.
     */
    static void clearMenu()
    {
        menuItems = null;
    }

    /** Marks the given sprite sheets for loading. */
    private static void loadSprites(int[] ids)
    {
        for (int i = 0; i < ids.length; i++)
        {
            GameScreen.markRequested(ids[i]);
        }
    }

    /** Builds the level-select menu UI. */
    private static void layoutMenu()
    {
        // Default camera: horizontally centred, with the baseline 3/4 of the way down less 8
        // pixels. The cursor-offset formulas use the same baseline.
        cameraY = screenHeight * 3 / 4 - 8;
        cameraX = screenWidth / 2;

        int spriteIndex = mapSpriteIndex();

        if (sprites[spriteIndex] != null)
        {
            // Lift the camera by a quarter of the map's half height. Example: map height 160 gives
            // half 80, markerOffset 20, cameraY lowered by 20.
            mapHalfHeight = sprites[spriteIndex].getHeight() >> 1;
            markerOffset = mapHalfHeight >> 2;

            markerBase = markerOffset >> 1;

            cameraY = cameraY - markerOffset;
        }

        // On the world map the camera starts over the cursor position of selectedItem.
        if (currentMap == 0)
        {
            resetCursor();
        }

        // Every entry state except credits builds the item list; credits set up their timeline in
        // the else branch.
        if (entryState != STATE_CREDITS)
        {
            if (menuItems == null)
            {
                menuItems = new ItemList(1);
            }
            menuItems.clear();
            int[] levelList = null;

            if (currentMap == 0)
            {
                itemCount = 4;
            }
            else
            {
                // A district table holds pairs of title string id and level word, so it has half
                // as many items as ints.
                levelList = GameScreen.districtLevels[currentMap - 1];

                itemCount = levelList.length / 2;
            }

            itemLocked = new boolean[itemCount];

            for (int i = 0; i < itemLocked.length; i++)
            {
                itemLocked[i] = false;
            }

            itemStates = new int[itemCount];

            newUnlock = false;
            newDistrictUnlock = false;

            // Districts at or above unlockedDistricts are locked unless unlockAllLevels is set.
            // Example: unlockedDistricts 2 locks items 2 and 3.
            if (currentMap == 0)
            {
                for (int i = 0; i < itemCount; i++)
                {
                    itemLocked[i] = i >= unlockedDistricts & !GameEngine.unlockAllLevels;
                }
            }

            // First batch of entries. On the world map these are the items themselves; on a
            // district map they only pad the list ahead of menuBase.
            for (int i = 0; i < itemCount; i++)
            {
                int[] item = new int[2];

                if (currentMap == 0)
                {
                    if (itemLocked[i])
                    {
                        itemStates[i] = 2;
                    }
                    else
                    {
                        itemStates[i] = 0;
                    }
                }
                menuItems.addIntArray(item);
            }

            // On a district map menuBase is read after the first batch, so it equals itemCount and
            // indexes the second batch added below.
            if (currentMap == 0)
            {
                menuBase = 0;
            }
            else
            {
                menuBase = menuItems.size();
            }
            moveDirection = 0;
            targetItem = selectedItem;

            // Wrap the district and level titles for the current selection before the
            // district-only pass.
            loadLevelTitles();

            // First pass over the district. firstUnplayed is the lowest index of a 65536-flagged
            // level with score 0. anyGold is set when any unflagged level scores 4. allMedals
            // stays true only while every level with none of 0x10000, 0x20000 or 0x40000 set
            // scores at least 2.
            if (levelList != null)
            {
                int firstUnplayed = 99;
                boolean anyGold = false;
                boolean allMedals = true;
                for (int off = 0; off < itemCount; off++)
                {
                    int levelWord = levelList[(off << 1) + 1];
                    int score = GameEngine.scores[levelWord & 255];

                    if ((levelWord & 65536) != 0)
                    {
                        if (score == 0)
                        {
                            if (off < firstUnplayed)
                            {
                                firstUnplayed = off;
                            }
                        }
                    }
                    else
                    {
                        if (score == 4)
                        {
                            anyGold = true;
                        }

                        if ((levelWord & 458752) == 0 && score < 2)
                        {
                            allMedals = false;
                        }
                    }
                }
                // Lock rules: 262144-flagged levels need allMedals, 131072-flagged levels need
                // anyGold, and any other level is locked when it lies beyond firstUnplayed.
                // Example: with the first 65536-flagged unplayed level at index 3, level 3 stays
                // open and level 4 locks.
                for (int i = 0; i < itemCount; i++)
                {
                    int[] item = new int[2];

                    int levelWord = levelList[(i << 1) + 1];
                    int score = GameEngine.scores[levelWord & 255];

                    if ((levelWord & 524288) != 0)
                    {
                        itemStates[i] = 1;
                    }

                    boolean locked;

                    if ((levelWord & 262144) != 0)
                    {
                        if (allMedals)
                        {
                            locked = false;
                        }
                        else
                        {
                            locked = true;
                        }
                    }
                    else if ((levelWord & 131072) != 0)
                    {
                        if (anyGold)
                        {
                            locked = false;
                        }
                        else
                        {
                            locked = true;
                        }
                    }
                    else if (i > firstUnplayed)
                    {
                        locked = true;
                    }
                    else
                    {
                        locked = false;
                    }

                    // Locking adds 2 on top of the 524288 bit, so a locked flagged level gets
                    // state 3.
                    if (locked)
                    {
                        itemLocked[i] = true;
                        itemStates[i] += 2;
                    }
                    else
                    {
                        // A level now open whose snapshot from the last visit says locked (2 or 3)
                        // has just been unlocked, so the unlock message is queued.
                        if (savedStates[currentMap] != null)
                        {
                            int savedState;
                            if ((savedState = savedStates[currentMap][i]) == 2)
                            {
                                newUnlock = true;
                            }
                            else
                            {
                                if (savedState == 3)
                                {
                                    newUnlock = true;
                                }
                            }
                        }
                    }

                    // A played level shows its medal instead. Scores 1 to 4 become states 4 to 7,
                    // which paint maps to medal frames.
                    if (score > 0)
                    {
                        itemStates[i] = score + 4 - 1;
                    }

                    menuItems.addIntArray(item);
                }

                // The district message fires only along with a level unlock, and only when a
                // district stored as locked on the world map now lies below unlockedDistricts.
                // Example: world snapshot [0,0,2,2] with unlockedDistricts now 3 gives
                // firstNewDistrict 2, and 3 > 2 sets the flag.
                if (newUnlock && savedStates[0] != null)
                {
                    int firstNewDistrict = 99;

                    for (int district = 0; district < 4; district++)
                    {
                        if (savedStates[0][district] == 2)
                        {
                            if (district < firstNewDistrict)
                            {
                                firstNewDistrict = district;
                            }
                        }
                    }

                    if (unlockedDistricts > firstNewDistrict)
                    {
                        newDistrictUnlock = true;
                    }

                }

            }

            // On the first visit to a map the snapshot equals the current states, so nothing
            // flashes. Later visits keep the old snapshot so STATE_NEWS can find differences.
            if (savedStates[currentMap] == null)
            {
                savedStates[currentMap] = new int[itemCount];

                for (int i = 0; i < itemCount; i++)
                {
                    savedStates[currentMap][i] = itemStates[i];
                }
            }

            // Entries show the snapshot states until advanceFlash moves them to the new ones.
            for (int i = 0; i < itemCount; i++)
            {
                int[] item = menuItems.getIntArray(menuBase + i);
                item[1] = savedStates[currentMap][i];
            }

            stateTimer = 0;

            // Arrival pans start one screen width off to the right (from the menu) or to the left
            // (from a level).
            if (entryState == STATE_ARRIVE_FROM_MENU)
            {
                cameraX = screenCenterX + screenWidth;
            }
            else if (entryState == STATE_ARRIVE_FROM_LEVEL)
            {
                cameraX = screenCenterX - screenWidth;
            }

            // Coming back to a district on a non-zero item moves the selection forward to the
            // first item whose state is 0, or odd with bit 2 clear (such as 1 or 5). If no such
            // item exists the selection stays.
            if (entryState == STATE_NEWS && currentMap != 0 && itemStates[selectedItem] != 0)
            {
                for (int i = selectedItem; i < itemStates.length; i++)
                {
                    if (itemStates[i] == 0 || (itemStates[i] & 1) != 0 && (itemStates[i] & 2) == 0)
                    {
                        selectItem(i);
                        break;
                    }
                }
            }
        }
        else
        {
            scrollOffset = 0;
            sequenceStep = 0;

            // Credits: encode the wavy title once and clear pending key changes so the key that
            // opened the credits is not read as a confirm.
            titleBytes = textFonts[3].encodeText(GameServices.getString(72));

            GameEngine.keysChanged = 0;

            // Choose the closing text from the stored tier, or from the rotating fallbackTier when
            // none is stored. Tier 1 keeps 429; tiers 2, 3 and 4 pick 430, 431 and 432.
            int progress = GameEngine.settings[3];
            if (progress == 0)
            {
                progress = fallbackTier;
                fallbackTier = fallbackTier + 1;
                if (fallbackTier > 4)
                {
                    fallbackTier = 1;
                }
            }

            int textId = 429;

            if (progress == 2)
            {
                textId = 430;
            }

            if (progress == 3)
            {
                textId = 431;
            }

            if (progress == 4)
            {
                textId = 432;
            }

            stepTime = 0;
            stepDuration = 30;
            // Aim at the cursor position of district 3 (offsets 6 and 7), raised by a third of the
            // screen height. cameraX snaps there, and the first 30 credits steps ease cameraY
            // toward it.
            setMoveTarget((screenWidth / 2 - Config.cursorOffsets[6]), (screenHeight * 3 / 4 - 8 - Config.cursorOffsets[7] - screenHeight / 3), 4);

            cameraX = targetX;

            // Above tier 1 the timeline starts at step 459, so the text appears and confirm is
            // accepted almost at once.
            if (progress > 1)
            {
                sequenceStep = 459;
                cutsceneDone = false;
            }

            levelTitles = new ItemList(2);
            // The closing text is wrapped to 15/16 of the width into levelTitles, which paint
            // draws after step 460.
            MenuScreen.wrapText(GameServices.getString(textId), (screenWidth * 15 / 16), levelTitles, 0);
        }

        // Music restarts only for the two arrival pans.
        if (entryState == STATE_ARRIVE_FROM_MENU || entryState == STATE_ARRIVE_FROM_LEVEL)
        {
            GameEngine.playMusic(1, true);
        }
        setState(entryState);

        GameEngine.phase = 8;
    }

    /**
     * Starts an eased camera move from the current position. Resetting stateTimer to 0 restarts
     * the 16-frame count in moveFinished.
     */
    private static void setMoveTarget(int aTargetX, int aTargetY, int easing)
    {
        startX = cameraX;
        startY = cameraY;

        stateTimer = 0;

        targetX = aTargetX;
        targetY = aTargetY;
        moveEasing = easing;
    }

    /**
     * Advances the camera one frame and reports whether the move is over. On a district map it
     * returns true at once and leaves the camera alone. It changes stateTimer, so it should run
     * only once per frame; after a move ends, further calls keep raising stateTimer, which the
     * world-map cutscene checks against 12.
     */
    private static boolean moveFinished()
    {
        if (currentMap != 0)
        {
            return true;
        }
        else
        {
            stateTimer++;
            if (stateTimer >= 16)
            {
                return true;
            }
            else
            {
                cameraX = SpriteEffects.interpolateEased(startX, targetX, stateTimer, 16, moveEasing);
                cameraY = SpriteEffects.interpolateEased(startY, targetY, stateTimer, 16, moveEasing);
                return false;
            }
        }
    }

    /** Sets the state. */
    static private void setState(int newState)
    {
        GameEngine.logPairLong("set state : ", newState);
        switch (newState)
        {
            case STATE_ARRIVE_FROM_MENU:
                // Pan from the off-screen start to the cursor position of targetItem.
                setMoveTarget((screenWidth / 2 - Config.cursorOffsets[targetItem << 1]), (screenHeight * 3 / 4 - 8 - Config.cursorOffsets[(targetItem << 1) + 1]), 3);
                break;
            case STATE_CHOOSING:
                // On a district map, reselecting the current item sets up the node positions and
                // the slide timer before choosing starts.
                if (currentMap != 0)
                {
                    selectItem(selectedItem);
                }
                break;
            case STATE_PAN_TO_LEVEL:
                // Pan two screen widths out to the left before a level starts, or to the right
                // before returning to the menu.
                setMoveTarget(-(screenWidth << 1), cameraY, 2);
                break;
            case STATE_PAN_TO_MENU:
                setMoveTarget((screenWidth << 1), cameraY, 2);
                break;
            case STATE_ARRIVE_FROM_LEVEL:
                // setMoveTarget zeroes stateTimer; setting it to 12 afterwards leaves only the
                // last 4 of the 16 easing frames.
                setMoveTarget(screenCenterX, cameraY, 3);
                stateTimer = 12;
                break;
            default:
                break;
        }
        state = newState;
    }

    /** Updates all logic. */
    static void update()
    {
        // Soft-key label ids for this frame, where -1 hides a label. They are compared with the
        // current labels at the end so labels change only when needed.
        int topTitle = -1;
        int bottomTitle = -1;

        // While a message is up, only the confirm mask is read; the state machine, effects and
        // label updates pause until it is dismissed.
        if (pendingDialog)
        {
            boolean dismiss = (GameEngine.keysChanged & 0x20210) != 0;

            if (dismiss)
            {
                pendingDialog = false;

                MenuScreen.hideMessage();
                // Consume the key so the same press cannot also count as fire on the next frame.
                GameEngine.keysChanged = 0;
            }
        }
        else
        {
            switch (state)
            {
                case STATE_LOADING:
                    // One sheet per update call, so paint can draw the progress bar between loads.
                    GameScreen.loadNextPending();
                    loadedCount++;

                    if (loadedCount >= totalToLoad)
                    {
                        GameServices.keepStreamOpen = false;

                        GameServices.closeStream();

                        layoutMenu();
                    }

                    if (totalToLoad != 0)
                    {
                        // Progress on a 0..256 scale. Example: 3 of 12 sheets gives 64.
                        GameEngine.progress = (loadedCount << 8) / totalToLoad;
                    }

                    GameEngine.logPairLong("Loaded: ", loadedCount);

                    break;

                case STATE_ARRIVE_FROM_MENU:
                    if (moveFinished())
                    {
                        setState(STATE_NEWS);
                    }
                    break;

                case STATE_CHOOSING:
                {
                    // District maps keep the camera centred; only the node row scrolls.
                    if (currentMap != 0)
                    {
                        cameraX = screenCenterX;
                    }

                    bottomTitle = 3;

                    boolean backPressed = (GameEngine.keysChanged & 0x400) != 0;

                    // Back and fire are ignored while the cutscene runs.
                    if (cutsceneTimer > 0)
                    {
                        backPressed = false;
                    }

                    if (backPressed)
                    {
                        if (currentMap == 0)
                        {
                            // Back on the world map pans out to the menu.
                            stateTimer = 0;

                            setState(STATE_PAN_TO_MENU);
                            return;
                        }
                        else
                        {
                            // Back on a district map returns to the world map with that district
                            // selected. showScene(2) lays out again in STATE_NEWS, and setting
                            // stateTimer to 16 afterwards makes the next moveFinished return at
                            // once, since resetCursor has already placed the camera.
                            selectedItem = currentMap - 1;
                            currentMap = 0;

                            resetCursor();
                            showScene(2);

                            stateTimer = 16;
                            return;

                        }
                    }
                    else
                    {
                        // The confirm label shows only for unlocked items.
                        if (!itemLocked[selectedItem])
                        {
                            topTitle = 1;
                        }

                        boolean fire = (GameEngine.keysChanged & 0x20210) != 0;

                        if (cutsceneTimer > 0)
                        {
                            fire = false;
                            topTitle = bottomTitle = -1;
                        }

                        if (fire)
                        {
                            // Fire on a locked item shows message 70 and waits for it to be
                            // dismissed.
                            if (itemLocked[selectedItem] && !GameEngine.unlockAllLevels)
                            {
                                MenuScreen.showMessage(70, 10);

                                pendingDialog = true;

                                engine.setSoftKeyLabels(4, -1);

                                return;
                            }

                            if (currentMap == 0)
                            {
                                currentMap = selectedItem + 1;

                                selectedItem = 0;

                                animTime = 0;

                                GameScreen.horizonY = (screenHeight >> 1) - (screenHeight >> 2);

                                int pending;
                                // A positive pendingLevels entry is cleared and starts that level
                                // straight away; otherwise the district map is shown.
                                if ((pending = Config.pendingLevels[currentMap - 1]) > 0)
                                {
                                    Config.pendingLevels[currentMap - 1] = 0;

                                    GameLevel.applyLevelFlags(pending);

                                    engine.changeState(4);

                                    return;
                                }
                                else
                                {
                                    showScene(2);
                                    return;
                                }
                            }
                            else
                            {
                                // Fire on a district node applies its level word, then the pan-out
                                // state starts the level.
                                GameLevel.applyLevelFlags(GameScreen.districtLevels[currentMap - 1][(selectedItem << 1) + 1]);

                                stateTimer = 0;

                                setState(STATE_PAN_TO_LEVEL);
                                return;
                            }

                        }
                        else
                        {
                            if (currentMap != 0)
                            {
                                // District navigation waits until the 12-frame slide ends; left
                                // and right stop at the ends of the row without wrapping.
                                if (stateTimer >= 12)
                                {
                                    if (((GameEngine.keysNow | lastInput) & 0x10001) != 0)
                                    {
                                        if (selectedItem > 0)
                                        {
                                            selectItem(selectedItem - 1);
                                        }
                                    }
                                    else if (((GameEngine.keysNow | lastInput) & 0x40002) != 0 && selectedItem < itemCount - 1)
                                    {
                                        selectItem(selectedItem + 1);
                                    }

                                    // Clear the held keys so one press moves the selection by a
                                    // single node.
                                    GameEngine.keysNow = 0;
                                    lastInput = 0;
                                }

                            }
                            else
                            {
                                // World-map directions map to fixed districts: left to 0, right to
                                // 1, down (0x100008) to 2, up (0x4004) to 3, the same sides
                                // drawArrows uses. Locked districts are skipped unless
                                // unlockAllLevels is set.
                                if (cutsceneTimer == 0 && moveDirection == 0)
                                {
                                    if (((GameEngine.keysNow | lastInput) & 0x10001) != 0)
                                    {
                                        selectItem(0);
                                    }
                                    else if (((GameEngine.keysNow | lastInput) & 0x40002) != 0 && (!itemLocked[1] || GameEngine.unlockAllLevels))
                                    {
                                        selectItem(1);
                                    }
                                    else if (((GameEngine.keysNow | lastInput) & 0x100008) != 0 && (!itemLocked[2] || GameEngine.unlockAllLevels))
                                    {
                                        selectItem(2);
                                    }
                                    else if (((GameEngine.keysNow | lastInput) & 0x4004) != 0 && (!itemLocked[3] || GameEngine.unlockAllLevels))
                                    {
                                        selectItem(3);
                                    }

                                }
                            }

                            // moveDirection follows the camera while it eases: 1 when the camera
                            // is right of the target, -1 when it is not, 0 once the move ends.
                            if (currentMap == 0)
                            {
                                if (moveFinished())
                                {
                                    moveDirection = 0;
                                }
                                else
                                {
                                    if (cameraX > targetX)
                                    {
                                        moveDirection = 1;
                                    }
                                    else
                                    {
                                        moveDirection = -1;
                                    }
                                }

                            }
                            else
                            {
                                moveDirection = 0;
                            }

                        }
                    }

                    break;
                }
                case STATE_PAN_TO_LEVEL:
                    if (moveFinished())
                    {
                        // The pan-out has ended, so the level message for this district is started
                        // and control passes to engine state 4.
                        GameScreen.startMessage(currentMap);

                        engine.changeState(4);
                    }
                    break;
                case STATE_PAN_TO_MENU:
                    if (moveFinished())
                    {
                        engine.changeState(2);
                        return;
                    }
                    break;
                case STATE_ARRIVE_FROM_LEVEL:
                    if (moveFinished())
                    {
                        setState(STATE_NEWS);
                    }
                    break;
                case STATE_CREDITS:
                {
                    // The credits label and confirm stay disabled until step 360 of the timeline.
                    topTitle = 4;
                    if (sequenceStep < 360)
                    {
                        topTitle = -1;
                    }

                    scrollOffset = scrollOffset - 1;
                    if (scrollOffset < 0)
                    {
                        scrollOffset = 23;
                    }

                    boolean confirm = (GameEngine.keysChanged & 0x20210) != 0;

                    if (sequenceStep < 360)
                    {
                        confirm = false;
                    }

                    if (confirm)
                    {
                        GameEngine.keysChanged = 0;

                        // Confirm returns to the world map with the current district selected;
                        // with no district, item 0.
                        selectedItem = currentMap - 1;

                        if (selectedItem < 0)
                        {
                            selectedItem = 0;
                        }

                        currentMap = 0;
                        resetCursor();
                        GameEngine.playMusic(1, true);

                        showScene(2);
                        return;
                    }
                    break;
                }
                case STATE_NEWS:
                    // News goes in order: the unlock message, then the district message, each
                    // waiting for dismissal while pendingDialog pauses the machine, then flashing
                    // of the first changed item.
                    if (newUnlock)
                    {
                        newUnlock = false;

                        MenuScreen.showMessage(422, 10);
                        pendingDialog = true;

                        topTitle = 4;

                        break;
                    }
                    else if (newDistrictUnlock)
                    {
                        newDistrictUnlock = false;

                        MenuScreen.showMessage(423, 10);
                        pendingDialog = true;

                        topTitle = 4;
                        break;

                    }
                    else
                    {
                        boolean changed = false;
                        for (int off = 0; off < itemCount; off++)
                        {
                            if (savedStates[currentMap][off] != itemStates[off])
                            {
                                // Start the flash at phase 0 of the first item whose state
                                // changed.
                                flashStep = off << 3;
                                changed = true;
                                break;
                            }
                        }

                        if (changed)
                        {
                            setState(STATE_EDORF_DANCE);

                            // Advance once straight away so the first flash frame is set up in
                            // this update.
                            advanceFlash();
                            break;
                        }
                        else
                        {
                            setState(STATE_CHOOSING);
                        }
                    }
                    break;
                case STATE_EDORF_DANCE:
                    advanceFlash();
                    break;
                default:
                    break;
            }

            SpriteEffects.updateEffects();

            // Blink and pulse advance on odd ticks, so each frame lasts two ticks.
            if ((tick & 1) != 0)
            {
                blinkFrame = blinkFrame + 1;
                if (blinkFrame >= blinkFrameCount)
                {
                    blinkFrame = 0;
                }
                pulseFrame = pulseFrame + 1;
                if (pulseFrame >= pulseFrameCount)
                {
                    pulseFrame = 0;
                }
            }

            // Only push soft-key labels when they differ from those shown.
            if (topTitle != GameEngine.leftLabelId || bottomTitle != GameEngine.rightLabelId)
            {
                engine.setSoftKeyLabels(topTitle, bottomTitle);
            }

        }
    }

    /**
     * Puts the camera at selectedItem's cursor position on the world map, using the same formula
     * as setState. Start and target match, so no move is pending.
     */
    static private void resetCursor()
    {
        cameraX = (screenWidth / 2 - Config.cursorOffsets[selectedItem << 1]);
        cameraY = (screenHeight * 3 / 4 - 8 - Config.cursorOffsets[(selectedItem << 1) + 1]);

        startX = cameraX;
        startY = cameraY;

        targetX = cameraX;
        targetY = cameraY;
    }

    /**
     * Moves the selection to an item and sets up its animation. While the cutscene runs and is not
     * done the call is ignored. Reselecting the current world item only sets stateTimer to 16, so
     * moveFinished treats the move as over at once.
     */
    private static void selectItem(int targetToSelect)
    {
        if (cutsceneTimer > 0)
        {
            if (!cutsceneDone)
            {
                return;
            }
        }

        moveDirection = targetToSelect - selectedItem;

        if (moveDirection < 0)
        {
            moveDirection = -1;
        }
        else
        {
            if (moveDirection > 0)
            {
                moveDirection = 1;
            }
            else
            {
                if (currentMap == 0)
                {
                    stateTimer = 16;
                    return;
                }
            }
        }

        previousItem = selectedItem;

        targetItem = targetToSelect;

        // Indices below 0 wrap to the last item and indices past the end wrap to 0.
        if (targetToSelect < 0)
        {
            targetItem = itemCount - 1;
        }

        if (targetItem >= itemCount)
        {
            targetItem = 0;
        }

        selectedItem = targetItem;

        // Rewrap the titles for the new selection.
        loadLevelTitles();

        if (currentMap == 0)
        {
            // On the world map the camera eases to the new district's cursor position with easing
            // mode 4.
            setMoveTarget((screenWidth / 2 - Config.cursorOffsets[targetItem << 1]), (screenHeight * 3 / 4 - 8 - Config.cursorOffsets[(targetItem << 1) + 1]), 4);

            // Moving to the fourth world for the first time starts the cutscene
            if (!cutsceneDone && cutsceneTimer == 0 && targetToSelect == 3 && !skipScenes)
            {
                cutsceneTimer = 1;
                return;
            }
        }
        else
        {
            // On a district map the slide runs from the previous node's position to the new one.
            int[] positions = computeNodePositions();

            prevNodeX = positions[previousItem << 1];
            prevNodeY = positions[(previousItem << 1) + 1];
            nodeX = positions[targetItem << 1];
            nodeY = positions[(targetItem << 1) + 1];

            // A real move restarts the 12-frame slide; reselecting the same node leaves it
            // complete.
            if (moveDirection != 0)
            {
                stateTimer = 0;
            }
            else
            {
                stateTimer = 12;
            }

            // A jump between the first and last nodes snaps straight there with no slide.
            if (previousItem == itemCount - 1 && targetItem == 0 || targetItem == itemCount - 1 && previousItem == 0)
            {
                prevNodeX = nodeX;
                prevNodeY = nodeY;

                stateTimer = 12;
            }

        }
    }

    /** Updates the menu item titles. */
    private static void loadLevelTitles()
    {
        // On the world map the title follows the selected district; on a district map it follows
        // the current district, plus the title of the selected level.
        int group = currentMap == 0 ? selectedItem : (currentMap - 1);

        worldTitles = new ItemList(2);
        MenuScreen.wrapText(GameServices.getString(districtNameIds[group]), screenWidth - 2, worldTitles, 3);

        if (currentMap > 0)
        {
            levelTitles = new ItemList(2);
            MenuScreen.wrapText(GameServices.getString(GameScreen.districtLevels[currentMap - 1][selectedItem << 1]), screenWidth - 2, levelTitles, 0);
        }
    }

    /** Renders the UI to the provided graphics context. */
    static void paint(Graphics g)
    {
        graphics = g;

        GameScreen.drawBackground();

        // While loading only the progress bar is drawn, on the same 0..256 scale as update.
        if (state == STATE_LOADING)
        {
            if (totalToLoad != 0)
            {
                GameScreen.drawProgress((loadedCount << 8) / totalToLoad);
            }
            return;
        }

        MenuScreen.updateBackground();

        mapView:
        {
            if (currentMap != 0)
            {
                int spriteIndex = mapSpriteIndex();
                if (sprites[spriteIndex] != null)
                {
                    // The district map sprite is centred horizontally and sits markerOffset -
                    // mapHalfHeight from cameraY.
                    sprites[spriteIndex].draw(g, screenWidth >> 1, cameraY + markerOffset - mapHalfHeight, Graphics.HCENTER | Graphics.VCENTER);
                }

                if (state == STATE_CHOOSING || state == STATE_EDORF_DANCE)
                {
                    // Both timers advance here in paint, so the node drop-in and the slide run per
                    // drawn frame.
                    animTime++;
                    stateTimer++;

                    GameScreen.horizonY = (screenHeight >> 1) - (screenHeight >> 2);

                    int[] table = GameScreen.districtLevels[currentMap - 1];
                    int[] positions = computeNodePositions();

                    int usedCount = 0;
                    boolean[] used = new boolean[table.length >> 1];

                    int midX = (screenWidth >> 1);
                    // The cursor's Y eases between the two nodes and adds a sine hop; the timer is
                    // clamped at 12 so the hop stops once the slide ends.
                    int cursorY = SpriteEffects.interpolateEased(prevNodeY, nodeY, stateTimer, 12, 4) - SpriteEffects.sineWave(Math.min(stateTimer, 12), 24, 15);

                    // Draw the nodes from the top of the screen downwards
                    while (usedCount < table.length >> 1)
                    {
                        int chosenBlock = 0;
                        int bestY = Integer.MAX_VALUE;
                        int bestX = 0;

                        // Each pass picks the unused node with the smallest drawn Y, so the nodes
                        // are drawn in order of Y.
                        for (int blockI = 0; blockI < used.length << 1; blockI += 2)
                        {
                            if (!used[blockI >> 1])
                            {
                                // Each node falls from one screen height above to its resting Y,
                                // starting two frames after the node before it. Example: node 3
                                // (blockI 6) starts at animTime 6.
                                int nodeDrawY = SpriteEffects.interpolateEased(-screenHeight, positions[blockI + 1], animTime - blockI, 12, 2);
                                // The whole row shifts so that the eased position of the selection
                                // sits at the screen centre.
                                int nodeDrawX = positions[blockI] - SpriteEffects.interpolateEased(prevNodeX, nodeX, stateTimer, 12, 4) + (screenWidth >> 1);

                                // Nodes closer than a quarter of the width to either edge are
                                // lifted by their distance into that margin, bending the row
                                // upward at the sides. Example: width 240 gives margin 60, and a
                                // node at x 40 is lifted 20.
                                int margin = screenWidth >> 2;
                                if (nodeDrawX < margin)
                                {
                                    nodeDrawY -= margin - nodeDrawX;
                                }
                                else if (nodeDrawX > screenWidth - margin)
                                {
                                    nodeDrawY -= nodeDrawX - (screenWidth - margin);
                                }

                                if (nodeDrawY < bestY)
                                {
                                    bestY = nodeDrawY;
                                    chosenBlock = blockI;
                                    bestX = nodeDrawX;
                                }

                            }
                        }

                        int drawingItemIndex = chosenBlock >> 1;
                        used[chosenBlock >> 1] = true;
                        usedCount++;

                        int currentX = bestX;
                        int currentY = bestY;

                        // Skip nodes more than one node width past either side of the screen.
                        if (currentX > -sprites[ID_NODE].getWidth() && currentX < screenWidth + sprites[ID_NODE].getWidth())
                        {
                            int levelWord = table[chosenBlock + 1];
                            int nodeFrame = 0;
                            // Node frame from the level flags, checked in this order: 65536, then
                            // 131072, then 524288 or 262144, then 16777216; unflagged levels use
                            // frame 0.
                            if ((levelWord & 65536) != 0)
                            {
                                nodeFrame = 2;
                            }
                            else if ((levelWord & 131072) != 0)
                            {
                                nodeFrame = 3;
                            }
                            else if ((levelWord & 524288) != 0 || (levelWord & 262144) != 0)
                            {
                                nodeFrame = 1;
                            }
                            else if ((levelWord & 16777216) != 0)
                            {
                                nodeFrame = 4;
                            }

                            int bob;
                            // The selected node bobs only after its slide has ended.
                            if (drawingItemIndex == selectedItem && stateTimer >= 12)
                            {
                                bob = SpriteEffects.sineWave(tick, 24, 3);
                            }
                            else
                            {
                                bob = 0;
                            }

                            int changingItem = flashStep >> 3;
                            int itemState = itemStates[drawingItemIndex];

                            int raise = 0;
                            // The selected node's medal rises 4 pixels per frame after frame 12,
                            // capped at cursor frame 4's height minus 3. Example: stateTimer 15
                            // gives a raise of 12.
                            if (drawingItemIndex == selectedItem)
                            {
                                int maxRaise = sprites[ID_CURSOR].heightOf(4);
                                maxRaise -= 3;
                                raise = Math.min(Math.max(0, -48 + (stateTimer << 2)), maxRaise);
                            }

                            // While flashing, the item being flashed shows its stored state on
                            // even phases when that state had the locked bit, and later items keep
                            // showing their stored states. No medal is raised.
                            if (state == STATE_EDORF_DANCE || state == STATE_NEWS)
                            {
                                if (changingItem == drawingItemIndex && (flashStep & 1) == 0 && (savedStates[currentMap][changingItem] & 2) != 0)
                                {
                                    itemState = savedStates[currentMap][changingItem];
                                }
                                else if (changingItem < drawingItemIndex)
                                {
                                    itemState = savedStates[currentMap][drawingItemIndex];
                                }

                                raise = 0;
                            }

                            int medalFrame;

                            // States 0 and 1 have no medal, 4 to 7 map to frames 1, 4, 3 and 2,
                            // and any other state (locked) uses frame 0.
                            switch (itemState)
                            {
                                case 0:
                                case 1:
                                    medalFrame = -1;
                                    break;
                                case 4:
                                    medalFrame = 1;
                                    break;
                                case 5:
                                    medalFrame = 4;
                                    break;
                                case 6:
                                    medalFrame = 3;
                                    break;
                                case 7:
                                    medalFrame = 2;
                                    break;
                                default:
                                    medalFrame = 0;
                                    break;
                            }

                            // Reflection line: the node's bottom, less a sixth of its height,
                            // including the bob.
                            int mirrorY = currentY + bob + sprites[ID_NODE].getHeight() - sprites[ID_NODE].getHeight() / 6;
                            drawReflection(ID_NODE_REFLECT, currentX, currentY + bob, nodeFrame, mirrorY);
                            sprites[ID_NODE].draw(g, currentX, currentY + bob, nodeFrame, 0);

                            // The cursor is drawn only over the selected node, and only once it
                            // has dropped into the lower half of the screen.
                            if (drawingItemIndex == selectedItem && currentY > screenHeight >> 1)
                            {
                                // A non-zero horizontal gap between the nodes means the cursor is
                                // still moving; after frame 12 it counts as still.
                                int cursorX = nodeX - prevNodeX;
                                if (stateTimer > 12)
                                {
                                    cursorX = 0;
                                }

                                int cursorFrame = (tick >> 1) & 1;
                                if (cursorX == 0)
                                {
                                    cursorFrame += 2;
                                    if (medalFrame != -1)
                                    {
                                        cursorFrame = 4;
                                    }
                                }

                                drawReflection(ID_CURSOR_REFLECT, midX, cursorY + bob, cursorFrame, mirrorY);
                                drawCursor(midX, cursorY + bob, cursorX, medalFrame != -1);
                            }

                            if (medalFrame != -1)
                            {
                                drawReflection(ID_MEDAL_REFLECT, currentX, currentY - raise + bob, medalFrame, mirrorY);
                                sprites[ID_MEDAL].draw(g, currentX, currentY - raise + bob, medalFrame, 0);
                            }
                        }

                    }

                    SpriteEffects.renderEffects(g, cameraX, cameraY);

                    if (state == STATE_CHOOSING || state == STATE_EDORF_DANCE)
                    {
                        drawTitles();
                    }

                    // Side arrows show only when there is a node on that side to move to.
                    drawArrows(false, false, selectedItem > 0, selectedItem < itemCount - 1);
                }

            }
            else
            {
                // Skip the world view until its sheet has loaded.
                if (sprites[ID_WORLD_MAP] == null)
                {
                    break mapView;
                }

                int mapX = cameraX;
                int mapY = cameraY + markerOffset;

                // The horizon follows a sixth of cameraY but never falls below the map's centre.
                GameScreen.horizonY = (screenHeight >> 1) + (cameraY / 6);

                if (GameScreen.horizonY > mapY)
                {
                    GameScreen.horizonY = mapY;
                }

                int sprHeight = sprites[ID_WORLD_MAP].getHeight() >> 1;
                int sprWidth = sprites[ID_WORLD_MAP].getWidth() >> 1;

                // The map shakes during the start of the cutscene
                if (cutsceneTimer > 0 && cutsceneTimer < cutsceneFlashTime && stateTimer >= 12 && !skipScenes)
                {
                    // Random jitter of up to 2 pixels across and 5 down, plus a stream of effect
                    // 28.
                    mapX += SpriteEffects.randomInRange(-2, 2);
                    mapY += SpriteEffects.randomInRange(-5, 5);
                    SpriteEffects.spawnEffectOffset(28, SpriteEffects.randomSymmetric(screenWidth >> 4) << 8, -markerOffset << 9, 0, 0);
                }

                sprites[ID_WORLD_MAP].draw(g, mapX, mapY, Graphics.HCENTER | Graphics.VCENTER);

                if (state == STATE_CHOOSING)
                {
                    int hintDirection = moveDirection;
                    if (cameraX == targetX)
                    {
                        hintDirection = 0;
                    }

                    // The world-map cursor stays at a fixed screen point; hintDirection drops to 0
                    // once the camera reaches its target.
                    drawCursor(screenCenterX, (screenHeight >> 2) * 3, hintDirection, false);
                }

                if (stateTimer >= 12 && !skipScenes)
                {
                    if (cutsceneTimer > 0)
                    {
                        if (!cutsceneDone)
                        {
                            // On the flash frame the screen goes white, 25 effects spawn around
                            // the map's top and the device vibrates.
                            if (cutsceneTimer == cutsceneFlashTime)
                            {
                                g.setColor(0xffffff);
                                g.fillRect(0, 0, screenWidth, screenHeight);

                                for (int i = 0; i < 25; i++)
                                {
                                    SpriteEffects.spawnEffectOffset(24, SpriteEffects.randomInRange(-10, 10) << 8, SpriteEffects.randomInRange(-10, 10) - sprHeight << 8, 0, 0);
                                }

                                GameEngine.vibrateIfEnabled(800);
                            }

                            if (cutsceneTimer > cutsceneFlashTime)
                            {
                                // After the flash, snow tiles stack upward from the map's top
                                // edge, overlapping by 8 pixels, each using a different frame.
                                int snowY = mapY - sprHeight;
                                int offset = 0;
                                g.setClip(0, 0, screenWidth, screenHeight);

                                while (snowY > 0)
                                {
                                    sprites[ID_SNOW].draw(g, mapX, snowY, (tick + offset) % 5, 0);
                                    snowY -= sprites[ID_SNOW].getHeight() - 8;
                                    offset++;
                                }
                            }

                            if (cutsceneTimer > cutsceneSkyTime)
                            {
                                // A sky band grows 8 pixels per frame from cutsceneSkyTime, with
                                // alternately mirrored wind tiles along its lower edge. Example:
                                // timer 80 with sky time 75 gives 40 pixels.
                                int skyHeight = cutsceneTimer - cutsceneSkyTime << 3;
                                g.setColor(4, 6, 89);
                                g.fillRect(0, 0, screenWidth, skyHeight);

                                boolean flip = (tick >> 1 & 1) == 0;

                                for (int x = 0; x < screenWidth; x += sprites[ID_WIND1].getWidth())
                                {
                                    int flags = 0;
                                    if (flip)
                                    {
                                        flags = 512;
                                    }

                                    flip = !flip;

                                    sprites[ID_WIND1].draw(g, x, skyHeight, flags);
                                }

                            }

                            // On the reveal frame the cutscene counts as done and the listed
                            // sheets are loaded at once.
                            if (cutsceneTimer == cutsceneRevealTime)
                            {
                                cutsceneDone = true;

                                for (int i = 0; i < Config.preloadIds.length; i++)
                                {
                                    GameScreen.loadSprite(Config.preloadIds[i]);
                                }

                            }

                        }

                        if (cutsceneTimer > cutsceneRevealTime)
                        {
                            // After the reveal the band's top edge moves down 8 pixels per frame
                            // while the wind tiles hang from it. Example: timer 150 gives skyTop
                            // 80.
                            int skyTop = cutsceneTimer - cutsceneRevealTime << 3;

                            g.setColor(4, 6, 89);
                            g.fillRect(0, skyTop, screenWidth, screenHeight - skyTop);

                            boolean flip = (tick >> 1 & 1) == 0;

                            for (int i = 0; i < screenWidth; i += sprites[ID_WIND1].getWidth())
                            {
                                int flags2 = 0;

                                if (flip)
                                {
                                    flags2 = 512;
                                }

                                flip = !flip;

                                sprites[ID_WIND1].draw(g, i, skyTop, flags2 | 0x400 | Graphics.BOTTOM);
                            }

                        }

                        // The timer keeps running after the reveal and returns to 0 past
                        // cutsceneEndTime, which ends the input block.
                        cutsceneTimer++;
                        if (cutsceneTimer > cutsceneEndTime)
                        {
                            cutsceneTimer = 0;
                        }

                    }
                }

                if (!skipScenes)
                {
                    g.setClip(0, 0, screenWidth, screenHeight);
                    // Effects on the world map are drawn with the negated camera offset.
                    SpriteEffects.renderEffects(g, -cameraX, -cameraY);
                }

                // Ambient effects spawn at random, but only while no cutscene is running; which
                // types depend on cutsceneDone and skipScenes.
                if (cutsceneDone)
                {
                    if (SpriteEffects.randomBelow(75) == 1 && cutsceneTimer == 0)
                    {
                        SpriteEffects.spawnEffectOffset(26, screenWidth << 7, sprHeight + markerOffset + SpriteEffects.randomBelow(screenHeight >> 3) << 8, 0, 0);
                    }

                }
                else if (cutsceneTimer == 0)
                {
                    if (skipScenes)
                    {
                        if (SpriteEffects.randomBelow(8) == 1)
                        {
                            SpriteEffects.spawnEffectOffset(SpriteEffects.randomInRange(11, 14), SpriteEffects.randomSymmetric(screenWidth) << 8, (-cameraY << 8) + (SpriteEffects.randomInRange(0, screenHeight / 3) << 8), 0, 0);
                        }
                    }
                    else
                    {
                        if (SpriteEffects.randomBelow(50) == 1 && cutsceneTimer == 0)
                        {
                            SpriteEffects.spawnEffectOffset(23, SpriteEffects.randomSymmetric(sprWidth) << 8, sprHeight + markerOffset + SpriteEffects.randomBelow(screenHeight >> 3) << 8, 0, 0);
                        }

                        if (SpriteEffects.randomBelow(30) == 1)
                        {
                            SpriteEffects.spawnEffectOffset(28, SpriteEffects.randomSymmetric(screenWidth >> 4) << 8, -markerOffset << 9, 0, 0);
                        }

                    }

                }

                if (cutsceneTimer == 0)
                {
                    if (state == STATE_CHOOSING || state == STATE_EDORF_DANCE)
                    {
                        drawTitles();
                    }

                    if (state == STATE_CHOOSING || state == STATE_EDORF_DANCE)
                    {
                        // Arrows point to unselected, unlocked neighbours. While flashing,
                        // districts whose stored state still has the locked bit stay hidden until
                        // their flash commits.
                        boolean showTop = selectedItem != 3 && !itemLocked[3];
                        boolean showBottom = selectedItem != 2 && !itemLocked[2];
                        boolean showLeft = selectedItem != 0;
                        boolean showRight = selectedItem != 1 && !itemLocked[1];

                        if (state == STATE_EDORF_DANCE)
                        {
                            if ((savedStates[0][1] & 2) != 0)
                            {
                                showRight = false;
                            }

                            if ((savedStates[0][2] & 2) != 0)
                            {
                                showBottom = false;
                            }

                            if ((savedStates[0][3] & 2) != 0)
                            {
                                showTop = false;
                            }
                        }

                        drawArrows(showTop, showBottom, showLeft, showRight);
                    }
                }
            }

            if (pendingDialog)
            {
                // The message is drawn last, over the map.
                MenuScreen.paintMessage();
            }
        }

        if (state == STATE_CREDITS)
        {
            // Credits timeline keyed on sequenceStep: steps 30, 230, 260, 360 and 460 start new
            // segments by resetting stepTime and setting their length.
            switch (sequenceStep)
            {
                case 30:
                    stepTime = 0;
                    stepDuration = 200;
                    break;

                case 230:
                    stepTime = 0;
                    stepDuration = 30;
                    cameraX = targetX;

                    startY = cameraY;
                    // Step 230 eases cameraY from where it is now to district 3's cursor Y.
                    targetY = screenHeight * 3 / 4 - 8 - Config.cursorOffsets[7];
                    break;

                case 260:
                    stepTime = 0;
                    stepDuration = 100;
                    break;

                case 360:
                    stepTime = 0;
                    stepDuration = 100;
                    // Step 360 turns off the cutscene for later world-map visits and loads the
                    // final sheets.
                    skipScenes = true;
                    cutsceneDone = false;
                    for (int i = 0; i < Config.finalPreloadIds.length; i++)
                    {
                        GameScreen.loadSprite(Config.finalPreloadIds[i]);
                    }
                    break;

                case 460:
                    stepTime = 0;
                    stepDuration = 1;
                    setMoveTarget((screenWidth / 2 - Config.cursorOffsets[6]), (screenHeight * 3 / 4 - 8 - Config.cursorOffsets[7]), 4);

                    cameraX = targetX;
                    break;

                default:
                    break;
            }

            // Before step 30 the camera eases to the raised target set by layoutMenu.
            if (sequenceStep < 30)
            {
                currentMap = 0;
                cameraY = SpriteEffects.interpolateEased(startY, targetY, stepTime, stepDuration, 4);

            }
            else if (sequenceStep < 230)
            {
                int x1 = -sprites[ID_FOOD].getWidth();
                int x2 = screenWidth + sprites[ID_FOOD].getWidth() + sprites[ID_GO].getWidth();

                // The flyer crosses from off the left to past the right. After a quarter of the
                // segment it gains 2 extra pixels per frame. Example: with length 200, stepTime
                // 100 adds 100 pixels.
                int curX = SpriteEffects.interpolateEased(x1, x2, stepTime, stepDuration, 1);

                int startTime = stepDuration >> 2;
                int overshoot;
                if ((overshoot = stepTime - startTime) > 0)
                {
                    curX += overshoot << 1;
                }

                int curY = cameraY + SpriteEffects.sineWave(stepTime, 60, 10);

                sprites[ID_FOOD].draw(g, curX, curY, 0);
                sprites[ID_GO].draw(g, curX, curY, sequenceStep % 2, Graphics.RIGHT);

                if (stepTime > startTime)
                {
                    sprites[ID_FOOD_TRAIL].draw(g, curX, curY, 0, 0);
                }

            }
            else if (sequenceStep < 260)
            {
                cameraY = SpriteEffects.interpolateEased(startY, targetY, stepTime, stepDuration, 1);
            }
            else if (sequenceStep < 360)
            {
                // Steps 260 to 359: the reindeer drops from above the screen to cameraY, cycling
                // four frames every two steps.
                int dropY = SpriteEffects.interpolateEased(-sprites[ID_REINDEER].getHeight(), cameraY, stepTime, stepDuration, 2);

                sprites[ID_REINDEER].draw(g, cameraX, dropY - markerOffset - sprites[ID_REINDEER].getHeight(), (sequenceStep >> 1) % 4, 0);
            }
            else if (sequenceStep < 460)
            {
                // The first 10 steps from 360 flash white while the camera eases back from targetY
                // to startY.
                if (sequenceStep < 360 + 10)
                {
                    g.setColor(0xffffff);
                    g.fillRect(0, 0, screenWidth, screenHeight);
                }

                cameraY = SpriteEffects.interpolateEased(targetY, startY, stepTime, stepDuration, 1);
            }

            if (sequenceStep < 360)
            {
                SpriteEffects.spawnEffectOffset(28, SpriteEffects.randomSymmetric(screenWidth >> 4) << 8, -markerOffset << 9, 0, 0);
            }

            textFonts[3].drawWavyText(g, titleBytes, screenCenterX, 16, Graphics.TOP | Graphics.HCENTER, MenuScreen.waveOffsets, scrollOffset, 24);

            if (sequenceStep > 460)
            {
                int lineHeight = textFonts[0].getHeight();

                int spacings = levelTitles.size() * lineHeight;
                int titleBottom = 16 + textFonts[3].getHeight();
                // Centre the text block between the title's bottom and 31 pixels above the screen
                // bottom. Example: height 320, titleBottom 36 and 4 lines of 12 give
                // (320-31-36-48)/2 + 36 = 138.
                int lineY = (screenHeight - 31 - titleBottom - spacings >> 1) + titleBottom;

                for (int i = 0; i < levelTitles.size(); i++)
                {
                    textFonts[0].drawWavyText(g, levelTitles.getByteArray(i), screenCenterX, lineY, Graphics.TOP | Graphics.HCENTER, null, 0, 0);

                    lineY += lineHeight;
                }

            }

            // Both counters advance once per paint, so the timeline runs at the paint rate.
            sequenceStep++;
            stepTime++;
        }

    }

    /**
     * Maps currentMap to its map sheet: 0 to the world map, 2 to district 2, 3 to
     * ID_DISTRICT3_MAP, 4 to ID_DISTRICT4_MAP, and 1 or any other value to district 1.
     */
    private static int mapSpriteIndex()
    {
        int spriteIndex = ID_DISTRICT1_MAP;

        if (currentMap == 3)
        {
            spriteIndex = ID_DISTRICT3_MAP;
        }
        else if (currentMap == 2)
        {
            spriteIndex = ID_DISTRICT2_MAP;
        }
        else if (currentMap == 4)
        {
            spriteIndex = ID_DISTRICT4_MAP;
        }
        else if (currentMap == 0)
        {
            spriteIndex = ID_WORLD_MAP;
        }
        return spriteIndex;
    }

    private static void drawArrows(boolean top, boolean bottom, boolean left, boolean right)
    {
        // Bob offsets by tick: 0, 1, 2, 1, 0, -1, -2, -1 over 8 ticks.
        int[] offs = new int[8];
        offs[1] = 1;
        offs[2] = 2;
        offs[3] = 1;

        offs[5] = -1;
        offs[6] = -2;
        offs[7] = -1;

        int hsize = sprites[ID_ARROWS].getHeight() / 2;
        int off = offs[tick & 0x07];
        int yCenter = screenHeight >> 1;

        if (left)
        {
            sprites[ID_ARROWS].draw(graphics, hsize + off, yCenter, 2, 0);
        }
        if (right)
        {
            sprites[ID_ARROWS].draw(graphics, screenWidth - hsize - off, yCenter, 3, 0);
        }
        if (top)
        {
            sprites[ID_ARROWS].draw(graphics, screenCenterX, hsize + (screenHeight >> 2) + off, 0, 0);
        }
        if (bottom)
        {
            // The bottom arrow is kept 31 pixels above the screen bottom.
            sprites[ID_ARROWS].draw(graphics, screenCenterX, (screenHeight - hsize - off - 31), 1, 0);
        }

        // Clearing lastInput here means each drawn frame starts with no remembered input.
        lastInput = 0;
    }

    /** Draws the selected item titles on screen. */
    private static void drawTitles()
    {
        int startY = 0;
        int lineHeight = 0;

        if (currentMap == 0)
        {
            if (worldTitles == null)
            {
                return;
            }
            int anchor = Graphics.TOP | Graphics.HCENTER;
            lineHeight = textFonts[3].getHeight();
            // A single-line world title is pushed down half a line.
            if (worldTitles.size() < 2)
            {
                startY = lineHeight / 2;
            }

            for (int i = 0; i < worldTitles.size(); i++)
            {
                byte[] title = worldTitles.getByteArray(i);

                MenuScreen.setFontColor(graphics, GameFonts.mediumFont, 16224770);

                // Each world title line is shown as the location name found by
                // KeyCodeLookup.codeFromShortKey for its bytes.
                graphics.drawString(GameStrings.locationNames[KeyCodeLookup.codeFromShortKey(title)], screenCenterX, GameFonts.lineSpacing + startY, anchor);
                startY += lineHeight;
            }
        }

        if (currentMap > 0)
        {
            if (levelTitles == null)
            {
                return;
            }
            int anchor = Graphics.TOP | Graphics.HCENTER;

            // lineHeight is still 0 here on district maps, because the world branch did not run,
            // so the level title starts at the top.
            startY += lineHeight;
            lineHeight = textFonts[0].getHeight();

            for (int i = 0; i < levelTitles.size(); i++)
            {
                byte[] title = levelTitles.getByteArray(i);

                MenuScreen.setFontColor(graphics, GameFonts.menuFont, 5573268);

                // Build a key from the decimal values of every title byte, then keep its last
                // fifth (by integer division). Example: bytes {10,20,30,40,50} give "1020304050",
                // length 10, last 2 chars "50".
                String key = "";
                for (int off = 0; off < title.length; off++)
                {
                    key = key + "" + title[off];
                }
                String lead = key.substring(key.length() - key.length() / 5, key.length());

                // The first matching entry sets sid, which indexes GameStrings.lessonTitles; with
                // no match sid stays 0.
                int sid = 0;

                if ("1058".equals(lead))
                {
                    sid = 1;
                }
                else if ("4111108115".equals(lead))
                {
                    sid = 2;
                }
                else if ("1058".equals(lead))
                {
                    sid = 3;
                }
                else if ("05109101".equals(lead))
                {
                    sid = 4;
                }
                else if ("1115".equals(lead))
                {
                    sid = 5;
                }
                else if ("810597".equals(lead))
                {
                    sid = 6;
                }
                else if ("1058".equals(lead))
                {
                    sid = 7;
                }
                else if ("108111119".equals(lead))
                {
                    sid = 8;
                }
                else if ("1163273110".equals(lead))
                {
                    sid = 9;
                }
                else if ("081083284111".equals(lead))
                {
                    sid = 10;
                }
                else if ("1058".equals(lead))
                {
                    sid = 11;
                }
                else if ("104116115".equals(lead))
                {
                    sid = 12;
                }
                else if ("0122105101".equals(lead))
                {
                    sid = 13;
                }
                else if ("1328910197114".equals(lead))
                {
                    sid = 14;
                }
                else if ("1058".equals(lead))
                {
                    sid = 15;
                }
                else if ("1114115".equals(lead))
                {
                    sid = 16;
                }
                else if ("199107".equals(lead))
                {
                    sid = 17;
                }
                else if ("101121".equals(lead))
                {
                    sid = 18;
                }
                else if ("1058".equals(lead))
                {
                    sid = 19;
                }
                else if ("14107".equals(lead))
                {
                    sid = 20;
                }
                else if ("9111110107".equals(lead))
                {
                    sid = 21;
                }
                else if ("110958".equals(lead))
                {
                    sid = 22;
                }
                else if ("1110107".equals(lead))
                {
                    sid = 23;
                }
                else if ("05105".equals(lead))
                {
                    sid = 24;
                }
                else if ("11010310133".equals(lead))
                {
                    sid = 25;
                }
                else if ("116101114".equals(lead))
                {
                    sid = 26;
                }
                else if ("8105103104116".equals(lead))
                {
                    sid = 27;
                }
                else if ("1058".equals(lead))
                {
                    sid = 28;
                }
                else if ("115".equals(lead))
                {
                    sid = 29;
                }
                else if ("897115115".equals(lead))
                {
                    sid = 30;
                }
                else if ("110122105101".equals(lead))
                {
                    sid = 31;
                }
                else if ("1058".equals(lead))
                {
                    sid = 32;
                }
                else if ("100".equals(lead))
                {
                    sid = 33;
                }
                else if ("285112".equals(lead))
                {
                    sid = 34;
                }
                else if ("7797110".equals(lead))
                {
                    sid = 35;
                }
                else if ("1058".equals(lead))
                {
                    sid = 36;
                }
                else if ("14115".equals(lead))
                {
                    sid = 37;
                }
                else if ("82111111102".equals(lead))
                {
                    sid = 38;
                }
                else if ("240669798121".equals(lead))
                {
                    sid = 39;
                }
                else if ("81".equals(lead))
                {
                    sid = 40;
                }
                else if ("110958".equals(lead))
                {
                    sid = 41;
                }
                else if ("6101101".equals(lead))
                {
                    sid = 42;
                }
                else if ("7121".equals(lead))
                {
                    sid = 43;
                }
                else if ("10763".equals(lead))
                {
                    sid = 44;
                }
                else if ("105100115116".equals(lead))
                {
                    sid = 45;
                }
                else if ("6116101115116".equals(lead))
                {
                    sid = 46;
                }
                else if ("11010310133".equals(lead))
                {
                    sid = 47;
                }
                else if ("16101114".equals(lead))
                {
                    sid = 48;
                }
                else if ("0332102111114".equals(lead))
                {
                    sid = 49;
                }
                else if ("1058".equals(lead))
                {
                    sid = 50;
                }
                else if ("6115".equals(lead))
                {
                    sid = 51;
                }
                else if ("117115101115".equals(lead))
                {
                    sid = 52;
                }
                else if ("110103".equals(lead))
                {
                    sid = 53;
                }
                else if ("111911033".equals(lead))
                {
                    sid = 54;
                }
                else if ("1058".equals(lead))
                {
                    sid = 55;
                }
                else if ("05110101".equals(lead))
                {
                    sid = 56;
                }
                else if ("832121111117".equals(lead))
                {
                    sid = 57;
                }
                else if ("7111114108100".equals(lead))
                {
                    sid = 58;
                }
                else if ("101327411198".equals(lead))
                {
                    sid = 59;
                }
                else if ("3108101".equals(lead))
                {
                    sid = 60;
                }
                else if ("5115101115".equals(lead))
                {
                    sid = 61;
                }
                else if ("108108".equals(lead))
                {
                    sid = 62;
                }
                else if ("210197114116".equals(lead))
                {
                    sid = 63;
                }
                else if ("111119115".equals(lead))
                {
                    sid = 64;
                }
                else if ("10197116104".equals(lead))
                {
                    sid = 65;
                }
                else if ("110958".equals(lead))
                {
                    sid = 66;
                }
                else if ("211711033".equals(lead))
                {
                    sid = 67;
                }
                else if ("11010310133".equals(lead))
                {
                    sid = 68;
                }
                else if ("16101114".equals(lead))
                {
                    sid = 69;
                }
                else if ("115111110115".equals(lead))
                {
                    sid = 70;
                }
                else if ("732100105101".equals(lead))
                {
                    sid = 71;
                }
                else if ("07105110103".equals(lead))
                {
                    sid = 72;
                }
                else if ("1116".equals(lead))
                {
                    sid = 73;
                }
                else if ("10103".equals(lead))
                {
                    sid = 74;
                }
                else if ("53278111119".equals(lead))
                {
                    sid = 75;
                }
                else if ("105103104116".equals(lead))
                {
                    sid = 76;
                }
                else if ("1011533".equals(lead))
                {
                    sid = 77;
                }
                else if ("232116104101".equals(lead))
                {
                    sid = 78;
                }
                else if ("16104101".equals(lead))
                {
                    sid = 79;
                }
                else if ("111110".equals(lead))
                {
                    sid = 80;
                }
                else if ("97110".equals(lead))
                {
                    sid = 81;
                }
                else if ("09109101114".equals(lead))
                {
                    sid = 82;
                }
                else if ("0497109".equals(lead))
                {
                    sid = 83;
                }
                else if ("273787133".equals(lead))
                {
                    sid = 84;
                }
                else if ("17115101".equals(lead))
                {
                    sid = 85;
                }
                else if ("11010310133".equals(lead))
                {
                    sid = 86;
                }
                else if ("116101114".equals(lead))
                {
                    sid = 87;
                }
                else if ("610432105110".equals(lead))
                {
                    sid = 88;
                }

                graphics.drawString(GameStrings.lessonTitles[sid], screenCenterX, startY, anchor);

                startY += lineHeight;
            }

        }
    }

    /**
     * Runs one frame of the flash for the current item: 8 phases per item, one per update. On
     * phase 7 the item's new state is stored in the snapshot and flashStep jumps to phase 0 of the
     * next changed item, or choosing resumes when none is left. Example: item 2 runs flashStep 16
     * to 23.
     */
    private static void advanceFlash()
    {
        int off = flashStep >> 3;
        int inner = flashStep & 0x07; // even steps show the old state, odd steps the new one

        int[] item = menuItems.getIntArray(menuBase + off);

        if ((inner & 1) == 0)
        {
            item[1] = savedStates[currentMap][off];
        }
        else
        {
            item[1] = itemStates[off];
        }

        if (inner == 7)
        {
            savedStates[currentMap][off] = itemStates[off];
            int next = off + 1;
            while (next < itemCount)
            {
                if (savedStates[currentMap][next] != itemStates[next])
                {
                    // Return before the increment so the next item starts exactly at phase 0.
                    flashStep = next << 3;
                    return;
                }
                next++;
            }
            setState(STATE_CHOOSING);
        }
        flashStep++;
    }

    /**
     * Lays the district's nodes out in a row: X starts at one node width and steps a fifth of the
     * screen width, kept in 8.8 fixed point so the fraction does not build up. Y is screenHeight -
     * 46 - node height. Example: width 240 gives a 48-pixel step. Returns (x, y) pairs, one per
     * table pair.
     */
    private static int[] computeNodePositions()
    {
        int[] nodePositions = new int[GameScreen.districtLevels[currentMap - 1].length];

        int stepX = (screenWidth << 8) / 5;
        int currentPosX = sprites[ID_NODE].getWidth() << 8;

        for (int i = 0; i < nodePositions.length; i += 2)
        {
            nodePositions[i] = currentPosX >> 8;
            nodePositions[i + 1] = screenHeight - 46 - sprites[ID_NODE].getHeight();

            currentPosX += stepX;
        }

        return nodePositions;
    }

    /**
     * Cursor frames 0 and 1 alternate every 2 ticks while moving. When still it uses frame 2 or 3,
     * or frame 4 over a medal. A positive direction adds mirror flag 512.
     */
    private static void drawCursor(int anchorX, int anchorY, int direction, boolean hasMedal)
    {
        int cursorFrame = (tick >> 1) & 1;
        int mirrorFlag = 0;

        if (direction == 0)
        {
            cursorFrame += 2;
            if (hasMedal)
            {
                cursorFrame = 4;
            }
        }
        else
        {
            if (direction >= 1)
            {
                mirrorFlag = 512;
            }
        }

        sprites[ID_CURSOR].draw(graphics, anchorX, anchorY, cursorFrame, mirrorFlag);
    }

    /** Draws a sprite mirrored below the given line. */
    private static void drawReflection(int spriteIndex, int drawX, int drawY, int imageNum, int mirrorY)
    {
        // Draws at the point mirrored across mirrorY, at 2 * mirrorY - drawY, with flag 1024.
        // Example: drawY 100 and mirrorY 120 draw at 140.
        sprites[spriteIndex].draw(graphics, drawX, drawY + ((mirrorY - drawY) << 1), imageNum, 1024);
    }
}
