import javax.microedition.lcdui.Graphics;

public final class GameLevel implements GameFonts {

    private static SpriteSheet[] sprites = GameCanvas2.screens;
    static int viewHeight;
    static int screenWidth;
    static int cameraX3;
    static int cameraY2;
    static Graphics graphics;
    private static byte[] randomTable = new byte[256];
    private static byte[][] tileTypes;
    private static byte[][] floorTypes;
    private static byte[][] tileOwners;
    private static short[][] tileFlags;
    private static short[] animTable = new short[208];
    private static byte[][] frameData;
    private static int[][] entityData = new int[32][7];
    private static int zoneIndex;
    private static byte[] keyBuffer = new byte[24];
    private static int blockType;
    private static int cursorRow;
    private static int frameCounter;
    private static int mapWidth;
    private static int mapHeight2;
    private static int playerIndex;
    private static short blinkTimer;
    private static int[][] entities = new int[64][31];
    private static int firstActor;
    private static int firstEnemyUnit;
    private static int currentCell;
    private static int cameraX2;
    private static int cameraY;
    private static int animPhase;
    private static short menuTarget;
    private static short gameMode;
    private static short flagBits;
    private static int backgroundWidth2;
    private static int backgroundHeight2;
    private static short[] script;
    private static short scriptEnd;
    private static short scriptPc;
    private static short[] callQueue = new short[16];
    private static short[] callQueueFlags = new short[16];
    private static int queueHead;
    private static short[] returnPcStack = new short[8];
    private static short[] loopCountStack = new short[8];
    private static short[] savedFlagStack = new short[8];
    private static short stackDepth;
    private static short lastSpawned;
    private static short previousObject;
    private static short phaseTimer;
    private static short pendingFlags;
    private static short delayTicks;
    private static short timeoutTicks;
    private static short pendingCommand;
    private static short[] variableValues = new short[16];
    private static short[][] blockFlags = new short[16][2];
    private static short[][] blockRules = new short[9][12];
    private static int currentTable;
    private static short blockRow;
    private static short blockBits;
    private static short blockCol;
    private static short[][] regionBounds = new short[3][4];
    private static int boundX;
    private static int boundY;
    private static short eventCounter;
    private static short alertTimer;
    private static boolean dirty;
    private static ItemList menuStore;
    private static int clockLimit;
    private static int clockElapsed;
    private static int clipWidth;
    private static int clipHeight;
    private static int clockOffset;
    private static byte[] clockLabel;
    private static String clockText;
    private static int flashTimer;
    private static int clockActive;
    private static int clockSpacing;
    private static int clockHeight;
    private static int clockOffsetX;
    private static int clockY;
    private static int lastBlockId;
    private static byte[] dataBuffer;
    private static int levelIndex;
    private static int fadeRed;
    private static int fadeGreen;
    private static int colorPage;
    private static int[] cursorOffsets;
    private static int[] cursorIndexes;
    private static int dirtyFlag;

