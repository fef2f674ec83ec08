import java.io.ByteArrayInputStream;
import java.io.DataInputStream;
import javax.microedition.lcdui.Image;

public final class GameLevel implements GameConstants {
	/** height of the visible play area in pixels */
	static int viewHeight;

	/** width of the visible play area in pixels */
	static int viewWidth;

	/** screen row that splits the camera zones */
	static int cameraZoneLimit;

	/** path of the data file currently being read */
	private static String currentText;

	private static byte[] byteTable = new byte[256];

	private static int mapMode;

	/** tile ids of the base layer, indexed [row][column] */
	private static byte[][] baseTiles;
	/** tile ids of the block layer, indexed [row][column] */
	private static byte[][] blockTiles;
	/** block group owning each tile, indexed [column][row]; -1 for none */
	private static byte[][] tileOwners;
	/** combined tile flags, indexed [column][row] */
	private static short[][] tileFlags;
	/** flags for each tile id */
	private static short[] tileTypeFlags = new short[208];
	private static byte[][] overlayTiles;
	/** block groups: state, x, y, width, height, load, timer */
	private static int[][] blockGroups = new int[32][7];
	private static int blockGroupCount;
	private static byte[] buffer = new byte[24];
	private static int blockType;
	private static int floorType;
	private static int ladderType;
	private static int backgroundType;
	/** map width in tiles */
	private static int mapWidth;
	/** map height in tiles */
	private static int mapHeight;
	private static int scrollHeight;
	private static int mapPixelWidth;
	private static int mapPixelHeight;
	private static int mapWidthFixed;
	private static int mapHeightFixed;
	private static int marginTilesX;
	private static int marginTilesY;
	private static byte[][] backgroundMap = new byte[32][32];
	private static int backgroundWidth;
	private static int backgroundHeight;
	private static int backgroundScroll;
	private static int cameraMaxX;
	private static int cameraMaxY;
	private static int cameraMinX;
	private static int cameraMinY;
	private static int playerObject;
	/** object slots, each holding 31 values */
	private static int[][] objects = new int[64][31];
	private static int primaryList;
	private static int secondaryList;
	private static int freeList;
	private static int tertiaryList;
	private static int dummyObject;
	private static short resetMenuId;
	private static long resetStartTime;
	private static short gameState;
	private static short previousGameState;
	private static short levelFlags;
	private static int levelProgress;
	private static Image backgroundImage;
	private static Image overlayImage;
	/** ring buffer of fired trigger events */
	private static short[] eventTargets = new short[16];
	private static short[] eventTypes = new short[16];
	private static int eventWriteIndex;
	private static short fadeCounter;
	/** per group: flags set on any member, flags set on all members */
	private static short[][] groupFlags = new short[16][2];
	/** triggers: condition count, event type, event target, then conditions of three values each */
	private static short[][] triggers = new short[9][12];
	private static int lastTriggerX;
	private static int lastTriggerY;
	private static short levelTime;
	private static short moveCount;
	private static boolean rollbackPending;
	private static int focusObject;
	private static int focusTimer;
	/** saved states for rollback */
	private static ItemList rollbackStack;
	private static int rollbackCount;
	private static int levelIndex;
	private static int gameFlags;
	private static int cameraY;

	/** begins the fade-out into a game reset */
	private static void beginSoftReset(int reason) {
		resetStartTime = GameServices.getTimeMillis();
		previousGameState = gameState;
		// The state before the reset is kept in previousGameState so it can be told apart.
		gameState = 2;
		fadeCounter = 8;
		GameCanvas2.stopSounds();
		MenuScreen.show(resetMenuId, reason | 8 | 0x10);
	}

