/*
 * The game's central controller, extending GameServices, with update and render working as a pair
 * for each frame. update folds raw key and pointer flags into the keysNow and keysChanged bit
 * masks and handles pause and looping music. It then hands control to the handler for the current
 * state: menus, level select, time-sliced loading or the running level. render draws the screen
 * chosen by phase and then two blinking soft-key labels. changeState tears down the old state,
 * sets state, step and phase together and opens the next screen. Options, scores and level
 * progress persist as one record through loadSettings and saveSettings.
 */
import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Graphics;
import javax.microedition.midlet.MIDlet;

/**
 * Drives the game through two counters: update() acts on state (0 startup loading, 1 exit
 * countdown, 2 and 6 menus, 3 level select, 4 level loading, 5 in-level, 7 open URL and quit), and
 * render() draws according to phase, which changeState sets to match the new state.
 */
public final class GameEngine  extends GameServices {
    private static boolean running;
    static int state;
    private static int step;
    static int phase;
    private static int screenHeight;
    private static int screenWidth;
    private static int halfWidth;
    private static int halfHeight;
    private SpriteSheet loader;
    private static long stateStartTime;
    static boolean unlockAllLevels;
    static boolean soundFlag;
    static boolean forceCredits;
    /**
     * Keys held in this update: the live mask plus any latched copy, with bit 0x1000000 added
     * while a double-tapped key stays held.
     */
    static int keysNow;
    /**
     * Keys newly down since the previous update, plus the one-update pointer bits 0x200 (press)
     * and 0x400 (release), and 0x1000000 on a double tap.
     */
    static int keysChanged;
    private static int keysPrev;
    /**
     * Live input bits written by onKeyDown and onKeyUp: 0x1 left, 0x2 right, 0x4 up, 0x8 down,
     * 0x10 fire, digits from 0x1000 upward, 0x800000 for GAME_C and 0x400000 for GAME_D.
     */
    private static int keyMask;
    /**
     * Copy of keyMask taken on key-down when latching is on. update drops it 100 ms after that
     * key-down, so a tap shorter than one update is still seen.
     */
    private static int heldKeys;
    private static long heldKeysTime;
    private static boolean pointerPressed;
    private static boolean pointerReleased;
    private static long lastTapTime;
    private static int lastTapKey;
    private static boolean doubleTap;
    private byte[] leftLabel;
    private byte[] rightLabel;
    static int leftLabelId;
    static int rightLabelId;
    private static int labelY;
    private static int labelWidth;
    static String appName;
    static String appVersion;
    private static String demoUrl;
    static boolean demoFlag;
    static String label;
    static boolean menuFlag;
    static boolean pendingNewGame;
    static boolean pendingContinue;
    static boolean pendingQuit;
    private static boolean exitFlag;
    private static String urlValue;
    static int languageIndex;
    /**
     * Game clock for the current update: wall time minus all the time spent paused.
     */
    private static long elapsed;
    private static long pauseStart;
    private static long pausedTotal;
    /**
     * Zero while running. pauseGame sets 1, and update clears it again on the next input.
     */
    private static int pauseState;
    /**
     * Persisted options, 19 ints. Uses shown here: 0 sound on when positive, 1 word table code, 2
     * vibration when exactly 1, 3 cleared with progress, 4 and 5 the inverted music and effect
     * volumes.
     */
    static int[] settings;
    static int[] scores;
    private static int[] levels;
    /**
     * Loading progress on a 0 to 256 scale, drawn by GameScreen.renderFrame in phase 6.
     */
    static int progress;
    private static int progressCount;
    private static int progressTotal;
    private static int savedLeftLabelId;
    private static int savedRightLabelId;
    private static boolean hasStopSounds;
    private static byte[] preloadPaletteIds;
    private static long peakMemory;
    static SpriteSheet[] spriteSheets;
    static BitmapFont[] bitmapFonts;
    private int frameCount;
    private static int musicId;
    private static int musicLength;
    private static boolean loopMusic;
    private static boolean restartMusic;
    /**
     * True while sound is paused and waiting for resumeMusic. It also blocks the automatic loop
     * restart in update.
     */
    private static boolean musicPending;
    /**
     * Time the current tune last started. update restarts a looping tune once more than
     * musicLength ms have passed since then.
     */
    static long musicTimer;
    private static int musicVolume;
    private static int sfxVolume;
    