    private static void renderWorld(Graphics graphics, int x, int y) {
	    int frame   = cursorOffsets[blockType];
	    int frame_1 = cursorIndexes[frameCounter];
	    drawTileMap(graphics, 0, 0, 0, 0, backgroundWidth2, backgroundHeight2, true, false);
	    graphics.setColor(0);
	    // Starting at minus the clip width lets 45-degree lines that begin above the top still
	    // cover the left part. The step of 2 leaves every other row bare.
	    for (int i = -graphics.getClipWidth(); i < graphics.getClipHeight(); i += 2) {
		    graphics.drawLine(0, i, graphics.getClipWidth(), i + graphics.getClipWidth());
	    }

	    // Loops and calls share the same 8-entry stack. The loop count sits beside the loop-start
	    // pc.
	    int w = sprites[62].getFrameWidth();
	    // The count is decremented before the test, so the body runs count times. A count of 0 or
	    // 1 runs it once.
	    int h = sprites[62].getFrameHeight();
	    graphics.setClip(-x, -y, clipWidth, clipHeight);
	    for (int i = 0; i < clipHeight; i += h) {
		    for (int j = 0; j < clipWidth; j += w) {
			    sprites[62].paint(graphics, j - x, i - y, 0);
		    }
	    }

	    // Cells are 8 pixels. Bit 0x1000 suppresses the base icon, and the bit checks below go in
	    // priority order. The bit 16 overlay is drawn regardless.
	    for (int j = 0; j < mapHeight2; j++) {
		    // The mask bits are cleared from pendingFlags first, so only bits raised after this
		    // point end the wait.
		    for (int i = 0; i < mapWidth; i++) {
			    int n = tileFlags[i][j];
			    // Entities with bit 0x40000000 in slot 9 keep their state and their slot 6 and 7
			    // values. In commands 118 and 119, an operand of -1 leaves that slot unchanged.
			    int img_index = -1;
			    if ((n & 0x1000) == 0) {
				    if ((n & 64) != 0) {
					    img_index = 0;
				    } else if ((n & 0x800) != 0) {
					    img_index = 1;
				    } else if ((n & 32) != 0) {
					    img_index = 2;
				    } else if ((n & 1) != 0) {
					    // These commands take no operands and do nothing.
					    img_index = frame;
				    }
			    }

			    // Only the first actor with the tag is selected. If none has it, lastSpawned and
			    // the saved position stay as they were.
			    if (img_index >= 0) {
				    // Bit 1 guards the unlink so an entity is never unlinked twice. Actors are
				    // searched before enemy units.
				    sprites[61].paintFrame(graphics, (i << 3) - x, (j << 3) - y, img_index, 0);
			    }
			    if ((n & 16) != 0) {
				    sprites[61].paintFrame(graphics, (i << 3) - x, (j << 3) - y, frame_1, 0);
			    }
		    }
	    }

	    // each of the 24 layers holds a linked list of entities (next index in slot 12)
	    for (int i = 0; i < 24; i++) {
		    for (int j = keyBuffer[i]; j != -1; j = entities[j][12]) {
			    int field_value = entities[j][0];
			    int metaColumn = GameScreen.metaTable[field_value][4];
			    if (metaColumn != 0) {
				    // Entity positions carry 12 fractional bits per tile. A tile is 8 pixels, so
				    // 0x5800 (5.5 tiles) becomes 44.
				    int cx = entities[j][4] << 3 >> 12;
				    int cy = entities[j][5] << 3 >> 12;
				    // Entities below the bottom map row are not drawn.
				    if (entities[j][5] > mapHeight2 << 12) {
					    continue;
				    }

				    if (j == playerIndex) {
					    cy -= dirtyFlag >> 1 & 1;
				    }

				    // Types 3 to 9 and 27 are hidden while dirtyFlag bit 2 is set, unless slot 8
				    // is non-zero. Type 26 is hidden while its state in slot 2 is non-zero.
				    if (((field_value < 3 || field_value > 9) && field_value != 27 || entities[j][8] != 0 || (dirtyFlag & 2) == 0) && (field_value != 26 || entities[j][2] == 0)) {
					    // Columns 2 and 3 hold start plus size, so x 4 with width 10 stores 14.
					    // Command 156 disables a region by setting column 0 to -1.
					    if (field_value == 30) {
						    graphics.setColor(630494);
						    graphics.fillRect(-x, cy - y, clipWidth, clipHeight - cy);
					    } else if (field_value == 31) {
						    graphics.setColor(15947312);
						    graphics.fillRect(-x, -y, cx, clipHeight);
					    } else {
						    // This remaps type to frame. Types up to 7 use type - 1 and types 8
						    // and above use type + 1, so 7 gives 6, 8 gives 9, and frames 7 and 8
						    // are never chosen by type.
						    if (field_value > 7) {
							    field_value++;
						    }
						    if (field_value > 8) {
							    field_value++;
						    }
						    // The operand is read even when soundFlag skips the shrink. Each
						    // oldest entry dropped also takes one from clockElapsed.
						    field_value--;
						    if (entities[j][0] == 26 && entities[j][1] == 1)
						    {
							    field_value = 33;
						    }
						    if (entities[j][0] == 25 && entities[j][1] == 1)
						    {
							    field_value = 31;
						    }
						    sprites[187].paintFrame(graphics, cx - x, cy - y, field_value, 33);
					    }
				    }
			    }
		    }
	    }
	    // This draws a two-pixel frame around the panel, white inside and grey outside.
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
	    // The bob and blink bits last for one frame and must be set again before the next draw.
	    dirtyFlag = 0;
    }

