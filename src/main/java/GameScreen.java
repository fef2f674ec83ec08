/**
 * Keeps a cache of sprite sheets keyed by id and draws the loading screen, pause screen and
 * scrolling sea background. loadTabData must run before the cache is used, because it fills
 * spriteInfo and metaTable. Ids get a requested bit from markIds, markRequested, setSpriteState or
 * requestLinked. A loader then calls countPending and loadNextPending, which load one sheet per
 * call. clearTransient drops requests that lack the keep bit, and unloadUnused then frees every
 * sheet nobody requested. renderFrame draws the background plus a progress bar with a translated
 * tip that startMessage picks.
 */
public final class GameScreen implements GameFonts
{
    static javax.microedition.lcdui.Graphics graphics;
    static int width;
    static int height;

    static int centerX;
    static int baseY;

    static int horizonY;
    private static SpriteSheet[] sprites;
    private static BitmapFont[] fonts;
    static int[][] districtLevels;

    static boolean[] isMidi;
    static int[] tuneSeconds;
    static String[] soundNames;

    /**
     * One entry per id (206 ids): bit 1 means loaded, bit 2 means requested, and bit 4 keeps the
     * request through clearTransient and the sheet through unloadUnused.
     */
    private static int[] flags;
    /**
     * Indexed as id*3; the layout is described at setSpriteState.
     */
    private static short[] spriteInfo;
    static short[] quarterSine;
    static int[][] metaTable;
    /**
     * Records of five ints: a sprite id, then four colour scales. A value of 256 counts as no
     * change, and loadSprite only applies a mix when some value differs from 256.
     */
    private static int[] spriteParams;

    private static ItemList messageBox;
    private static boolean showMessage;
    /**
     * The untranslated tip text, kept so that drawProgress can look up its translation each frame.
     */
    private static String loadingTip;

    /**
     * One colour per 2-pixel row of the progress bar, from top to bottom.
     */
    private static int[] barColors;
    /**
     * Each palette holds the sky top, sky bottom, horizon band start and ground fill colours, in
     * the order drawBackground reads them.
     */
    private static int[][] palettes;
    private static int[] dayPalette;
    private static int[] duskPalette;
    private static int[] nightPalette;

    private static java.io.InputStream resourceStream;
    private static java.io.DataInputStream dataStream;

    /**
     * Horizontal ground scroll in pixels; drawBackground wraps it into range before it draws.
     */
    static int scrollOffset;

    private static int animY;