    /**
     * Copies the clip size and its halves into the static layout fields of the screen, sprite and
     * level classes, then resets the state machine to startup state 0, step 0, phase 0.
     */
    public GameEngine() {
        this.leftLabel = null;
        this.rightLabel = null;
        screenWidth = GameServices.clipWidth;
        screenHeight = GameServices.clipHeight;
        halfWidth = screenWidth / 2;
        halfHeight = screenHeight / 2;
        SpriteSheet.setViewSize(screenWidth, screenHeight);
        SpriteSheet.resetView();
        GameScreen.width = screenWidth;
        GameScreen.height = screenHeight;
        GameScreen.centerX = halfWidth;
        GameScreen.baseY = halfHeight;
        SpriteEffects.visibleWidth = screenWidth;
        SpriteEffects.visibleHeight = screenHeight;
        LevelSelect.screenWidth = screenWidth;
        LevelSelect.screenHeight = screenHeight;
        LevelSelect.screenCenterX = halfWidth;
        GameLevel.screenWidth = screenWidth;
        GameLevel.viewHeight = screenHeight;
        GameLevel.screenCenterX = halfWidth;
        GameLevel.screenCenterY = halfHeight;
        MenuScreen.screenWidth = screenWidth;
        MenuScreen.screenHeight = screenHeight;
        MenuScreen.centerX = halfWidth;
        MenuScreen.centerY = halfHeight;
        state = 0;
        step = 0;
        phase = 0;
        pausedTotal = 0L;
        if (BoxALMidlet.launchOptions != null) {
            BoxALMidlet.launchOptions.indexOf("COMPLETION_CALCULATE");
            BoxALMidlet.launchOptions.indexOf("DONT_DRAW_COMPLETION");
            // The stop-all-sounds launch option makes the resume paths restart music through
            // scheduleMusicRestart, and makes stopAllSound also stop every sound.
            hasStopSounds = BoxALMidlet.launchOptions.indexOf("STOP_MUSIC_STOP_ALL_SOUNDS") != -1;
        }
    }

    /**
     * Preloads each palette listed in preloadPaletteIds once. Nulling the table afterwards makes every
     * later call return at once.
     */
    private static void preloadPalettes() {
        if (preloadPaletteIds == null) {
            return;
        }
        // Set before the palette loads. It is cleared again, with closeStream, only when level
        // loading finishes in update.
        GameServices.keepStreamOpen = true;
        for (int i = 0; i < preloadPaletteIds.length; ++i) {
            SpriteSheet.loadPalette(preloadPaletteIds[i], 256, 256, 256, 256, -1, 0);
        }
        preloadPaletteIds = null;
    }

