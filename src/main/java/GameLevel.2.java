import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

public final class GameLevel implements GameFonts
{
    private static SpriteSheet[] sprites        = GameCanvas2.screens;
    private static BitmapFont[] fonts       = GameCanvas2.dialogs;
    static int viewHeight;
    static int screenWidth;
    static int sharedCounter;
    private static GameCanvas2 displayManager;
    private static byte[] randomTable  = new byte[256];
    private static int lastCheck;
    private static int attackTimer;
    private static byte[][] tileTypes;
    private static byte[][] tileOwners;
    private static byte[][] tileData;
    private static short[][] tileFlags;
    private static short[] shortTable = new short[208];
    private static byte[][] layerData;
    private static int backgroundType;
    private static byte[] smallBuffer = new byte[24];
    private static int mapSize;
    private static int mapWidth;
    private static int mapHeight;
    private static int mapHeight2;
    private static int cameraX;
    private static int cameraY;
    private static int boundMinX;
    private static int boundMinY;
    private static int boundMaxX;
    private static int boundMaxY;
    private static int playerIndex;
    private static short blinkTimer;
    private static short blinkOdd;
    private static short blinkEven;
    private static int[][] entities = new int[64][31];
    private static int currentCell;
    private static int animPhase;
    private static long frameTime;
    private static short gameMode;
    private static short previousPhase;
    private static short flagBits;
    private static int modeKind;
    private static int pauseTimer;
    private static int randomSeed;
    private static Image backBuffer;
    private static Graphics backgroundGraphics;
    private static int backgroundWidth2;
    private static int backgroundHeight2;
    private static short pendingFlags;
    private static boolean renderFlag;
    private static int delayTimer;
    private static ItemList menuStore;
    private static byte[] menuData;
    private static int clockLimit;
    private static int clockElapsed;
    private static int scoreValue;
    private static int hintTimer;
    private static boolean hasOverlay;
    private static int dirBits;
    private static boolean isPaused;
    private static int scrollX;
    private static int scrollY;
    private static int clipWidth;
    private static int clipHeight;
    private static int clockOffset;
    private static int menuScroll;
    private static byte[] clockLabel;
    private static String clockText;
    private static String titleText;
    private static String CBIntro;
    private static String achievement1;
    private static String achievementCombo;
    private static int startTurn;
    private static int flashTimer;
    private static int clockActive;
    private static int clockSpacing;
    private static int clockHeight;
    private static int clockOffsetX;
    private static int clockY;
    private static int itemPadding;
    private static int bonusScore;
    private static int lastBlockId;
    private static int idleTicks;
    private static byte[] dataBuffer;
    private static int levelIndex;
    private static int eventFlags;
    private static int bronzeThreshold;
    private static int fadeGreen;
    private static int minimumThreshold;
    private static int levelLimit;
    private static int screenState;
    private static int   introY;
    private static int   introStep;
    private static int   introTimer;
    private static int   highlightIndex;
    private static byte[] encodedName;
    private static byte[] resultToken;
    private static byte[] helpBytes;
    private static boolean hasStats;
    private static ItemList panel;
    private static int resultSpriteIndex;
    private static int overlaySpriteIndex;
    private static int[] lineOffsets;
    private static int lineCount;
    private static int lineHeight;
    private static int shakeY;
    private static int shakeX;
    private static int cellSize;
    private static int boardOriginX;
    private static int boardOriginY;
    private static int boardCols;
    private static int boardRows;
    private static int animStep;
    private static int dirtyFlag;

