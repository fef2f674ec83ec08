/**
 * All level state is static, so there is one level at a time. Positions in slots 4 and 5 carry 8
 * fractional bits: 256 units are one pixel and 4096 (16 px) are one cell. tileFlags and tileOwners
 * are indexed [x][y] by cell. Bit 5 of slot 9 means facing toward negative x, and bit 0 flags the
 * row for removal at the start of the next update.
 */
public final class GameLevel implements GameFonts {
    static int viewHeight;
    static int screenWidth;
    static int cameraY2;
    private static String currentText;
    /**
     * Always read with index & 255, so the table must keep 256 entries; the mask keeps the index
     * in range even after randomIndex overflows negative.
     */
    private static byte[] randomTable = new byte[256];
    private static int randomIndex;
    private static int lastCheck;
    private static byte[][] tileTypes;
    private static byte[][] floorTypes;
    private static byte[][] tileOwners;
    private static short[][] tileFlags;
    private static int zoneIndex;
    private static byte[] keyBuffer = new byte[24];
    private static int blockType;
    private static int groundLevel;
    private static int worldHeight;
    private static int baseRow;
    private static int playerIndex;
    private static int cursorX;
    private static int cursorY;
    private static int lastActorX;
    private static int isLandscape;
    private static int[][] entities = new int[64][31]; // slot [3] links to the next entity
    private static int firstActor;
    private static int cameraX2;
    private static int animPhase;
    private static short flagBits;
    private static short eventCounter;
    private static short alertTimer;
    private static String label;
    private static int hintTimer;
    private static int eventFlags;