    /**
     * Runs one frame of logic. Input is folded first so every state handler sees the same keysNow
     * and keysChanged. While paused it returns right after input, so no handler runs and elapsed
     * does not advance. Any exception is printed and clears keyMask.
     */
    public final void update() {
        try {
            keysNow = (keyMask | heldKeys);
            // Bits set now that were clear last update. For example, previous 0x10 and current
            // 0x14 give 0x4.
            final int pressed = (keyMask | heldKeys) & ~keysPrev;
            keysChanged = pressed;
            keysPrev = (keyMask | heldKeys);
            // Latched keys expire 100 ms after the key-down that copied them.
            if (GameServices.getTimeMillis() - heldKeysTime > 100L) {
                heldKeys = 0;
            }
            // Pointer flags from setActive last for one update only. They are cleared right after
            // being folded in.
            if (pointerPressed) {
                keysChanged |= 512;
            }
            if (pointerReleased) {
                keysChanged |= 1024;
            }
            pointerPressed = false;
            pointerReleased = false;
            if (pressed != 0) {
                int tapDelay;
                // The value -999 marks that no delay was configured, which falls back to 400 ms.
                if (BoxALMidlet.doubleTapDelay != -999) {
                    tapDelay = BoxALMidlet.doubleTapDelay;
                }
                else {
                    tapDelay = 400;
                }
                // A double tap needs exactly the same newly pressed bits as the last press, within
                // the delay. Fire at 1000 ms and again at 1300 ms with a 400 ms delay counts; fire
                // followed by up does not. On a match lastTapKey is kept, so a third quick tap
                // also counts.
                if (pressed == lastTapKey && GameServices.getTimeMillis() - lastTapTime < tapDelay) {
                    keysChanged |= 16777216;
                    doubleTap = true;
                }
                else {
                    lastTapKey = pressed;
                }
                lastTapTime = GameServices.getTimeMillis();
            }
            // The double-tap bit stays in keysNow only while exactly the tapped keys remain held.
            // Any other held set ends it.
            if (doubleTap && keysNow == lastTapKey) {
                keysNow |= 16777216;
            }
            else {
                doubleTap = false;
            }
            // Any new key or pointer event ends a pause. That event is consumed here and never
            // reaches the state handler.
            if (pauseState > 0) {
                boolean flag = false;
                if (keysChanged != 0) {
                    flag = true;
                }
                if (flag) {
                    // Adding the paused span keeps elapsed continuous. A pause from 10000 to 12000
                    // ms gives pausedTotal 2000, so elapsed resumes at 10000.
                    pausedTotal += GameServices.getTimeMillis() - pauseStart;
                    pauseState = 0;
                    setSoftKeyLabels(savedLeftLabelId, savedRightLabelId);
                    if (hasStopSounds) {
                        scheduleMusicRestart();
                    }
                    else {
                        resumeMusic();
                    }
                }
                return;
            }
            elapsed = GameServices.getTimeMillis() - pausedTotal;
            try {
                // A restart flagged on an earlier update is carried out here: the tune replays
                // from the start, musicTimer is restamped and the tune volume is reapplied.
                if (restartMusic) {
                    logPairLong("Restarting tune: ", musicId);
                    GameServices.stopLooping();
                    GameServices.playLoop(musicId);
                    musicTimer = GameServices.getTimeMillis();
                    GameServices.setVolume(musicId, musicVolume);
                    restartMusic = false;
                }
                // Only looping tunes with a positive length are timed. Length 12000 started at
                // 5000 ms is flagged at 17001 ms and replayed on the following update. Sound
                // errors are swallowed so the state switch below still runs.
                if (loopMusic && musicId >= 0 && musicLength > 0 && !musicPending) {
                    if (GameServices.getTimeMillis() - musicTimer > musicLength) {
                        restartMusic = true;
                    }
                }
            }
            catch (Exception ex) {}
            switch (state) {
                case 1: {
                    // The exit screen lasts at most 4000 ms from changeState(1), whatever input
                    // arrives.
                    if (GameServices.getTimeMillis() - stateStartTime >= 4000L) {
                        exitApp();
                    }
                    if (exitFlag) {
                        // Bits 0x200 and 0x400 come only from setActive, because no key bit uses
                        // them. A press opens the configured URL and then exits; a release just
                        // exits.
                        if ((keysChanged & 0x200) != 0x0) {
                            GameServices.openUrl(urlValue);
                            exitApp();
                        }
                        if ((keysChanged & 0x400) != 0x0) {
                            exitApp();
                            return;
                        }
                        break;
                    }
                    break;
                }
                case 2:
                case 6: {
                    MenuScreen.update();
                    return;
                }
                case 3: {
                    LevelSelect.update();
                    return;
                }
                case 7: {
                    // State 7 acts on its first update: it opens the URL and exits.
                    GameServices.openUrl(urlValue);
                    exitApp();
                    return;
                }
                case 4: {
                    // Level loading is spread over updates through step: a setup step, an init
                    // step, then one resource per update, so render can show progress in between.
                    switch (step) {
                        case 0: {
                            preloadPalettes();
                            GameServices.keepStreamOpen = true;
                            GameScreen.clearTransient();
                            GameLevel.loadLevel();
                            ++step;
                            return;
                        }
                        case 1: {
                            stopAllSound();
                            GameLevel.initLevel();
                            GameScreen.markBackground();
                            GameScreen.markIds(Config.levelSprites, 0);
                            GameScreen.unloadUnused();
                            // Counting the current step keeps progressTotal at least 1 and lets
                            // step reach it after the last load. With 5 pending, the total is 6,
                            // loads run on steps 2 to 6, and progress is 512/6 = 85 at step 2 and
                            // 256 at step 6.
                            progressTotal = step + GameScreen.countPending();
                            ++step;
                            return;
                        }
                        default: {
                            // one pending resource per frame
                            GameServices.getTimeMillis();
                            GameScreen.loadNextPending();
                            progress = (step << 8) / progressTotal;
                            // changeState(5) below resets step, and the increment after it leaves
                            // step at 1. State 5 never reads step.
                            if (step >= progressTotal) {
                                GameServices.closeStream();
                                GameLevel.updateView();
                                GameLevel.playLevelMusic();
                                changeState(5);
                                GameServices.keepStreamOpen = false;
                                GameServices.closeStream();
                                GameScreen.updateAnimated();
                            }
                            ++step;
                            return;
                        }
                    }
                }
                case 5: {
                    GameLevel.tick();
                    return;
                }
                case 0: {
                    // Startup work is time-sliced. Steps run back to back until a step ends the
                    // slice or about 200 ms pass, and then update returns.
                    final long startMs = System.currentTimeMillis();
                    running = true;
                    // run loading steps until about 200 ms have passed in this frame
                    do {
                        switch (step) {
                            case 0: {
                                SpriteSheet.init("/res.dat");
                                // Phase 1 has no case in render, so nothing is drawn for it until
                                // step 6 sets phase 2.
                                phase = 1;
                                stateStartTime = GameServices.getTimeMillis();
                                GameServices.keepStreamOpen = true;
                                break;
                            }
                            case 1: {
                                MenuScreen.init(this);
                                break;
                            }
                            case 2: {
                                LevelSelect.setEngine(this);
                                break;
                            }
                            case 3: {
                                break;
                            }
                            case 4: {
                                GameLevel.setEngine(this);
                                break;
                            }
                            case 5: {
                                SpriteEffects.initPools();
                                // This sheet is what render's phase 2 checks before painting the
                                // gradient. Step 7 drops it again.
                                this.loader = SpriteSheet.createSheet(123);
                                this.loader.finish();
                                break;
                            }
                            case 6: {
                                phase = 2;
                                // Ending the slice here lets the spinner phase be drawn before the
                                // property and resource work begins.
                                running = false;
                                break;
                            }
                            case 7: {
                                this.loader = null;
                                findLocaleIndex("MIDlet-Vendor");
                                GameEngine.appName = findLocaleIndex("MIDlet-Name");
                                GameEngine.appVersion = "v".concat(String.valueOf(findLocaleIndex("MIDlet-Version")));
                                languageIndex = GameServices.detectLanguage();
                                try {
                                    // The buy-setup property is matched case-insensitively:
                                    // containing "menu" sets menuFlag, and containing "exit" sets
                                    // exitFlag. A missing property gives an empty string, and both
                                    // flags stay false.
                                    final String concat = findLocaleIndex("C2M-BuySetup").toLowerCase();
                                    menuFlag = (concat.indexOf("menu") != -1);
                                    exitFlag = (concat.indexOf("exit") != -1);
                                }
                                catch (Exception ex3) {}
                                try {
                                    demoUrl = findLocaleIndex("C2M-Demo");
                                    // demoFlag is cleared only when the trimmed demo property
                                    // hashes to one fixed value. Otherwise it keeps its earlier
                                    // value.
                                    if (demoUrl.trim().hashCode() == -617740400) {
                                        demoFlag = false;
                                    }
                                }
                                catch (Exception ex4) {
                                    "loadAppProperties()".concat(String.valueOf(ex4));
                                }
                                // These defaults stand only when no record exists. resetProgress
                                // clears progress first, then loadSettings overwrites whatever a
                                // saved record holds.
                                GameServices.allocateSlots(1);
                                settings[0] = 1;
                                GameServices.setSoundEnabled(true);
                                settings[1] = 0;
                                settings[2] = 1;
                                settings[4] = 0;
                                settings[5] = 0;
                                resetProgress();
                                loadSettings();
                                break;
                            }
                            case 8: {
                                GameScreen.loadTabData();
                                break;
                            }
                            case 9: {
                                initSoundNames();
                                pauseState = 0;
                                GameScreen.markIds(Config.menuSprites, 0);
                                // The first requested resource depends on the stored cutscene
                                // flag, so it relies on loadSettings having run in step 7.
                                if (LevelSelect.cutsceneDone) {
                                    GameScreen.markRequested(203);
                                }
                                else {
                                    GameScreen.markRequested(1);
                                }
                                progress = 0;
                                progressCount = 0;
                                // From step 14 on, the default case loads one pending resource per
                                // iteration. With 8 pending, progress goes 32, 64 and so on up to
                                // 256, and then changeState(2) ends startup.
                                progressTotal = GameScreen.countPending();
                                break;
                            }
                            case 10: {
                                GameScreen.initMenuFont();
                                break;
                            }
                            case 11: {
                                GameScreen.initGameFont();
                                break;
                            }
                            case 12: {
                                GameScreen.initHudFont();
                                break;
                            }
                            case 13: {
                                GameScreen.initHudAltFont();
                                break;
                            }
                            default: {
                                GameScreen.loadNextPending();
                                progressCount++;
                                progress = (progressCount << 8) / progressTotal;
                                if (progressCount >= progressTotal) {
                                    running = false;
                                    GameServices.closeStream();
                                    this.changeState(2);
                                    GameServices.keepStreamOpen = false;
                                    GameServices.closeStream();
                                    break;
                                }
                                break;
                            }
                        }
                        ++step;
                        if (running && System.currentTimeMillis() - startMs > 200L) {
                            running = false;
                        }
                    } while (running);
                    return;
                }
            }
        }
        catch (Throwable t) {
            t.printStackTrace();
            keyMask = 0;
        }
    }