    static void tick()
    {
        animStep++;
        if (screenState != 0)
        {
            updateResults();
            return;
        }
        // The level ends when pauseTimer counts down to zero. With flag 0x800000 it finishes
        // directly. Otherwise the result screen is built once, and later ticks go to
        // updateResults.
        if (pauseTimer > 0 && --pauseTimer <= 0)
        {
            if ((eventFlags & 0x800000) != 0)
            {
                finishLevel();
                displayManager.readSlotInt( 3);
                return;
            }
            displayManager.writeSlotInt( -1, -1);
            SpriteEffects.clearAll();
            backBuffer       = null;
            menuStore       = null;
            GameScreen.clearTransient();
            screenState = 2;
            introY = -screenWidth;
            introStep = 0;
            introTimer = 0;
            highlightIndex = -1;
            // Rank earned (0 = none), and the text ids of the result screen.
            int footerId = 0;
            int subtitleId = 76;
            int titleId = 79;
            int textId  = 0;
            String score = "";
            score = "" + scoreValue;
            int achievementId = 0;
            int achievement2  = 0;
            int achievement3  = 0;
            // Flag 0x10000 always gives rank 1, whatever the score.
            if ((eventFlags & 0x10000) != 0)
            {
                footerId = 1;
                subtitleId = 75;
                titleId = 0;
                textId  = 82;
            }
            else if (modeKind == 1)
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
                    score += bonusScore;

                    // In bonus mode a higher value is better. In time and score modes a lower one
                    // is better. bronzeThreshold is tested first, so it must hold the best bound
                    // of the two.
                    if (bonusScore >= bronzeThreshold)
                    {
                        footerId = 4;
                        textId  = 85;
                    }
                    else if (bonusScore >= fadeGreen)
                    {
                        footerId = 3;
                        textId  = 84;
                    }
                    else if (bonusScore < minimumThreshold)
                    {
                        subtitleId = 78;
                    }
                    else
                    {
                        footerId = 2;
                        textId  = 83;
                    }
                }
                else if ((eventFlags & 0x200000) != 0)
                {
                    titleId = 80;
                    score = formatTime(lastBlockId);

                    if (lastBlockId <= bronzeThreshold)
                    {
                        footerId = 4;
                        textId  = 85;
                    }
                    else if (lastBlockId <= fadeGreen)
                    {
                        footerId = 3;
                        textId  = 84;
                    }
                    else
                    {
                        footerId = 2;
                        textId  = 83;
                    }
                }
                else
                {
                    if (scoreValue <= bronzeThreshold)
                    {
                        footerId = 4;
                        textId  = 85;
                    }
                    else if (scoreValue <= fadeGreen)
                    {
                        footerId = 3;
                        textId  = 84;
                    }
                    else
                    {
                        footerId = 2;
                        textId  = 83;
                    }
                }
            }