	/**
	 * The four sprites are placed 4 pixels diagonally around a point one tile (4096) above the
	 * object.
	 */
	private static void unlinkSprite(int p) {
		int x = objects[p][4];
		int y = objects[p][5] - 4096;
		SpriteEffects.addJitteredSprite(x + 1024, y + 1024);
		SpriteEffects.addJitteredSprite(x + 1024, y - 1024);
		SpriteEffects.addJitteredSprite(x - 1024, y + 1024);
		SpriteEffects.addJitteredSprite(x - 1024, y - 1024);

		// References to p in field 14 are cleared, but only for objects in the primary list.
		for (int i = primaryList; i != -1; i = objects[i][3]) {
			if (objects[i][14] == p) objects[i][14] = -1;
		}
	}

	/** sets flags on an object and on its group; marks the group complete when every member has them */
	private static void markBlockFlags(int p, int f) {
		int group = objects[p][13];
		int v = 1;
		// Group 0 means no group, and no flags are recorded for it.
		if (group == 0) return;
		objects[p][15] |= f;
		groupFlags[group][0] |= (short) f;
		lastTriggerX = objects[p][4];
		lastTriggerY = objects[p][5];
		int a;
		// A flag counts as set on all members only if every member of the group in all three lists
		// has it.
		for (a = primaryList; a != -1; a = objects[a][3]) {
			if (objects[a][13] == group && (objects[a][15] & f) == 0) {
				v = 0;
				break;
			}
		}

		if (v != 0) {
			for (a = secondaryList; a != -1; a = objects[a][3]) {
				if (objects[a][13] == group && (objects[a][15] & f) == 0) {
					v = 0;
					break;
				}
			}
		}

		if (v != 0) {
			for (a = tertiaryList; a != -1; a = objects[a][3]) {
				if (objects[a][13] == group && (objects[a][15] & f) == 0) {
					v = 0;
					break;
				}
			}
		}

		if (v != 0) groupFlags[group][1] |= (short) f;
		resolveQueuedBlocks();
	}

	private static int getCameraZone() {
		if (playerObject != -1) {
			int dist;
			// Positions are fixed point with 256 units per pixel, so shifting by 8 gives pixels.
			if ((dist = (objects[playerObject][5] >> 8) - cameraY) < cameraZoneLimit) {
				return 4;
			} else return 1;
		}
		return 2;
	}

