import javax.microedition.lcdui.Graphics;

public final class GameLevel implements GameFonts {
    private static SpriteSheet[] sprites = GameCanvas2.screens;
    private static BitmapFont[] fonts = GameCanvas2.dialogs;
    static int screenHeight;
    static int screenWidth;
    static int gameState;
    private static String labelText;
    static Graphics gfx;
    private static byte[] byteTable = new byte[256];
    private static int levelIndex;
    private static byte[][] mapLayers;
    private static byte[][] mapFlags;
    private static byte[][] mapAttrs;
    private static short[][] shortTables;
    private static short[] shortBuffer = new short[208];
    private static byte[][] byteRows;
    private static int[][] slotTable = new int[32][7];
    private static byte[] layerHeads = new byte[24];
    private static int levelWidth;
    private static int cameraX;
    private static int cameraY;
    private static int selectedUnit;
    private static int markerX;
    private static int markerY;
    private static int selectTicks;
    private static short viewOffsetX;
    private static short viewOffsetY;
    /**
     * Rows are entity slots. Fields used here: [0] type, [2] state (30 and up is dead), [3] next
     * in the global list, [4]/[5] position in 1/256 px, [9] flags, [12] next in the layer list,
     * [16] linked entity, [18]/[19] velocity.
     */
    private static int[][] entities = new int[64][31];
    private static int entityHead;
    private static int projectile;
    private static int hitResult;
    private static int hitTarget;
    private static int hitTargetState;
    private static int extraSteps;
    private static int frameTick;
    private static int pendingMode;
    private static int transitionTimer;
    private static boolean active;
    private static int focusUnit;
    private static int focusTimer;
    private static int panTimer;
    private static String bannerText;
    private static String altBannerText;
    private static boolean cursorPending;
    private static int levelFlags;
    private static byte[][] popupTexts;
    private static int animTick;
    private static int viewX;
    private static int viewY;
    private static int[] speedTable;
    private static int[] angleTable;