    private static void drawClock() {
	    if (clockActive > 0) {
		    // The bound is inclusive, so clockLimit + 1 markers are drawn.
		    for (int i = 0; i <= clockLimit; i++) {
			    int ix = cameraX3 - clockOffsetX + i * clockSpacing + (clockSpacing >> 1);
			    int index = 0;
			    // clockElapsed + 1 markers show frame 1. With a limit of 5 and 2 elapsed, markers
			    // 3, 4 and 5 are lit.
			    if (i >= clockLimit - clockElapsed) {
				    index = 1;
			    }
			    sprites[90].paintFrame(graphics, ix, clockY, index, 0);
		    }

		    // The side icons sit one and a half spacings beyond clockOffsetX, on opposite sides of
		    // cameraX3.
		    int n = clockOffsetX + (clockSpacing * 3 >> 1);
		    if (sprites[89] != null) {
			    sprites[89].paintFrame(graphics, cameraX3 - n, clockY, 0, 0);
		    }

		    int n2 = animPhase >> 2 & 3;
		    if (alertTimer > 0) {
			    sprites[91].paintFrame(graphics, cameraX3 + n, clockY, n2, 0);
		    }

		    int fturnedSec = -(animPhase >> 1 & 1);
		    // The pointer sits centred over slot clockLimit - clockOffset, and 217 bobs it up one
		    // pixel on alternate phases.
		    int x2 = cameraX3 - clockOffsetX + clockSpacing * (clockLimit - clockOffset) + (clockSpacing >> 1);
		    sprites[88].paintFrame(graphics, x2, clockY - (clockHeight >> 1) + fturnedSec, 0, 0);
		    if (clockLabel != null) {
			    MenuScreen.setFontColor(graphics, menuFont, 16776960);
			    String string2;
			    if ("Now".equals(clockText)) {
				    string2 = new StringBuffer(String.valueOf("现在")).toString();
			    } else {
				    // Unless clockText is "Now", it must contain "Second". The text before it
				    // becomes the number.
				    int index = clockText.indexOf("Second");
				    String toturnedSec = clockText.substring(0, index);
				    string2 = new StringBuffer(String.valueOf(toturnedSec)).append(" 秒").toString();
			    }
			    // Anchor 17 is HCENTER | TOP, centring the label above the pointer.
			    graphics.drawString(string2, x2, clockY - clockHeight - lineSpacing, 17);
		    }
	    }

	    if (flashTimer > 0 && GameCanvas2.phase != 10) {
		    MenuScreen.paintTitle();
	    }
    }

    private static int getChosenIndex() {
	    return levelIndex == -1 ? levelIndex : levelIndex;
    }