    /**
     * Draws one frame from phase, then the soft-key labels unless still in startup. While paused
     * it draws only the pause screen, for pauseState 1, and returns before the labels. Errors are
     * printed and clear keyMask, as in update.
     */
    final void render(final Graphics graphics) {
        try {
            // During startup the subsystem classes receive no Graphics. From state 1 on, every
            // frame hands them the current one.
            if (state > 0) {
                GameScreen.graphics = graphics;
                GameLevel.graphics = graphics;
                MenuScreen.screenGraphics = graphics;
            }
            if (pauseState > 0) {
                if (pauseState == 1) {
                    GameScreen.drawPaused();
                }
                return;
            }
            switch (phase) {
                case 2: {
                    if (loader != null) {
                        // The gradient is painted only while the startup loader sheet exists, that
                        // is between startup steps 6 and 7. Later spinner frames skip it.
                        SpriteEffects.fillGradient(graphics, 0, GameEngine.screenHeight, 3523583, 1770350);
                    }
                    ++frameCount;
                    GameServices.getTimeMillis();
                    // rotating loading spinner in the bottom-right corner
                    final int x = GameEngine.screenWidth - 24;
                    final int y = GameEngine.screenHeight - 24;
                    graphics.setColor(14078063);
                    graphics.fillArc(x - 1, y - 1, 22, 22, 0, 360);
                    graphics.setColor(3868452);
                    graphics.fillArc(x, y, 20, 20, 0, 360);
                    graphics.setColor(14078063);
                    // Three 45-degree wedges move back 45 degrees each frame, so the pattern turns
                    // clockwise once every 8 frames. At frame 2, the first wedge starts at -90
                    // degrees.
                    graphics.fillArc(x + 1, y + 1, 18, 18, 0 - frameCount * 45, 45);
                    graphics.setColor(10722644);
                    graphics.fillArc(x + 1, y + 1, 18, 18, 0 - frameCount * 45 + 45, 45);
                    graphics.setColor(7367739);
                    graphics.fillArc(x + 1, y + 1, 18, 18, 0 - frameCount * 45 + 90, 45);
                    break;
                }
                case 8: {
                    LevelSelect.paint(graphics);
                    break;
                }
                case 6: {
                    // Both changeState(3) and changeState(4) select this phase.
                    GameScreen.renderFrame(progress);
                    break;
                }
                case 7: {
                    MenuScreen.paint(graphics);
                    break;
                }
                case 9: {
                    GameLevel.paint();
                    break;
                }
                case 10: {
                    // Phase 10 is the in-level menu: the level frame is drawn, then black
                    // 45-degree lines every second row, from minus the width down to the height,
                    // covering the whole screen before the menu. A 240x320 screen gets 280 lines.
                    GameLevel.paint();
                    graphics.setColor(0);
                    int i = -GameEngine.screenWidth;
                    while (i < GameEngine.screenHeight) {
                        graphics.drawLine(0, i, GameEngine.screenWidth, i + GameEngine.screenWidth);
                        i += 2;
                    }
                    MenuScreen.paint(graphics);
                    break;
                }
                case 11: {
                    // Phase 11 draws nothing of its own; the exit countdown runs in update from
                    // the stateStartTime that changeState set.
                    break;
                }
            }
            if (state == 0) {
                return;
            }
            final int fontIndex = labelFontIndex();
            // Labels in font 0 sit 20 pixels above the bottom edge; the other font sits 31 pixels
            // above it.
            int margin = 31;
            if (fontIndex == 0) {
                margin = 20;
            }
            labelY = GameEngine.screenHeight - margin;
            // The right label is right-aligned using the width measured in setSoftKeyLabels.
            final int rightX = GameEngine.screenWidth - 2 - labelWidth;
            graphics.setClip(0, 0, GameEngine.screenWidth, GameEngine.screenHeight);
            if (GameEngine.leftLabelId != -1) {
                drawLabel(graphics, this.leftLabel, 2, labelY, fontIndex);
            }
            if (GameEngine.rightLabelId == -1) {
                return;
            }
            drawLabel(graphics, this.rightLabel, rightX, labelY, fontIndex);
        }
        catch (Throwable t) {
            t.printStackTrace();
            keyMask = 0;
        }
    }