    private static void paintEntities() {
        viewX = cameraX - viewOffsetX;
        viewY = cameraY - viewOffsetY;
        // -1 means no impact marker this frame. updateEntity2 sets markerX and markerY when it
        // draws one.
        markerY = -1;
        markerX = -1;
        // Each of the 24 layers is a linked list that starts at layerHeads and follows [12]. Layer
        // order is draw order.
        for (int layer = 0; layer < 24; layer++) {
            // effects are drawn between layers 20 and 21
            if (layer == 21) {
                SpriteEffects.renderEffects(gfx, cameraX, cameraY);
            }
            int index = layerHeads[layer];
            while (index != -1) {
                // This runs for every entity in the list, including hidden ones that are skipped
                // below.
                tickEntity();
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
                            boolean sprite_flag = ((entity[29] & 1) != 0);
                            int offsetX = entity[26];
                            int offsetY = entity[27];
                            // Offsets are authored for left-facing sprites, so they are mirrored
                            // when bit 32 is clear. Bit 1 of [29] flips both the offset and the
                            // transform again.
                            if ((entity[9] & 32) == 0) {
                                offsetX = -offsetX;
                            }
                            if (entity[25] >= 0 && entity[25] < sprite.frameCount()) {
                                if (sprite_flag) {
                                    sprite.drawFrame(gfx, screenX - offsetX, screenY + offsetY, entity[25], transform ^ 512);
                                } else {
                                    sprite.drawFrame(gfx, screenX + offsetX, screenY + offsetY, entity[25], transform);
                                }
                            }
                        }
                    }
                } else {
                    switch (type) {
                        case 1: {
                            if (entities[current][2] != 0) {
                                updateEntity2(current);
                            }
                            break;
                        }
                        case 25: {
                            sprites[193].drawFrame(gfx, screenX, screenY, 0, 0);
                            int w = sprites[193].frameWidth();
                            // The side frames advance once every two counts of [25] and cycle
                            // through 8, so [25] = 5 shows frame 2.
                            sprites[192].drawFrame(gfx, screenX - (w >> 1), screenY, (entities[current][25] >> 1) % 8, 0);
                            sprites[192].drawFrame(gfx, screenX + (w >> 1), screenY, (entities[current][25] >> 1) % 8, 512);
                            break;
                        }
                        case 26: {
                            // 15 entries stepped every 2 ticks gives a 30-tick loop.
                            int[] pattern = new int[]{0, 0, 0, 0, 1, 2, 2, 2, 2, 3, 2, 2, 2, 2, 1};
                            sprites[194].drawFrame(gfx, screenX, screenY, pattern[(animTick >> 1) % pattern.length], 0);
                            break;
                        }
                        case 33: {
                            // The popup rises 1 px and drifts 1/4 px right per paint. After 8
                            // paints it hides and frees its text slot.
                            entities[current][5] -= 256;
                            entities[current][4] += 64;
                            int txt = entities[current][8];
                            byte[] popup = popupTexts[txt];
                            if (popup != null && popup.length != 0) {
                                fonts[0].drawBytes(gfx, popup, screenX, screenY, -1, -1, 0, 36, false);
                            }
                            entities[current][10]++;
                            if (entities[current][10] >= 8) {
                                entities[current][9] |= 1;
                                popupTexts[txt] = null;
                            }
                            break;
                        }
                        case 34: {
                            labelText = bannerText;
                            if (entities[current][1] == 14) {
                                labelText = altBannerText;
                            }
                            // [8] must be less than the banner length, because one character is
                            // drawn.
                            fonts[1].drawString(gfx, labelText.substring(entities[current][8], entities[current][8] + 1), screenX, screenY, 33);
                            break;
                        }
                        case 35: {
                            labelText = "";

                            labelText = "" + entities[current][1];
                            fonts[1].drawString(gfx, labelText, screenX, screenY, 33);
                            break;
                        }
                        case 30: {

                            if (sprites[25] == null) {
                                gfx.setColor(0xFF099EDE);
                                gfx.fillRect(0, screenY, screenWidth, screenHeight - screenY);
                                break;
                            }
                            gfx.setColor(0xFF099EDE);
                            gfx.fillRect(0, screenY, screenWidth, screenHeight - screenY);

                            int numFrames = sprites[25].frameCount();
                            int waterFrame = entities[current][8];


                            waterFrame++;
                            if (waterFrame >= numFrames) {
                                waterFrame = 0;
                            }


                            entities[current][8] = waterFrame;


                            // Tiles are placed every 32 px whatever the frame width is. The frame
                            // advances once per paint.
                            for (int tx = 0; tx < screenWidth; tx += 32) {
                                sprites[25].drawFrame(gfx, tx, screenY, waterFrame, 0);
                            }
                            break;
                        }
                        case 31: {
                            if (sprites[26] == null) {
                                gfx.setColor(0xFFF35630);
                                gfx.fillRect(0, 0, screenX, screenHeight);
                                break;
                            }

                            // The solid fill stops 8 px short of the edge, and the animated column
                            // starts there.
                            int wallInset = 8;
                            int wallEnd = screenX - wallInset;
                            if (wallEnd > 0) {
                                gfx.setColor(0xFFF4F2F4);
                                gfx.fillRect(0, 0, wallEnd, screenHeight);
                            }

                            int numFrames2 = sprites[26].frameCount();
                            int frameH = sprites[26].frameHeight();
                            int waterFrame2 = entities[current][8];

                            waterFrame2++;
                            if (waterFrame2 >= numFrames2) {
                                waterFrame2 = 0;
                            }

                            entities[current][8] = waterFrame2;

                            for (int ty = 0; ty < screenHeight; ty += frameH) {
                                sprites[26].drawFrame(gfx, wallEnd, ty, waterFrame2, 0);
                            }
                            break;
                        }
                    }
                }
                int markerOffset = 1;
                if ((entities[current][9] & 8) != 0) {
                    switch (entities[current][0]) {
                        case 7:
                            sprites[56].drawFrame(gfx, screenX + markerOffset, screenY - 41, entities[current][8], 0);
                            break;
                        case 8:
                            sprites[56].drawFrame(gfx, screenX - 26, screenY - 8, entities[current][8], 0);
                            break;
                        case 9:
                            sprites[56].drawFrame(gfx, screenX + 27, screenY - 8, entities[current][8], 0);
                            break;
                        default:
                            sprites[56].drawFrame(gfx, screenX + markerOffset, screenY + 7, entities[current][8], 0);
                            break;
                    }
                }