	/** fires every trigger whose conditions are met and queues its event */
	private static void resolveQueuedBlocks() {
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
					eventTargets[eventWriteIndex] = target;
					eventTypes[eventWriteIndex] = type;
					// The index wraps at 16, so once 16 events are queued the next one overwrites
					// the oldest.
					eventWriteIndex = eventWriteIndex + 1 & 15;
					if (triggers[p][1] == 1) {
						// repeatable trigger: clear its conditions so it can fire again
						int clearOffset = 0;
						for (int cond = 0; cond < triggers[p][0]; ++cond) {
							// Column 0 or 1 is taken from the condition's mode, so this clears the
							// same "any member" or "all members" flags the condition tested.
							groupFlags[triggers[p][clearOffset + 3]][triggers[p][clearOffset + 5]] &= (short) (~triggers[p][clearOffset + 4]);
							clearOffset += 3;
						}
						continue;
					}
					// A condition count of 0 disables the trigger. Only type 1 skips this line,
					// through the continue above.
					triggers[p][0] = 0;
				}
			}
		}

	}

	/** sine of an angle in 256ths of a turn, built from a quarter-wave table */
	private static int lookupSin(int a) {
		int angle;
		// The table covers the first quarter turn (0..63). The second quarter reads it mirrored,
		// and the second half negates the first. For example, 70 gives table[57] and 200 gives
		// -table[55].
		if ((angle = a & 255) < 64) {
			return GameScreen.sequenceIds[angle];
		} else if (angle < 128) {
			return GameScreen.sequenceIds[127 - angle];
		} else {
			return angle < 192 ? -GameScreen.sequenceIds[angle - 128] : -GameScreen.sequenceIds[255 - angle];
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
		if ((levelFlags & 2048) != 0 && !GameCanvas2.soundFlag) {
			return;
		}
		// The oldest entries are dropped until fewer than five remain, so after the push the stack
		// holds at most five states.
		while (rollbackStack.size() >= 5) {
			rollbackStack.removeAt(0);
			--rollbackCount;
		}

		byte[] state;
		if ((state = serializeState()) != null) {
			rollbackStack.addByteArray(state);
			++rollbackCount;
		}

	}

	/**
	 * Entries are removed from the top. The count must not exceed the number of states held.
	 */
	private static void popRollback(int count) {
		for (int i = 0; i < count; ++i) {
			--rollbackCount;
			rollbackStack.removeAt(rollbackCount);
		}

	}

	private static byte[] serializeState() {
		byte[] result = null;

		try {
			// The size is (1984 + 2 × groups + 9) × 4 bytes, because the shift binds after the
			// additions. 1984 × 4 covers the 64 objects of 31 ints, 8 bytes go to each block
			// group, and 36 bytes leave room for the 30-byte header. With 3 groups that is 7996
			// bytes, of which 7990 are written.
			result = new byte[1984 + (blockGroupCount << 1) + 9 << 2];
			int i = 0;
			result[i++] = (byte) (levelTime >> 8);
			result[i++] = (byte) (levelTime);
			result[i++] = (byte) (moveCount >> 8);
			result[i++] = (byte) (moveCount);
			result[i++] = (byte) (levelFlags >> 8);
			result[i++] = (byte) (levelFlags);
			result[i++] = (byte) (levelProgress >>> 24);
			result[i++] = (byte) (levelProgress >> 16);
			result[i++] = (byte) (levelProgress >> 8);
			result[i++] = (byte) (levelProgress);
			result[i++] = (byte) (playerObject >>> 24);
			result[i++] = (byte) (playerObject >> 16);
			result[i++] = (byte) (playerObject >> 8);
			result[i++] = (byte) (playerObject);
			result[i++] = (byte) (primaryList >>> 24);
			result[i++] = (byte) (primaryList >> 16);
			result[i++] = (byte) (primaryList >> 8);
			result[i++] = (byte) (primaryList);
			result[i++] = (byte) (secondaryList >>> 24);
			result[i++] = (byte) (secondaryList >> 16);
			result[i++] = (byte) (secondaryList >> 8);
			result[i++] = (byte) (secondaryList);
			result[i++] = (byte) (freeList >>> 24);
			result[i++] = (byte) (freeList >> 16);
			result[i++] = (byte) (freeList >> 8);
			result[i++] = (byte) (freeList);
			result[i++] = (byte) (tertiaryList >>> 24);
			result[i++] = (byte) (tertiaryList >> 16);
			result[i++] = (byte) (tertiaryList >> 8);
			result[i++] = (byte) (tertiaryList);

			for (int j = 0; j < 64; ++j) {
				for (int k = 0; k < 31; ++k) {
					int value;
					result[i++] = (byte) ((value = objects[j][k]) >>> 24);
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

			GameCanvas2.log("saved rollback: ", Integer.toString(result.length));
		} catch (Exception e) {
			;
		}

		return result;
	}

	private static void restoreState(byte[] data) {
		// The reads must follow the exact order and widths used by serializeState. The block group
		// count is not stored, so the data only fits the level it was saved in. A read error stops
		// the restore, and fields read before it stay replaced.
		try {
			ByteArrayInputStream stream = new ByteArrayInputStream(data);
			DataInputStream input = new DataInputStream(stream);
			levelTime = input.readShort();
			moveCount = input.readShort();
			levelFlags = input.readShort();
			levelProgress = input.readInt();
			playerObject = input.readInt();
			primaryList = input.readInt();
			secondaryList = input.readInt();
			freeList = input.readInt();
			tertiaryList = input.readInt();

			for (int obj = 0; obj < 64; ++obj) {
				for (int field = 0; field < 31; ++field) {
					objects[obj][field] = input.readInt();
				}

				int type;
				if ((type = objects[obj][0]) == 26 || type == 7 || type == 8 || type == 9) {
					if (objects[obj][2] != 10 && objects[obj][2] != 32 && objects[obj][2] != 30) {
						applyObjectMode(obj, 4097);
					} else {
						applyObjectMode(obj, 0);
					}
				}
			}

			// Tiles are only removed or put back when bit 1 of a group's state changed. A clear
			// bit means the group is gone.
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

		focusObject = playerObject;
		focusTimer = 16;
	}

	static void loadLevel() {
		int mapIndex = getMapIndex();

		currentText = "/m.dat";
		loadDataFile("/m.dat", mapIndex);
		blockType = readByte(0);
		floorType = readByte(0);
		ladderType = readByte(0);
		// The value read is replaced below, but the read still has to happen to move past this
		// byte in the file.
		backgroundType = readByte(0);
		backgroundType = LevelSelect.currentLevel - 1;
		if ((gameFlags & 131072) != 0) {
			backgroundType = 6;
		} else if ((gameFlags & 262144) != 0 && LevelSelect.currentLevel < 6) {
			backgroundType = 7;
		}

		// Each level has four overrides in a row: block, floor, ladder, background. A value of -1
		// keeps the value chosen above.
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

		GameCanvas2.log("loading level : ", levelIndex);
		GameCanvas2.log("loading block type: ", blockType);
		GameCanvas2.log("loading floor type: ", floorType);
		GameCanvas2.log("loading ladder type: ", ladderType);
		GameCanvas2.log("loading background type: ", backgroundType);
		GameScreen.setSpriteState(11, 15 + blockType);
		GameScreen.setSpriteState(12, 21 + floorType);
		GameScreen.setSpriteState(13, 27 + ladderType);
		GameScreen.setSpriteState(9, 6 + backgroundType);
		mapWidth = readByte(0);
		scrollHeight = mapHeight = readByte(0);
		// The tile layers are indexed [row][column], while owners and flags are indexed
		// [column][row].
		baseTiles = new byte[mapHeight][mapWidth];
		blockTiles = new byte[mapHeight][mapWidth];
		tileOwners = new byte[mapWidth][mapHeight];
		tileFlags = new short[mapWidth][mapHeight];
		computeViewBounds();

		int i;
		int j;
		for (i = 0; i < mapHeight; ++i) {
			for (j = 0; j < mapWidth; ++j) {
				baseTiles[i][j] = (byte) readByte(0);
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
			tileTypeFlags[i] = swapBytes((short) readShort(0));
		}

		closeDataFile();
		// This overrides the file's entry for tile 31, so it has to come after the table is read.
		tileTypeFlags[31] = 1;

		// GENERATE TILE FLAGS

		for (i = 0; i < mapHeight; ++i) {
			for (j = 0; j < mapWidth; ++j) {
				// Only the low 7 bits of a tile id index the flag table.
				short baseFlags = tileTypeFlags[baseTiles[i][j] & 127];
				short blockFlags = tileTypeFlags[blockTiles[i][j] & 127];
				// The low 14 bits are merged from both layers. The top bit of the base tile moves
				// to bit 14 and the top bit of the block tile stays in bit 15, so it stays known
				// which layer set it.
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

		// The groups table has 32 rows, and owners are stored as bytes whose bit 128 is reserved,
		// so a map must yield no more than 32 groups.
		blockGroupCount = 0;

		for (i = 0; i < mapHeight; ++i) {
			for (j = 0; j < mapWidth; ++j) {
				// Bits 32, 64 and 2048 each start a block group of that kind. Bit 1 of the group
				// state marks it as present.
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
					// The height is measured down the first column only, and then the full width
					// is claimed on every row it covers.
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

		// PRINT THE DEBUG MAP

		for (i = 0; i < mapHeight; ++i) {
			String header = ":";
			String line = ":";

			for (j = 0; j < mapWidth; ++j) {
				byte owner;
				if ((owner = tileOwners[j][i]) == -1) {
					line = (new StringBuffer(String.valueOf(line))).append(".").toString();
				} else {
					line = (new StringBuffer(String.valueOf(line))).append("X").toString();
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
			GameCanvas2.log("loadbgdmap = ", backgroundType);
			GameCanvas2.log("bgd_x_size = ", backgroundWidth);
			GameCanvas2.log("bgd_y_size = ", backgroundHeight);

			// The background map is 32 by 32, so its sizes in the file must not exceed 32.
			for (i = 0; i < backgroundHeight; ++i) {
				for (j = 0; j < backgroundWidth; ++j) {
					backgroundMap[j][i] = (byte) readByte(0);
				}
			}

			closeDataFile();
		}

		// The background is built only once, while neither image exists yet.
		if (backgroundImage == null && overlayImage == null) {
			buildBackground();
		}

	}

	private static void computeViewBounds() {
		mapWidthFixed = mapWidth << 12;
		mapHeightFixed = mapHeight << 12;
		mapPixelWidth = mapWidth << 4;
		mapPixelHeight = scrollHeight << 4;
		int marginX;
		// Half the width the map exceeds the view by, limited to 0..24 pixels. With a 320-pixel
		// map and a 240-pixel view, 40 becomes 24 and the camera runs from x 24 to 56.
		if ((marginX = (mapPixelWidth - viewWidth) / 2) < 0) {
			marginX = 0;
		}

		if (marginX > 24) {
			marginX = 24;
		}

		cameraMinX = marginX;
		cameraMaxX = mapPixelWidth - viewWidth - marginX;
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
			// This is half the uncovered height rounded up to whole 16-pixel tiles. For example,
			// 80 uncovered pixels give ceil(40 / 16) = 3.
			marginTilesY = ((viewHeight - mapPixelHeight) / 2 + 16 - 1) / 16;
		} else {
			marginTilesY = 0;
		}

		if (mapPixelWidth < viewWidth) {
			marginTilesX = ((viewWidth - mapPixelWidth) / 2 + 16 - 1) / 16;
		} else {
			marginTilesX = 0;
		}

		// When the map is narrower than the view, the range collapses to its midpoint. A 160-pixel
		// map in a 240-pixel view gives max -80 and min 0, so both become -40 and the map is
		// centred.
		if (cameraMaxX < cameraMinX) {
			cameraMaxX = cameraMinX = cameraMaxX + cameraMinX >> 1;
		}

		if (cameraMaxY < cameraMinY) {
			cameraMaxY = cameraMinY = cameraMaxY + cameraMinY >> 1;
		}

	}

	private static void resetCounters() {
		for (int group = 0; group < blockGroupCount; ++group) {
			blockGroups[group][5] = 0;
		}

	}

	/** counts the object on the block group it stands on */
	private static void countSpriteAt(int p) {
		int state;
		if ((state = objects[p][2]) != 6 && state < 30) {
			if (objects[p][0] == 14) return;

			byte owner;
			// The object is sampled one pixel below its feet, at 256 units per pixel. An owner of
			// -1 or a removed tile both have bit 128 set, so neither is counted.
			if (((owner = tileOwnerAt(objects[p][4], objects[p][5] + 256)) & 128) == 0) {
				++blockGroups[owner][5];
			}
		}
	}

	/**
	 * starts the collapse timer of crumbling block groups carrying two or more
	 * objects and removes them when it runs out
	 */
	private static void updateSpriteTimers() {
		int group = 0;

		while (group < blockGroupCount) {
			// Only groups that are present and of the crumbling kind 32 count down here.
			if ((blockGroups[group][0] & 33) == 33) {
				// The timer starts once two objects stand on the group, and after that it keeps
				// running whatever the load.
				if (blockGroups[group][5] >= 2 && blockGroups[group][6] == 0) {
					blockGroups[group][6] = 1;
				}

				if (blockGroups[group][6] > 0) {
					++blockGroups[group][6];
					// The timer is set to 1 and raised to 2 in the same call, so the group is
					// removed on the 15th call after the start.
					if (blockGroups[group][6] >= 16) {
						setTileOccupancy(group, true);
						blockGroups[group][0] &= -2;
						spawnEffect(group, 0, 0, 32);
					} else {
						spawnEffect(group, 0, 0, 0);
					}
				}
			}

			++group;
		}
	}

	private static boolean tryCollectItem(int x, int y) {
		if ((tileFlagsAt(x, y) & 64) == 0) return false;
		byte owner;
		// The item is taken once. After that its tile flags are 0, so later calls return false at
		// the first test.
		if (((owner = tileOwners[x >> 12][y >> 12]) & 128) == 0 && (blockGroups[owner][0] & 64) != 0) {
			SpriteEffects.spawnEffectOffset(0, x, y, 0, 0);
			spawnEffect(owner, x, y, 64);
			GameCanvas2.loadSound(22);
			setTileOccupancy(owner, true);
			blockGroups[owner][0] &= -2;
			return true;
		} else return false;
	}

	/** spawns the particle burst of a block group; the kind selects its look */
	private static void spawnEffect(int group, int x, int y, int kind) {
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
			// Large groups of more than 20 tiles spawn fewer particles per tile.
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
	 * removes (b true) or restores (b false) the tiles of a block group
	 */
	private static void setTileOccupancy(int i, boolean b) {
		int state;
		short groupFlag = (short) (1 | ((state = blockGroups[i][0]) & 2144));
		int left = blockGroups[i][1];
		int top = blockGroups[i][2];

		for (int row = 0; row < blockGroups[i][4]; ++row) {
			short rowFlag = groupFlag;
			// The top row of a group with bit 8 is the row that joined it at load time, and it
			// carries flag 8 instead of the group flags.
			if (row == 0 && (state & 8) != 0) {
				rowFlag = 8;
			}

			for (int col = 0; col < blockGroups[i][3]; ++col) {
				if (b) {
					// A tile is removed only if its masked flags are exactly the group's flag.
					// Tiles already cleared or taken by something else are left as they are.
					if ((tileFlags[left + col][top + row] & 2153) == rowFlag) {
						// The old block tile id is kept here with bit 128 set. Restoring recovers
						// it with & 127, and bit 128 makes the owner tests elsewhere treat the
						// tile as unowned.
						tileOwners[left + col][top + row] = (byte) (blockTiles[top + row][left + col] | 128);
						blockTiles[top + row][left + col] = 0;
						tileFlags[left + col][top + row] = 0;
					}
				} else if ((tileFlags[left + col][top + row] & 2153) == 0) {
					blockTiles[top + row][left + col] = (byte) (tileOwners[left + col][top + row] & 127);
					tileFlags[left + col][top + row] = rowFlag;
					tileOwners[left + col][top + row] = (byte) i;
				}
			}
		}

		if (b) {
			activateTriggers();
		}
		objects[dummyObject][2] = 0;
	}

	/** sets objects falling once the tile below them is gone */
	private static void activateTriggers() {
		for (int obj = primaryList; obj != -1; obj = objects[obj][3]) {
			int state;
			// Only objects with bit 29 of field 9 set can fall, and only when the tile one pixel
			// below has lost flag 1.
			if ((objects[obj][9] & 536870912) != 0
					&& (tileFlagsAt(objects[obj][4], objects[obj][5] + 256) & 1) == 0
					&& ((state = objects[obj][2]) == 0 || state == 2 || state == 4 || state == 5)
					&& (objects[obj][0] != 18 || (objects[obj][9] & 65536) == 0)) {
				// Objects in states 4 and 5 are linked to another object, which falls with them.
				if (state == 4 || state == 5) {
					int linked;
					setState(linked = getLinkedObject(obj), 6, 2);
					objects[linked][18] = 0;
					objects[linked][19] = -256;
				}

				setState(obj, 6, 2);
				objects[obj][19] = objects[obj][18] = 0;
				if (objects[obj][0] == 17) {
					startBomb(obj);
				}
			}
		}
	}
}