            overlaySpriteIndex  = 0;
            hasStats = false;
            resultSpriteIndex = 0;
            // The rank is saved only when it beats the stored one. Otherwise the help text is
            // dropped and the stored rank's stats and achievement lines are shown instead.
            if (footerId > GameCanvas2.scores[levelIndex])
            {
                GameCanvas2.scores[levelIndex] = footerId;
                GameCanvas2.storeHeader();
                overlaySpriteIndex  = Config.tierSpriteIds[footerId];
                GameScreen.markRequested(overlaySpriteIndex);
            }
            else
            {
                textId  = 0;
                hasStats = true;
                int level = GameCanvas2.scores[levelIndex];
                resultSpriteIndex = Config.tierSpriteCounts[level];
                if (resultSpriteIndex > 0)
                {
                    GameScreen.markRequested(resultSpriteIndex);
                }
                if (level >= 1)
                {
                    // Stored ranks 1..4 map to ids 363..366.
                    achievementId = 362 + level;
                    if ((eventFlags & 0x40000) != 0)
                    {
                        if (level == 2)
                        {
                            achievement2  = 376;
                            achievement3  = 378;
                        }
                        else if (level == 3)
                        {
                            achievement2  = 377;
                            achievement3  = 378;
                        }
                        else
                        {
                            achievement2  = 375;
                            achievement3  = 379;
                        }
                    }
                    else if ((eventFlags & 0x20000) != 0)
                    {
                        achievement2  = 372;
                        if (level == 4)
                        {
                            achievement3  = 374;
                        }
                        else if (LevelSelect.currentLevel == 0x5)
                        {
                            achievement3  = 382;
                        }
                        else if ((eventFlags & 0x200000) != 0)
                        {
                            achievement3  = 381;
                        }
                        else
                        {
                            achievement3  = 373;
                        }
                    }
                    else if ((eventFlags & 0x10000) != 0)
                    {
                        achievement2  = 367;
                    }
                    else if ((eventFlags & 0x80000) != 0)
                    {
                        achievement2  = 369;
                        if (level != 4)
                        {
                            achievement3  = 384;
                        }
                    }
                    else
                    {
                        achievement2  = 368;
                        if (level == 4)
                        {
                            achievement3  = 371;
                        }
                        else
                        {
                            achievement3  = 370;
                        }
                    }
                }
                else
                {
                    // A stored rank of 0 shows only line 385.
                    achievement3  = 385;
                }
            }
            GameScreen.markBackground();
            GameScreen.markIds(Config.menuIds, 0);
            GameScreen.markRequested(3);
            GameScreen.markRequested(4);
            GameScreen.markRequested(41);
            GameScreen.markRequested(162);
            GameScreen.markRequested(163);
            GameScreen.markRequested(164);
            GameScreen.markRequested(165);
            // Every requested resource is loaded before the sizes of sprites[4] and sprites[3] are
            // read below. Moving the measurements above this loop would read sheets that may not
            // be loaded.
            GameScreen.unloadUnused();
            while (GameScreen.loadNextPending())
            {
                ;
            }
            GameServices.closeStream();
            cellSize    = sprites[4].getWidth() + 2;
            // Count how many cells fit across and down the board area.
            int height = 0;
            int i2 = 0;
            // Counts ceil(boardWidth / cellSize) cells and then drops one. For example,
            // screenWidth 176 and cellSize 16 give 11 passes, so boardCols is 10 and boardOriginX
            // is (176 - 158) >> 1 = 9.
            for (int boardWidth = screenWidth - 2; i2 < boardWidth; i2 += cellSize)
            {
                height++;
            }
            boardCols = height - 1;
            // The shift binds looser than the minus, so the whole leftover width is halved. This
            // centres the columns, whose last cell has no 2 px gap.
            boardOriginX = screenWidth - (boardCols * cellSize - 2) >> 1;
            height = 0;
            i2 = 0;
            int boardHeight = viewHeight - (viewHeight >> 2) - 18 - 13;
            for (; i2 < boardHeight; i2 += cellSize)
            {
                height++;
            }
            boardRows = height - 1;
            // The rows are centred inside boardHeight and then pushed below the top quarter of the
            // view.
            boardOriginY = (boardHeight - (boardRows * cellSize - 2) >> 1) + (viewHeight >> 2);
            shakeY = viewHeight - sprites[3].getHeight() >> 1;
            shakeX = screenWidth - sprites[3].getWidth() >> 1;
            String title = GameServices.getString(subtitleId);
            lineCount = title.length();
            // There is one entry per title character plus one, and each starts at -9999.
            lineOffsets = new int[lineCount + 1];
            for (int loop = 0; loop <= lineCount; loop++)
            {
                lineOffsets[loop] = -9999;
            }
            encodedName = fonts[3].encodeText(title);
            lineHeight = fonts[3].measureWidth(encodedName);
            resultToken  = null;
            if (titleId > 0)
            {
                resultToken  = fonts[3].encodeText(GameServices.getString(titleId));
            }
            fonts[3].encodeText(score);
            titleText   = score;
            helpBytes  = null;
            if (textId > 0)
            {
                helpBytes  = fonts[3].encodeText(GameServices.getString(textId));
            }
            panel        = null;
            String tips = "";
            if (achievementId > 0)
            {
                tips += ' ';
                tips += GameServices.getString(achievementId);
                CBIntro  = GameServices.getString(achievementId);
            }
            if (achievement2 > 0)
            {
                tips += ' ';
                tips += GameServices.getString(achievement2);
                achievement1 = GameServices.getString(achievement2);
            }
            if (achievement3 > 0)
            {
                tips += ' ';
                tips += GameServices.getString(achievement3);
                achievementCombo = GameServices.getString(achievement3);
            }
            panel    = new ItemList(2);
            // Each present line is prefixed with a space and wrapped to the screen width less 7 px
            // on each side.
            MenuScreen.wrapText(tips, screenWidth - 7 - 7, panel, 0);
            updateResults();
            return;
        }

        // animPhase stands still only in mode 2 while not paused.
        if (gameMode != 2 || isPaused)
        {
            animPhase++;
        }

        // Stepping back is offered only with elapsed clock, outside the ending phase, and when
        // flag 0x400 is clear or soundFlag is set.
        boolean backBufferDirty = (clockElapsed > 0 && ((eventFlags & 0x800000) == 0) && (((flagBits & 0x400) == 0) || GameCanvas2.soundFlag));

        boolean nextItemSource = false;
        if (!isPaused && (GameCanvas2.keysChanged & 0x400000) != 0)
        {
            nextItemSource = true;
        }
        if (nextItemSource)
        {
            isPaused = true;
            // Clearing the keys here stops the same press (0x400000 is inside the 0x400400 resume
            // mask) from resuming play in the paused branch below during this same call.
            GameCanvas2.keysChanged = 0;
            // The clip is the map size in pixels, at 8 px per cell. A negative scroll centres a
            // smaller map. For example, screenWidth 176 and mapWidth 16 give clipWidth 128 and
            // scrollX -24.
            clipWidth  = mapWidth << 3;
            clipHeight = mapHeight2 << 3;
            scrollX  = -((screenWidth - clipWidth) >> 1);
            scrollY  = -((viewHeight - clipHeight) >> 1);
            clockOffset = 0;
            menuScroll = 0;
            dirtyFlag = 1;
            flashTimer = 0;
            // The icon count is capped at clockLimit.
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
                // This is half the width of clockLimit + 1 icons, without the trailing padding.
                // For example, icon width 10 and padding 2 give spacing 12, and clockLimit 5 gives
                // (72 - 2) >> 1 = 35.
                clockOffsetX = (clockSpacing * (clockLimit + 1) - itemPadding) >> 1;
            }
            if ((flagBits & 0x1000) != 0)
            {
                flashTimer = 1;
                MenuScreen.showTitle(320, 10);
            }
            if (flashTimer > 0)
            {
                displayManager.writeSlotInt( 4, -1);
            }
            else if (backBufferDirty)
            {
                displayManager.writeSlotInt( 21, 2);
            }
            else
            {
                displayManager.writeSlotInt( -1, 2);
            }
            // This snapshot is what offset 0 returns to. startTurn keeps the live seed for the
            // step-back label.
            menuData = serializeState();
            startTurn       = randomSeed;
            clockText       = GameServices.getString(87);
            clockLabel       = fonts[0].encodeText(clockText);
        }

        boolean tick = isPaused;
        if (tick)
        {
            boolean nextItem = false;
            boolean prevItem = false;
            boolean tapItem  = false;
            if ((GameCanvas2.keysChanged & 0x400400) != 0 && flashTimer == 0)
            {
                nextItem = true;
            }
            if ((GameCanvas2.keysChanged & 0x20210) != 0)
            {
                if (flashTimer > 0)
                {
                    prevItem = true;
                }
                else
                {
                    tapItem  = true;
                }
            }

            if (flashTimer == 0 && nextItem)
            {
                GameCanvas2.keysChanged = 0;
                isPaused = false;
                releaseBackground();
                GameCanvas2.openRecordStore();
                // Only a nonzero offset rolls back. Leaving at offset 0 keeps the live state
                // restored at 562.
                if (clockOffset > 0)
                {
                    popRollback(clockOffset);
                    markBlockFlags(playerIndex, 2048);
                    hintTimer = 2;
                    GameCanvas2.refillBuffer();
                }
                if (gameMode == 2)
                {
                    gameMode = previousPhase;
                    pendingFlags |= 8;
                }
                if ((eventFlags & 0x800000) != 0)
                {
                    displayManager.writeSlotInt( -1, 4);
                }
                else
                {
                    displayManager.writeSlotInt( -1, 9);
                }
                return;
            }

            if (prevItem && flashTimer > 0)
            {
                flashTimer++;
                if (flashTimer > 4)
                {
                    flashTimer = 0;
                    MenuScreen.clearTitle();
                    flagBits &= ~0x1000;
                    if (backBufferDirty)
                    {
                        displayManager.writeSlotInt( 21, 2);
                    }
                    else
                    {
                        displayManager.writeSlotInt( -1, 2);
                    }
                }
                else
                {
                    MenuScreen.showTitle(320 + flashTimer - 1, 10);
                }
            }

            if (backBufferDirty && clockLimit > 0)
            {
                // A tap steps clockOffset through 0..min(clockLimit, clockElapsed) and then wraps
                // to 0. With clockLimit 3 and clockElapsed 2 it goes 0, 1, 2, 0.
                int temp_clockOffset = clockOffset;
                if (tapItem)
                {
                    clockOffset++;
                    if (clockOffset > clockLimit || clockOffset > clockElapsed)
                    {
                        clockOffset = 0;
                    }
                }
                if (temp_clockOffset != clockOffset)
                {
                    // Offset 0 restores the snapshot taken on entry to the pause. Other offsets
                    // restore stored step clockElapsed - clockOffset. A null entry leaves the
                    // state as it was, but the label is still rebuilt.
                    if (clockOffset == 0)
                    {
                        restoreState(menuData);
                        entities[currentCell][6] = 0x00000000+99999;
                    }
                    else
                    {
                        byte[] samples = menuStore.getByteArray(clockElapsed - clockOffset);
                        if (samples != null)
                        {
                            restoreState(samples);
                            // Each stored earlier step that gets restored adds one to scoreValue.
                            scoreValue++;
                            entities[currentCell][6] = 0x00000000+99999;
                        }
                    }
                    buildSpriteLists();
                    // randomSeed goes up once per 20-tick unit in play, so startTurn - randomSeed
                    // after a restore is the number of those units stepped back, shown with a
                    // leading "-".
                    clockText       = clockOffset == 0 ? GameServices.getString(87
                                      ) : ("" + "-" + (startTurn - randomSeed)) + GameServices.getString(86);
                    clockLabel       = fonts[0].encodeText(clockText);
                }
            }

            // dirBits marks which sides can still scroll: 1 left, 2 right, 4 up, 8 down. The bound
            // is tested before the 8 px move, so the view can pass the 4 px margin by up to one
            // step.
            dirBits = 0;
            if (scrollY > -4)
            {
                dirBits |= 4;
                if ((GameCanvas2.keysNow & 0x4004) != 0)
                {
                    scrollY -= 8;
                }
            }
            if (scrollY < (clipHeight - viewHeight) + 4)
            {
                dirBits |= 8;
                if ((GameCanvas2.keysNow & 0x100008) != 0)
                {
                    scrollY += 8;
                }
            }
            if (scrollX > -4)
            {
                dirBits |= 1;
                if ((GameCanvas2.keysNow & 0x10001) != 0)
                {
                    scrollX -= 8;
                }
            }
            if (scrollX < (clipWidth - screenWidth) + 4)
            {
                dirBits |= 2;
                if ((GameCanvas2.keysNow & 0x40002) != 0)
                {
                    scrollX += 8;
                }
            }

            // The world is redrawn only while dirtyFlag is set. Otherwise only the clip is reset.
            if ((GameCanvas2.keysNow != 0) || nextItem || tapItem)
            {
                dirtyFlag = 1;
            }
            int tmpX, tmpY;
            tmpX     = scrollX;
            tmpY     = scrollY;
            if (dirtyFlag != 0)
            {
                renderWorld(backgroundGraphics, tmpX, tmpY);
            }
            else
            {
                backgroundGraphics.setClip(0, 0, backgroundWidth2, backgroundHeight2);
            }
            return;
        }

        // These are the default screen slots for play. Mode 2, the overlay and the ending each
        // replace them. writeSlotInt is called only when the pair differs from what GameCanvas2
        // shows.
        lastCheck = -1;
        attackTimer = 9;
        if (gameMode == 2)
        {
            // A back press within 500 ms of frameTime is ignored, and this mode stays on.
            boolean backReturn = (GameServices.getTimeMillis() - frameTime) >= 500L &&
                                 (GameCanvas2.keysChanged & 0x20210) != 0;
            if (backReturn)
            {
                MenuScreen.clearTitle();
                gameMode = previousPhase;
                pendingFlags |= 8;
                return;
            }
            lastCheck = 4;
        }
        if (!hasOverlay && (GameCanvas2.keysChanged & 0x800000) != 0)
        {
            hasOverlay = true;
            GameCanvas2.keysChanged = 0;
        }
        if (hasOverlay)
        {
            if ((GameCanvas2.keysChanged & 0x820210) != 0)
            {
                hasOverlay = false;
                GameCanvas2.keysChanged = 0;
            }
            else
            {
                dirBits = 0;
                int keysNow = GameCanvas2.keysNow;
                // Here the camera may move down to boundMaxX/Y and up to boundMinX/Y, in 4 px
                // steps. The keys are then consumed so play logic below sees no input.
                if (cameraY > boundMaxY)
                {
                    dirBits |= 4;
                    if ((keysNow & 0x4004) != 0)
                    {
                        cameraY -= 4;
                    }
                }
                if (cameraY < boundMinY)
                {
                    dirBits |= 8;
                    if ((keysNow & 0x100008) != 0)
                    {
                        cameraY += 4;
                    }
                }
                if (cameraX > boundMaxX)
                {
                    dirBits |= 1;
                    if ((keysNow & 0x10001) != 0)
                    {
                        cameraX -= 4;
                    }
                }
                if (cameraX < boundMinX)
                {
                    dirBits |= 2;
                    if ((keysNow & 0x40002) != 0)
                    {
                        cameraX += 4;
                    }
                }
                GameCanvas2.keysNow = 0;
                GameCanvas2.keysChanged = 0;
            }
        }
        countUnitsByType();
        runScript();
        blinkOdd = 0;
        blinkEven = 0;
        // A running blinkTimer lands in blinkEven or blinkOdd by its parity. Flag 0x10 instead
        // alternates the value 2 with animPhase.
        if (blinkTimer > 0)
        {
            blinkTimer--;
            if ((blinkTimer & 1) == 0)
            {
                blinkEven  = blinkTimer;
            }
            else
            {
                blinkOdd = blinkTimer;
            }
        }
        if ((flagBits & 0x10) != 0)
        {
            if ((animPhase & 1) == 0)
            {
                blinkEven  = 2;
            }
            else
            {
                blinkOdd = 2;
            }
            GameCanvas2.stopClip(100);
        }
        if (gameMode == 0)
        {
            if ((flagBits & 0x20) == 0 && pauseTimer == 0)
            {
                // Every 20 ticks of unpaused mode 0 play, without flag 0x20, is one clock unit.
                idleTicks++;
                if (idleTicks >= 20)
                {
                    idleTicks = 0;
                    randomSeed++;
                    // Flag 0x400000 counts lastBlockId down and schedules transition 3 when it
                    // reaches exactly 0. Otherwise it counts up, and flag 0x200000 ends the level
                    // at levelLimit.
                    if ((eventFlags & 0x400000) != 0)
                    {
                        lastBlockId--;
                        if (lastBlockId == 0)
                        {
                            scheduleTransition(3, false);
                        }
                    }
                    else
                    {
                        lastBlockId++;
                        if ((eventFlags & 0x200000) != 0 && lastBlockId >= levelLimit)
                        {
                            timeLimitReached();
                        }
                    }
                    dataBuffer = encodeCounter(lastBlockId);
                }
            }
            // While delayTimer runs, target search, hints, effects, actors and collisions all stay
            // frozen.
            if (delayTimer > 0)
            {
                delayTimer--;
            }
            else
            {
                if ((GameCanvas2.keysChanged & 0x1000) != 0)
                {
                    findNextTarget();
                }
                if (hintTimer > 0)
                {
                    hintTimer--;
                }
                SpriteEffects.updateEffects();
                resetCounters();
                updateActors();
                updateSpriteTimers();
                resolveCollisions();
            }
        }
        updateView();
        if (hasOverlay)
        {
            lastCheck = 4;
            attackTimer = -1;
        }
        if ((eventFlags & 0x800000) != 0)
        {
            lastCheck = 4;
            attackTimer = -1;
        }
        if (lastCheck != GameCanvas2.topScreenId || attackTimer != GameCanvas2.bottomScreenId)
        {
            displayManager.writeSlotInt( lastCheck, attackTimer);
        }
        // Key 0x400 opens slot 6 except during the ending. During the ending, a confirm key
        // finishes the level instead.
        if ((GameCanvas2.keysChanged & 0x400) != 0)
        {
            if ((eventFlags & 0x800000) == 0)
            {
                displayManager.readSlotInt( 6);
                return;
            }
        }
        else if ((GameCanvas2.keysChanged & 0x20210) != 0 && (eventFlags & 0x800000) != 0)
        {
            finishLevel();
            displayManager.readSlotInt( 3);
        }
    }

}