    static 
    {
        // These point at the same arrays as GameEngine's, so sheets and fonts stored or cleared
        // here are seen there too.
        sprites = GameEngine.spriteSheets;
        fonts = GameEngine.bitmapFonts;
        loadingTip = "";
        flags = new int[206];

        districtLevels = (new int[][] { Config.district1Levels, Config.district2Levels, Config.district3Levels, Config.district4Levels });
        soundNames = (new String[] { "mainTheme", "select", "Airport", "Hotel", "SunOverBeach", "MountTorchy", null, "danger", "panic", "bonus", "complete", "failed", null, "gameComplete", null, null, "appear", "door_open", "door_close", "explosion", "fire_extinguished", "funzie_finger_flick", "glass_break", "mattress_bounce", "switch" });

        tuneSeconds = (new int[] { 62, 25, 105, 89, 79, 66, 76, 20, 69, 51, 18, 0, 0, 0, 0, 0 });
        isMidi = (new boolean[] 
        {
            true, true, true, true, true, true, true, true, true, true, 
            true, true, true, true, true, true, false, false, false, false, 
            false, false, false, false, false, false, false, false, false, false, 
            false, false, false, false, false, false, false, false, false, false, 
            false, false, false, false, false, false, false, false, false, false, 
            false, false, false, false, false, false, false, false, false, false, 
            false, false, false, false, false, false, false, false, false, false, 
            false, false, false, false, false, false, false, false, false, false, 
            false, false, false, false, false, false, false, false, false, false, 
            false, false, false, false, false, false, false, false, false, false, 
            false, false, false, false, false, false, false
        });

        // For example, the first record leaves id 153's first three scales at 256 and sets only
        // the fourth to 128.
        spriteParams = (new int[] 
        {
            153, 256, 256, 256, 128, 131, 256, 256, 256, 128, 
            43, 256, 256, 256, 128, 44, 256, 256, 256, 128, 
            159, 256, 0, 0, 256, 157, 0, 256, 0, 256, 
            158, 0, 0, 256, 256, 156, 256, 256, 0, 256, 
            162, 256, 0, 0, 256, 163, 0, 256, 0, 256, 
            164, 0, 0, 256, 256, 165, 256, 256, 0, 256, 
            171, 256, 256, 256, 128, 25, 256, 256, 256, 128, 
            139, 256, 256, 256, 64, 184, 172, 29, 27, 256, 
            185, 172, 29, 27, 64, 198, 128, 128, 256, 256, 
            199, 128, 128, 256, 64, 190, 256, 256, 256, 64, 
            189, 256, 256, 256, 64, 191, 256, 256, 256, 64
        });

        barColors = (new int[] { 0xff0000, 0xff8000, 0xffff00, 0xff00, 0xffff, 255, 9109759 });
        scrollOffset = 0;
        animY = 0;
        // A fixed pixel row where the sky ends and the ground and wave strips begin.
        horizonY = 162;
        dayPalette = (new int[] { 11726079, 3920895, 3200475, 4946687 });
        duskPalette = (new int[] { 3016717, 0xd3053a, 0xd3053a, 3629478 });
        nightPalette = (new int[] { 3016717, 9983, 6716671, 3629478 });
        palettes = (new int[][] { dayPalette, duskPalette, nightPalette });
        int[] unusedColors = (new int[] { 1193063, 7750433, 1122867 });
        byte[] unusedBytes = (new byte[] { 30, 33, 36 });
        int[] unusedInts = (new int[] { 51, 52, 53, 54, 55, 56, 26 });
    }

    public GameScreen()
    {
    }

    /**
     * The reads must follow the file's table order: quarterSine, spriteInfo, metaTable, a skipped
     * int table, then script code. Any exception stops loading silently and leaves the later
     * tables unassigned.
     */
    static void loadTabData()
    {
		try 
		{
            resourceStream = GameServices.openResource("/tab.dat");
            dataStream = new java.io.DataInputStream(resourceStream);
            quarterSine = readShortArray();
            spriteInfo = readShortArray();
            metaTable = readIntMatrix();
			readIntMatrix();
            GameLevel.scriptCode = readShortMatrix();
			
			new StringBuffer("Anim Sequences: ").append(GameLevel.scriptCode.length).toString();
		}
        catch(java.lang.Exception ex) {
		}
		finally
		{
			try {
				dataStream.close();
			}
			catch (Exception e) {}
			try {
				resourceStream.close();
			}
			catch (Exception e) {}
		}
		dataStream = null;
		resourceStream = null;
    }

    static void drawPaused() 
    {
        GameEngine.fillScreen(graphics, 0xffffff);
        int y = baseY;
        // On screens shorter than 170 pixels the message goes near the top (y=10) instead of at
        // baseY.
        if(height < 170) 
            y = 10;

        MenuScreen.setFontColor(graphics, GameFonts.menuFont, 0xff0000);
        // Anchor 17 is Graphics.HCENTER | Graphics.TOP, so the text is centred on centerX.
        graphics.drawString("\u6e38\u620f\u6682\u505c-\u6309\u4efb\u610f\u952e\u7ee7\u7eed", centerX, y, 17);
    }

    static void markBackground()
	{
        // The same three-way choice drives the palette and sprite ids in drawBackground, so the
        // ids requested here match what is drawn.
        if(LevelSelect.cutsceneDone)
            markIds(Config.cutsceneIds, 0);
        else if(LevelSelect.skipScenes)
            markIds(Config.skipIds, 0);
        else
            markIds(Config.defaultIds, 0);
    }

    /**
     * Only the requested bit is set and the loaded bit is left alone, so sheets that are already
     * loaded do not count as pending again.
     */
    static void markIds(short[] ids, int mode)
	{
        for(int i = 0; i < ids.length; i++)
            flags[ids[i]] |= 2;
    }

