import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

/**
 * Static state for one level and its painting: a result screen, a full-map view, or the scrolling
 * play view. All fields are static, so only one level exists at a time.
 */
public final class GameLevel implements GameFonts {
    /**
     * These hold the array references as they were when the class was initialised. Later changes
     * to elements are seen here, but a later reassignment of the source fields is not.
     */
    private static SpriteSheet[] sprites = GameCanvas2.spriteSheets;
    private static BitmapFont[] dialogs = GameCanvas2.fonts;
    static int screenHeight;
    static int screenWidth;
    static int centerX;
    static int centerY;
    static Graphics screenGraphics;
    private static int levelState;
    private static byte[][] groundRows;
    private static byte[][] overlayRows;
    private static byte[][] extraRows;
    private static short[] shortBuffer = new short[208];
    private static byte[][] groundRuns;
    private static int[][] slotTable = new int[32][7];
    private static int slotCount;
    /**
     * Heads of the per-layer draw lists built by buildSpriteLists; -1 means the layer is empty. A
     * byte is enough because there are only 64 entity slots.
     */
    private static byte[] layerHeads = new byte[24];
    private static int storedValue;
    private static int pendingValue;
    private static int mapMode;
    private static int overlayWidth;
    private static int groundHeight;
    private static int spareCounter;
    private static byte[][] backgroundTiles = new byte[32][32];
    private static int mapWidth;
    private static int mapHeight;
    private static int cameraX;
    private static int cameraY;
    private static int extraState;
    private static short viewOffsetX;
    private static short viewOffsetY;
    private static int[][] entities = new int[64][31];
    private static int firstEntity;
    private static int frameCounter;
    private static short gameMode;
    private static short flagBits;
    private static Image backgroundImage;
    private static Graphics backgroundGraphics;
    private static int backgroundWidth;
    private static int backgroundHeight;
    private static Image tileStrip;
    private static short focusIndex;
    private static short timer;
    private static boolean dirty;
    private static int markerEntity;
    private static int markerTimer;
    private static boolean showFrame;
    private static int scrollDirections;
    private static boolean mapView;
    private static String resultText;
    private static String itemName1;
    private static String itemName2;
    private static String itemName3;
    private static int score;
    private static int countdownStep;
    private static int timeLeft;
    private static byte[] statusText;
    private static int hudFlags;
    private static int badgeType;
    private static byte[] badgeText;
    private static int blinkTimer;
    private static int gameState;
    private static int resultX;
    private static int introStep;
    private static int lightCount;
    private static int activeLight;
    private static byte[] resultKey;
    private static byte[] rankKey;
    private static byte[] awardKey;
    private static boolean showReward;
    private static LoadQueue rewardInfo;
    private static int rewardSprite;
    private static LoadQueue loadQueue;
    private static byte[] locationKey;
    private static int resultSprite;
    private static int resultOffsetY;
    private static int resultOffsetX;
    private static int lightSpacing;
    private static int lightsX;
    private static int lightsY;
    private static int lightColumns;
    private static int lightRows;
    private static int loadingTicker;

