import javax.microedition.lcdui.Graphics;

// the effects particles system
public final class SpriteEffects implements GameFonts
{
    private static Graphics graphics;

    // particle/sprite pools
    private static ItemList particles;

    private static ItemList sprites;

    // render-time camera offsets (pixels)
    private static int cameraX;

    private static int cameraY;

    private static int cycleLength;

    // sprite resources
    private static SpriteSheet[] spriteTypes;

    // visible screen size used for spawning, culling and wrapping
    static int visibleHeight;

    static int visibleWidth;

    // maps particle effect id → sprite type index
    private static int[] spriteTypeIds;

    // flag bitfield per effect id
    private static int[] effectFlags;
    static
    {
        // This is the same array as GameEngine.spriteSheets, and a null entry means that sheet is
        // absent.
        spriteTypes = GameEngine.spriteSheets;
        // Indexed by effect type 0..28, in parallel with effectFlags.
        spriteTypeIds = new int[] {
                42, 43, 44, 45, 45, 46, 47, 39, 49, 154, 155, 156, 157, 158, 159, 174, 175, 162, 176, 177,
                178, 179, 180, 127, 183, 39, 188, 155, 204
        };

        // Bits: 1 no animation, 2 moves, 4 gravity, 8 trail sprites, 16 loops, 32 backward, 64
        // vibrateIfEnabled, 256 dead, 512 drag, 1024 and 4096 slow frames, 8192 hidden while delayed,
        // 16384 wraps, 32768 ping-pong.
        effectFlags = new int[] {
                64, 22, 7, 15, 15, 22, 7, 64, 34310, 13314, 6, 8192, 8192, 8192, 8192, 20498, 50178, 1042,
                17426, 17426, 50178, 50178, 16402, 8192, 22, 8256, 4114, 53250, 9218
        };
    }

    private static int[][] shuffledPools;

    private static int[] poolCursors;

    private static long randomSeed;
    static
    {
        particles = null;
        sprites = null;
        cycleLength = 0;
        randomSeed = System.currentTimeMillis();
    }

    // 33-entry quarter-wave sine table scaled to ±1024
    private static final int[] sineTable = { 
            0, 50, 100, 150, 200, 249, 297, 345, 
            392, 438, 483, 526, 569, 610, 650, 688, 
            724, 759, 792, 822, 851, 878, 903, 926, 
            946, 964, 980, 993, 1004, 1013, 1019, 1023, 1024 
    };

    // initialize object pools
    static void initPools()
    {
        particles = new ItemList(1, 50);

        sprites = new ItemList(1, 50);
    }

    // advance all active particles and sprites one frame
    // runs every game tick; handles animation and movement
    static void updateEffects()
    {
        // Any exception ends this tick's update quietly, and entries not yet visited wait for the
        // next tick.
        try
        {
            if (spriteTypes[41] != null)
            {
                cycleLength = spriteTypes[41].frameCount();

                // Trail sprites play sheet 41 once. Each is removed when its counter reaches that
                // sheet's frame count, which is reread every tick.
                int i = sprites.size() - 1;

                while (i >= 0)
                {
                    int[] spr = sprites.getIntArray(i);

                    spr[0]++;

                    if (spr[0] >= cycleLength)
                    {
                        sprites.removeAt(i);
                    }

                    i--;
                }
            }

            for (int i = particles.size() - 1; i >= 0; i--)
            {
                int[] p = particles.getIntArray(i);

                // Flag 256 marks a dead particle, removed here one tick after being flagged.
                // Walking backward keeps removeAt from shifting entries not yet visited.
                if ((p[7] & 256) != 0)
                {
                    particles.removeAt(i);

                    continue;
                }

                // flags is read once, so bits changed below (32, 256) take effect only from the
                // next tick.
                int flags = p[7];

                if ((flags & 1) == 0)
                {
                    if ((flags & 32) == 0)
                    {
                        // p[6] is the frame count already multiplied by the slow-down factor, so
                        // the counter runs 0..p[6]-1. At the end, flag 16 loops, flag 32768 holds
                        // the last frame and turns to play backward, and otherwise the particle
                        // dies.
                        if (++p[0] >= p[6])
                        {
                            if ((flags & 16) != 0)
                            {
                                p[0] = 0;
                            }
                            else if ((flags & 32768) != 0)
                            {
                                p[0] = p[6] - 1;

                                p[7] |= 32;
                            }
                            else
                            {
                                p[7] |= 256;
                            }
                        }
                    }
                    else if (--p[0] < 0)
                    {
                        if ((flags & 32768) != 0)
                        {
                            p[0] = 0;

                            p[7] &= ~32;
                        }
                        else
                        {
                            p[0] = p[6] - 1;
                        }
                    }
                }

                if ((flags & 2) != 0)
                {
                    p[1] += p[3];

                    p[2] += p[4];

                    if ((flags & 4) != 0)
                    {
                        // Gravity adds half a pixel per tick to the vertical speed; positions and
                        // speeds are in 1/256 pixel.
                        p[4] += 128;
                    }

                    if ((flags & 512) != 0)
                    {
                        // Integer division truncates toward zero, so small speeds die out (9
                        // becomes 8, 1 becomes 0).
                        p[3] = p[3] * 90 / 100;

                        p[4] = p[4] * 90 / 100;
                    }
                }

                if ((flags & 8) != 0)
                {
                    addJitteredSprite(p[1], p[2]);

                    addJitteredSprite(p[1], p[2]);
                }
            }
        }
        catch (Exception ex)
        {
        }
    }