    static void requestLinked(int id) {
        // Column 3 of an id's metaTable row names a linked id; a value of 0 or less means there is
        // none.
        int last = metaTable[id][3];
        if (last > 0) {
            markRequested(last);
        }
    }

    /**
     * spriteInfo holds three shorts per id: the image index, a priority (also the per-draw cache size),
     * and the options. Changing the image drops the loaded bit and the sheet, so it is loaded
     * again.
     */
    static void setSpriteState(int id, int imageIndex) {
        int info = id * 3;
        if (spriteInfo[info] != imageIndex) {
            spriteInfo[info] = (short) imageIndex;
            // Clearing the loaded bit makes countPending and loadNextPending treat the id as
            // pending with its new image.
            flags[id] &= -2;
            sprites[id] = null;
        }
        flags[id] |= 2;
    }

    static void markRequested(int id)
	{
        flags[id] |= 2;
    }

    static void clearTransient()
	{
        // Drops the requested bit from every id without the keep bit; a later unloadUnused then
        // frees whatever was not requested again.
        for(int i = 0; i < flags.length; i++)
            if((flags[i] & 4) == 0)
                flags[i] &= -3;
    }

    static int countPending()
	{
        int count = 0;
        for(int j = 0; j < flags.length; j++)
            if((flags[j] & 3) == 2)
                count++;

        return count;
    }

    static boolean loadNextPending()
	{
        // Runs two passes. The first finds the highest priority among pending ids, and the second
        // loads the lowest-numbered id with that priority. For example, with ids 5 (priority 2), 9
        // (7) and 12 (7) pending, it loads 9. Each call loads at most one sheet and returns false
        // when nothing matches.
        short maxPriority = 0;
        for(int i = 0; i < flags.length; i++)
            if((flags[i] & 3) == 2 && spriteInfo[i * 3 + 1] > maxPriority)
                maxPriority = spriteInfo[i * 3 + 1];

        for(int j = 0; j < flags.length; j++)
            if((flags[j] & 3) == 2 && spriteInfo[j * 3 + 1] == maxPriority)
			{
                loadSprite(j);
                return true;
            }

        return false;
    }

    static void loadSprite(int id)
	{
        int info = id * 3;
        short imageIndex;
        // A negative image index is marked loaded without a sheet, so it stops counting as
        // pending.
        if((imageIndex = spriteInfo[info]) < 0)
		{
            GameEngine.logPairLong("Tried to load empty image ", id);
            flags[id] |= 1;
            return;
        }
        short options = spriteInfo[info + 2];
        // Bit 2 of the options is cleared before the options are passed to SpriteSheet.createSheet.
        int loadFlags = options & 0xfffffffd;
        boolean done = false;
        int retries = 0;
        do
		{
            try
			{
                // A sheet that already exists, for example one kept across scenes, only needs its
                // loaded bit.
                if(sprites[id] != null)
				{
                    flags[id] |= 1;
                    return;
                }
                GameServices.collectGarbage();
                int scaleR = 256;
                int scaleG = 256;
                int scaleB = 256;
                int scaleA = 256;
                // Later matching records overwrite earlier ones. When loadFlags has 0x100 set, the
                // fourth scale is not taken and stays 256.
                for(int entry = 0; entry < spriteParams.length; entry += 5)
                    if(spriteParams[entry] == id)
                        if((loadFlags & 0x100) == 0)
						{
                            scaleR = spriteParams[entry + 1];
                            scaleG = spriteParams[entry + 2];
                            scaleB = spriteParams[entry + 3];
                            scaleA = spriteParams[entry + 4];
                        }
                        else
						{
                            scaleR = spriteParams[entry + 1];
                            scaleG = spriteParams[entry + 2];
                            scaleB = spriteParams[entry + 3];
                        }
                if(scaleR != 256 || scaleG != 256 || scaleB != 256 || scaleA != 256)
                    SpriteSheet.setPendingColorMix(scaleR, scaleG, scaleB, scaleA);
                SpriteSheet spritesheet;
                (spritesheet = SpriteSheet.createSheet(imageIndex, loadFlags)).finish();
                // If the entry type is -2, the sheet is built and finished but not stored, and the
                // load still counts as done.
                if(GameServices.entryType(imageIndex) != -2)
				{
                    sprites[id] = spritesheet;
                }
                done = true;
            }
            catch(java.lang.Throwable throwable)
			{
                // On any failure the slot is cleared, memory is collected, and the load retries
                // after about 500 ms; after the fourth failed attempt it gives up.
                sprites[id] = null;
                new StringBuffer().append(id).append("[").append(GameEngine.memoryReport()).append("]").toString();
                try
				{
                    System.gc();
                    Thread.yield();
                    Thread.sleep(500L);
                    Thread.yield();
                    System.gc();
                }
				catch(java.lang.Throwable throwable1)
				{
				}
                if(++retries > 3)
                    done = true;
            }
        }
        while(!done);
        // done is always true once the loop exits, so the loaded bit is set even after repeated
        // failure, which stops loadNextPending from picking the same id forever.
        if(done)
            flags[id] |= 1;
    }