    // Drops entities flagged for removal, then runs each remaining entity's behaviour by type.
    private static void updateActors() {
        // These four are reset to -1 every frame. lastActorX and isLandscape are set again only by
        // type 36 below.
        cursorY = -1;
        cursorX = -1;
        isLandscape = -1;
        lastActorX = -1;
        int next;
        for (int actor = firstActor; actor != -1; actor = next) {
            // next is read before removeEntity, so the walk goes on past a removed row whatever
            // that call does to its link slot.
            next = entities[actor][3];
            if ((entities[actor][9] & 0x1) != 0) {
                removeEntity(actor);
            }
        }
        // Flagged rows are still removed even when flag 0x4 halts all behaviour for the frame.
        if ((flagBits & 0x4) != 0) {
            return;
        }
        // The player runs before the loop and case 10 skips it, so it is updated once per frame.
        // While flag 0x20 is set it is not updated at all.
        if (playerIndex != -1 && (flagBits & 0x20) == 0) {
            updateEntity(playerIndex);
        }
        for (int actor = firstActor; actor != -1; actor = entities[actor][3]) {
            // While flag 0x20 is set, only rows in state 13 or with bit 13 of slot 9 run. A state
            // 13 unit clears the flag when it finishes, which lets everyone run again.
            if ((flagBits & 0x20) == 0 || entities[actor][2] == 13 || (entities[actor][9] & 8192) != 0) {
                // Types whose metaTable row has bit 256 in column 6 run their script before the
                // behaviour below, so the script can change state or flags that the behaviour then
                // reads.
                if ((GameScreen.metaTable[entities[actor][0]][6] & 256) != 0) {
                    runScript(actor);
                }
                int[] actorRow = entities[actor];
                // Bit 25 of slot 9 is cleared after the script and before the type behaviour, so
                // only the script can see a value left from before this point.
                actorRow[9] &= -33554433;
                // State 8 means carried: the row is pinned to the entity in slot 16 and skips its
                // type behaviour.
                if (entities[actor][2] == 8) {
                    int id = actor;
                    int[] carried = entities[id];
                    int parentId = carried[16];
                    int[] parentRow = entities[parentId];
                    int dx = 0;
                    // The default hold point is 3328 units (13 px) above and 768 (3 px) behind the
                    // holder. Bit 9 raises it to 5120 (20 px) straight above.
                    int dy = 3328;
                    int step = 768;
                    if ((carried[9] & 512) != 0) {
                        dy = 5120;
                        step = 0;
                    }
                    // dx only marks that the position goes through wrapAngle instead of being set
                    // directly; it is never used as an offset.
                    switch (getOffset(id)) {
                        case 3:
                        case 10:
                            dx = 1;
                            break;
                        case 7:
                            dx = 1;
                            dy = 0;
                            break;
                        case 8:
                        case 9:
                            dy = 0;
                            step = 3072;
                            break;
                    }
                    // A holder facing negative x mirrors the horizontal offset, and the carried
                    // row copies its facing bit below.
                    if ((parentRow[9] & 0x20) != 0) {
                        step = -step;
                    }
                    if (dx != 0) {
                        carried[4] = wrapAngle(carried[4], parentRow[4] - step, 768);
                        carried[5] = wrapAngle(carried[5], parentRow[5] - dy, 768);
                    } else {
                        carried[4] = parentRow[4] - step;
                        carried[5] = parentRow[5] - dy;
                    }
                    carried[9] = (carried[9] & -33) | (parentRow[9] & 32);
                } else {
                    // Bit 23 on a row in state 6 is kept only while it stays within 16 px on slot
                    // 4 and 32 px on slot 5 of the entity in slot 14. Any other state drops it at
                    // once.
                    if ((entities[actor][9] & 8388608) != 0) {
                        if (entities[actor][2] == 6) {
                            int id = entities[actor][14];
                            int dxAbs;
                            // The shift binds after the subtraction, so this is the pixel distance
                            // (a - b) >> 8.
                            if ((dxAbs = entities[actor][5] - entities[id][5] >> 8) < 0) {
                                dxAbs = -dxAbs;
                            }
                            int dyAbs;
                            if ((dyAbs = entities[actor][4] - entities[id][4] >> 8) < 0) {
                                dyAbs = -dyAbs;
                            }
                            if (dyAbs >= 16 || dxAbs >= 32) {
                                entities[actor][9] &= -8388609;
                            }
                        } else {
                            entities[actor][9] &= -8388609;
                        }
                    }
                    switch (entities[actor][0]) {
                        case 1:
                            // A type 1 row joins the player while the player is in state 5. Slot 6
                            // becomes 99999 so it cannot match the player, and the copy below runs
                            // on this same frame.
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
                                // Whenever slot 6, position or facing differ from the player's,
                                // the follower resnaps to them and restarts in state 5 with slots
                                // 8 and 10 at zero.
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
                                    // Slot 10 grows by 64 per frame, capped at cameraX2.
                                    follower[10] += 64;
                                    if (follower[10] > cameraX2) {
                                        follower[10] = cameraX2;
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
                                boolean moved;
                                // A blocked move and bit 15 of slot 9 each flip facing, so when
                                // both happen in one frame the facing ends unchanged.
                                if (moved = moveHorizontal(actor, true, speed)) {
                                    int[] row = entities[actor];
                                    row[9] ^= 32;
                                }
                                if ((entities[actor][9] & 32768) != 0) {
                                    int[] row = entities[actor];
                                    row[9] &= -32769;
                                    row[9] ^= 32;
                                }
                                int[] counterRow = entities[actor];
                                counterRow[10]++;
                                // The threshold is drawn again every frame, so the lifetime is not
                                // fixed in advance. Past it, the entity spawns effect 28 and is
                                // flagged for removal.
                                if (entities[actor][10] > 50 + SpriteEffects.randomBelow(12)) {
                                    SpriteEffects.spawnEffectOffset(28, entities[actor][4], entities[actor][5], 0, 0);
                                    int[] row = entities[actor];
                                    row[9] |= 1;
                                }
                            }
                            break;
                        case 3:
                        case 4:
                        case 5:
                        case 6: {
                            // Bit 16 of slot 9 is consumed here, so state 10 lasts only while
                            // something sets it again each frame. The work below runs only on the
                            // frame the state changes.
                            int state = (entities[actor][9] & 65536) != 0 ? 10 : 0;
                            entities[actor][9] &= -65537;
                            if (entities[actor][2] != state) {
                                entities[actor][2] = state;
                                int target = entities[actor][14];
                                if (state == 10) {
                                    boolean flip = true;
                                    // Type 6 alternates the flip on each press using the parity of
                                    // slot 10.
                                    if (entities[actor][0] == 6) {
                                        flip = (entities[actor][10] & 1) == 0;
                                        int[] row = entities[actor];
                                        row[10]++;
                                    }
                                    setFlipped(target, flip);
                                    setSequence(actor, flip ? 1 : 0);
                                } else if (entities[actor][0] == 3) {
                                    setFlipped(target, false);
                                    setSequence(actor, 0);
                                } else if (entities[actor][0] == 5) {
                                    // Releasing a type 5 starts a countdown of 32 frames, or of
                                    // slot 30 when that is positive. Slot 6 = -1 forces a marker
                                    // on the first tick.
                                    int timer = 32;
                                    if (entities[actor][30] > 0) {
                                        timer = entities[actor][30];
                                    }
                                    entities[actor][10] = timer;
                                    entities[actor][6] = -1;
                                }
                            }
                            if (entities[actor][0] == 5 && entities[actor][2] == 0 && entities[actor][10] > 0) {
                                int[] row = entities[actor];
                                row[10]--;
                                int frame;
                                // A type 35 marker showing frame + 1 spawns each time the
                                // twenty-frame band changes. From 32 it shows 2 at 31 and 1 at 19,
                                // and the target unflips at 0.
                                if ((frame = entities[actor][10] / 20) != entities[actor][6]) {
                                    entities[actor][6] = frame;
                                    short spawned = spawnEntity(35, entities[actor][4], entities[actor][5]);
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
                            // Entering state 10 stamps tile 0 and fires triggers. Leaving is
                            // refused while bit 24 of slot 9 or hintTimer is set: the row stays in
                            // state 10 showing sequence 4 and retries next frame.
                            if ((state = (entities[actor][9] & 65536) != 0 ? 10 : 0) != entities[actor][2]) {
                                if (state == 10) {
                                    entities[actor][2] = state;
                                    setSequence(actor, 1);
                                    stampUnitTile(actor, 0);
                                    activateTriggers();
                                } else if ((entities[actor][9] & 16777216) == 0 && hintTimer == 0) {
                                    entities[actor][2] = state;
                                    setSequence(actor, 3);
                                    stampUnitTile(actor, 4097);
                                } else {
                                    setSequence(actor, 4);
                                }
                            }
                            // Bit 24 is cleared every frame, so it must be set again each frame to
                            // keep holding off the release.
                            entities[actor][9] &= -16777217;
                            break;
                        }
                        case 10:
                            // The player already ran before the loop.
                            if (actor != playerIndex) {
                                updateEntity(actor);
                            }
                            break;
                        case 11:
                        case 12:
                        case 13:
                        case 14: {
                            int id = actor;
                            int[] unit = entities[id];
                            int type = unit[0];
                            // States 6 and 7 are in flight, and stepEntity returning false means
                            // the unit stopped. Landing goes to state 0 unless the step put the
                            // unit into state 30.
                            if (unit[2] == 6 || unit[2] == 7) {
                                setCursorToEntity(id);
                                assignNearestTarget(id);
                                if (!stepEntity(id)) {
                                    if (unit[2] != 30) {
                                        setState(id, 0, 12);
                                    }
                                    clampUnitX(id);
                                } else if (unit[10] < label.length()) {
                                    int velX = unit[18];
                                    int velY = unit[19];
                                    // Pieces appear only on even animPhase frames and only above
                                    // 1024 units (4 px) per frame; 1048576 is 1024 squared.
                                    if ((animPhase & 1) == 0 && velX * velX + velY * velY > 1048576) {
                                        int count = unit[10]++;
                                        int cell = id;
                                        int absX = Math.abs(entities[cell][18]);
                                        int absY = Math.abs(entities[cell][19]);
                                        // Velocity is halved until both parts fit in 2048, then
                                        // the signed result is shifted left by 2, so the piece
                                        // sits at most 8192 units (32 px) back. Example: velocity
                                        // (6000, -1000) halves twice to (1500, -250), and the
                                        // piece lands 6000 units left and 1000 units lower.
                                        for (; absX > 2048 || absY > 2048; absX >>= 1, absY >>= 1) {
                                        }
                                        if (entities[cell][18] < 0) {
                                            absX = -absX;
                                        }
                                        if (entities[cell][19] < 0) {
                                            absY = -absY;
                                        }
                                        short spawned = spawnEntity(34, entities[cell][4] - (absX << 2),
                                                entities[cell][5] - (absY << 2));
                                        entities[spawned][8] = count;
                                        entities[spawned][1] = entities[cell][0];
                                    }
                                }
                            }
                            // Without a player, each unit in turn sets the cursor, so the last one
                            // in the list sets it last.
                            if (playerIndex == -1) {
                                setCursorToEntity(id);
                            }
                            switch (unit[2]) {
                                case 0:
                                case 4: {
                                    int dir;
                                    // Walking speed is 256 units (1 px) per frame, signed by
                                    // facing.
                                    if ((unit[9] & 32) == 0) {
                                        dir = 256;
                                    } else {
                                        dir = -256;
                                    }
                                    switch (type) {
                                        case 14:
                                            if (unit[2] != 4) {
                                                // Slot 22 at 112 starts script 100 on that frame.
                                                if (entities[id][22] == 112) {
                                                    startScript(id, 100);
                                                }
                                                boolean moved;
                                                if (moved = moveHorizontal(id, true, dir)) {
                                                    unit[10] = 0;
                                                    setState(id, 9, 19);
                                                }
                                                // find the first entity of type 38 or 21
                                                int other = firstActor;
                                                for (;;) {
                                                    if (other == -1) {
                                                        break;
                                                    }
                                                    if (entities[other][0] == 38 || entities[other][0] == 21) {
                                                        break;
                                                    }
                                                    other = entities[other][3];
                                                }
                                                // The unit turns toward that entity only when it is
                                                // more than one cell (4096) away on the other side,
                                                // so it does not flip back and forth when level with
                                                // it.
                                                if (other != -1 && isClearPath(id, other)) {
                                                    if (unit[4] - 4096 > entities[other][4]
                                                            && (unit[9] & 32) == 0) {
                                                        unit[9] |= 32;
                                                    } else if (unit[4] + 4096 < entities[other][4]
                                                            && (unit[9] & 32) != 0) {
                                                        unit[9] &= -33;
                                                    }
                                                }
                                            } else {
                                                // State 4 means held by the entity in slot 16. The
                                                // holder's slot 30 counts 60 frames, with 0 meaning
                                                // not yet started.
                                                int holder = entities[id][16];
                                                if (entities[holder][30] == 0) {
                                                    entities[holder][30] = 60;
                                                }
                                                // When the countdown ends, the outcome depends on
                                                // the holder's type, and the unit always returns to
                                                // state 0.
                                                if (--entities[holder][30] <= 0) {
                                                    switch (entities[holder][0]) {
                                                        case 16:
                                                            detachTarget(id);
                                                            break;
                                                        case 19:
                                                            detachTarget(id);
                                                            // Type 19 ends by sending every type 10 to 13 and
                                                            // type 15 into state 30, spawning 40 effects of kind
                                                            // 25 and removing the holder.
                                                            scanUnit(holder);
                                                            startScript(id, 256);
                                                            for (int other = firstActor; other != -1; other = entities[other][3]) {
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
                                                            removeEntity(holder);
                                                            break;
                                                        case 38:
                                                            detachTarget(id);
                                                            removeEntity(holder);
                                                            setStateAnim(holder, 1);
                                                            spawnSprite(id, 428);
                                                            break;
                                                        default:
                                                            detachTarget(id);
                                                            break;
                                                    }
                                                    setState(id, 0, 12);
                                                } else if (entities[holder][0] == 38 || entities[holder][0] == 19) {
                                                    // During the countdown, a marker spawns 10 px above
                                                    // the unit every 20 frames showing frame without the
                                                    // +1: 2 at 40 and 1 at 20.
                                                    int frame = entities[holder][30] / 20;
                                                    if (entities[holder][30] % 20 == 0) {
                                                        short spawned = spawnEntity(35, entities[id][4],
                                                                entities[id][5] - 2560);
                                                        entities[spawned][1] = frame;
                                                    }
                                                }
                                            }
                                            break;
                                        case 12:
                                            boolean moved;
                                            // Type 12 walks at three times speed (3 px per frame).
                                            if (moved = moveHorizontal(id, true, dir * 3)) {
                                                unit[10] = 0;
                                                setState(id, 9, 19);
                                            }
                                            break;
                                        case 13:
                                            // Type 13 walks at double speed and falls through into
                                            // the default walk on purpose.
                                            dir <<= 1;
                                        default:
                                            // moved is the variable declared under case 12, since
                                            // the switch body is one scope.
                                            if (moved = moveHorizontal(id, true, dir)) {
                                                unit[9] ^= 32;
                                                if (unit[17] == 0) {
                                                    setSequence(id, 13);
                                                }
                                            }
                                            break;
                                    }
                                    // Bit 15 of slot 9 asks for a single turn and is cleared once
                                    // acted on.
                                    if ((unit[9] & 32768) != 0) {
                                        int[] row = entities[id];
                                        row[9] &= -32769;
                                        row[9] ^= 32;
                                    }
                                    int tileX;
                                    // Type 13 takes a flag 16 cell only after more than 6 frames
                                    // of walking and when within pixels 6 to 10 of its cell. Slot
                                    // 10 advances only while the first two tests hold. It then
                                    // snaps x to the cell centre (cell start + 2048) and steps 2
                                    // px; slot 6 holds 0 for up and 128 for down.
                                    if (type == 13 && unit[17] == 0 && unit[10]++ > 6
                                            && (tileX = unit[4] >> 8 & 15) >= 6 && tileX <= 10) {
                                        if ((tileFlagsAt(unit[4], unit[5] + 256) & 16) != 0) {
                                            setState(id, 3, 19);
                                            unit[6] = 128;
                                            unit[5] += 512;
                                            unit[4] = (unit[4] & -4096) + 2048;
                                        } else if ((tileFlagsAt(unit[4], unit[5]) & 16) != 0) {
                                            setState(id, 3, 19);
                                            unit[6] = 0;
                                            unit[5] -= 512;
                                            unit[4] = (unit[4] & -4096) + 2048;
                                        }
                                    }
                                    if (getOffset(id) == 0) {
                                        setSequence(id, 12);
                                    }
                                    break;
                                }
                                case 3:
                                    // State 3 moves 2 px per frame. Going up, it moves first and
                                    // then checks the new cell; going down, it checks 2 px ahead
                                    // before moving. Either way it ends in state 0 once off flag
                                    // 16 cells.
                                    if (unit[6] == 0) {
                                        unit[5] -= 512;
                                        if ((tileFlagsAt(unit[4], unit[5]) & 16) == 0) {
                                            setState(id, 0, 12);
                                            unit[10] = 0;
                                        }
                                    } else if ((tileFlagsAt(unit[4], unit[5] + 512) & 16) == 0) {
                                        setState(id, 0, 12);
                                        unit[10] = 0;
                                    } else {
                                        unit[5] += 512;
                                    }
                                    // On leaving, the unit turns around when the next cell ahead
                                    // has no bit 1 in the cell below it, or has bit 1 itself.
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
                                    // Entered with slot 10 at 0, as both callers here do, state 9
                                    // lasts 17 frames (slot 10 from 0 to 16) and then drops into
                                    // state 6 with zero velocity. Only the first 7 frames move, or
                                    // all of them for type 14, whose limit is 21.
                                    int limit = 7;
                                    int unused = 0;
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
                                        moveHorizontal(id, false, speed);
                                    }
                                    if (unit[10]++ >= 16) {
                                        int[] row = entities[id];
                                        setState(id, 6, 2);
                                        row[19] = 0;
                                        row[18] = 0;
                                    }
                                    break;
                                }
                                case 13: {
                                    setCursorToEntity(id);
                                    // When slot 22 reaches 0, the unit is removed and clears flag
                                    // 0x20. The one that brings eventCounter to 0 schedules
                                    // transition 3; a counter already at 0 goes negative and never
                                    // schedules it.
                                    if (unit[22] == 0) {
                                        setStateAnim(id, 64);
                                        int[] row = entities[id];
                                        row[9] |= 1;
                                        flagBits &= -33;
                                        if (--eventCounter == 0) {
                                            scheduleTransition(3, true);
                                        } else {
                                            // Unless eventFlags has any bit of 0x830000, a message
                                            // shows what is left: text 73 for one, otherwise the
                                            // count followed by text 74, e.g. 3 gives "3" then the
                                            // text.
                                            if ((eventFlags & 0x830000) == 0) {
                                                if (eventCounter == 1) {
                                                    showMessage(GameServices.lookupString(73));
                                                } else {
                                                    String text = GameServices.lookupString(74);
                                                    String empty = "";
                                                    currentText = "";
                                                    String countText = currentText = new StringBuffer(
                                                            String.valueOf(empty)).append(eventCounter)
                                                                    .toString();
                                                    showMessage(currentText = new StringBuffer(
                                                            String.valueOf(countText)).append(text).toString());
                                                }
                                            }
                                        }
                                    } else {
                                        // Until then it tracks the entity in slot 14 through
                                        // wrapAngle.
                                        int targetId;
                                        if ((targetId = unit[14]) != -1) {
                                            unit[4] = wrapAngle(unit[4], entities[targetId][4], 768);
                                            unit[5] = wrapAngle(unit[5], entities[targetId][5], 768);
                                        }
                                    }
                                    break;
                                }
                                case 30:
                                    setCursorToEntity(id);
                                    // Bit 4 of slot 29 launches the unit upward at 2048 units (8
                                    // px) per frame into state 31, counted in alertTimer.
                                    if ((unit[29] & 16) != 0) {
                                        unit[18] = 0;
                                        unit[19] = -2048;
                                        unit[2] = 31;
                                        alertTimer++;
                                    }
                                    break;
                                case 31:
                                    // Gravity adds 256 per frame, so from -2048 it rises for 8
                                    // frames. It is removed once more than 1.5 view heights below
                                    // baseRow, e.g. 480 px with viewHeight 320.
                                    unit[5] += unit[19];
                                    unit[19] += 256;
                                    if ((unit[5] >> 8) - baseRow > (viewHeight * 3) / 2) {
                                        setStateAnim(id, 8192);
                                        unit[9] |= 1;
                                    }
                                    break;
                            }
                            enterZone(id);
                            countSpriteAt(id);
                            break;
                        }
                        case 15: {
                            int id = 0;
                            switch (entities[actor][2]) {
                                case 0: {
                                    if (getOffset(actor) == 0) {
                                        setSequence(actor, 3);
                                    }
                                    int speed;
                                    if ((entities[actor][9] & 32) == 0) {
                                        speed = 256;
                                    } else {
                                        speed = -256;
                                    }
                                    boolean moved = moveHorizontal(actor, true, speed);
                                    // Here a block and bit 15 together flip facing only once, and
                                    // bit 15 is cleared either way.
                                    if ((entities[actor][9] & 32768) != 0 || moved) {
                                        entities[actor][9] &= -32769;
                                        entities[actor][9] ^= 32;
                                    }
                                    // Only the first type 10 in the list with a clear path is
                                    // chased.
                                    for (int other = firstActor; other != -1; other = entities[other][3]) {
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
                                        int dist;
                                        // A landing more than 20224 units (79 px) below slot 11
                                        // knocks it into state 30; shorter ones return to state 0.
                                        if ((dist = entities[actor][5] - entities[actor][11]) > 20224) {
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
                                        int[] row = entities[actor];
                                        setState(actor, 6, 2);
                                        row[19] = 0;
                                        row[18] = 0;
                                    }
                                    break;
                                case 11: {
                                    int speed;
                                    if ((entities[actor][9] & 32) == 0) {
                                        speed = 768;
                                    } else {
                                        speed = -768;
                                    }
                                    boolean moved;
                                    // While chasing at 768 units (3 px) per frame, a block sends
                                    // it into state 9 with slot 10 reset. Losing sight of the
                                    // target clears slot 14 and returns it to state 0.
                                    if (moved = moveHorizontal(actor, true, speed)) {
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
                                    setCursorToEntity(actor);
                                    // Unlike units, type 15 calls scanUnit instead of counting
                                    // alertTimer, and its removal sets no animation.
                                    if ((entities[actor][29] & 16) != 0) {
                                        entities[actor][18] = 0;
                                        entities[actor][19] = -2048;
                                        entities[actor][2] = 31;
                                        scanUnit(actor);
                                    }
                                    break;
                                case 31:
                                    entities[actor][5] += entities[actor][19];
                                    entities[actor][19] += 256;
                                    if ((entities[actor][5] >> 8) - baseRow > (viewHeight * 3) / 2) {
                                        entities[actor][9] |= 1;
                                    }
                                    break;
                            }
                            enterZone(actor);
                            countSpriteAt(actor);
                            break;
                        }
                        case 16:
                        case 20:
                            // Types 16 and 20 act only in flight.
                            if (entities[actor][2] != 6 && entities[actor][2] != 7) {
                                break;
                            }
                            setCursorToEntity(actor);
                            assignNearestTarget(actor);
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
                                setCursor(entities[actor][4], entities[actor][5], true);
                                assignNearestTarget(actor);
                                if (!stepEntity(actor)) {
                                    // Type 18 landing from state 6 goes through landEntity; the
                                    // others, and type 18 from state 7, clamp x. They land in
                                    // state 0 with 12 while bit 16 of slot 9 is set.
                                    if ((entities[actor][0] == 18) && entities[actor][2] != 7) {
                                        landEntity(actor);
                                    } else {
                                        clampUnitX(actor);
                                    }
                                    if ((entities[actor][9] & 65536) != 0) {
                                        setState(actor, 0, 12);
                                    } else {
                                        setState(actor, 0, 0);
                                    }
                                    if (entities[actor][0] == 19 && entities[actor][30] != 0) {
                                        scanUnit(actor);
                                    }
                                }
                            }
                            // State 30 removes these types on the next frame.
                            if (entities[actor][2] == 30) {
                                entities[actor][9] |= 1;
                            }
                            break;
                        case 21:
                            if (entities[actor][2] == 6 || entities[actor][2] == 7) {
                                setCursorToEntity(actor);
                                if (!stepEntity(actor)) {
                                    setState(actor, 11, 0);
                                }
                            } else if (entities[actor][2] == 11) {
                                setCursorToEntity(actor);
                                moveHorizontal(actor, false, entities[actor][18]);
                                // In state 11, type 21 slides by its own slot 18. Meeting bit 1
                                // one pixel below switches it to state 6 with zero vertical speed,
                                // and bit 15 reverses both facing and slot 18.
                                if ((tileFlagsAt(entities[actor][4], entities[actor][5] + 256) & 1) != 0) {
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
                                // The footprint is two cells wide, starting half a cell left of x,
                                // in the row below the feet. The bound keeps cellX + 1 inside
                                // tileFlags.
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
                                boolean moved;
                                if (moved = moveHorizontal(actor, true, speed)) {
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
                                    // Owned cells hold 0x80 | actor and -1 means none, so the
                                    // actor index must stay below 128.
                                    tileOwners[cellX][cellY] = (byte) (0x80 | actor);
                                    tileOwners[cellX + 1][cellY] = (byte) (0x80 | actor);
                                }
                                // Slot 25 counts moving frames, and bit 8 of slot 9 is cleared on
                                // each of them.
                                entities[actor][25]++;
                                entities[actor][9] &= -257;
                            }
                            break;
                        case 26:
                            // A type 26 in state 10 whose slot 22 reached 0 passes through state
                            // 32 into state 30.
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
                                // Bit 3 of slot 29 hands the held entity in slot 16 to the entity
                                // in slot 14, which enters state 20. That held entity and the one
                                // it holds get bit 7 of slot 29. Four sprites zigzag 4 px either
                                // side, from 4 to 16 px up.
                                if ((entities[actor][29] & 8) != 0) {
                                    entities[actor][29] &= -9;
                                    setState(actor, 0, 0);
                                    int id = entities[actor][14];
                                    int held = entities[actor][16];
                                    setState(id, 20, 1);
                                    entities[id][16] = held;
                                    entities[held][29] |= 128;
                                    int next2;
                                    if ((next2 = entities[held][16]) != -1) {
                                        entities[next2][29] |= 128;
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
                                int id = entities[actor][16];
                                if (entities[id][0] == 10) {
                                    setCursor(entities[actor][4], entities[actor][5], true);
                                }
                                // In state 20, bit 3 of slot 29 drops the held entity here,
                                // settled, clearing bits 2 and 7 on it and bit 7 on whatever it
                                // holds.
                                if ((entities[actor][29] & 8) != 0) {
                                    entities[actor][29] &= -9;
                                    setState(actor, 0, 0);
                                    int[] carried = entities[id];
                                    carried[10] = 0;
                                    carried[4] = entities[actor][4];
                                    carried[5] = entities[actor][5];
                                    settleUnitY(id);
                                    carried[29] &= -133;
                                    int next2;
                                    if ((next2 = entities[id][16]) != -1) {
                                        entities[next2][29] &= -129;
                                    }
                                    int unused = 0;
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
                            // Type 29 leaves state 13 only after flag 0x20 clears and its sequence
                            // is back at offset 0.
                            if ((entities[actor][2] == 13) && ((flagBits & 32) == 0)
                                    && (getOffset(actor) == 0)) {
                                entities[actor][2] = 0;
                            }
                            break;
                        case 30:
                            // Bit 6 of slot 9 marks first-frame setup as done. Type 30 starts 20
                            // px below worldHeight at x 0 and rises 2 px per frame until it
                            // reaches pixel row slot 6, then moves by slot 7 per frame.
                            if ((entities[actor][9] & 64) == 0) {
                                entities[actor][9] |= 64;
                                entities[actor][4] = 0;
                                entities[actor][5] = worldHeight + 5120;
                            }
                            if (entities[actor][5] > (entities[actor][6] << 8)) {
                                entities[actor][5] -= 512;
                            } else {
                                entities[actor][5] -= entities[actor][7];
                            }
                            // Every entity without bit 10 of slot 9 whose y lies below the line is
                            // hit again on each frame. A type 16 is stopped and pinned to the
                            // line. Sound 80 plays when the hit entity was in state 6.
                            for (int other = firstActor; other != -1; other = entities[other][3]) {
                                if ((entities[other][9] & 1024) == 0 && (entities[other][5] > entities[actor][5])) {
                                    switch (entities[other][0]) {
                                        case 10:
                                            if (entities[other][2] == 6) {
                                                GameCanvas2.loadSound(80);
                                            }
                                            detachTarget(other);
                                            setState(other, 30, 17);
                                            break;
                                        case 16:
                                            if (entities[other][2] == 6) {
                                                GameCanvas2.loadSound(80);
                                            }
                                            entities[other][2] = 0;
                                            entities[other][5] = entities[actor][5];
                                            break;
                                        case 11:
                                        case 12:
                                        case 13:
                                        case 14:
                                            int kind = entities[other][2];
                                            // A carried unit first frees its holder in slot 16.
                                            if (kind == 8) {
                                                int holderId;
                                                detachTarget((holderId = entities[other][16]));
                                            }
                                            if (kind == 6) {
                                                GameCanvas2.loadSound(80);
                                            }
                                            setState(other, 30, 17);
                                            break;
                                        case 28:
                                            setState(other, 30, 1);
                                            GameCanvas2.loadSound(20);
                                            break;
                                        default:
                                            break;
                                    }
                                }
                            }
                            break;
                        case 31:
                            // Type 31 sweeps the same way from the left. It starts 20 px left of x
                            // 0, moves right 2 px per frame up to pixel column slot 6, then by
                            // slot 7 per frame, and hits everything to its left.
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
                            for (int other = firstActor; other != -1; other = entities[other][3]) {
                                if ((entities[other][9] & 1024) == 0 && (entities[other][4] < entities[actor][4])) {
                                    switch (entities[other][0]) {
                                        case 10:
                                            detachTarget(other);
                                            setState(other, 30, 16);
                                            break;
                                        case 11:
                                        case 12:
                                        case 13:
                                        case 14:
                                            if (entities[other][2] == 8) {
                                                int holderId;
                                                detachTarget((holderId = entities[other][16]));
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
                            // Types 34 and 35 rise 1 px per frame and are removed after 8 frames.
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
                            // With no type 36 both stay at the -1 set at the top; with several,
                            // the last in the list wins.
                            lastActorX = entities[actor][4];
                            isLandscape = entities[actor][5];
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
                                        int unused = 0;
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
                                        GameCanvas2.loadSound(19);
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
                // Types 17, 18, 19 and 23 with bit 16 set count slot 6 down and call scanUnit at
                // 0. Each 20-frame band change is recorded in slot 8 and, except for type 19,
                // spawns a marker 10 px above showing frame + 1. From 60 with slot 8 at 0, markers
                // show 3, 2 and 1 at 59, 39 and 19.
                if (((entities[actor][9] & 65536) != 0)
                        && ((kindId = entities[actor][0]) == 17 || kindId == 18 || kindId == 19 || kindId == 23)) {
                    if (--entities[actor][6] <= 0) {
                        scanUnit(actor);
                    } else {
                        int frame;
                        if ((frame = entities[actor][6] / 20) != entities[actor][8]) {
                            entities[actor][8] = frame;
                            if (kindId != 19) {
                                short spawned = spawnEntity(35, entities[actor][4], entities[actor][5]
                                        - 2560);
                                entities[spawned][1] = frame + 1;
                            }
                        }
                    }
                }
            }
        }
    }
}