    // render all active particles and sprites; flagged particles wrap around the screen edges
    static void renderEffects(Graphics g, int camX, int camY)
    {
        graphics = g;

        cameraX = camX;

        cameraY = camY;

        try
        {
            for (int i = 0; i < sprites.size(); i++)
            {
                int[] spr = sprites.getIntArray(i);

                int sx = spr[1] >> 8;

                int sy = spr[2] >> 8;

                sx -= cameraX;

                sy -= cameraY;

                spriteTypes[41].draw(g, sx, sy, spr[0], 0);
            }

            for (int i = 0; i < particles.size(); i++)
            {
                int[] p = particles.getIntArray(i);

                if ((p[7] & 256) != 0)
                {
                    continue;
                }

                int frame = p[0];

                // A negative counter delays a particle. With flag 8192 it stays hidden until the
                // counter climbs to 0; otherwise frame 0 shows.
                if (frame < 0)
                {
                    if ((p[7] & 8192) != 0)
                    {
                        continue;
                    }

                    frame = 0;
                }

                // This undoes the spawn-time scaling of p[6]: with 1024 each frame shows for two
                // ticks, with 4096 for four, and with both for eight.
                if ((p[7] & 1024) != 0)
                {
                    frame >>= 1;
                }

                if ((p[7] & 4096) != 0)
                {
                    frame >>= 2;
                }

                int px = (p[1] >> 8) - cameraX;

                int py = (p[2] >> 8) - cameraY;

                // Only moving particles (flag 2) are culled or wrapped, with a 20-pixel margin
                // past each screen edge. Static ones live until their animation ends.
                if ((p[7] & 2) != 0)
                {
                    if ((p[7] & 16384) != 0)
                    {
                        // Wrapping moves the particle just inside the margin on the opposite side,
                        // in world coordinates. Only one axis is corrected per frame.
                        if (px < -20)
                        {
                            p[1] = (visibleWidth + 20 + cameraX - 1) << 8;
                        }
                        else if (px > visibleWidth + 20)
                        {
                            p[1] = (-20 + cameraX + 1) << 8;
                        }
                        else if (py < -20)
                        {
                            p[2] = (visibleHeight + 20 + cameraY - 1) << 8;
                        }
                        else if (py > visibleHeight + 20)
                        {
                            p[2] = (-20 + cameraY + 1) << 8;
                        }
                    }
                    else if (px < -20 || px > visibleWidth + 20 || py > visibleHeight + 20
                            || py < -20)
                    {
                        p[7] |= 256;
                    }
                }

                if (spriteTypes[p[5]] != null)
                {
                    spriteTypes[p[5]].draw(g, px, py, frame, 0);
                }
            }
        }
        catch (Exception ex)
        {
        }
    }

    // clear all active sprites and particles from pools
    static void clearAll()
    {
        if (sprites != null)
        {
            sprites.clear();
        }

        if (particles != null)
        {
            particles.clear();
        }
    }