    static void unloadUnused()
	{
        for(int i = 0; i < flags.length; i++)
            if((flags[i] & 6) == 0)
			{
                flags[i] &= -2;
                try
				{
                    SpriteSheet.releaseEntry(spriteInfo[i * 3]);
                }
                catch(java.lang.Throwable throwable)
				{
                }
                sprites[i] = null;
            }

        GameServices.collectGarbage();
    }

    static void updateAnimated()
	{
        // Only loaded ids are considered, and only those whose sheet object exists are updated.
        for(int i = 0; i < flags.length; i++)
            if((flags[i] & 1) != 0)
			{
                int info = i * 3;
                // With option bit 4, the second spriteInfo slot sizes the per-draw frame cache.
                if((spriteInfo[info + 2] & 4) != 0 && sprites[i] != null)
                    sprites[i].setCacheSlots(spriteInfo[info + 1]);
            }

    }

    static void startMessage(int mode)
	{
        // Resets state first, so a mode of 0 or less leaves no message box and no tip drawn.
        showMessage = false;
        messageBox = null;
        if(mode > 0)
		{
            showMessage = true;

            // The message pool grows with progress. For example, 1 unlocked district gives 35/4=8, 2
            // gives 11, 3 gives 17, and 4 or more gives 421.
            int poolSize = 4 - (LevelSelect.unlockedDistricts - 1);
            if (poolSize <= 0) poolSize = 1;
            poolSize = 35 / poolSize;
            if (LevelSelect.unlockedDistricts >= 4) poolSize = 421;
            int textId = SpriteEffects.pickMessageId(0, 386, 421, poolSize);
            // wrapText fills messageBox with lines fitting width-8 pixels; drawProgress uses the
            // line count to lift the bar.
            messageBox = new ItemList(2);
            loadingTip = GameServices.getString(textId);
            MenuScreen.wrapText(GameServices.getString(textId), width - 8, messageBox, 0);
        }
    }

    /**
     * The background is drawn first so that the bar and tip are painted over it.
     */
    static void renderFrame(int progress)
	{
        drawBackground();
        drawProgress(progress);
    }