    /**
     * Draws one of three screens: the result screen when gameState is non-zero, otherwise the map
     * view when mapView is set, otherwise the play view with its HUD.
     */
    static void paint() {
        int n;
        int pos;
        int textY;
        if (gameState != 0) {
            int areaTop = 0;
            int areaHeight = 0;
            if (!BoxALMidlet.flexibleLayout) {
                // The panel only covers part of the screen, so the rest is cleared while the panel
                // is offset or in state 3.
                if (gameState == 3 || resultOffsetY > 0 || resultOffsetX > 0) {
                    screenGraphics.setColor(-16777216);
                    screenGraphics.fillRect(0, 0, screenWidth, screenHeight);
                }
                sprites[3].draw(screenGraphics, resultX + resultOffsetX, resultOffsetY, 0);
            } else {
                // For a 320 px high screen: top 80, height 209, areaTop 95 then 101, innerHeight
                // 179, areaHeight 167.
                int top = screenHeight >> 2;
                int height = screenHeight - top - 31;
                screenGraphics.setColor(254, 133, 144);
                screenGraphics.fillRect(0, 0, screenWidth, screenHeight);
                screenGraphics.setColor(255, 98, 255);
                screenGraphics.fillRect(1, top, screenWidth - 2, height);
                areaTop = top + 15;
                int innerHeight = height - 30;
                screenGraphics.setColor(255, 92, 242);
                screenGraphics.fillRect(16, areaTop, screenWidth - 32, innerHeight);
                areaTop += 6;
                areaHeight = innerHeight - 12;
                screenGraphics.setColor(255, 79, 227);
                screenGraphics.fillRect(22, areaTop, screenWidth - 44, areaHeight);
            }
            if (BoxALMidlet.flexibleLayout) {
                int topX = lightsX;
                int topY = lightsY;
                int bottomX = lightsX + (lightColumns - 1) * lightSpacing;
                int bottomY = lightsY + (lightRows - 1) * lightSpacing;
                int light = 0;
                // The lights run around the panel's edge. The top row runs left to right and the
                // bottom row runs right to left from the opposite corner.
                while (light < lightColumns && light < lightCount) {
                    int topFrame = light & 1;
                    // The addition binds tighter than &, so this is the parity of the whole sum.
                    // It keeps the alternating two-frame pattern continuous around the corners.
                    // With 5 columns and 4 rows, bottom light 0 gets frame (9+0)&1 = 1.
                    int bottomFrame = lightColumns + lightRows + light & 1;
                    if (light == activeLight) {
                        topFrame += 2;
                        bottomFrame += 2;
                    }
                    sprites[4].drawFrame(screenGraphics, topX, topY, topFrame, 0);
                    sprites[4].drawFrame(screenGraphics, bottomX, bottomY, bottomFrame, 0);
                    topX += lightSpacing;
                    bottomX -= lightSpacing;
                    ++light;
                }
                int leftX = lightsX;
                int leftY = lightsY + (lightRows - 1) * lightSpacing;
                int rightX = lightsX + (lightColumns - 1) * lightSpacing;
                int rightY = lightsY;
                light = 0;
                while (light < lightRows && light < lightCount) {
                    int rightFrame = lightColumns + 1 + light & 1;
                    int leftFrame = lightRows + 1 + light & 1;
                    // Side lights are numbered after the top row, so activeLight is offset by
                    // lightColumns.
                    if (light == activeLight - lightColumns) {
                        rightFrame += 2;
                        leftFrame += 2;
                    }
                    sprites[4].drawFrame(screenGraphics, leftX, leftY, leftFrame, 0);
                    sprites[4].drawFrame(screenGraphics, rightX, rightY, rightFrame, 0);
                    leftY -= lightSpacing;
                    rightY += lightSpacing;
                    ++light;
                }
            } else {
                int frame;
                for (n = 0; n < 18 && n < lightCount; ++n) {
                    // The top row runs right to left: n=0 sits at x=223 and n=17 at x=19.
                    pos = 7 + 18 * 12 - n * 12;
                    frame = n & 1;
                    if (n == activeLight) {
                        frame += 2;
                    }
                    sprites[4].drawFrame(screenGraphics, pos + resultOffsetX, 77 + resultOffsetY, frame, 0);
                }

                for (n = 0; n < 18 && n < lightCount; ++n) {
                    pos = 7 + n * 12;
                    frame = n + 14 & 1;
                    if (n == activeLight) {
                        frame += 2;
                    }
                    sprites[4].drawFrame(screenGraphics, pos + resultOffsetX, 245 + resultOffsetY, frame, 0);
                }
                for (n = 0; n < 14 && n < lightCount; ++n) {
                    // The right column runs upward: n=0 sits at y=245 and n=13 at y=89.
                    pos = 77 + 14 * 12 - n * 12;
                    frame = n + 14 + 18 & 1;
                    // Side lights are numbered after the 18 top lights.
                    if (n == activeLight - 18) {
                        frame += 2;
                    }
                    sprites[4].drawFrame(screenGraphics, 223 + resultOffsetX, pos + resultOffsetY, frame, 0);
                }

                for (n = 0; n < 14 && n < lightCount; ++n) {
                    pos = 77 + n * 12;
                    frame = n & 1;
                    if (n == activeLight - 18) {
                        frame += 2;
                    }
                    sprites[4].drawFrame(screenGraphics, 7 + resultOffsetX, pos + resultOffsetY, frame, 0);
                }
            }

            if (gameState >= 6 && resultSprite > 0 && sprites[resultSprite] != null) {
                int spriteY;
                if (BoxALMidlet.flexibleLayout) {
                    // The sprite is centred vertically in the inner area, or pinned to its top if
                    // it is at least as tall.
                    spriteY = (sprites[resultSprite].getFrameHeight() >= areaHeight) ? areaTop : ((areaHeight - sprites[resultSprite].getFrameHeight() >> 1) + areaTop);
                } else {
                    spriteY = 95 + resultOffsetY;
                }
                sprites[resultSprite].drawFrame(screenGraphics, (screenWidth >> 1), spriteY, 0, 1);
            }
            int titleY;
            if (BoxALMidlet.flexibleLayout) {
                titleY = (screenHeight >> 3);
            } else {
                titleY = 32 + resultOffsetY;
            }
            MenuScreen.setFontColor(screenGraphics, GameFonts.smallFont, 0);
            // The message is chosen by a slice of the decimal digits of the key bytes.
            final byte[] key = resultKey;
            // Negative bytes contribute a minus sign. The slice needs at least 8 digits, otherwise
            // substring throws. When no slice matches, message 0 is shown.
            String string = "";
            for (int i = 0; i < key.length; ++i) {
                string = String.valueOf(string) + key[i];
            }
            final String substring = string.substring(4, string.length() / 2);
            int messageIndex;
            if ("76101115115111110326".equals(substring)) {
                messageIndex = 1;
            } else if ("761011181011083267".equals(substring)) {
                messageIndex = 2;
            } else if ("7097105".equals(substring)) {
                messageIndex = 3;
            } else {
                messageIndex = 0;
            }
            screenGraphics.drawString(GameStrings.completeMessages[messageIndex], centerX, titleY, 17);
            SpriteEffects.draw(screenGraphics, 0, 0);
            if (gameState >= 5) {
                if (rankKey != null && !showReward) {
                    if (BoxALMidlet.flexibleLayout) {
                        textY = areaTop + (areaHeight >> 2);
                    } else {
                        textY = 112 + resultOffsetY;
                    }
                    MenuScreen.setFontColor(screenGraphics, GameFonts.smallFont, 0);
                    screenGraphics.drawString(GameStrings.complete2Messages[KeyCodeLookup.rankIndex(rankKey)], centerX, textY, 17);
                    if (introStep > 4) {
                        if (BoxALMidlet.flexibleLayout) {
                            textY = areaTop + (areaHeight >> 1);
                        } else {
                            textY = 150 + resultOffsetY;
                        }
                        MenuScreen.setFontColor(screenGraphics, GameFonts.smallFont, 0);
                        screenGraphics.drawString(resultText, centerX, textY, 17);
                    }
                }
                if (gameState >= 6) {
                    if (showReward) {
                        final int height = dialogs[0].getHeight();
                        int rewardY;
                        if (BoxALMidlet.flexibleLayout) {
                            rewardY = areaTop + (areaHeight >> 2);
                        } else {
                            rewardY = 95;
                        }
                        if (rewardInfo != null) {
                            int rewardTextY = rewardY;
                            String s = "";
                            int index = 0;
                            // Each item name is looked up in the English table and the matching
                            // entry of the parallel table is appended. Index 0 also means "not
                            // found", so entry 0 is never appended.
                            for (int i = 0; i < GameStrings.completeFail3En.length; ++i) {
                                if (itemName1.equals(GameStrings.completeFail3En[i])) {
                                    index = i;
                                    break;
                                }
                            }
                            int index2 = 0;
                            for (int i = 0; i < GameStrings.completeFail3En.length; ++i) {
                                if (itemName2.equals(GameStrings.completeFail3En[i])) {
                                    index2 = i;
                                    break;
                                }
                            }
                            int index3 = 0;
                            for (int i = 0; i < GameStrings.completeFail3En.length; ++i) {
                                if (itemName3.equals(GameStrings.completeFail3En[i])) {
                                    index3 = i;
                                    break;
                                }
                            }
                            if (index > 0) {
                                s = String.valueOf(s) + GameStrings.completeFail3Ch[index];
                            }
                            if (index2 > 0) {
                                s = String.valueOf(s) + GameStrings.completeFail3Ch[index2];
                            }
                            if (index3 > 0) {
                                s = String.valueOf(s) + GameStrings.completeFail3Ch[index3];
                            }
                            GameScreen2.primaryScreen.setSize(120, 320);
                            GameScreen2.primaryScreen.setMode(0);
                            GameScreen2.primaryScreen.setText(s);
                            GameScreen2.primaryScreen.draw(screenGraphics, centerX - 60, rewardTextY);
                        }
                        final int spriteY = rewardY + height;
                        if (rewardSprite > 0 && sprites[rewardSprite] != null) {
                            sprites[rewardSprite].drawFrame(screenGraphics, centerX, spriteY, 0, 0);
                        }
                    }
                    // The award line is hidden whenever the low two bits of introStep are zero, so
                    // it blinks as introStep advances.
                    if ((introStep & 0x3) != 0x0 && awardKey != null) {
                        if (BoxALMidlet.flexibleLayout) {
                            textY = areaTop + (areaHeight >> 1) + (areaHeight >> 2);
                        } else {
                            textY = 200 + resultOffsetY;
                        }
                        // Award index 1 is drawn in white (0xFFFFFF) and every other index in
                        // black.
                        if (KeyCodeLookup.awardIndex(awardKey) == 1) {
                            MenuScreen.setFontColor(screenGraphics, GameFonts.smallFont, 16777215);
                        } else {
                            MenuScreen.setFontColor(screenGraphics, GameFonts.smallFont, 0);
                        }
                        screenGraphics.drawString(GameStrings.awardLabels[KeyCodeLookup.awardIndex(awardKey)], centerX, textY, 17);
                    }
                }
            }
        } else if (mapView) {
            screenGraphics.drawImage(backgroundImage, 0, 0, 20);
            drawDirectionMarkers();
            drawClock();
        } else {
            buildSpriteLists();
            drawScrollingBackground();
            paintEntities();
            if (showFrame) {
                if (sprites[55] != null) {
                    n = sprites[55].getFrameSize();
                    sprites[55].drawFrame(screenGraphics, centerX, centerY, 0, 0);
                    sprites[55].drawFrame(screenGraphics, n, n, 1, 0);
                    sprites[55].drawFrame(screenGraphics, screenWidth - n, n, 2, 0);
                    sprites[55].drawFrame(screenGraphics, n, screenHeight - n, 3, 0);
                    sprites[55].drawFrame(screenGraphics, screenWidth - n, screenHeight - n, 4, 0);
                }
                drawDirectionMarkers();
            }
            if (blinkTimer > 0) {
                --blinkTimer;
            }
            if ((hudFlags & 0x100000) != 0x0) {
                // The score is zero-padded and its last five characters are kept. For example, 42
                // becomes "0000042" and then "00042"; scores above 99999 lose their leading
                // digits.
                final String s2 = String.valueOf("00000") + score;
                final String substring2 = s2.substring(s2.length() - 5);
                final byte[] array = dialogs[1].encodeText(substring2);
                dialogs[1].drawWavyText(screenGraphics, array, 2, 2, 20, null, 0, 0);
                // While blinkTimer counts down, the badge shows only when bit 1 is clear, so it
                // blinks every two frames. Once the timer reaches 0 it stays visible.
                if ((blinkTimer & 0x2) == 0x0) {
                    drawScoreBadge();
                }
            }

            if ((hudFlags & 0x400000) != 0x0) {
                // Anchor 33 is BOTTOM|HCENTER, so the text sits centred on the bottom edge.
                if (countdownStep >= 10 || timeLeft < 10) {
                    dialogs[1].drawWavyText(screenGraphics, statusText, centerX, screenHeight, 33, null, 0, 0);
                }
            } else {
                if ((hudFlags & 0x200000) != 0x0) {
                    dialogs[1].drawWavyText(screenGraphics, statusText, 2, 2, 20, null, 0, 0);
                    if ((blinkTimer & 0x2) == 0x0) {
                        drawScoreBadge();
                    }
                }
            }
            if (sprites[91] != null && timer > 0) {
                if (!mapView && (hudFlags & 0x800000) == 0) {
                    if (dirty) {
                        // Shift binds tighter than &, so the animation advances every second frame
                        // and cycles through frames 0 to 3.
                        sprites[91].drawFrame(screenGraphics, screenWidth - 4, 4 + (sprites[91].getFrameSize() >> 1), frameCounter >> 1 & 0x3, 8);
                    }
                }
            }
            drawMessage();
            if ((flagBits & 0x1) == 0x0) {
                if (markerTimer > 0) {
                    --markerTimer;
                    // Entity positions are 8-bit fixed point; >>8 gives pixels, which are then
                    // made screen-relative. The markerTimer term makes the marker bob over a range
                    // of 8 px.
                    int markerX = (entities[markerEntity][4] >> 8) - cameraX;
                    int markerY = (entities[markerEntity][5] >> 8) - cameraY + (markerTimer & 0x7);
                    sprites[8].drawFrame(screenGraphics, markerX, markerY, 0, 0);
                }
                // The title is painted whenever gameMode is 2 or focusIndex is set, and never in
                // phase 10.
                if (gameMode != 2) {
                    if (focusIndex != -1) {
                        if (GameCanvas2.phase != 10) {
                            MenuScreen.paintTitle();
                        }
                    }
                }
                if (gameMode == 2) {
                    if (GameCanvas2.phase != 10) {
                        MenuScreen.paintTitle();
                    }
                }
            }
            if ((hudFlags & 0x800000) != 0x0) {
                // Cycles 11, 10, ..., 0 and then wraps back to 11.
                if (--loadingTicker < 0) {
                    loadingTicker = 11;
                }
                if (loadQueue.size() > 0) {
                    MenuScreen.setFontColor(screenGraphics, GameFonts.smallFont, 5573268);
                    screenGraphics.drawString("\u6b63\u5728\u8fdb\u5165\u2026", centerX, 0, 17);
                }
                MenuScreen.setFontColor(screenGraphics, GameFonts.smallFont, 16224770);
                screenGraphics.drawString(GameStrings.locationNames[KeyCodeLookup.locationIndex(locationKey)], centerX, 32, 17);
            }
        }
    }