    private static void runScript() {
	    int commandId = 0;
	    short arg0 = 0;
	    short arg1 = 0;
	    short color = 0;
	    // Command 106 waits with value 2. This countdown releases that wait by raising bit 2 in
	    // the same tick.
	    if (delayTicks > 0 && --delayTicks == 0) {
		    pendingFlags |= 2;
	    }

	    if (timeoutTicks > 0 && --timeoutTicks == 0) {
		    markBlockFlags(playerIndex, -32768);
	    }

	    if (phaseTimer == 256 && (GameCanvas2.keysChanged & 16) != 0) {
		    phaseTimer = 0;
	    }

	    // Command 113 clears blockBits first, so this wait ends only once every one of those bits
	    // is set again.
	    if (phaseTimer == 128 && (blockFlags[blockRow][blockCol] & blockBits) == blockBits) {
		    phaseTimer = 0;
	    }

	    // Any other wait value, including those set by commands 100 and 114, ends once one of its
	    // bits appears in pendingFlags.
	    if ((pendingFlags & phaseTimer) != 0) {
		    phaseTimer = 0;
	    }

	    // The call queue is a 16-slot ring scanned from queueHead, where -1 marks an empty slot.
	    // At most one entry is taken per call. Flag 1 runs the entry as a call, saving the return
	    // pc and the current wait. Any other flag jumps there and drops the wait.
	    int i = queueHead;
	    for (int k = 0; k < 16; k++) {
		    if (callQueue[i] == -1) {
			    i = i + 1 & 0xF;
		    } else {
			    if (callQueueFlags[i] == 1) {
				    savedFlagStack [stackDepth] = phaseTimer;
				    phaseTimer = 0;
				    returnPcStack[stackDepth] = scriptPc;
				    stackDepth++;
				    scriptPc = callQueue[i];
			    } else {
				    phaseTimer = 0;
				    scriptPc = callQueue[i];
			    }

			    callQueue[i] = -1;
			    break;
		    }
	    }

	    // Commands run until the script ends or one of them sets a non-zero wait in phaseTimer.
	    while (scriptPc < scriptEnd && phaseTimer == 0) {
		    short command;
		    // commands below 39 spawn an object of that type
		    if ((command = script[scriptPc++]) < 39) {
			    short x = script[scriptPc++];
			    short y = script[scriptPc++];
			    if (x == -2) {
				    x = (short) (boundX >> 8);
				    y = (short) (boundY >> 8);
			    }

			    // A non-zero actor tag is stored in slot 13. Later commands find entities by that
			    // tag.
			    short actor = script[scriptPc++];
			    if (actor != 0) {
				    clearTag(actor);
			    }

			    previousObject = lastSpawned;
			    lastSpawned = spawnObject(command, x << 8, y << 8);
			    entities[lastSpawned][13] = actor;
			    if ((entities[lastSpawned][9] & 512) != 0) {
				    eventCounter++;
			    }
		    } else {
			    int n;
			    short value;
			    switch (command) {
			    case 100:
				    phaseTimer = 1;
				    break;
			    case 101:
				    scriptPc = script[scriptPc];
				    savedFlagStack[stackDepth] = 0;
				    break;
			    case 102:
				    value = script[scriptPc++];
				    returnPcStack[stackDepth] = scriptPc;
				    savedFlagStack[stackDepth] = 0;
				    stackDepth++;
				    scriptPc = value;
				    break;
			    case 103:
				    stackDepth--;
				    scriptPc = returnPcStack[stackDepth];
				    phaseTimer = savedFlagStack[stackDepth];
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
				    phaseTimer = 2;
				    break;
			    case 107:
				    phaseTimer = 256;
				    break;
			    case 108:
				    timeoutTicks = script[scriptPc++];
				    break;
			    case 109:
				    // operand is ignored
				    scriptPc++;
				    break;
			    case 110:
				    currentTable = script[scriptPc++];
				    blockRules[currentTable][1] = script[scriptPc++];
				    blockRules[currentTable][2] = script[scriptPc++];
				    blockRules[currentTable][0] = 0;
				    break;
			    case 111:
				    currentTable = script[scriptPc++];
				    blockRules[currentTable][0] = 0;
				    break;
			    case 112:
				    n = blockRules[currentTable][0]++ * 3;
				    arg0 = script[scriptPc++];
				    arg1 = script[scriptPc++];
				    color = script[scriptPc++];
				    blockRules[currentTable][n + 3] = arg0;
				    blockRules[currentTable][n + 4] = arg1;
				    blockRules[currentTable][n + 5] = color;
				    blockFlags[arg0][color] = (short) (blockFlags[arg0][color] & ~arg1);
				    break;
			    case 113:
				    blockRow = script[scriptPc++];
				    blockBits = script[scriptPc++];
				    blockCol = script[scriptPc++];
				    blockFlags[blockRow][blockCol] = (short) (blockFlags[blockRow][blockCol] & ~blockBits);
				    phaseTimer = 128;
				    break;
			    case 114:
				    phaseTimer = script[scriptPc++];
				    pendingFlags = (short) (pendingFlags & ~phaseTimer);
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
				    int count = script[scriptPc++];
				    state = script[scriptPc++];

				    for (int l = 0; l < 64; l++) {
					    if (entities[l][13] == count) {
						    entities[l][2] = state;
						    if (state == 15) {
							    if (l == playerIndex) {
								    findNextTarget();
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
				    int targetCommand = script[scriptPc++];
				    int newFlagNum = script[scriptPc++];
				    int newFlagValue = script[scriptPc++];

				    for (int c = 0; c < 64; c++) {
					    if (entities[c][13] == targetCommand) {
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
				    targetCommand = script[scriptPc++];
				    n = script[scriptPc++];
				    for (int c = 0; c < 64; c++) {
					    if (entities[c][13] == targetCommand) {
						    entities[c][9] |= n;
					    }
				    }
				    break;
			    case 122:
				    int flags = script[scriptPc++];
				    entities[lastSpawned][9] &= ~flags;
				    break;
			    case 123:
				    targetCommand = script[scriptPc++];
				    n = script[scriptPc++];
				    for (int c = 0; c < 64; c++) {
					    if (entities[c][13] == targetCommand) {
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
				    commandId = script[scriptPc++];

				    for (int o = firstActor; o != -1; o = entities[o][3]) {
					    if (entities[o][13] == commandId) {
						    previousObject = lastSpawned;
						    lastSpawned = (short) o;
						    boundX = entities[o][4];
						    boundY = entities[o][5];
						    break;
					    }
				    }
				    break;
			    case 130:
				    commandId = script[scriptPc++];
				    int object = -1;
				    for (int o = firstActor; o != -1; o = entities[o][3]) {
					    if (entities[o][13] == commandId) {
						    object = o;
						    break;
					    }
				    }

				    if (object == -1) {
					    for (int o = firstEnemyUnit; o != -1; o = entities[o][3]) {
						    if (entities[o][13] == commandId) {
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

					    refreshLists();
				    }
				    break;
			    case 131:
				    commandId = script[scriptPc++];

				    for (int o = 0; o < 64; o++) {
					    if (entities[o][13] == commandId && (entities[o][9] & 1) == 0) {
						    entities[o][9] |= 1;
						    unlinkSprite(o);
					    }
				    }

				    refreshLists();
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
				    phaseTimer = 1;
				    break;
			    case 137:
				    phaseTimer = 1;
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
				    blinkTimer = script[scriptPc++];
				    break;
			    case 144:
			    case 146:
				    menuTarget = script[scriptPc++];
				    // Command 144 opens phase 4 and 146 opens phase 1. Commands 189 and 190 use
				    // the opposite mapping.
				    if (command == 144) {
					    beginPhase(4);
				    } else {
					    beginPhase(1);
				    }
				    break;
			    case 145:
			    case 147:
				    int menuId = script[scriptPc++];
				    pendingCommand = (short) menuId;
				    MenuScreen.showTitle(menuId, getCameraZone());
				    break;
			    case 148:
				    int srcX = script[scriptPc++];
				    int srcY = script[scriptPc++];
				    int w = script[scriptPc++];
				    int h = script[scriptPc++];
				    int dstX = script[scriptPc++];
				    int dstY = script[scriptPc++];

				    for (short v4 = 0; v4 < h; v4++) {
					    for (short u = 0; u < w; u++) {
						    int u6 = dstX + u;
						    int v6 = dstY + v4;
						    tileTypes[v6][u6] = tileTypes[srcY + v4][srcX + u];
						    floorTypes[v6][u6] = floorTypes[srcY + v4][srcX + u];
						    tileFlags[u6][v6] = tileFlags[srcX + u][srcY + v4];
						    tileOwners[u6][v6] = -1;
					    }
				    }

				    frameData = null;
				    entities[currentCell][6] = 99999;
				    break;
			    case 151:
				    commandId = script[scriptPc++];
				    scriptPc++;
				    scriptPc++;
				    int found = -1;

				    for (int o = firstActor; o != -1; o = entities[o][3]) {
					    if (entities[o][13] == commandId) {
						    found = o;
						    break;
					    }
				    }

				    if (found == -1) {
					    for (int o = firstEnemyUnit; o != -1; o = entities[o][3]) {
						    if (entities[o][13] == commandId) {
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
				    int regionId_1 = script[scriptPc++];
				    regionBounds[regionId_1][0] = -1;
				    break;
			    case 157:
				    for (int o = firstActor; o != -1; o = entities[o][3]) {
					    entities[o][20] = computeSortKey(o);
				    }
				    break;
			    case 158:
				    int i2 = script[scriptPc++];
				    GameCanvas2.loadSound(i2);
				    break;
			    case 159:
				    i2 = script[scriptPc++];
				    entities[lastSpawned][17] = i2;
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
				    commandId = script[scriptPc++];

				    for (int o = firstActor; o != -1; o = entities[o][3]) {
					    if (entities[o][0] == commandId) {
						    entities[o][9] |= 1;
					    }
				    }
				    break;
			    case 164:
				    resolveQueuedBlocks();
				    break;
			    case 165:
				    entities[lastSpawned][14] = previousObject;
				    entities[previousObject][14] = lastSpawned;
				    break;
			    case 166:
				    commandId = script[scriptPc++];
				    startScript(lastSpawned, commandId);
				    break;
			    case 167:
				    commandId = script[scriptPc++];
				    GameScreen.requestLinked(commandId);
				    break;
			    case 168:
				    commandId = script[scriptPc++];
				    if (!GameCanvas2.soundFlag) {
					    clockLimit = commandId;

					    while (menuStore.size() > clockLimit) {
						    menuStore.removeAt(0);
						    clockElapsed--;
					    }
				    }
				    break;
			    case 169:
				    commandId = script[scriptPc++];
				    entities[lastSpawned][30] = commandId;
				    break;
			    case 170:
				    fadeRed   = script[scriptPc++];
				    fadeGreen = script[scriptPc++];
				    colorPage  = script[scriptPc++];
				    break;
			    case 171:
				    eventCounter = script[scriptPc++];
				    break;
			    case 172:
				    commandId = script[scriptPc++];
				    triggerEvent(commandId);
				    break;

			    case 173:
				    commandId = script[scriptPc++];
				    dataBuffer = loadData(lastBlockId = commandId);
				    break;
			    case 174:
				    commandId = script[scriptPc++];
				    mapHeight2 = commandId / 16;
				    computeViewBounds();
				    break;
			    case 175:
				    cameraX2 = script[scriptPc++];
				    cameraY = script[scriptPc++];
				    break;
			    case 176:
				    dirty = false;
				    break;
			    case 177:
				    dirty = true;
				    alertTimer = 0;
				    break;
			    case 184:
				    commandId = script[scriptPc++];
				    int val = script[scriptPc++];
				    variableValues[commandId] = (short) val;
				    break;
			    case 185:
				    commandId = script[scriptPc++];
				    val = script[scriptPc++];
				    variableValues[commandId] += val;
				    break;
			    case 186:
				    commandId = script[scriptPc++];
				    val = script[scriptPc++];
				    variableValues[commandId] -= val;
				    break;
			    case 187:
				    n = blockRules[currentTable][0]++ * 3;
				    arg0 = script[scriptPc++];
				    arg1 = script[scriptPc++];
				    color = script[scriptPc++];
				    blockRules[currentTable][n + 3] = arg0;
				    blockRules[currentTable][n + 4] = arg1;
				    blockRules[currentTable][n + 5] = color;
				    break;
			    case 188:
				    pendingCommand = script[scriptPc++];
				    scriptPc += 2;
				    MenuScreen.showTitle(pendingCommand, getCameraZone());
				    break;
			    case 189:
			    case 190:
				    menuTarget = script[scriptPc++];
				    scriptPc += 2;
				    if (command == 189) {
					    beginPhase(1);
				    } else {
					    beginPhase(4);
				    }
				    break;
			    // Unknown commands only set the top bit of flagBits and read no operands.
			    default:
				    flagBits = (short) ((flagBits | -32768));
			    }
		    }
	    }

	    // pendingFlags is cleared on every call, so a raised bit only releases a wait if it is
	    // raised before the next call.
	    pendingFlags = 0;
    }
}