    static void drawProgress(int progress)
	{
        // progress runs from 0 to 256 across the inner width. For example, with width 240 the
        // margin is 30, the inner width is 180, and progress 128 gives a bar 90 pixels wide.
        int margin = width >> 3;
        int barWidth = (width - (margin << 1)) * progress >> 8;
        int barY = height / 2;
        if(showMessage)
            barY -= Math.max(0, messageBox.size() - 3) * fonts[0].getHeight();
        MenuScreen.setFontColor(graphics, GameFonts.menuFont, 0xf79202);
        graphics.drawString(GameStrings.loadingText, centerX, barY - GameFonts.lineSpacing, 17);
        barY += 2;
        for(int row = 0; row < barColors.length; row++)
		{
            graphics.setColor(0xff000000 | barColors[row]);
            // Every row starts at margin-1 and is 2 pixels shorter than the one above, giving the
            // bar a slanted right end.
            graphics.fillRect(margin - 1, barY, barWidth - (row << 1), 2);
            barY += 2;
        }

        barY += 2;
        if(showMessage)
		{
            String tipText = "";
            String tip = loadingTip;
            // Finds loadingTip in the English table and takes the Chinese string at the same
            // index; if nothing matches, the first Chinese tip is used, and an empty table leaves
            // the text empty.
            for(int u = 0; u < GameStrings.tipsEnglish.length; u++) 
			{
                if(tip.equals(GameStrings.tipsEnglish[u])) 
				{
                    tipText = GameStrings.tipsChinese[u];
                    break;
                }
                if(u == GameStrings.tipsEnglish.length - 1)
                    tipText = GameStrings.tipsChinese[0];
            }   

            // The tip box is 120 pixels wide and drawn from centerX-60, so it is centred under the
            // bar.
            MainCanvas.primaryScreen.setSize(120, 320);
            MainCanvas.primaryScreen.setColor(0xf79202);
            MainCanvas.primaryScreen.setText(tipText);
            MainCanvas.primaryScreen.draw(graphics, centerX - 60, barY);
        }
    }

    static void initMenuFont() {
        // Writes straight into GameEngine.bitmapFonts through the shared array; the other init
        // methods fill slots 1, 3 and 4 the same way.
        fonts[0] = new BitmapFont(1, 0, 15721783, 0, true);
        fonts[0].setExtraSpacing(-4);
        fonts[0].setLineGap(-3);
    }

    static void initGameFont() {
        fonts[1] = new BitmapFont(3, 2, 16777215, 0, true);
        fonts[1].setExtraSpacing(-2);
    }

    static void initHudFont() {
        fonts[3] = new BitmapFont(5, 4, 0xffffff, 0xa00000, true);
        fonts[3].setExtraSpacing(-3);
        fonts[3].setLineGap(-9);
    }

    static void initHudAltFont() {
        fonts[4] = new BitmapFont(5, 4, 0xfae476, 0xa00000, true);
        fonts[4].setExtraSpacing(-3);
        fonts[4].setLineGap(-9);
    }