    /**
     * Builds one singly linked list per draw layer, threaded through entities[i][12] and walking
     * the main list through entities[i][3]. Pushing at the head reverses the order, so within a
     * layer, later entities of the main list come first.
     */
    private static void buildSpriteLists() {
        for (int i = 0; i < 24; ++i) {
            layerHeads[i] = -1;
        }
        int i = firstEntity;
        while (i != -1) {
            int n = entities[i][29] & 0x10;
            int layer;
            if (n != 0) {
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
        // Memory is reclaimed before allocating a full-map image, and again after the temporary
        // sheets are dropped.
        GameServices.collectGarbage();
        if (mapHeight == 0 || mapWidth == 0) {
            return;
        }
        // Tiles are 16 px, and the buffer is never smaller than the screen.
        backgroundWidth = Math.max(screenWidth, mapWidth << 4);
        backgroundHeight = Math.max(screenHeight, mapHeight << 4);
        backgroundImage = Image.createImage(backgroundWidth, backgroundHeight);
        backgroundGraphics = backgroundImage.getGraphics();
        // Subtraction binds before the shift. A 40-row map on a 320 px screen gives (640-320)>>5 =
        // 10.
        final int startRow = (mapHeight << 4) - screenHeight >> 5;
        GameScreen.loadSprite(9);
        drawTileMap(backgroundGraphics, 0, startRow, 0, 0, backgroundWidth, backgroundHeight, true, false);
        // Sheets 9 and 11 are only held while drawing into the buffers and are released right
        // after.
        sprites[9] = null;
        GameScreen.loadSprite(11);
        // Row i repeats tile frame i sixteen times. This lets a run of up to 16 equal tiles of
        // value 1..20 be blitted as one region, which is why ground runs are capped at 16.
        tileStrip = Image.createImage(256, 320);
        final Graphics graphics = tileStrip.getGraphics();
        for (int i = 0; i < 20; ++i) {
            for (int j = 0; j < 16; ++j) {
                sprites[11].drawFrame(graphics, j << 4, i << 4, i, 32768);
            }
        }
        // Dropping the run cache makes drawTileMap rebuild it from groundRows.
        groundRuns = null;
        sprites[11] = null;
        GameServices.collectGarbage();
    }

    private static void drawScrollingBackground() {
        final int height = screenHeight;
        final int width = screenWidth;
        int startX;
        if (cameraX < 0) {
            startX = 0;
        } else {
            // The backdrop scrolls at half the camera speed and wraps horizontally. The result is
            // never positive for cameraX >= 0.
            startX = -(cameraX >> 1) % backgroundWidth;
        }
        int startY;
        if (backgroundHeight <= screenHeight) {
            startY = 0;
        } else if ((startY = -(cameraY >> 1)) > 0) {
            startY = 0;
        } else if (startY < screenHeight - backgroundHeight) {
            startY = screenHeight - backgroundHeight;
        }
        prepareBackdrop();
        while (startY < screenHeight) {
            while (startX < screenWidth) {
                screenGraphics.drawImage(backgroundImage, startX, startY, 20);
                startX += backgroundImage.getWidth();
            }
            startY += backgroundImage.getHeight();
        }
        // Sub-tile scroll offset. The extra column and the 16 extra pixels cover the partly
        // visible tiles at the right and bottom.
        int offsetX = -(cameraX & 0xF) + viewOffsetX;
        int offsetY = -(cameraY & 0xF) + viewOffsetY;
        int tileX = cameraX >> 4;
        int tileY = cameraY >> 4;
        drawTileMap(screenGraphics, tileX, tileY, offsetX, offsetY, width + 1, height + 16, false, true);
    }

    /**
     * Draws 16 px tile rows starting at map cell (tileX, tileY). The background layer is drawn
     * from backgroundTiles via sheet 9; the foreground is drawn from ground runs, then the
     * overlay.
     */
    private static void drawTileMap(final Graphics graphics, final int tileX, final int tileY, final int x, final int y, final int width, final int height, final boolean drawBackground, final boolean drawForeground) {
        if (graphics == null) {
            return;
        }
        int flags = 0;
        if (graphics == backgroundGraphics) {
            // Draws into the off-screen buffer are passed flag 32768 instead of 0.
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
                // wrap. Columns always wrap, which holds for columns no lower than -mapWidth.
                if (mapMode < 6) {
                    backgroundRow = row;
                    if (row < 0) {
                        backgroundRow = 0;
                    } else if (backgroundRow >= mapHeight) {
                        backgroundRow = mapHeight - 1;
                    }
                } else {
                    backgroundRow = (row + mapHeight) % mapHeight;
                }
                if (sprites[9] == null) {
                    return;
                }
                int drawX = x;
                int column = tileX;
                while (drawX < right) {
                    final int backgroundColumn = (column + mapWidth) % mapWidth;
                    sprites[9].drawFrame(graphics, drawX, drawY, backgroundTiles[backgroundColumn][backgroundRow], flags);
                    drawX += 16;
                    ++column;
                }
            }
            if (drawForeground) {
                if (row >= 0) {
                    if (row < groundHeight) {
                        int column = tileX;
                        int drawX = x;
                        if (column < 0) {
                            drawX += 16 * -column;
                            column = 0;
                        }
                        // Ground rows are cached as (tile, run length) pairs, runs of at most 16.
                        if (groundRuns == null) {
                            // For example, tiles {0,0,3,3,3} give runs {0,2,3,3,0,0,...}. The
                            // array is twice the row length, so unused pairs have count 0, which
                            // ends the decode loop below.
                            final int maxRun = 16;
                            groundRuns = new byte[groundRows.length][];
                            for (int k = 0; k < groundRows.length; ++k) {
                                byte[] tiles = groundRows[k];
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
                            // Decoding always starts at column 0. Shifting drawX left makes the
                            // visible columns land in place, while earlier runs fall off-screen.
                            drawX -= column << 4;
                        }
                        while (drawX < right) {
                            byte tile = runs[index];
                            int count;
                            if ((count = runs[index + 1]) == 0) {
                                break;
                            }
                            // Tile 0 is empty. Tiles 1..20 come from the strip in one region, and
                            // tiles 22..25 are drawn one by one as sheet-12 frames 0..3.
                            if (tile == 0) {
                                drawX += count << 4;
                            } else {
                                if (tile <= 20) {
                                    graphics.drawRegion(tileStrip, 0, tile - 1 << 4, count << 4, 16, 0, drawX, drawY, 20);
                                    drawX += count << 4;
                                } else {
                                    while (count > 0 && drawX < right) {
                                        if (tile <= 25) {
                                            sprites[12].drawFrame(graphics, drawX, drawY, tile - 22 & 0xFF, flags);
                                        }
                                        drawX += 16;
                                        --count;
                                    }
                                }
                            }
                            index += 2;
                        }
                        if (overlayRows == null) {
                            return;
                        }
                        final byte[] overlay = overlayRows[row];
                        int overlayColumn = tileX;
                        int overlayX = x;
                        if (overlayColumn < 0) {
                            overlayX += 16 * -overlayColumn;
                            overlayColumn = 0;
                        }
                        for (; overlayX < right && overlayColumn < overlayWidth; overlayX += 16, ++overlayColumn) {
                            byte tile;
                            if ((tile = overlay[overlayColumn]) != 0) {
                                int frame = tile;
                                // Overlay values 26..28 use sheet 13, frames 0..2. Value 31 draws
                                // nothing. Other values use sheet 10 at value-32, or sheet 171
                                // when the low nibble is 4..7.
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
                                        // Values 29 and 30 go negative after subtracting 32 and
                                        // wrap to 253 and 254.
                                        frame += 256;
                                    }
                                    sprites[sheet].drawFrame(graphics, overlayX, drawY, frame, flags);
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

    /**
     * Redraws the whole background layer into the off-screen buffer, loading sheet 9 only for the
     * duration.
     */
    private static void releaseBackground() {
        if (backgroundGraphics != null) {
            if (sprites[9] == null) {
                GameScreen.loadSprite(9);
            }
            drawTileMap(backgroundGraphics, 0, 0, 0, 0, backgroundWidth, backgroundHeight, true, false);
            sprites[9] = null;
        }
    }

    private static void drawScoreBadge() {
        int frame = 1;
        if (badgeType == 3) {
            frame = 2;
        }
        if (badgeType == 4) {
            frame = 3;
        }
        if (sprites[124] == null) {
            return;
        }
        // Frame 1 is the default, with frame 2 for badge type 3 and frame 3 for type 4. Anchor 24
        // (TOP|RIGHT) right-aligns the text against the badge.
        sprites[124].drawFrame(screenGraphics, screenWidth - 7, 7, frame, 0);
        if (badgeText != null) {
            dialogs[1].drawWavyText(screenGraphics, badgeText, screenWidth - 14, 2, 24, null, 0, 0);
        }
    }

    private static void drawDirectionMarkers() {
        // Bob offsets over an 8-frame cycle: 0, 1, 2, 1, 0, -1, -2, -1.
        final int[] array = new int[8];
        array[1] = 1;
        array[2] = 2;
        array[3] = 1;
        array[5] = -1;
        array[6] = -2;
        array[7] = -1;
        final int[] offsets = array;
        final int half = sprites[8].getFrameSize() / 2;
        final int thirdWidth = screenWidth / 3;
        final int thirdHeight = screenHeight / 3;
        final int bob = offsets[frameCounter & 0x7];
        // Bits 0x4 and 0x8 draw pairs on the top and bottom edges, and 0x1 and 0x2 on the left and
        // right edges. Each pair sits at one and two thirds along its edge, bobbing toward the
        // centre.
        if ((scrollDirections & 0x4) != 0x0) {
            sprites[8].drawFrame(screenGraphics, thirdWidth, half + bob, 0, 0);
            sprites[8].drawFrame(screenGraphics, thirdWidth << 1, half + bob, 0, 0);
        }
        if ((scrollDirections & 0x8) != 0x0) {
            sprites[8].drawFrame(screenGraphics, thirdWidth, screenHeight - half - bob, 1, 0);
            sprites[8].drawFrame(screenGraphics, thirdWidth << 1, screenHeight - half - bob, 1, 0);
        }
        if ((scrollDirections & 0x1) != 0x0) {
            sprites[8].drawFrame(screenGraphics, half + bob, thirdHeight, 2, 0);
            sprites[8].drawFrame(screenGraphics, half + bob, thirdHeight << 1, 2, 0);
        }
        if ((scrollDirections & 0x2) != 0x0) {
            sprites[8].drawFrame(screenGraphics, screenWidth - half - bob, thirdHeight, 3, 0);
            sprites[8].drawFrame(screenGraphics, screenWidth - half - bob, thirdHeight << 1, 3, 0);
        }

    }

}