    /**
     * Collects garbage first, then reports free, used, peak used and total heap in KB. The peak is
     * the largest used value seen across calls. Total 2048 KB with 512 KB free gives U:1536.
     */
    static String memoryReport() {
        System.gc();
        final Runtime runtime = Runtime.getRuntime();
        final long total = runtime.totalMemory() / 1024L;
        final long free = runtime.freeMemory() / 1024L;
        final long used = (runtime.totalMemory() - runtime.freeMemory()) / 1024L;
        if (used > peakMemory) {
            peakMemory = used;
        }
        return "F:" + free + " U:" + used + " P:" + peakMemory + " T:" + total;
    }

    /**
     * Returns font index 0 in states 5, 6 and 1, and 3 otherwise. The same index picks the label
     * font in setSoftKeyLabels and the label margin in render.
     */
    static int labelFontIndex() {
        int fontIndex = 3;
        if (state == 5 || state == 6 || state == 1) {
            fontIndex = 0;
        }
        return fontIndex;
    }
    

    private static String findLocaleIndex(final String key) {
        final String appProperty;
        // A missing descriptor key comes back as an empty string, so callers can use string
        // methods on the result without a null check.
        if ((appProperty = ((MIDlet)BoxALMidlet.midletInstance).getAppProperty(key)) == null) {
            return "";
        }
        return appProperty;
    }

    /**
     * First leaves the old state: it drops the loader, clears the level-select menu or closes the
     * main menu. Then it sets state and zeroes step before entering the new state, so the labels
     * set below get the new state's font.
     */
    final void changeState(final int newState) {
        switch (state) {
            case 0: {
                this.loader = null;
                break;
            }
            case 3: {
                LevelSelect.clearMenu();
                break;
            }
            case 2: {
                MenuScreen.close();
                break;
            }
        }
        final int previousState = state;
        state = newState;
        step = 0;
        switch (newState) {
            case 5: {
                // Entering play clears one saved menu selection entry, shows only the right label,
                // and resumes music left pending by the in-level menu or a pause.
                MenuScreen.savedSelection[1] = 0;
                setSoftKeyLabels(-1, 9);
                resumeMusic();
                phase = 9;
                return;
            }
            case 6: {
                GameServices.pauseSound();
                // musicPending lets resumeMusic resume this paused sound when play returns through
                // changeState(5).
                musicPending = true;
                MenuScreen.open(2);
                phase = 10;
                return;
            }
            case 2: {
                // Puts the horizon at three quarters of the height, for example 160 + 80 = 240 on
                // a 320-pixel screen.
                GameScreen.horizonY = (GameEngine.screenHeight >> 1) + (GameEngine.screenHeight >> 2);
                int i = 0;
                // Coming back from level select opens the menu with argument 3; any other entry
                // uses 0.
                if (previousState == 3) {
                    i = 3;
                }
                MenuScreen.open(i);
                phase = 7;
                return;
            }
            case 3: {
                phase = 6;
                GameScreen.startMessage(-1);
                stopAllSound();
                // Scene 0 is shown when coming from the main menu, scene 1 from anywhere else.
                LevelSelect.showScene((previousState == 2) ? 0 : 1);
                return;
            }
            case 4: {
                setSoftKeyLabels(-1, -1);
                progress = 0;
                phase = 6;
                return;
            }
            case 1: {
                // With exitFlag both labels show, matching the pointer handling in update's state
                // 1.
                if (exitFlag) {
                    setSoftKeyLabels(26, 2);
                }
                else {
                    setSoftKeyLabels(-1, -1);
                }
                // Starts the 4000 ms exit countdown that update checks.
                stateStartTime = GameServices.getTimeMillis();
                phase = 11;
                break;
            }
            default: {
            }
        }
    }

    /**
     * state is 1 while destroyApp runs and 9 afterwards. No update case handles 9, so later
     * updates skip every state handler.
     */
    private static void exitApp() {
        state = 1;
        BoxALMidlet.midletInstance.destroyApp(false);
        state = 9;
    }

    static void clearKeys() {
        keyMask = 0;
    }

