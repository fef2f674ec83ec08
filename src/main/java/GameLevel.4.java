public final class GameLevel implements GameFonts
{
    private static BitmapFont[] fonts = Resources.fonts;
    static int screenHeight;
    static int screenWidth;
    static int viewOffsetX;
    static int viewOffsetY;
    private static byte[] byteTable = new byte[256];
    private static int levelState;
    private static byte[][] dataBlocks;
    private static int scrollTargetX;
    private static int scrollTargetY;
    private static int scrollMaxX;
    private static int scrollMaxY;
    private static int scrollMinX;
    private static int scrollMinY;
    private static int playerEntity;
    private static int focusX;
    private static int focusY;
    private static int extraFocusX;
    private static int extraFocusY;
    private static int slowFocusX;
    private static int slowFocusY;
    private static int playerFlipX;
    private static int lastScrollDeltaX;
    private static int lastScrollDeltaY;
    // Column 3 links an entity to the next one in its list, columns 4 and 5 hold its position.
    private static int[][] entities = new int[64][31];
    private static int actorListHead;
    private static int enemyListHead;
    private static int deadActors;
    private static int deadLinked;
    private static short levelFlagsA;
    private static boolean fadeInProgress;
    private static byte[][] bodyFrames;
    private static int scrollClampMinX;
    private static int scrollClampMaxX;
    private static int scrollClampMinY;
    private static int scrollClampMaxY;

    // Narrows the allowed scroll range around the points of interest, then eases the
    // scroll position towards it with a limited, accelerating step.
    private static void updateCamera() {
        int oldScrollX = scrollTargetX;
        int oldScrollY = scrollTargetY;
        int maxStep = 32;
        scrollClampMinX = scrollMinX;
        scrollClampMaxX = scrollMaxX;
        scrollClampMinY = scrollMinY;
        scrollClampMaxY = scrollMaxY;
        // Each point may sit anywhere inside a window of a quarter screen each way around the view
        // offset.
        int marginX = screenWidth >> 2;
        int marginY = screenHeight >> 2;
        if (focusX != -1) {
            // Positions are 24.8 fixed point; >> 8 gives pixels, and the point is taken 16 pixels
            // above the stored y.
            expandScrollClamp(focusX >> 8, (focusY >> 8) - 16, marginX, marginY);
        }
        if (playerEntity != -1) {
            expandScrollClamp(entities[playerEntity][4] >> 8, (entities[playerEntity][5] >> 8) - 16, marginX, marginY);
        }
        if (slowFocusX != -1) {
            // A slow focus halves both the step cap and the acceleration for this frame.
            maxStep = 16;
            expandScrollClamp(slowFocusX >> 8, (slowFocusY >> 8) - 16, marginX, marginY);
        }
        if (extraFocusX != -1) {
            expandScrollClamp(extraFocusX >> 8, (extraFocusY >> 8) - 16, marginX, marginY);
        }
        if (playerEntity != -1) {
            // Look-ahead in the facing direction by an eighth of the screen, with half the margin.
            // It comes last, so it gives way to every other point.
            expandScrollClamp((entities[playerEntity][4] >> 8) + playerFlipX * (screenWidth >> 3), (entities[playerEntity][5] >> 8) - 16, marginX / 2, marginY / 2);
        }
        int clampedX = scrollTargetX;
        int clampedY = scrollTargetY;
        if (clampedX < scrollClampMinX) {
            clampedX = scrollClampMinX;
        }
        if (clampedX > scrollClampMaxX) {
            clampedX = scrollClampMaxX;
        }
        if (clampedY < scrollClampMinY) {
            clampedY = scrollClampMinY;
        }
        if (clampedY > scrollClampMaxY) {
            clampedY = scrollClampMaxY;
        }
        // During a fade the camera holds still and keeps its last deltas.
        if (!fadeInProgress) {
            int stepX = clampedX - scrollTargetX;
            int stepY = clampedY - scrollTargetY;
            // A step in the same direction as last frame may grow by at most maxStep / 4 per
            // frame. A reversal counts the old delta as 0. With a gap of 100 and maxStep 32, the
            // frames step 8, 16, 24, then at most 32, never more than 1 + gap / 4.
            final int acceleration = maxStep >> 2;
            if (stepX > 0) {
                final int limit = ((lastScrollDeltaX > 0) ? lastScrollDeltaX : 0) + acceleration;
                int step = 1 + (stepX >> 2);
                if (step > maxStep) {
                    step = maxStep;
                }
                stepX = step;
                if (step > limit) {
                    stepX = limit;
                }
            }
            else if (stepX < 0) {
                final int limit = ((lastScrollDeltaX < 0) ? lastScrollDeltaX : 0) - acceleration;
                int step = -1 + (stepX >> 2);
                if (step < -maxStep) {
                    step = -maxStep;
                }
                stepX = step;
                if (step < limit) {
                    stepX = limit;
                }
            }
            if (stepY > 0) {
                final int limit = ((lastScrollDeltaY > 0) ? lastScrollDeltaY : 0) + acceleration;
                int step = 1 + (stepY >> 2);
                if (step > maxStep) {
                    step = maxStep;
                }
                stepY = step;
                if (step > limit) {
                    stepY = limit;
                }
            }
            else if (stepY < 0) {
                final int limit = ((lastScrollDeltaY < 0) ? lastScrollDeltaY : 0) - acceleration;
                int step = -1 + (stepY >> 2);
                if (step < -maxStep) {
                    step = -maxStep;
                }
                stepY = step;
                if (step < limit) {
                    stepY = limit;
                }
            }
            scrollTargetX += stepX;
            scrollTargetY += stepY;
            lastScrollDeltaX = stepX;
            lastScrollDeltaY = stepY;
        }
        // Hard clamp to the level bounds, whatever the easing did.
        if (scrollTargetX < scrollMinX) {
            scrollTargetX = scrollMinX;
        }
        if (scrollTargetX > scrollMaxX) {
            scrollTargetX = scrollMaxX;
        }
        if (scrollTargetY < scrollMinY) {
            scrollTargetY = scrollMinY;
        }
        if (scrollTargetY > scrollMaxY) {
            scrollTargetY = scrollMaxY;
        }
        if (oldScrollX == scrollTargetX && oldScrollY == scrollTargetY) {
            // Bit 0x40 is set only when the camera did not move this frame, and cleared otherwise.
            levelFlagsA |= 0x40;
        }
        else {
            levelFlagsA &= 0xFFFFFFBF;
        }
    }
    
    /**
     * Shrinks the clamp range towards [x - margin, x + margin] in view coordinates. If the new
     * window misses the current range, the bound stops at the opposite edge, so min never passes
     * max.
     */
    private static void expandScrollClamp(final int x, final int y, final int marginX, final int marginY) {
        final int minX = x - viewOffsetX - marginX;
        final int maxX = x - viewOffsetX + marginX;
        final int minY = y - viewOffsetY - marginY;
        final int maxY = y - viewOffsetY + marginY;
        if (scrollClampMinX < minX) {
            scrollClampMinX = minX;
            if (minX > scrollClampMaxX) {
                scrollClampMinX = scrollClampMaxX;
            }
        }
        if (scrollClampMaxX > maxX) {
            scrollClampMaxX = maxX;
            if (maxX < scrollClampMinX) {
                scrollClampMaxX = scrollClampMinX;
            }
        }
        if (scrollClampMinY < minY) {
            scrollClampMinY = minY;
            if (minY > scrollClampMaxY) {
                scrollClampMinY = scrollClampMaxY;
            }
        }
        if (scrollClampMaxY > maxY) {
            scrollClampMaxY = maxY;
            if (maxY < scrollClampMinY) {
                scrollClampMaxY = scrollClampMinY;
            }
        }
    }
    
    private static void attachRandomAnimation(final int entity) {
        attachAnimation(entity, SpriteEffects.nextShuffled(1, 424, 427));
    }
    
    /**
     * Does nothing when all four frame slots are in use. The spawned type 33 actor keeps the slot
     * index in column 8, sitting 4 pixels left of and 20 pixels above the entity.
     */
    private static void attachAnimation(final int entity, final int textId) {
        int slot = -1;
        for (int i = 0; i < 4; ++i) {
            if (bodyFrames[i] == null) {
                slot = i;
                break;
            }
        }
        if (slot >= 0) {
            bodyFrames[slot] = fonts[0].encodeText(GameServices.getString(textId));
            final short spawnedActor = spawnActor(33, entities[entity][4] - 1024, entities[entity][5] - 5120);
            entities[spawnedActor][8] = slot;
        }
    }
    
    /**
     * Takes the head of the free list and pushes it onto the actor list. A reused entity keeps its
     * current link and its place in its list. All other columns are reset.
     */
    private static short spawnActor(final int type, final int x, final int y) {
        int i = -1;
        if (deadActors == -1) {
            // No free slot: reuse an active entity marked as replaceable, else slot 1.
            for (i = actorListHead; i != -1; i = entities[i][3]) {
                if ((entities[i][9] & 0x20000) != 0x0) {
                    break;
                }
            }
            if (i == -1) {
                i = 1;
            }
        }
        else {
            i = deadActors;
            deadActors = entities[deadActors][3];
            entities[i][3] = actorListHead;
            actorListHead = i;
        }
        final int nextLink = entities[i][3];
        for (int j = 0; j < 31; ++j) {
            entities[i][j] = 0;
        }
        entities[i][3] = nextLink;
        entities[i][0] = type;
        entities[i][4] = x;
        entities[i][5] = y;
        entities[i][11] = y;
        // Column 9 starts as the type's flags from metaTable column 6. Flag 0x100 starts the
        // type's script at once.
        entities[i][9] = GameCanvas.metaTable[type][6];
        entities[i][14] = -1;
        if ((GameCanvas.metaTable[type][6] & 0x100) != 0x0) {
            startScript(i, GameCanvas.metaTable[type][5]);
        }
        // The first type 10 actor spawned while no player exists becomes the player.
        if (type == 10 && playerEntity == -1) {
            playerEntity = i;
        }
        return (short)i;
    }
    
    /**
     * The list is singly linked, so the predecessor is found by walking from the head. Group 0
     * goes straight to the free list, and any other group is parked.
     */
    private static void releaseEntity(final int entity) {
        entities[entity][2] = 32;
        if (entity != actorListHead) {
            for (int i = actorListHead; i != -1; i = entities[i][3]) {
                if (entities[i][3] == entity) {
                    entities[i][3] = entities[entity][3];
                    break;
                }
            }
        }
        else {
            actorListHead = entities[entity][3];
        }
        if (entities[entity][13] == 0) {
            entities[entity][3] = deadActors;
            deadActors = entity;
        }
        else {
            releaseLinked(entity);
        }
    }
    
    // Parks the entity until no active or enemy entity is left in its group, then frees the group.
    private static void releaseLinked(final int entity) {
        final int group = entities[entity][13];
        entities[entity][3] = deadLinked;
        deadLinked = entity;
        markBlockFlags(entity, 1);
        for (int i = actorListHead; i != -1; i = entities[i][3]) {
            if (entities[i][13] == group) {
                return;
            }
        }
        for (int j = enemyListHead; j != -1; j = entities[j][3]) {
            if (entities[j][13] == group) {
                return;
            }
        }
        freeGroup(group);
    }
    
    /**
     * The next link is saved first because moving an entity to the free list overwrites column 3.
     */
    private static void freeGroup(final int group) {
        int next;
        for (int i = deadLinked; i != -1; i = next) {
            next = entities[i][3];
            if (entities[i][13] == group) {
                if (i != deadLinked) {
                    for (int j = deadLinked; j != -1; j = entities[j][3]) {
                        if (entities[j][3] == i) {
                            entities[j][3] = entities[i][3];
                            break;
                        }
                    }
                }
                else {
                    deadLinked = entities[i][3];
                }
                entities[i][3] = deadActors;
                deadActors = i;
            }
        }
    }
    
    /**
     * Removes every enemy with flag bit 0x1 from the enemy list in one pass. The next link is read
     * before the entity is relinked.
     */
    private static void releaseFlaggedEnemies() {
        int next;
        for (int i = enemyListHead; i != -1; i = next) {
            next = entities[i][3];
            if ((entities[i][9] & 0x1) != 0x0) {
                if (i != enemyListHead) {
                    for (int j = enemyListHead; j != -1; j = entities[j][3]) {
                        if (entities[j][3] == i) {
                            entities[j][3] = entities[i][3];
                            break;
                        }
                    }
                }
                else {
                    enemyListHead = entities[i][3];
                }
                if (entities[i][13] == 0) {
                    entities[i][3] = deadActors;
                    deadActors = i;
                }
                else {
                    releaseLinked(i);
                }
            }
        }
    }
    
}