                index = entities[current][12];
            }
        }

        // The clip is left covering the whole screen for whatever is drawn next.
        gfx.setClip(0, 0, screenWidth, screenHeight);
    }

    // Simulates the projectile's flight, draws the trajectory preview and impact marker,
    // then restores the projectile's state.
    private static void updateEntity2(int obj) {
        // The dot phase starts from the frame counter, so the trajectory dots shift by one step
        // each frame and appear to crawl along the path.
        int blink = (-frameTick) & 3;
        int savedX = entities[projectile][4];
        int savedY = entities[projectile][5];
        final int savedVx = entities[projectile][18];
        int savedVy = entities[projectile][19];
        int savedFlags = entities[projectile][9];
        int maxSteps = entities[projectile][10];
        int steps = 0;
        // [11] keeps the starting height. Unlike position, velocity and flags, it is not restored
        // at the end.
        entities[projectile][11] = entities[projectile][5];
        boolean done = false;
        while (!done) {
            boolean moved = stepEntity(projectile);
            steps++;
            int kind = entities[projectile][17];
            int targetX = entities[obj][4];
            int targetY = entities[obj][5];
            int halfWidth = EntityData.stats[kind][0];
            int height = EntityData.stats[kind][1];
            boolean aiming = entities[projectile][2] == 5;
            if (aiming) {
                // [8] holds how many steps were already checked. Each call only tests the steps
                // after that, up to [10], so the collision search resumes where the previous frame
                // stopped.
                if (steps > entities[projectile][8] && steps <= maxSteps) {
                    int hit = -1;
                    if (moved) {
                        int obstacleType = -1;
                        boolean checkWalls = false;
                        if (kind == 20) {
                            obstacleType = 26;
                        } else if (kind == 16) {
                            obstacleType = 28;
                        } else if ((EntityData.stats[kind][6] & 512) != 0) {
                            checkWalls = true;
                            obstacleType = 28;
                        }
                        for (int other = entityHead; other != -1; other = entities[other][3]) {
                            int[] enemy = entities[other];
                            int enemyType = enemy[0];
                            // A wall or water edge sets result 9 but does not break out of the
                            // loop, so hit stays -1 and later entities are still tested.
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
                                int reachX = 256 * (halfWidth + EntityData.stats[enemyType][0]);
                                int dx = targetX - otherX;
                                int reachY = 256 * EntityData.stats[enemyType][1];
                                // The overlap test works in 1/256 px. For example, half-widths 4
                                // and 6 give reachX = 2560, which is 10 px either side.
                                if (dx > -reachX && dx < reachX && otherY > targetY - height && targetY > otherY - reachY) {
                                    if (enemyType == 10) {
                                        // A unit never blocks the shot of the entity stored in the
                                        // projectile's [14], and is only hit in states 0, 2 or 15.
                                        if (other == entities[projectile][14] || enemy[2] != 0 && enemy[2] != 2 && enemy[2] != 15) {
                                            continue;
                                        }
                                        hitResult = 4;
                                    } else if ((EntityData.stats[kind][6] & 512) != 0) {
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
                        // Range is cut down to the step of impact, and state 10 ends the search
                        // until something resets it.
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
                    markerX = entities[projectile][4];
                    markerY = entities[projectile][5];
                    boolean blinkOn = (frameTick >> 2 & 1) != 0;
                    // Result codes pick the marker sheet: 8 and up uses 53, 4 to 7 uses 144, 1 to
                    // 3 uses 54. Zero draws no marker.
                    if (hitResult >= 8) {
                        sprites[53].drawFrame(gfx, markX, markY, blinkOn ? 1 : 0, 0);
                    } else if (hitResult >= 4) {
                        sprites[144].drawFrame(gfx, markX, markY, blinkOn ? 1 : 0, 0);
                    } else {
                        sprites[54].drawFrame(gfx, markX, markY, blinkOn ? 1 : 0, 0);
                    }
                    // If the entity that was hit has changed state since the impact was computed,
                    // state 0 makes the search run again.
                    if (hitTarget != -1 && entities[hitTarget][2] != hitTargetState) {
                        entities[projectile][2] = 0;
                    }
                }
                done = true;
            }
            if (!moved) {
                done = true;
            }
            // After range runs out, the path keeps drawing for extraSteps more steps as grey dots.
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
                    gfx.setColor(-8355712);
                    gfx.fillRect(dotX, dotY - 1, 2, 1);
                    gfx.fillRect(dotX, dotY + 2, 2, 1);
                    gfx.fillRect(dotX - 1, dotY, 1, 2);
                    gfx.fillRect(dotX + 2, dotY, 1, 2);
                } else {
                    int dotColor = 65280;
                    if (strong) {
                        dotColor = 16711680;
                    }
                    gfx.setColor(0xFF000000 | dotColor);
                    gfx.fillRect(dotX - 1, dotY - 1, 4, 4);
                    gfx.setColor(-16777216);
                    gfx.fillRect(dotX - 1, dotY - 2, 4, 1);
                    gfx.fillRect(dotX - 1, dotY + 3, 4, 1);
                    gfx.fillRect(dotX - 2, dotY - 1, 1, 4);
                    gfx.fillRect(dotX + 3, dotY - 1, 1, 4);
                }
            }
        }
        // Only position, velocity and flags are put back. The results in [1], [2], [8] and [10]
        // are meant to outlast the preview.
        entities[projectile][4] = savedX;
        entities[projectile][5] = savedY;
        entities[projectile][18] = savedVx;
        entities[projectile][19] = savedVy;
        entities[projectile][9] = savedFlags;
    }

    private static void setVelocityFromAngle(int source, int target, int angle) {
        int step = angle;

        // -1 means use the source's own stored aim in [6].
        if (angle == -1) {
            step = entities[source][6];
        }

        // interpolate speed and direction between table entries
        int index = step >> 3;
        // Weights (8 - f) and f add up to 8. The shift by 2 therefore gives twice the interpolated
        // speed, while the shift by 3 gives the plain interpolated direction. For step 12 (index
        // 1, f 4), speed = speedTable[1] + speedTable[2]. step must stay below 8 * (table length -
        // 1) so that index + 1 is valid.
        int speed = speedTable[index] * (8 - (step & 7)) + speedTable[index + 1] * (step & 7) >> 2;
        int direction = angleTable[index] * (8 - (step & 7)) + angleTable[index + 1] * (step & 7) >> 3;

        entities[target][4] = entities[source][4];
        entities[target][5] = entities[source][5];
        entities[target][18] = (speed * lookupSin(direction)) >> 3;
        entities[target][19] = (speed * lookupSin((short) (direction + 192))) >> 3;

        // Flag 32 means facing left, so the horizontal velocity is mirrored.
        if ((entities[source][9] & 32) != 0) {
            entities[target][18] = -entities[target][18];
        }
    }

    private static boolean stepEntity(final int index) {
        // A false return tells the caller that movement has stopped.
        if (updatePhysics(index, true)) {
            return false;
        }

        final int[] entity = entities[index];
        entity[4] += entity[18];

        // X is clamped to 0 through levelWidth - 1 and bounces off either edge.
        if (entity[4] < 0) {
            entity[18] = -entity[18];
            entity[4] = 0;
        } else if (entity[4] >= levelWidth) {
            entity[18] = -entity[18];
            entity[4] = levelWidth - 1;
        }

        boolean collected = false;
        short tileInfo = tileHeightAt(entity[4], entity[5]);
        // For type 1, tile bit 64 ends the step early unless the carried kind is 14. Item pickup
        // and wall bounce are skipped in that case.
        if (entity[0] == 1) {
            if ((tileInfo & 64) != 0) {
                if (entity[17] != 14) {
                    return true;
                }
            }
        }

        if ((entity[9] & 128) != 0) {
            collected = tryCollectItem(entity[4], entity[5]);
            if (collected) {
                // A collected item clears the tile info, so the same step cannot also bounce.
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
            // The step is undone along X before the reversal. Bit 32 then tracks the new
            // direction: set when moving left, cleared by the 0xFFFFFFDF mask otherwise.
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
        // The link goes both ways: holder[16] and held[16] point at each other, and holder[17]
        // keeps the held type so later code can read it without following the link.
        entities[holder][16] = held;
        entities[holder][17] = entities[held][0];
        setState(holder, 4, 20);
        entities[held][16] = holder;
        setState(held, 8, 3);
        markBlockFlags(held, 8);
        if ((entities[held][9] & 512) != 0) {
            markBlockFlags(holder, 4);
        }
    }

    private static void killEntity(int i) {
        // State 8 marks a held entity. Its [16] points to the holder, whose link and carried kind
        // are cleared first.
        if (entities[i][2] == 8) {
            final int held = entities[i][16];
            entities[held][16] = -1;
            entities[held][17] = 0;
            setState(held, 0, 0);
            entities[i][16] = -1;
        }
        entities[i][2] = 30;
        // 1025 sets bit 1, which hides the entity from painting, and bit 1024, which removes it
        // from trajectory hit tests.
        entities[i][9] |= 1025;
    }

    /**
     * Returns -1 when nothing is held. Otherwise it returns the held index, even if that entity is
     * already dead (state 30 or more).
     */
    private static int detachTarget(int i) {
        if (entities[i][17] == 0) {
            return -1;
        }
        int held = entities[i][16];
        if (held == -1) {
            return -1;
        }
        entities[held][16] = -1;
        if (entities[held][2] < 30) {
            // A type-14 holder throws what it holds. The thrower is stored in [14] so the thrown
            // entity's path ignores it. Types 38, 16 and 19 are only dropped.
            if (entities[i][0] == 14 && entities[held][0] != 38 && entities[held][0] != 16 && entities[held][0] != 19) {
                setState(held, 6, 11);
                entities[i][16] = -1;
                entities[i][17] = 0;
                entities[held][16] = -1;
                entities[held][9] |= 8388608;
                entities[held][14] = i;
                setVelocityFromAngle(i, held, 32);
                markBlockFlags(held, 16384);
            } else {
                setState(held, 7, 6);
                entities[held][19] = 0;
                entities[held][18] = 0;
                markBlockFlags(held, 16);
            }
        }
        entities[i][16] = -1;
        entities[i][17] = 0;
        setState(i, 0, 23);
        return held;
    }

    private static boolean findNextTarget() {
        int i = selectedUnit;
        boolean scanning = true;
        // Searches the 64 slots after the current unit and wraps to 0. Reaching the current unit
        // again keeps it only while it is alive. With no selection, the search ends at slot 63.
        if (++i >= 64) {
            scanning = false;
        }
        while (true) {
            if (!scanning) {
                i = 0;
                scanning = true;
            }
            if (scanning) {
                if (i == selectedUnit) {
                    if (entities[selectedUnit][2] >= 30) {
                        selectedUnit = -1;
                        return false;
                    }
                    return true;
                }
                // State 15 units cannot be selected.
                if (entities[i][0] == 10 && entities[i][2] < 30 && entities[i][2] != 15) {
                    focusTimer = 16;
                    focusUnit = i;
                    selectedUnit = i;
                    selectTicks = 0;
                    markBlockFlags(selectedUnit, 2);
                    return true;
                }
                i++;
                scanning = true;
                if (i >= 64) {
                    if (selectedUnit == -1) {
                        return false;
                    }
                    scanning = false;
                }
            }
        }
    }

    private static void assignNearestTarget(int itemIdx) {
        int bestDist = 9999999;
        int best = -1;

        int itemX = entities[itemIdx][4];
        int itemY = entities[itemIdx][5];

        int zone = findZone(itemIdx);
        entities[itemIdx][20] = zone;
        if (zone != -1) {
            for (int other = entityHead; other != -1; other = entities[other][3]) {
                // Only idle units (state 0) in the same zone as the item are considered.
                if (entities[other][0] == 10 && entities[other][2] == 0 && entities[other][20] == zone) {
                    // Coordinates are shifted to whole pixels before squaring so the sum fits in
                    // an int. At 200 px apart the square is 40000, while 51200 squared in 1/256 px
                    // would overflow. Units farther than about 3162 px are never picked.
                    int dx = entities[other][4] - itemX >> 8;
                    int dy = entities[other][5] - itemY >> 8;
                    int dist;
                    if ((dist = dx * dx + dy * dy) < bestDist) {
                        bestDist = dist;
                        best = other;
                        selectedUnit = other;
                        selectTicks = 0;
                    }
                }
            }

            // The pan and focus timers restart only when focus moves away from an existing unit.
            if (best != focusUnit & best != -1) {
                if (focusUnit != -1) {
                    focusTimer = 16;
                    panTimer = 16;
                }

                focusUnit = best;
            }
        }
    }

    private static void scheduleTransition(int mode, boolean flash) {
        // A request made while a transition is already counting down is ignored, so the first mode
        // wins.
        if (transitionTimer == 0) {
            pendingMode = mode;
            transitionTimer = 83;
            // With this level flag set, the transition is still scheduled, but the flash, cursor
            // move and music are skipped.
            if ((levelFlags & 0x00800000) != 0) {
                return;
            }
            if (flash) {
                int other = entityHead;
                while (other != -1) {
                    if (entities[other][0] == 10) {
                        setState(other, 13, 1);
                    }
                    other = entities[other][3];
                }
            }
            if (cursorPending) {
                cursorPending = false;
                GameCanvas2.keysChanged = 0;
                if (selectedUnit != -1) {
                    setCursorToEntity(selectedUnit);
                }
            }
            GameCanvas2.playMusic(10, false);
        }
    }
}