    public final void onKeyDown(final int keyCode) {
        if (keyCode >= Canvas.KEY_NUM0 && keyCode <= Canvas.KEY_NUM9) {
            // Each digit maps to one bit from 0x1000 up; KEY_NUM5 gives 4096 << 5 = 0x20000. The
            // early return means a digit never also sets a game-action bit and is never latched.
            keyMask |= 4096 << keyCode - Canvas.KEY_NUM0;
            return;
        }
        switch (GameServices.gameAction(keyCode)) {
            case Canvas.UP: {
                // UP and DOWN are opposite directions, and so are LEFT and RIGHT. Setting one bit
                // clears its opposite, so the mask never holds both.
                keyMask &= 0xFFFFFFF7;
                keyMask |= 0x4;
                break;
            }
            case Canvas.LEFT: {
                keyMask &= 0xFFFFFFFD;
                keyMask |= 0x1;
                break;
            }
            case Canvas.RIGHT: {
                keyMask &= 0xFFFFFFFE;
                keyMask |= 0x2;
                break;
            }
            case Canvas.DOWN: {
                keyMask &= 0xFFFFFFFB;
                keyMask |= 0x8;
                break;
            }
            case Canvas.FIRE: {
                keyMask |= 0x10;
                break;
            }
            case Canvas.GAME_C: {
                keyMask |= 8388608;
                break;
            }
            case Canvas.GAME_D: {
                keyMask |= 4194304;
                break;
            }
        }
        // With latching on, the mask at this key-down is copied, so update still sees it for 100
        // ms even if the key is released before the next update.
        if (BoxALMidlet.latchKeys) {
            heldKeys = keyMask;
            heldKeysTime = GameServices.getTimeMillis();
        }
    }

    protected final void onKeyUp(final int keyCode) {
        if (keyCode >= Canvas.KEY_NUM0 && keyCode <= Canvas.KEY_NUM9) {
            // Releasing a direction clears only its own bit. An opposite direction that was
            // cleared on key-down is not restored.
            keyMask &= ~(4096 << keyCode - Canvas.KEY_NUM0);
            return;
        }
        switch (GameServices.gameAction(keyCode)) {
            case Canvas.UP: {
                keyMask &= 0xFFFFFFFB;
                return;
            }
            case Canvas.LEFT: {
                keyMask &= 0xFFFFFFFE;
                return;
            }
            case Canvas.RIGHT: {
                keyMask &= 0xFFFFFFFD;
                return;
            }
            case Canvas.DOWN: {
                keyMask &= 0xFFFFFFF7;
                return;
            }
            case Canvas.FIRE: {
                keyMask &= 0xFFFFFFEF;
                return;
            }
            case Canvas.GAME_C: {
                keyMask &= 0xFF7FFFFF;
                return;
            }
            case Canvas.GAME_D: {
                keyMask &= 0xFFBFFFFF;
                return;
            }
        }
    }

    /**
     * Records a pointer press (false) or release (true). The next update folds it into keysChanged
     * as 0x200 or 0x400.
     */
    final void setActive(final boolean released) {
        if (released) {
            pointerReleased = true;
            return;
        }
        pointerPressed = true;
    }

    /**
     * Sets the two soft-key labels from string ids, with -1 meaning none. They are encoded with
     * the font of the current state, so state must already be set. Only the right label's width
     * is kept, for right alignment.
     */
    final void setSoftKeyLabels(final int left, final int right) {
        leftLabelId = left;
        rightLabelId = right;
        this.leftLabel = null;
        this.rightLabel = null;
        labelWidth = 0;
        final BitmapFont font = bitmapFonts[labelFontIndex()];
        if (left != -1) {
            this.leftLabel = font.encodeText(GameServices.getString(left));
        }
        if (right != -1) {
            this.rightLabel = font.encodeText(GameServices.getString(right));
            labelWidth = font.measureWidth(this.rightLabel);
        }
    }

    /**
     * Pauses only from state 2 on and only when not already paused, so startup, the exit screen
     * and state 0 cannot pause. The labels are saved for update to restore, and all input masks
     * are cleared.
     */
    final void pauseGame() {
        if (pauseState == 0 && state >= 2) {
            GameServices.closeStream();
            GameServices.pauseSound();
            musicPending = true;
            pauseState = 1;
            pauseStart = GameServices.getTimeMillis();
            savedLeftLabelId = leftLabelId;
            savedRightLabelId = rightLabelId;
            setSoftKeyLabels(-1, -1);
            keyMask = 0;
            keysChanged = 0;
            keysNow = 0;
        }
    }

    /**
     * Acts only when no pause is in effect. A pause set by pauseGame ends on the next input in
     * update, which does the same music handling itself.
     */
    final void resumeGame() {
        if (pauseState == 0) {
            // With hasStopSounds, music is restarted through scheduleMusicRestart instead of being
            // resumed.
            if (hasStopSounds) {
                scheduleMusicRestart();
                return;
            }
            resumeMusic();
        }
    }

    /**
     * The clip is reset to the full screen first, so the fill is not limited by an earlier clip.
     */
    static void fillScreen(final Graphics graphics, final int color) {
        graphics.setColor(color);
        graphics.setClip(0, 0, GameEngine.screenWidth, GameEngine.screenHeight);
        graphics.fillRect(0, 0, GameEngine.screenWidth, GameEngine.screenHeight);
    }