    // spawn a particle of the given type at position (x, y) with starting frame startFrame;
    // (sourceX, sourceY) is the source point that aimed particles fly away from (type 10 takes it
    // as its speed, halved)
    // initializes velocity/animation based on particle type
    static void spawnEffectAt(int type, int x, int y, int sourceX, int sourceY, int startFrame)
    {
        // No particle is created when its sheet is not loaded.
        if (spriteTypes[spriteTypeIds[type]] == null)
        {
            return;
        }

        int[] p = new int[9];

        // Layout: 0 frame counter, 1 and 2 position, 3 and 4 speed, 5 sheet, 6 scaled frame count,
        // 7 flags, 8 type.
        particles.addIntArray(p);

        p[8] = type;

        p[1] = x;

        p[2] = y;

        p[7] = effectFlags[type];

        p[5] = spriteTypeIds[type];

        // Type 17 takes its frame count from the table's sheet, even though p[5] is later replaced
        // by one of sheets 162..165.
        int frameCount = spriteTypes[p[5]].frameCount();

        p[0] = startFrame;

        // slowed animations stay on each frame for two or four ticks
        if ((effectFlags[type] & 1024) != 0)
        {
            frameCount <<= 1;
        }

        if ((effectFlags[type] & 4096) != 0)
        {
            frameCount <<= 2;
        }

        p[6] = frameCount;

        int maxSpeed = 0;

        switch (type)
        {
            case 1:
                p[0] = randomBelow(frameCount);

                maxSpeed = 1000;

                if (randomBelow(2) == 0)
                {
                    p[7] |= 32;
                }

                break;

            case 2:
                p[0] = randomBelow(frameCount);

                maxSpeed = 1000;

                break;

            case 3:
                // frameCount - 1 keeps the random start off the last frame.
                p[0] = randomBelow(frameCount - 1);

                maxSpeed = 2000;

                break;

            case 4:
                p[0] = frameCount - 1;

                maxSpeed = 4000;

                p[7] &= ~4;

                break;

            case 5:
                p[4] = randomBelow(512);

                p[3] = 0;

                break;

            case 6:
                p[0] = randomBelow(frameCount);

                p[4] = randomBelow(512);

                p[3] = 0;

                break;

            case 8:
                p[0] = randomBelow(frameCount);

                p[4] = -randomBelow(1536);

                p[3] = randomBelow(2048) - 1024;

                break;

            case 9:
                p[4] = -128;

                break;

            case 10:
                p[3] = sourceX >> 1;

                p[4] = sourceY >> 1;

                break;

            case 11:
            case 12:
            case 13:
            case 14:
                p[1] = (randomBelow(visibleWidth) + cameraX) << 8;

                p[2] = (randomBelow(visibleHeight) + cameraY) << 8;

                break;

            case 15:
            case 16:
            case 20:
            case 27:
                p[1] = (randomBelow(visibleWidth) + cameraX) << 8;

                p[2] = (randomBelow(visibleHeight) + cameraY) << 8;

                p[4] = randomBelow(512) + 128;

                p[3] = randomBelow(512) - 256;

                p[0] = randomBelow(frameCount);

                break;

            case 17:
                p[1] = (randomInRange((visibleWidth >> 1) - (visibleWidth >> 2), (visibleWidth >> 1) + (visibleWidth >> 2))) << 8;

                // -4864 is -19 pixels, just above the top edge yet inside the 20-pixel margin, so
                // the particle is not culled before it falls in. x lies in the middle half of the
                // screen and ignores the camera.
                p[2] = -4864;

                p[4] = randomBelow(512) + 384;

                p[3] = randomBelow(512) - 256;

                p[5] = 162 + randomBelow(4);

                p[0] = randomBelow(frameCount);

                break;

            case 18:
            case 19:
            case 21:
                p[1] = (randomBelow(visibleWidth) + cameraX) << 8;

                p[2] = (randomBelow(visibleHeight) + cameraY) << 8;

                p[4] = randomBelow(512) + 128;

                p[3] = -(randomBelow(2048) + 256);

                if (type == 18)
                {
                    p[3] /= 2;
                }

                p[0] = randomBelow(frameCount);

                break;

            case 22:
                p[1] = (randomBelow(visibleWidth) + cameraX) << 8;

                p[2] = (randomBelow(visibleHeight) + cameraY) << 8;

                p[4] = 3072 + randomBelow(1024);

                p[3] = -1024 + randomBelow(128);

                p[0] = randomBelow(frameCount);

                break;

            case 23:
                p[0] = 0;

                break;

            case 24:
                p[4] = randomInRange(-8192, -512);

                p[3] = randomInRange(-2048, 2048);

                break;

            case 25:
                p[1] = (randomBelow(visibleWidth) + cameraX) << 8;

                p[2] = (randomBelow(visibleHeight) + cameraY) << 8;

                // The counter starts up to five animation cycles below zero, so these particles
                // appear at staggered times.
                p[0] = -randomBelow(frameCount * 5);

                break;

            case 26:
                p[3] = -((randomBelow(512) + 128) << 1);

                break;

            case 28:
                p[4] = -512;

                break;

            default:
                break;
        }

        if (maxSpeed > 0)
        {
            // Aimed particles fly away from (sourceX, sourceY). The offset from that point is scaled
            // by a random 1.0 to 1.25 (256..319 over 256), then halved or doubled until the larger
            // component lies in [maxSpeed/2, maxSpeed]. Example with maxSpeed 1000, dx 3000 and dy
            // -1000: two halvings give 750 and -250. A particle at that very point keeps speed 0.
            int dx = (x - sourceX) * (256 + randomBelow(64)) >> 8;

            int dy = (y - sourceY) * (256 + randomBelow(64)) >> 8;

            int absX = dx;

            int absY = dy;

            if (dx < 0)
            {
                absX = -absX;
            }

            if (dy < 0)
            {
                absY = -absY;
            }

            int dist = (absX > absY) ? absX : absY;

            while (dist > maxSpeed)
            {
                dx >>= 1;

                dy >>= 1;

                dist >>= 1;
            }

            while (dist > 0 && dist < maxSpeed / 2)
            {
                dx <<= 1;

                dy <<= 1;

                dist <<= 1;
            }

            p[3] = dx;

            p[4] = dy;
        }

        // Flag 64 effects call vibrateIfEnabled on every spawn.
        if ((p[7] & 64) != 0)
        {
            GameEngine.vibrateIfEnabled(200);
        }

    }