    static void drawBackground() {
        LevelSelect.tick++;
        MenuScreen.resetClip();
        // Palette 0 is the default, 1 is used after the cutscene, and 2 when scenes are skipped,
        // the same order markBackground uses.
        int palIndex = 0;
        if(LevelSelect.cutsceneDone)
            palIndex = 1;
        else
		if(LevelSelect.skipScenes)
            palIndex = 2;
        
        SpriteEffects.fillGradient(graphics, 0, horizonY, palettes[palIndex][0], palettes[palIndex][1]);
        graphics.setColor(palettes[palIndex][3]);
        graphics.fillRect(0, horizonY, width, height - horizonY);
        SpriteEffects.fillGradient(graphics, horizonY, 20, palettes[palIndex][2], palettes[palIndex][3]);
        int cloudId = 7;
        if(LevelSelect.skipScenes) { 
            cloudId = 200;
        }
        int groundId = 6;
        int waveId = 139;
        if(LevelSelect.cutsceneDone) {
            groundId = 184;
            waveId = 185;
        } else if(LevelSelect.skipScenes) {
            groundId = 198;
            waveId = 199;
        }

        // The cloud is placed using the ground sheet's height, so it sits above the ground tiles.
        // Anchor 40 is RIGHT | BOTTOM, 4 pixels in from the right edge and moved by
        // MenuScreen.bobOffset.
        if (sprites[cloudId] != null && !LevelSelect.cutsceneDone) {
            int groundH = sprites[groundId].getHeight();
            animY = horizonY - groundH + MenuScreen.bobOffset;
            sprites[cloudId].draw(graphics, width - 4, animY, 40);
        }

        // Effects are drawn offset by the negated camera position, after the clip is reset to the
        // full screen.
        if(LevelSelect.skipScenes)
		{
            graphics.setClip(0, 0, width, height);
            SpriteEffects.renderEffects(graphics, -LevelSelect.cameraX, -LevelSelect.cameraY);
        }

        if(sprites[groundId] != null) {
            int groundW = sprites[groundId].getWidth();
            boolean isFlipped = false;
            // Tiles alternate between two transforms, so the pattern repeats every two tile
            // widths. For example, with groundW 64, an offset of -10 becomes 118 and an offset of
            // 130 becomes 2.
            if(scrollOffset < 0)
                scrollOffset += 2 * groundW;

            if(scrollOffset >= 2 * groundW)
                scrollOffset -= 2 * groundW;

            // Tiling starts at -scrollOffset, so the first tile may begin off-screen on the left.
            for(int x = -scrollOffset; x < width; x += groundW) {
                final int transform = isFlipped ? 544 : 32;
                sprites[groundId].draw(graphics, x, horizonY, transform);
                if(sprites[waveId] != null)
				{
                    // The wave sheet is drawn once per 4-pixel strip, clipped to that strip and
                    // shifted by its own sine value, so the strips sway separately.
                    int strips = sprites[waveId].getHeight() / 4;
                    for(int strip = 0; strip < strips; strip++)
					{
                        // Addition binds tighter than the shift, so phase = (strip*4 + tick) *
                        // 128, and each strip leads the one above by 512.
                        int phase = (strip << 2) + LevelSelect.tick << 7;
                        int wave = SpriteEffects.sine(phase);
                        // Division happens before the shift, and the divisor shrinks as strip
                        // grows, so lower strips move further. For example, with 5 strips the
                        // divisor is 11 for strip 0 and 7 for strip 4.
                        int shift = wave / ((strips << 1) + 1 - strip) >> 4;
                        graphics.setClip(0, horizonY + (strip << 2), width, 4);
                        sprites[waveId].draw(graphics, x + shift, horizonY, isFlipped ? 512 : 0);
                    }

                    // The full-screen clip is restored so that later tiles and the next frame are
                    // not clipped to the last strip.
                    graphics.setClip(0, 0, width, height);
                }
                isFlipped = !isFlipped;
            }
        }
    }

    private static short readShort()
	{
        try
		{
            // The short is little-endian with the low byte first; the cast makes it signed, so
            // bytes 0xFF, 0xFF give -1.
            return (short)(dataStream.read() + dataStream.read() * 256);
        }
        catch(java.lang.Exception exception)
		{
            return 0;
        }
    }

    private static int readInt()
	{
        try
		{
            // The int is little-endian over four bytes; the top byte times 0x1000000 overflows
            // into the sign bit as Java int arithmetic does.
            return dataStream.read() + dataStream.read() * 256 + dataStream.read() * 65536 + dataStream.read() * 0x1000000;
        }
        catch(java.lang.Exception exception)
		{
            return 0;
        }
    }

    /**
     * The header is three shorts with the count in the middle, followed by that many shorts. The
     * count is signed, so a count above 32767 makes array creation throw, and loadTabData's catch
     * absorbs it.
     */
    private static short[] readShortArray()
	{
        // first 2 bytes unused
        readShort();

        // second 2 bytes - length
        short[] values = new short[readShort()];

        // third 2 bytes unused
        readShort();

        // read actual payload
        for(int i = 0; i < values.length; i++)
            values[i] = readShort();

        return values;
    }

    private static short[][] readShortMatrix()
	{
        // The format is a row count, then per row a length, an ignored short and that many shorts.
        short rows[][] = new short[readShort()][];
        for(int i = 0; i < rows.length; i++)
		{
            rows[i] = new short[readShort()];

            // unused
            readShort();

            for(int j = 0; j < rows[i].length; j++)
                rows[i][j] = readShort();
        }

        return rows;
    }

    private static int[][] readIntMatrix()
	{
        // This has the same layout as readShortMatrix, but each row's values are four-byte ints.
        int table[][] = new int[readShort()][];
        for(int i = 0; i < table.length; i++)
		{
            table[i] = new int[readShort()];

            // unused
            readShort();

            for(int j = 0; j < table[i].length; j++)
                table[i][j] = readInt();
        }

        return table;
    }

}