    private static void drawLabel(final Graphics graphics, final byte[] text, final int x, int y, final int fontIndex) {
        final String[] buttonLabels = GameStrings.buttonLabels;
        if (fontIndex == 0) {
            // Labels in font 0 move up by half a line spacing.
            y -= GameFonts.lineSpacing / 2;
        }
        // blink between two colours once per second
        if (System.currentTimeMillis() / 1000L % 2L == 0L) {
            graphics.setColor(16777113);
        }
        else {
            graphics.setColor(13421823);
        }
        graphics.setFont(GameFonts.menuFont);
        // Labels in the left half are anchored TOP|LEFT at x = 0, the others TOP|RIGHT
        // at x = 240. The text comes from buttonLabels, indexed by the encoded bytes.
        if (x <= 120) {
            graphics.drawString(buttonLabels[KeyCodeLookup.codeFromButtonKey(text)], 0, y + 15, Graphics.TOP | Graphics.LEFT);
            return;
        }
        graphics.drawString(buttonLabels[KeyCodeLookup.codeFromButtonKey(text)], 240, y + 15, Graphics.TOP | Graphics.RIGHT);
    }

    /**
     * Clears all 100 score and level slots, settings[3] and both cutscene flags. The change stays
     * in memory until saveSettings writes it.
     */
    static void resetProgress() {
        for (int i = 0; i < 100; ++i) {
            scores[i] = 0;
            levels[i] = 0;
        }
        settings[3] = 0;
        LevelSelect.cutsceneDone = false;
        LevelSelect.skipScenes = false;
    }

    /**
     * Record 0 layout: 19 settings ints, then 100 interleaved score/level int pairs, then two
     * booleans, 878 bytes in all. It must match saveSettings. A short record fails silently,
     * leaving the fields it did not reach at their defaults.
     */
    private static void loadSettings() {
        try {
            final byte[] data;
            // With no record, reading is skipped and the defaults set during startup remain.
            if ((data = GameServices.loadData(0)) != null) {
                final ByteArrayInputStream byteArrayInputStream = new ByteArrayInputStream(data);
                final DataInputStream dataInputStream = new DataInputStream(byteArrayInputStream);
                for (int i = 0; i < 19; ++i) {
                    settings[i] = dataInputStream.readInt();
                }
                for (int j = 0; j < 100; ++j) {
                    scores[j] = dataInputStream.readInt();
                    levels[j] = dataInputStream.readInt();
                }
                LevelSelect.cutsceneDone = dataInputStream.readBoolean();
                LevelSelect.skipScenes = dataInputStream.readBoolean();
                try {
                    dataInputStream.close();
                }
                catch (Exception ex) {}
            }
        }
        catch (Throwable t) {}
        // Volumes are stored inverted: a stored 30 gives 70. settings[5] sets the volume used by
        // playEffect, settings[4] the one used for tunes.
        GameServices.wordTableCode = (byte)settings[1];
        // Sound is enabled for any positive settings[0].
        GameServices.setSoundEnabled(settings[0] > 0);
        sfxVolume = 100 - settings[5];
        musicVolume = 100 - settings[4];
    }

    /**
     * Writes the same layout loadSettings reads, in the same order. If any write or the save
     * fails, it returns at once without closing the stream.
     */
    static void saveSettings() {
        final ByteArrayOutputStream byteArrayOutputStream = new ByteArrayOutputStream();
        final DataOutputStream dataOutputStream = new DataOutputStream(byteArrayOutputStream);
        try {
            for (int i = 0; i < 19; ++i) {
                dataOutputStream.writeInt(settings[i]);
            }
            for (int j = 0; j < 100; ++j) {
                dataOutputStream.writeInt(scores[j]);
                dataOutputStream.writeInt(levels[j]);
            }
            dataOutputStream.writeBoolean(LevelSelect.cutsceneDone);
            dataOutputStream.writeBoolean(LevelSelect.skipScenes);
            GameServices.saveData(0, byteArrayOutputStream.toByteArray());
        }
        catch (Throwable t) {
            return;
        }
        try {
            dataOutputStream.close();
        }
        catch (Exception ex) {}
    }

    private static void initSoundNames() {
        final String[] array = new String[GameScreen.soundNames.length];
        for (int i = 0; i < array.length; ++i) {
            // GameScreen.isMidi must be at least as long as soundNames. Each marked entry gets
            // .mid, the others .wav.
            if (GameScreen.isMidi[i]) {
                array[i] = String.valueOf(GameScreen.soundNames[i]).concat(".mid");
            }
            else {
                array[i] = String.valueOf(GameScreen.soundNames[i]).concat(".wav");
            }
        }
        // The file names keep soundNames' order, so the sound ids used by playEffect and playMusic
        // select them directly.
        GameServices.setSoundFiles(array);
    }

    static void playEffect(final int soundId) {
        // Ids at or above soundNames.length are ignored. The effect volume is applied after
        // playback starts.
        if (soundId < GameScreen.soundNames.length) {
            "PlaySFX( ".concat(String.valueOf(soundId)).concat(": ").concat(String.valueOf(GameScreen.soundNames[soundId])).concat(" )");
            GameServices.playSfx(soundId);
            GameServices.setVolume(soundId, sfxVolume);
        }
    }