    static void spawnEffect(int type)
    {
        spawnEffectAt(type, 0, 0, 0, 0, 0);
    }

    static void spawnEffectOffset(int type, int x, int y, int sourceX, int sourceY)
    {
        spawnEffectAt(type, x, y, sourceX, sourceY, 0);
    }

    // scatter particles across a rectangular region (left, top, width, height in tiles), aimed
    // away from (sourceX, sourceY)
    static void spawnBurst(int sourceX, int sourceY, int left, int top, int width, int height, int typeA, int typeB, int countA, int countB)
    {
        // Rows run from top + 1 to top + height - 1 and columns from left to left + width - 1, so
        // the area's first row is skipped.
        int y = top + 1;

        int endY = top + height;

        int endX = left + width;

        while (y < endY)
        {
            for (int x = left; x < endX; x++)
            {
                for (int n = 0; n < countA; n++)
                {
                    int t = typeA;

                    if (typeA == 3 && randomBelow(3) == 0)
                    {
                        t = 4;
                    }

                    // Tiles are 16 pixels (x << 12 in 1/256 pixel). The first type lands 4 to 11.5
                    // pixels into the tile and the second 2 to 13.5, and all aim away from
                    // (sourceX, sourceY).
                    spawnEffectOffset(t, (x << 12) + (8 + randomBelow(16) << 7), (y << 12) + (8 + randomBelow(16) << 7), sourceX, sourceY);
                }

                for (int n = 0; n < countB; n++)
                {
                    // With countA at 0, each typeB particle appears with a chance of 1 in 8;
                    // otherwise all countB appear.
                    if (countA != 0 || randomBelow(8) <= 0)
                    {
                        spawnEffectOffset(typeB, (x << 12) + (4 + randomBelow(24) << 7), (y << 12) + (4 + randomBelow(24) << 7), sourceX, sourceY);
                    }
                }
            }

            y++;
        }
    }

    static void addTrailSprite(int x, int y)
    {
        if (spriteTypes[41] == null)
        {
            return;
        }

        int[] s = new int[3];

        sprites.addIntArray(s);

        s[1] = x;

        s[2] = y;

        s[0] = 0;
    }

    static void addJitteredSprite(int x, int y)
    {
        if (spriteTypes[41] == null)
        {
            return;
        }

        int[] s = new int[3];

        sprites.addIntArray(s);

        // Jitter is -8 to +7 pixels on each axis.
        s[1] = x + (randomBelow(16) - 8 << 8);

        s[2] = y + (randomBelow(16) - 8 << 8);

        s[0] = 0;
    }