    static void playMusic(final int tune, final boolean loop) {
        "PlayMusic( ".concat(String.valueOf(tune)).concat(" )");
        musicId = tune;
        loopMusic = loop;
        restartMusic = false;
        musicPending = false;
        // tuneSeconds holds lengths in seconds, e.g. 12 gives 12000 ms. A positive length plays via playLoop
        // with the manual restart in update. A negative length uses playBackground with the loop
        // flag. Zero plays nothing.
        musicLength = GameScreen.tuneSeconds[tune] * 1000;
        musicTimer = GameServices.getTimeMillis();
        // The tune state is recorded before this check, so an id at or beyond soundNames.length
        // sets musicId and the timer but plays nothing.
        if (tune >= GameScreen.soundNames.length) {
            return;
        }
        // Any loop already playing is stopped before the new tune starts.
        GameServices.stopLooping();
        if (musicLength > 0) {
            GameServices.playLoop(tune);
        }
        else if (musicLength < 0) {
            GameServices.playBackground(tune, loop);
        }
        GameServices.setVolume(tune, musicVolume);
    }

    /**
     * Resumes sound only when a pause or the in-level menu left it pending, so repeated calls do
     * nothing.
     */
    private static void resumeMusic() {
        if (musicPending) {
            GameServices.resumeSound();
            musicPending = false;
        }
    }

    /**
     * Backdates musicTimer so update's loop check fires 500 ms from now. With musicLength 12000 at
     * 20000 ms the timer becomes 8500, and at 20501 ms the 12001 ms gap exceeds the length. This
     * restarts only looping tunes with a positive length.
     */
    static void scheduleMusicRestart() {
        GameServices.stopLooping();
        musicTimer = GameServices.getTimeMillis() + 500L - musicLength;
        musicPending = false;
    }

    static void stopAllSound() {
        GameServices.stopLooping();
        loopMusic = false;
        restartMusic = false;
        // musicId -1 also stops update's automatic restart from firing.
        musicId = -1;
        if (hasStopSounds) {
            GameServices.stopAllSounds();
        }
    }

    static void setSoundEnabled2(final boolean enabled) {
        GameServices.setSoundEnabled(enabled);
    }

    static void vibrateIfEnabled(final int duration) {
        // Vibrates only when settings[2] is exactly 1.
        if (settings[2] == 1) {
            GameServices.vibrate(duration);
        }
    }

    /**
     * Loads the language's strings, then reads its URL and label from descriptor keys suffixed
     * with the language name. An empty URL clears menuFlag and exitFlag, so the exit screen shows
     * no labels and ignores the pointer. Without a label property, string 26 is used instead.
     */
    final void setLanguage(final int language) {
        GameServices.loadBabble("/language", null, language);
        if ((GameEngine.urlValue = GameEngine.findLocaleIndex("C2M-URL-" + GameServices.languageList[language])) == null || GameEngine.urlValue.length() == 0) {
            menuFlag = false;
            exitFlag = false;
        }
        if ((GameEngine.label = getLabelProperty("C2M-Label-" + GameServices.languageList[language])) == null) {
            GameEngine.label = GameServices.getString(26);
        }
    }

    private static String getLabelProperty(final String key) {
        final String value;
        if ((value = findLocaleIndex(key)) != null && value.length() > 0) {
            String text = value;
            // decode \\uXXXX escapes written in the application descriptor
            if (value.indexOf("\\u") >= 0) {
                final StringBuffer sb = new StringBuffer(text);
                int pos = 0;
                final char[] hex = new char[4];
                do {
                    if (sb.charAt(pos++) == '\\' && sb.charAt(pos) == 'u') {
                        sb.getChars(pos + 1, pos + 5, hex, 0);
                        sb.setCharAt(pos - 1, (char)Integer.parseInt(new String(hex), 16));
                        sb.delete(pos, pos + 5);
                    }
                } while (pos < sb.length());
                text = sb.toString();
            }
            if (text.length() > 12) {
                text = text.substring(0, 12);
            }
            return text;
        }
        return null;
    }

    static void logPair(final String name, final String value) {
        String.valueOf(name).concat(" :").concat(String.valueOf(value));
    }

    static void logPairLong(final String name, final long value) {
        String.valueOf(name).concat(" :").concat(String.valueOf(value));
    }

    static {
        unlockAllLevels = false;
        soundFlag = false;
        forceCredits = false;
        keyMask = 0;
        heldKeys = 0;
        doubleTap = false;
        leftLabelId = -1;
        rightLabelId = -1;
        labelY = 0;
        demoFlag = false;
        menuFlag = false;
        exitFlag = false;
        languageIndex = 0;
        elapsed = 1L;
        pauseState = 0;
        settings = new int[19];
        scores = new int[100];
        levels = new int[100];
        progress = 0;
        // Palette ids loaded by preloadPalettes at the first level load; later calls find the
        // table cleared.
        preloadPaletteIds = new byte[] { 0, 2, 4, 5, 6, 7, 8, 12, 17, 31, 32 };
        peakMemory = 0L;
        // Sprite sheet slots indexed 0 to 205.
        spriteSheets = new SpriteSheet[206];
        // Five fonts, indexed by labelFontIndex (0 or 3).
        bitmapFonts = new BitmapFont[5];
        musicId = -1;
        musicPending = false;
        // Both volumes start at 100 until loadSettings derives them from settings[4] and
        // settings[5].
        musicVolume = 100;
        sfxVolume = 100;
    }
}