    // multiplicative congruential generator; returns next pseudo-random integer
    static int nextRandom()
    {
        // This is a Lehmer generator modulo the prime 2^32 - 5. The int cast may be negative;
        // randomBelow masks it.
        return (int) (randomSeed = (randomSeed * 279470273L % 4294967291L));
    }

    // return a random integer in [0, bound)
    static int randomBelow(int bound)
    {
        if (bound == 0)
        {
            return 0;
        }

        // Masking to 27 bits keeps the value non-negative before %. A bound of 0 gives 0.
        return (nextRandom() & 134217727) % bound;
    }

    // return a random integer in [min, max]
    static int randomInRange(int min, int max)
    {
        return randomBelow(max - min + 1) + min;
    }

    // return a random integer in [-amplitude, amplitude]
    static int randomSymmetric(int amplitude)
    {
        return randomInRange(-amplitude, amplitude);
    }

    // return the next value from a shuffled sequence to avoid repetition
    // lazily builds and caches up to 4 independent shuffled pools
    static int nextShuffled(int poolIndex, int lo, int hi)
    {
        int value;

        // poolIndex must be 0 to 3.
        if (shuffledPools == null || poolCursors == null)
        {
            shuffledPools = new int[4][];

            poolCursors = new int[4];
        }

        // lo and hi are read only when a pool is rebuilt, so a new range takes effect after the
        // current pool is used up.
        if (poolCursors[poolIndex] == 0 || shuffledPools[poolIndex] == null || poolCursors[poolIndex] >= shuffledPools[poolIndex].length)
        {
            shuffledPools[poolIndex] = new int[hi - lo + 1];

            poolCursors[poolIndex] = 0;

            for (int i = 0; i < shuffledPools[poolIndex].length; i++)
            {
                shuffledPools[poolIndex][i] = lo + i;
            }

            // The Fisher-Yates shuffle returns each value of lo..hi once before any repeats.
            for (int i = shuffledPools[poolIndex].length; i > 1; i--)
            {
                int j = randomInRange(0, i - 1);

                value = shuffledPools[poolIndex][j];

                shuffledPools[poolIndex][j] = shuffledPools[poolIndex][i - 1];

                shuffledPools[poolIndex][i - 1] = value;
            }
        }

        value = shuffledPools[poolIndex][poolCursors[poolIndex]];

        poolCursors[poolIndex]++;

        if (poolCursors[poolIndex] >= shuffledPools[poolIndex].length)
        {
            poolCursors[poolIndex] = 0;

            shuffledPools[poolIndex] = null;
        }

        return value;
    }

    // draws from shuffled pool 0 until the value lies in [386, 386 + range)
    static int pickMessageId(int pool, int low, int high, int range)
    {
        int value;

        if (range < 1)
        {
            range = 1;
        }

        // Pool 0 holds 386..421 (36 values) and always contains 386, so this loop ends within one
        // pass. A range of 5 yields 386..390, and a range above 36 accepts every value. pool, low
        // and high are not read.
        while ((value = nextShuffled(0, 386, 421)) >= range + 386)
        {
            ;
        }

        return value;
    }

    // compute a sine wave value at x for the given period and amplitude
    static int sineWave(int x, int period, int amplitude)
    {
        int sign = 1;

        // A full turn is 4096, so x from 0 to period covers one period. Example: x = period/4
        // gives angle = 1024 and returns amplitude.
        int angle = (x << 12) / period;

        if (angle > 2048)
        {
            angle -= 2048;

            sign = -1;
        }

        if (angle > 1024)
        {
            angle = 2048 - angle;
        }

        return sign * ((sine(angle) * amplitude) >> 10);
    }

    // Interpolates from 'from' to 'to' over time/duration with mode-dependent easing curve
    // bit 0x10 of mode reverses the progress, the low 4 bits select the curve
    static int interpolateEased(int from, int to, int time, int duration, int mode)
    {
        if (time < 0)
        {
            time = 0;
        }

        if (time > duration)
        {
            time = duration;
        }

        int delta = to - from;

        // duration must not be zero, because this division runs before the early returns.
        // progress is in 1/1024.
        int progress = (time << 10) / duration;

        if ((mode & 16) > 0)
        {
            progress = 1024 - progress;
        }

        if (time <= 0)
        {
            return (mode & 16) > 0 ? to : from;
        }
        else if (time >= duration)
        {
            return (mode & 16) > 0 ? from : to;
        }
        else
        {
            // Curve 2 starts slow, 3 ends slow and 4 is slow at both ends. Curve 5 swings about
            // the line by up to a fifth over about three and a half cycles, shrinking toward the
            // end, and 6 bounces only above it. Other values are linear. Example, 0 to 100 at time
            // 1 of 4: 25 linear, 38 with curve 3.
            switch (mode & 15)
            {
                case 2:
                    progress = 1024 - sineTableLookup(1024 - progress);

                    return from + ((delta * progress) >> 10);

                case 3:
                    progress = sineTableLookup(progress);

                    return from + ((delta * progress) >> 10);

                case 4:
                    progress = (progress < 512) ? (512 - (sineTableLookup((512 - progress) << 1) >> 1))
                            : (512 + (sineTableLookup((progress - 512) << 1) >> 1));

                    return from + ((delta * progress) >> 10);

                case 5:
                    progress += (sine((progress * 14)) / 5 * (1024 - progress)) >> 10;

                    return from + ((delta * progress) >> 10);

                case 6:
                    progress += Math.abs((sine((progress * 14)) / 5 * (1024 - progress)) >> 10);

                    return from + ((delta * progress) >> 10);
            }
        }

        return from + ((delta * progress) >> 10);
    }

    // fill a full-width area with a vertical color gradient between two RGB colors, in 3-pixel stripes
    // y = top; height = height of the gradient; startColor = top color; endColor = bottom color
    static void fillGradient(Graphics graphics, int y, int height, int startColor, int endColor)
    {
        int shade = 255;

        if (startColor == endColor)
        {
            graphics.setColor(startColor);

            graphics.fillRect(0, y, visibleWidth, height);

            return;
        }

        int r0 = (startColor >> 16) & 255;

        int g0 = (startColor >> 8) & 255;

        int b0 = startColor & 255;

        int r1 = (endColor >> 16) & 255;

        int g1 = (endColor >> 8) & 255;

        int b1 = endColor & 255;

        // The clip trims the last stripe to height. Afterwards it is reset to the full screen, not
        // to the caller's clip.
        graphics.setClip(0, y, visibleWidth, height);

        int i = 0;

        while (i < height)
        {
            if (i + y >= 0)
            {
                // shade of 255 scales each channel by 255/256, so 255 becomes 254. The colour is
                // sampled linearly at each stripe's top.
                graphics.setColor((shade * interpolateEased(r0, r1, i, height, 1)) >> 8, (shade * interpolateEased(g0, g1, i, height, 1)) >> 8,
                        (shade * interpolateEased(b0, b1, i, height, 1)) >> 8);

                graphics.fillRect(0, i + y, visibleWidth, 3);
            }

            if (i + y + 3 > visibleHeight)
            {
                break;
            }

            i += 3;
        }

        graphics.setClip(0, 0, visibleWidth, visibleHeight);
    }

    // Sine function. 4096 is a full circle; returns y so that sin(angle) = y / 1024
    static int sine(int angle)
    {
        int value;

        // Any angle is first folded into [0, 4096), so sine(1024) is 1024 and sine(3072) is -1024.
        while (angle < 0)
        {
            angle += 4096;
        }

        while (angle >= 4096)
        {
            angle -= 4096;
        }

        if (angle < 1024)
        {
            value = sineTableLookup(angle);
        }
        else if (angle < 2048)
        {
            value = sineTableLookup(2048 - angle);
        }
        else if (angle < 3072)
        {
            value = -sineTableLookup(angle - 2048);
        }
        else
        {
            value = -sineTableLookup(4096 - angle);
        }

        return value;
    }

    // linear interpolation in the quarter-wave sine table; angle ∈ [0, 1024]
    private static int sineTableLookup(int angle)
    {
        // The table has 32 steps of 32 units. Angle 1024 gives index 32 and frac 0, so nothing
        // past the end is read. Example, angle 48: 50 + (50 * 16 >> 5) = 75.
        int index = angle >> 5;
        int frac = angle & 31;

        int value = sineTable[index];

        if (frac > 0)
        {
            value += ((sineTable[index + 1] - value) * frac) >> 5;
        }

        return value;
    }
}
