/*
 * Loads sprite frames from a packed archive read through GameServices, decodes their
 * palette-indexed pixels (which may be run-length coded and packed as nibbles), and draws them to
 * a Graphics with anchoring, per-frame offsets, flips and colour mixing. init must run first: it
 * reads palette sizes and offsets and allocates the per-entry tables that every sheet shares.
 * createSheet reads one entry's header and then takes one of two paths. It either turns all frames
 * into ARGB int arrays at once, or, for lazy sheets, keeps packed bytes and decodes each frame on
 * draw into a small keyed cache of int arrays or Images. finish then marks pixels, adds mirrored
 * variants or converts eager frames to Images, while palettes built from RGB555 data live in 32
 * static slots reused by recency across all sheets.
 */
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

public final class SpriteSheet {
    /**
     * Sixteen transform values handed to Graphics.drawRegion, looked up by the anchor's four bits
     * 0x200 to 0x1000 shifted down by 9, so each flip and swap combination selects one entry.
     */
    private static int[] transformMap;
    /**
     * Packed pixel bytes per archive entry: frames re-encoded by createSheet through appendPixels,
     * or raw bytes kept for lazily decoded sheets. Read at framePositions offsets; a lazy draw
     * that misses its cache skips the frame when its entry is null here.
     */
    private static byte[][] entryData;
    /**
     * Scratch int buffer shared by every sheet for draws that have no cache slot; getPixelBuffer
     * grows it and never shrinks it, so its contents last only until the next such draw.
     */
    private static int[] pixelBuffer;
    /**
     * Capacity of pixelBuffer, -1 until it is first allocated.
     */
    private static int pixelBufferSize;
    private static int reserved;
    /**
     * Per palette, the number of stored colours after init decrements the file byte; loadPalette
     * builds an array one longer, whose index 0 is transparent and has no stored colour.
     */
    private static byte[] paletteSizes;
    /**
     * Per entry, the byte table that turns a decoded pixel value into a palette index, read for
     * formats below 8. A table left by an earlier sheet of the same entry is refilled in place.
     */
    private static byte[][] indexMaps;
    /**
     * True when the latest createSheet of the entry allocated its index table, which lets an
     * eagerly decoded sheet drop the table once its pixels are mapped.
     */
    private static boolean[] ownsIndexMap;
    /**
     * Archive byte offset of each palette's colour data as computed by init; palettes lie back to
     * back at two bytes per stored colour.
     */
    private static short[] paletteOffsets;
    private static int threshold;
    /**
     * Widths and heights as pairs of 12-bit values: one pair when flags[0] marks a single-size
     * sheet, otherwise one pair per frame, followed by a bounds pair when flags[12] is set.
     */
    private short[] sizes = null;
    /**
     * Per entry draw offsets, one per frame or one shared, stored as two signed bytes each or,
     * with wide offsets, three bytes holding two 12-bit two's-complement values.
     */
    private static byte[][] frameOffsets;
    /**
     * Per entry byte offset of each frame's pixel data, relative to entryData or, for archive
     * reads, to the entry start plus its header length.
     */
    private static int[][] framePositions;
    /**
     * Bytes from an entry's start to its first pixel byte, added when frames are read straight out
     * of GameServices.archiveData.
     */
    private static short[] headerLengths;
    /**
     * Thirty-two palette slots of built ARGB colours shared by all sheets; paletteKeys holds the
     * key each slot was built for.
     */
    private static int[][] paletteCache;
    /**
     * Eagerly decoded ARGB pixels per frame; finish grows the array by a block of frameCount slots
     * for each mirrored variant, at the bases kept in state[8] to state[10].
     */
    private int[][] frames = null;
    /**
     * Per-slot decode cache of a lazy sheet: each int array holds one frame's pixels, then at
     * keyOffset an age stamp followed by the ten key values the pixels were built for.
     */
    private int[][] frameCache = null;
    static int screenWidth;
    static int screenHeight;
    /**
     * Per palette slot: [0] recency stamp, [1] to [3] red, green and blue factors, [4] the
     * colour-matrix bit as sign plus the alpha factor divided by 8, [5] the palette number.
     */
    private static int[][] paletteKeys;
    /**
     * Frame images made by finish, or, when flags[1] is set, cached images indexed by cache slot.
     */
    private Image[] images = null;
    private int entry;
    /**
     * Red, green, blue and alpha factors for this sheet, where 256 leaves a channel unchanged in
     * plain mode; null means no mix.
     */
    private int[] colorMix = null;
    /**
     * state: [0] frame count, [1] options, [2] compression, [3] quality, [4] cache slots (negative
     * for an image cache), [5] extra cache key value, [6] tinted palette slot hint, [7] cache
     * clock, [8] to [10] bases of mirrored variant blocks, [11] untinted palette slot hint.
     */
    private short[] state = new short[12];
    /**
     * flags: [0] single size, [1] image cache, [2] lazy decode, [4] frames become Images, [5]
     * finished, [6] wide offsets, [7] mask runs, [8] indexed nibble pixels, [9] data repacked into
     * entryData, [10] per-frame offsets, [11] one shared offset, [12] bounds pair, [13] with [9]
     * false, makes draw read archive data.
     */
    private boolean[] flags = new boolean[14];
    private short[][] effects = null;
    /**
     * One key buffer reused by every lazy draw: [0] alpha factor / 4, [1] frame position, [2]
     * transform bits, [3] state[5], [4] to [9] colour factors; entries 4 to 9 are written only
     * when the sheet has a colour mix.
     */
    private static short[] cacheKey;
    /**
     * Colour mix queued for the next createSheet, which moves it onto that sheet and clears it.
     */
    private static int[] pendingColorMix;
    /**
     * Number of mixColor calls made so far.
     */
    private static long colorOps;
    private static int clipX;
    private static int clipY;
    /**
     * draw culls against clipWidth and clipHeight; resetView copies them from screenWidth and
     * screenHeight.
     */
    private static int clipWidth;
    private static int clipHeight;
    /**
     * Set by each lazy draw; false only when a cache slot already held the frame with the same
     * key.
     */
    private static boolean cacheMiss;
    /**
     * Slot found or filled by the latest loadPalette search, or -1 when the caller's hinted slot
     * matched; callers store a non-negative value as their next hint.
     */
    private static int lastPaletteSlot;
    /**
     * Recency clock for palette slots; counts up to 127, then nextCacheStamp restarts it at 32.
     */
    private static byte paletteStamp;

    /**
     * Must run before any sheet is created. Reads the archive header, then one palette size byte
     * per palette, which follow the 6-byte header and the table of 4 bytes per entry, and
     * allocates the per-entry tables and 32 palette slots.
     */
    static void init(String path) {
        GameServices.loadHeader(path);
        GameServices.seekArchive(6 + 4 * GameServices.entryCount);
        paletteSizes = new byte[GameServices.paletteCount];
        paletteOffsets = new short[GameServices.paletteCount];
        GameServices.readBytes(paletteSizes);
        // Palette data starts right after the size bytes. Example: 2 entries and 3 palettes put
        // palette 0 at 6 + 8 + 3 = 17; a file byte of 16 becomes 15 stored colours, 30 bytes, so
        // palette 1 starts at 47.
        int offset = 6 + (GameServices.entryCount << 2) + GameServices.paletteCount;
        for (int i = 0; i < GameServices.paletteCount; ++i) {
            // After the decrement the byte counts colours actually stored, since index 0 has no
            // stored colour.
            paletteSizes[i]--;
            paletteOffsets[i] = (short) offset;
            offset += GameServices.toUnsigned(paletteSizes[i]) << 1;
        }
        indexMaps = new byte[GameServices.entryCount][];
        ownsIndexMap = new boolean[GameServices.entryCount];
        entryData = new byte[GameServices.entryCount][];
        frameOffsets = new byte[GameServices.entryCount][];
        framePositions = new int[GameServices.entryCount][];
        headerLengths = new short[GameServices.entryCount];
        GameServices.closeStreamUnlessKept();
        // Palette slots start empty; each key array is created when its slot is first filled.
        paletteCache = new int[32][];
        paletteKeys = new int[32][];
    }

    /**
     * Drops an entry's packed bytes for reclaiming; ignored in compact mode and for out-of-range
     * entries. Lazy sheets that read from entryData then skip that entry's frames on a cache miss.
     */
    static void releaseEntry(int entry) {
        if (!BoxALMidlet.compactMode && SpriteSheet.entryData != null && entry >= 0 && entry < SpriteSheet.entryData.length) {
            SpriteSheet.entryData[entry] = null;
            GameServices.collectGarbage();
        }
    }

    /**
     * With options 0 and quality -1 the sheet is decoded eagerly.
     */
    static SpriteSheet createSheet(int entry) {
        return createSheet(entry, 0, -1, -1);
    }

    /**
     * Quality stays -1, so only option bits 0x4 and 0x40 change how the sheet is kept.
     */
    static SpriteSheet createSheet(int entry, int options) {
        return createSheet(entry, options, -1, -1);
    }

    /**
     * Builds a sheet for one entry. options: 0x4 lazy decode, 0x40 Images, 0x10 colour matrix,
     * 0x100 checkerboard, 0x200 and 0x400 flips, 0x2000 and 0x4000 mirrored variants. quality -1
     * means no hint; cacheSize -1 means a quarter of the frame count. Any exception returns the
     * sheet as far as it was built.
     */
    private static SpriteSheet createSheet(int entry, int options, int quality, int cacheSize) {
        GameServices.collectGarbage();
        final SpriteSheet spriteSheet = new SpriteSheet();
        // A colour mix queued with setPendingColorMix is consumed by this one sheet only.
        spriteSheet.colorMix = pendingColorMix;
        pendingColorMix = null;
        try {
            spriteSheet.flags[13] = false;
            spriteSheet.state[3] = (short) quality;
            spriteSheet.state[1] = (short) options;
            // Option 0x4 requests lazy decoding, which compact mode refuses.
            if ((options & 0x4) > 0 && !BoxALMidlet.compactMode) {
                spriteSheet.flags[2] = true;
            }
            // Entry type -2 marks a missing entry; the sheet then keeps only its options and has
            // no frames or sizes.
            final boolean missing = GameServices.entryType(entry) == -2;
            spriteSheet.entry = entry;
            boolean toImages = BoxALMidlet.forceImages || (options & 0x40) > 0;
            boolean fullCache = false;
            boolean smallCache = false;
            // Quality hint examples: 120 converts frames to Images unless keepRgb is set; 60
            // decodes lazily with a full cache; 30 lazily with a small cache; 10 lazily with no
            // cache. Compact mode ignores the lazy choices.
            if (quality >= 0) {
                if (!BoxALMidlet.keepRgb && quality >= 112) {
                    toImages = true;
                }
                if (!BoxALMidlet.compactMode && quality < 80) {
                    spriteSheet.flags[2] = true;
                    if (quality >= 48) {
                        fullCache = true;
                    } else if (quality >= 24) {
                        smallCache = true;
                    }
                }
            }
            if (toImages) {
                spriteSheet.flags[4] = true;
            }
            if (!missing) {
                final int start = GameServices.entryOffsets[spriteSheet.entry];
                GameServices.seekArchive(GameServices.entryOffsets[spriteSheet.entry]);
                // Header word: low nibble format, 0x10 shared offset, 0x20 per-frame offsets, 0x40
                // wide offsets, 0x80 mask runs, 0x300 compression, 0x400 several sizes, 0x800
                // bounds pair.
                final int header = GameServices.readShort();
                final int format = header & 0xF;
                final boolean multiSize = (header & 0x400) > 0;
                final boolean hasMask = (header & 0x80) > 0;
                final boolean perFrameOffsets = (header & 0x20) > 0;
                final boolean sharedOffset = (header & 0x10) > 0;
                final boolean wideOffsets = (header & 0x40) > 0;
                final int compression = (header & 0x300) >> 8;
                final boolean hasBounds = (header & 0x800) > 0;
                spriteSheet.state[2] = (short) compression;
                spriteSheet.flags[0] = !multiSize;
                spriteSheet.flags[7] = hasMask;
                spriteSheet.flags[10] = perFrameOffsets;
                spriteSheet.flags[11] = sharedOffset;
                spriteSheet.flags[6] = wideOffsets;
                spriteSheet.flags[12] = hasBounds;
                int indexed = 0;
                // Formats 0 to 7 store 4-bit pixels that pass through the entry's index table
                // before the palette; the table's mapSize bytes follow the header.
                if (format < 8) {
                    spriteSheet.flags[8] = true;
                    indexed = 1;
                    final int mapSize = GameServices.readUnsignedByte();
                    // A table left from an earlier sheet of this entry is refilled and marked as
                    // not owned, so this sheet does not release it below.
                    if (indexMaps[spriteSheet.entry] == null) {
                        indexMaps[spriteSheet.entry] = new byte[mapSize];
                        ownsIndexMap[spriteSheet.entry] = true;
                    } else {
                        ownsIndexMap[spriteSheet.entry] = false;
                    }
                    GameServices.readBytes(indexMaps[spriteSheet.entry]);
                }
                final int frameCount = GameServices.readShort();
                spriteSheet.state[0] = (short) frameCount;
                int offsetCount = 0;
                // One offset per frame, or one offset for all frames.
                if (perFrameOffsets) {
                    offsetCount = frameCount;
                }
                if (sharedOffset) {
                    offsetCount = 1;
                }
                if (offsetCount > 0) {
                    int length;
                    // Wide offsets take three bytes each, narrow ones two.
                    if (wideOffsets) {
                        length = offsetCount * 3;
                    } else {
                        length = offsetCount << 1;
                    }
                    frameOffsets[spriteSheet.entry] = new byte[length];
                    GameServices.readBytes(frameOffsets[spriteSheet.entry]);
                }
                // base stays 0 unless pixels are read straight from archive data.
                int base = 0;
                framePositions[spriteSheet.entry] = new int[frameCount];
                byte[] data;
                // Single-size sheets share one width and height. The whole frame stream is decoded
                // to bytes in one pass, then each frame is re-encoded on its own into entryData so
                // that framePositions can address it.
                if (!multiSize) {
                    spriteSheet.flags[0] = true;
                    spriteSheet.sizes = new short[2];
                    final short[] dims = new short[3];
                    GameServices.fillShorts(dims);
                    // The third value supplies bits 8 to 11 of the width in its low nibble and of
                    // the height in its high nibble. Example: 0x40, 0x20, 0x21 give 320 by 544.
                    spriteSheet.sizes[0] = (short) (dims[0] + ((dims[2] & 0xF) << 8));
                    spriteSheet.sizes[1] = (short) (dims[1] + ((dims[2] & 0xF0) << 4));
                    entryData[spriteSheet.entry] = null;
                    byte[] source = GameServices.archiveData;
                    int sourcePos = GameServices.archivePos;
                    // Without PCMMEMLOAD the entry's remaining bytes, up to the next entry, are
                    // read into a private array; with it the archive array is read in place from
                    // archivePos.
                    if (!BoxALMidlet.PCMMEMLOAD) {
                        source = new byte[spriteSheet.nextOffset() - GameServices.archivePos];
                        GameServices.readBytes(source);
                        sourcePos = 0;
                    }
                    final int frameSize = spriteSheet.sizes[0] * spriteSheet.sizes[1];
                    final int total = frameSize * frameCount;
                    // One spare byte because encodePixels may read one byte past the pixels.
                    final byte[] raw = new byte[total + 1];
                    // The return value is where the mask runs begin; every frame's runs follow the
                    // pixel data in frame order.
                    int maskPos = decodePixels(source, total, raw, sourcePos, 0, null, indexed, spriteSheet.state[2]);
                    final byte[] packed = new byte[(frameSize >> 1) * 3 + 8];
                    int packedOffset = 0;
                    // Each frame is re-encoded and appended to entryData, followed by its mask
                    // runs when the sheet has a mask.
                    for (int frame = 0; frame < frameCount; ++frame) {
                        final int packedLength = encodePixels(raw, packed, frameSize * frame, 0, frameSize, indexed);
                        framePositions[spriteSheet.entry][frame] = packedOffset;
                        packedOffset += packedLength;
                        appendPixels(spriteSheet.entry, packed, 0, packedLength);
                        if (spriteSheet.flags[7]) {
                            int maskLength = 0;
                            // A frame's mask runs end at a byte of 255 (-1 signed), which is
                            // copied with them; the first byte is taken without checking.
                            do {
                                ++maskLength;
                            } while (source[maskLength + maskPos] != -1);
                            ++maskLength;
                            appendPixels(spriteSheet.entry, source, maskPos, maskLength);
                            maskPos += maskLength;
                        }
                    }
                    // From here on the sheet reads run-length data from entryData, so compression
                    // becomes 1 and flags[9] makes draw use entryData even with PCMMEMLOAD.
                    data = entryData[spriteSheet.entry];
                    spriteSheet.state[2] = 1;
                    spriteSheet.flags[9] = true;
                } else {
                    int boundsWidth = 0;
                    int boundsHeight = 0;
                    // Bounds are three bytes, two low bytes and one byte of high nibbles, combined
                    // like frame sizes.
                    if (hasBounds) {
                        final int lowWidth = GameServices.readUnsignedByte();
                        final int lowHeight = GameServices.readUnsignedByte();
                        final int highBits = GameServices.readUnsignedByte();
                        boundsWidth = lowWidth + ((highBits & 0xF) << 8);
                        boundsHeight = lowHeight + ((highBits & 0xF0) << 4);
                        spriteSheet.sizes = new short[(frameCount << 1) + 2];
                    } else {
                        spriteSheet.sizes = new short[frameCount << 1];
                    }
                    spriteSheet.flags[0] = false;
                    final short[] record = new short[6];
                    int sizeIndex = 0;
                    int position = 0;
                    // Each frame record: width and height sharing a byte of high nibbles, then a
                    // 24-bit little-endian delta to this frame's data. Positions are running sums:
                    // deltas 0, 120, 80 give 0, 120, 200.
                    for (int frame = 0; frame < frameCount; ++frame) {
                        GameServices.fillShorts(record);
                        spriteSheet.sizes[sizeIndex++] = (short) (record[0] + ((record[2] & 0xF) << 8));
                        spriteSheet.sizes[sizeIndex++] = (short) (record[1] + ((record[2] & 0xF0) << 4));
                        position += record[3] + (record[4] << 8) + (record[5] << 16);
                        framePositions[spriteSheet.entry][frame] = position;
                    }
                    if (hasBounds) {
                        spriteSheet.sizes[sizeIndex++] = (short) boundsWidth;
                        spriteSheet.sizes[sizeIndex] = (short) boundsHeight;
                    }
                    // Length of the header just read, so archive reads find a frame at start +
                    // headerLength + framePosition.
                    headerLengths[spriteSheet.entry] = (short) (GameServices.archivePos - start);
                    // With the archive held in memory, pixels are read straight from archiveData
                    // at base.
                    if (BoxALMidlet.PCMMEMLOAD && !spriteSheet.flags[9]) {
                        base = headerLengths[spriteSheet.entry] + start;
                        data = GameServices.archiveData;
                    } else {
                        // Lazy sheets re-read the entry bytes and keep them in entryData; eager
                        // sheets read them into a local array used only for this decode.
                        if (spriteSheet.flags[2]) {
                            entryData[spriteSheet.entry] = null;
                        }
                        if (entryData[spriteSheet.entry] == null || !spriteSheet.flags[2]) {
                            data = new byte[spriteSheet.nextOffset() - GameServices.archivePos];
                            GameServices.readBytes(data);
                            if (spriteSheet.flags[2]) {
                                entryData[spriteSheet.entry] = data;
                                // Uncompressed frames are re-encoded one by one, replacing
                                // entryData with packed frames and their mask runs and rewriting
                                // framePositions.
                                if (spriteSheet.state[2] == 0) {
                                    // re-pack the raw frames with run-length encoding
                                    entryData[spriteSheet.entry] = null;
                                    int packedOffset = 0;
                                    for (int frame = 0; frame < frameCount; ++frame) {
                                        final int frameSize = spriteSheet.sizes[frame << 1] * spriteSheet.sizes[1 + (frame << 1)];
                                        // Zero-size frames are skipped and keep their previous
                                        // position.
                                        if (frameSize != 0) {
                                            final byte[] raw = new byte[frameSize + 1];
                                            final int maskPos = decodePixels(data, frameSize, raw, framePositions[spriteSheet.entry][frame], 0, null, indexed, spriteSheet.state[2]);
                                            final byte[] packed = new byte[(frameSize >> 1) * 3 + 8];
                                            final int packedLength = encodePixels(raw, packed, 0, 0, frameSize, indexed);
                                            framePositions[spriteSheet.entry][frame] = packedOffset;
                                            packedOffset += packedLength;
                                            appendPixels(spriteSheet.entry, packed, 0, packedLength);
                                            if (spriteSheet.flags[7]) {
                                                int maskLength = 0;
                                                do {
                                                    ++maskLength;
                                                } while (data[maskLength + maskPos] != -1);
                                                ++maskLength;
                                                appendPixels(spriteSheet.entry, data, maskPos, maskLength);
                                            }
                                        }
                                    }
                                    data = entryData[spriteSheet.entry];
                                    spriteSheet.state[2] = 1;
                                }
                            }
                        } else {
                            data = entryData[spriteSheet.entry];
                        }
                    }
                }
                GameServices.closeStreamUnlessKept();
                // Eager decoding: each frame becomes an ARGB int array now, using a palette tinted
                // by the queued colour mix when there is one.
                if (!spriteSheet.flags[2]) {
                    spriteSheet.frames = new int[frameCount][];
                    final int[] palette = spriteSheet.buildPalette(spriteSheet.colorMix != null);
                    // Keep the palette slot so the next lookup checks it first.
                    if (lastPaletteSlot >= 0) {
                        spriteSheet.state[6] = (short) lastPaletteSlot;
                    }
                    for (int frame = 0; frame < frameCount; ++frame) {
                        final int width = spriteSheet.frameWidth(frame);
                        final int height = spriteSheet.frameHeight(frame);
                        final int pixelCount = width * height;
                        final int dataPos = base + framePositions[spriteSheet.entry][frame];
                        int maskPos = dataPos;
                        if (pixelCount > 0) {
                            spriteSheet.frames[frame] = new int[pixelCount];
                            maskPos = decodePixels(data, pixelCount, null, dataPos, 0, spriteSheet.frames[frame], indexed, spriteSheet.state[2]);
                        }
                        // Decoded values are table indexes; each is mapped through the entry's
                        // index table to a palette index.
                        if (spriteSheet.flags[8]) {
                            final int[] pixels = spriteSheet.frames[frame];
                            final byte[] map = indexMaps[spriteSheet.entry];
                            for (int i = width * height - 1; i >= 0; --i) {
                                pixels[i] = (map[pixels[i]] & 0xFF);
                            }
                        }
                        int pixel = 0;
                        boolean masked = true;
                        int runLeft = 0;
                        // Mask runs alternate, the first counting unmasked pixels, the next masked
                        // ones; a zero run just flips the state again. Example: runs 3, 2 leave
                        // pixels 0 to 2 as they are and clear bit 24 of pixels 3 and 4.
                        if (spriteSheet.flags[7]) {
                            for (int row = 0; row < height; ++row) {
                                for (int col = 0; col < width; ++col) {
                                    final int index = spriteSheet.frames[frame][pixel];
                                    spriteSheet.frames[frame][pixel] = palette[index];
                                    if (spriteSheet.flags[7] && runLeft != 255) {
                                        do {
                                            if (runLeft < 1) {
                                                masked = !masked;
                                                runLeft = GameServices.toUnsigned(data[maskPos]);
                                                ++maskPos;
                                            }
                                        } while (runLeft < 1);
                                        --runLeft;
                                        // Clearing bit 24 keeps masked pixels out of
                                        // applyColorMix, which changes only pixels with that bit
                                        // set.
                                        if (masked) {
                                            spriteSheet.frames[frame][pixel] &= 0xFEFFFFFF;
                                        }
                                    }
                                    ++pixel;
                                }
                            }
                        } else {
                            // Without a mask each pixel is a plain palette lookup; untinted
                            // palette colours other than index 0 have alpha 255, so bit 24 is set.
                            final int[] pixels = spriteSheet.frames[frame];
                            for (int i = width * height - 1; i >= 0; --i) {
                                pixels[i] = palette[pixels[i]];
                            }
                        }
                    }
                }
                // Eager sheets bake the option flips and checkerboard into their pixels now.
                if (!spriteSheet.flags[2]) {
                    final int last = spriteSheet.state[0] - 1;
                    for (int frame = 0; frame <= last; ++frame) {
                        spriteSheet.applyTransform(options, frame, spriteSheet.frames[frame]);
                    }
                } else {
                    // transform applied lazily when the frame is drawn
                    final short[] effect = new short[3];
                    // Effect record: type 1 is a transform, 16384 targets every frame, and the
                    // third value holds the option bits replayed after each decode.
                    effect[0] = 1;
                    effect[1] = 16384;
                    effect[2] = (short) options;
                    int count = 0;
                    if (spriteSheet.effects == null) {
                        spriteSheet.effects = new short[1][];
                    } else {
                        count = spriteSheet.effects.length;
                        final short[][] grown = new short[count + 1][];
                        System.arraycopy(spriteSheet.effects, 0, grown, 0, count);
                        spriteSheet.effects = grown;
                        GameServices.collectGarbage();
                    }
                    spriteSheet.effects[count] = effect;
                }
                // Default cache size is a quarter of the frame count: 10 frames give 2 slots, and
                // the small cache a quarter of that, at least 1.
                if (cacheSize == -1) {
                    cacheSize = spriteSheet.state[0] >> 2;
                }
                if (fullCache) {
                    spriteSheet.setCacheSlots(cacheSize);
                }
                if (smallCache) {
                    int reduced = cacheSize >> 2;
                    if (reduced < 1) {
                        reduced = 1;
                    }
                    spriteSheet.setCacheSlots(reduced);
                }
                GameServices.collectGarbage();
                // Eager sheets have already mapped their indexes, so a table this call allocated
                // is released; lazy sheets keep it for every decode.
                if (!spriteSheet.flags[2] && ownsIndexMap[spriteSheet.entry]) {
                    indexMaps[spriteSheet.entry] = null;
                }
            }
        } catch (Exception ex) {}
        return spriteSheet;
    }

    /**
     * Sizes the decode cache of a lazy sheet; eager sheets ignore it. With cacheImages each slot
     * keeps an Image plus a key array, and state[4] stores the count negated. Otherwise each slot
     * holds pixels of the largest frame; count 0 removes the cache.
     */
    final void setCacheSlots(int count) {
        if (this.flags[2]) {
            if (BoxALMidlet.cacheImages) {
                this.state[4] = (short) (0 - count);
                this.images = new Image[count];
                this.allocateCache(count, 0);
                this.flags[1] = true;
                return;
            }
            // Example: frames of 16x16 and 32x8 both need 256 pixels, so each slot is 256 + 11
            // ints and the key starts at index 256.
            int largest = 0;
            final short frameCount = this.state[0];
            for (int i = 0; i < frameCount; ++i) {
                final int width = this.frameWidth(i);
                final int height = this.frameHeight(i);
                if (largest < width * height) {
                    largest = width * height;
                }
            }
            if (count == 0) {
                this.frameCache = null;
                this.state[4] = 0;
                this.images = null;
                GameServices.collectGarbage();
                return;
            }
            this.state[4] = (short) count;
            this.allocateCache(count, largest);
        }
    }

    /**
     * Each slot is size pixels, one stamp and ten key values; key[0] set to -1 marks it empty, a
     * value no real key takes because cacheKey[0] is never negative.
     */
    private void allocateCache(int count, int size) {
        this.frameCache = new int[count][];
        for (int i = 0; i < count; ++i) {
            this.frameCache[i] = new int[size + 10 + 1];
            this.frameCache[i][size + 1] = -1;
        }
    }

    /**
     * Makes this sheet use another sheet's cache arrays, so both fill and evict the same slots;
     * keys hold frame position, transform, state[5] and colour factors.
     */
    final void shareCacheWith(SpriteSheet spriteSheet) {
        this.state[4] = spriteSheet.state[4];
        this.frameCache = spriteSheet.frameCache;
        this.images = spriteSheet.images;
    }

    /**
     * Completes an eager sheet: gives every non-zero pixel bit 24, builds the mirrored variants
     * the options ask for, then turns frames into Images when flags[4] is set. applyColorMix after
     * this also changes masked pixels. Lazy sheets only get flags[5].
     */
    final void finish() {
        this.flags[5] = true;
        if (this.flags[2]) {
            return;
        }
        if (this.flags[4]) {
            if (this.effects != null) {
                for (int i = 0; i < this.effects.length; ++i) {
                    if (this.effects[i] != null && this.effects[i][0] == 5) {
                        this.effects[i] = null;
                    }
                }
            }
        } else if (!this.flags[2]) {
            final short frameCount = this.state[0];
            // Every non-zero pixel gets bit 24 here, including pixels the mask cleared.
            for (int i = 0; i < frameCount; ++i) {
                try {
                    for (int p = 0; p < this.frames[i].length; ++p) {
                        if (this.frames[i][p] != 0) {
                            this.frames[i][p] |= 0x1000000;
                        }
                    }
                } catch (Exception ex) {}
            }
            final short options = this.state[1];
            if (!this.flags[4]) {
                short total = frameCount;
                // Each requested mirror gets a block of frameCount slots after the originals.
                // 0x6000 tests true when either bit is set, so option 0x2000 alone reserves the
                // horizontal and the two-way blocks: 4 frames give bases 4 and 8 and 12 slots.
                if ((options & 0x2000) > 0 || this.state[8] == -1) {
                    this.state[8] = total;
                    total += frameCount;
                }
                if ((options & 0x4000) > 0 || this.state[9] == -1) {
                    this.state[9] = total;
                    total += frameCount;
                }
                if ((options & 0x6000) > 0 || this.state[10] == -1) {
                    this.state[10] = total;
                    total += frameCount;
                }
                final int[][] grown = new int[total][];
                for (int i = 0; i < frameCount; ++i) {
                    grown[i] = this.frames[i];
                }
                this.frames = grown;
                for (int i = 0; i < frameCount; ++i) {
                    this.buildVariants(i, options);
                }
                // Type 5 effects name a frame and option bits for extra variants; each is built
                // once here and removed.
                if (this.effects != null) {
                    for (int i = 0; i < this.effects.length; ++i) {
                        if (this.effects[i] != null && this.effects[i][0] == 5) {
                            this.buildVariants(this.effects[i][1], this.effects[i][2]);
                            this.effects[i] = null;
                        }
                    }
                }
            }
        }
        // Frames become RGB images with alpha and the int arrays are dropped; a zero-size frame
        // leaves a null image.
        if (this.flags[4]) {
            final short frameCount = this.state[0];
            this.images = new Image[frameCount];
            for (int i = 0; i < frameCount; ++i) {
                Image rgbImage = null;
                final int height = this.frameHeight(i);
                final int width = this.frameWidth(i);
                if (width > 0 && height > 0) {
                    rgbImage = Image.createRGBImage(this.frames[i], width, height, true);
                    this.frames[i] = null;
                    GameServices.collectGarbage();
                }
                this.images[i] = rgbImage;
            }
            this.frames = null;
            GameServices.collectGarbage();
        }
    }

    /**
     * Fills one frame's variant slots from its original pixels at the bases finish stored in
     * state[8] to state[10].
     */
    private void buildVariants(int frame, int options) {
        final int width = this.frameWidth(frame);
        final int height = this.frameHeight(frame);
        if ((options & 0x2000) > 0) {
            this.frames[this.state[8] + frame] = mirrorHorizontal(this.frames[frame], width, height);
        }
        if ((options & 0x4000) > 0) {
            this.frames[this.state[9] + frame] = mirrorVertical(this.frames[frame], width, height);
        }
        if ((options & 0x6000) > 0) {
            final int[] mirrored = mirrorHorizontal(this.frames[frame], width, height);
            this.frames[this.state[10] + frame] = mirrorVertical(mirrored, width, height);
        }
    }

    /**
     * Returns a new array with every row reversed; the source is left as is.
     */
    private static int[] mirrorHorizontal(int[] pixels, int width, int height) {
        final int[] array = new int[width * height];
        int rowStart = 0;
        for (int row = 0; row < height; ++row) {
            int from = rowStart;
            int to = rowStart + width - 1;
            for (int col = 0; col < width; ++col) {
                array[to--] = pixels[from++];
            }
            rowStart += width;
        }
        return array;
    }

    /**
     * Returns a new array with the row order reversed, source row 0 becoming the last row.
     */
    private static int[] mirrorVertical(int[] pixels, int width, int height) {
        final int size = width * height;
        final int[] array = new int[size];
        int fromRow = 0;
        int toRow = size - width;
        for (int row = 0; row < height; ++row) {
            int from = fromRow;
            int to = toRow;
            for (int col = 0; col < width; ++col) {
                array[to++] = pixels[from++];
            }
            toRow -= width;
            fromRow += width;
        }
        return array;
    }

    /**
     * Same as setPendingColorMix.
     */
    static void queueColorMix(int red, int green, int blue, int alpha) {
        setPendingColorMix(red, green, blue, alpha);
    }

    /**
     * Queues factors that the next createSheet gives to its sheet.
     */
    static void setPendingColorMix(int red, int green, int blue, int alpha) {
        SpriteSheet.pendingColorMix = new int[4];
        SpriteSheet.pendingColorMix[0] = red;
        SpriteSheet.pendingColorMix[1] = green;
        SpriteSheet.pendingColorMix[2] = blue;
        SpriteSheet.pendingColorMix[3] = alpha;
    }

    /**
     * Tints an existing sheet and sets option 0x10, so the factors are read as a colour matrix.
     * Lazy sheets only store them; they enter the cache key and the palette on the next decode.
     * Eager sheets mix every pixel that has bit 24 set, in place.
     */
    final void applyColorMix(int red, int green, int blue, int alpha, int mode) {
        this.state[1] |= 0x10;
        if (this.flags[2]) {
            this.colorMix = new int[4];
            this.colorMix[0] = red;
            this.colorMix[1] = green;
            this.colorMix[2] = blue;
            this.colorMix[3] = alpha;
            return;
        }
        final short frameCount = this.state[0];
        for (int i = 0; i < frameCount; ++i) {
            if (this.frames[i] != null) {
                final int length = this.frames[i].length;
                for (int p = 0; p < length; ++p) {
                    if ((this.frames[i][p] & 0x1000000) != 0x0) {
                        this.frames[i][p] = mixColor(this.frames[i][p], this.state[1], red, green, blue, alpha);
                    }
                }
            }
        }
    }

    /**
     * Combines one ARGB colour with four factors. Option 0x80 takes the factors themselves,
     * clamped at 255. Otherwise each channel is scaled by its factor over 256, or with 0x10
     * computed by a colour matrix, and alpha is scaled by the alpha factor in both cases.
     */
    private static int mixColor(int color, int options, int red, int green, int blue, int alpha) {
        ++SpriteSheet.colorOps;
        int outRed;
        int outGreen;
        int outBlue;
        int outAlpha;
        if ((options & 0x80) != 0x0) {
            outRed = red;
            outGreen = green;
            outBlue = blue;
            outAlpha = alpha;
            if (outRed > 255) {
                outRed = 255;
            }
            if (outGreen > 255) {
                outGreen = 255;
            }
            if (outBlue > 255) {
                outBlue = 255;
            }
            if (outAlpha > 255) {
                outAlpha = 255;
            }
        } else {
            final int colorBlue = color & 0xFF;
            final int colorGreen = color >> 8 & 0xFF;
            final int colorRed = color >> 16 & 0xFF;
            final int colorAlpha = color >> 24 & 0xFF;
            if ((options & 0x10) == 0x0) {
                // Example: red 200 with factor 128 gives 25600 >> 8 = 100; products are capped at
                // 65280 so channels stay at most 255.
                int scaledRed = colorRed * red;
                if (scaledRed > 65280) {
                    scaledRed = 65280;
                }
                int scaledGreen = colorGreen * green;
                if (scaledGreen > 65280) {
                    scaledGreen = 65280;
                }
                int scaledBlue = colorBlue * blue;
                if (scaledBlue > 65280) {
                    scaledBlue = 65280;
                }
                outRed = scaledRed >> 8;
                outGreen = scaledGreen >> 8;
                outBlue = scaledBlue >> 8;
            } else {
                // colour matrix: each channel argument packs three weights and an invert bit
                final int sourceRed = colorRed + (red >> 21 & 0xF0);
                final int sourceGreen = colorGreen + (green >> 21 & 0xF0);
                final int sourceBlue = colorBlue + (blue >> 21 & 0xF0);
                // Each argument packs weights for output red in bits 16 to 23, green in 8 to 15
                // and blue in 0 to 7; bits 25 to 28 add an offset in steps of 16 to its own input
                // channel, bit 24 inverts its output. Weight 32 is one, so red 0x200000, green
                // 0x2000, blue 0x20 leave a colour unchanged; sums are capped at 8160 = 255 * 32.
                int sum = sourceRed * (red >> 16 & 0xFF) + sourceGreen * (green >> 16 & 0xFF) + sourceBlue * (blue >> 16 & 0xFF);
                if (sum > 8160) {
                    sum = 8160;
                }
                outRed = sum >> 5;
                if ((red & 0x1000000) > 0) {
                    outRed = 255 - outRed;
                }
                sum = sourceRed * (red >> 8 & 0xFF) + sourceGreen * (green >> 8 & 0xFF) + sourceBlue * (blue >> 8 & 0xFF);
                if (sum > 8160) {
                    sum = 8160;
                }
                outGreen = sum >> 5;
                if ((green & 0x1000000) > 0) {
                    outGreen = 255 - outGreen;
                }
                sum = sourceRed * (red & 0xFF) + sourceGreen * (green & 0xFF) + sourceBlue * (blue & 0xFF);
                if (sum > 8160) {
                    sum = 8160;
                }
                outBlue = sum >> 5;
                if ((blue & 0x1000000) > 0) {
                    outBlue = 255 - outBlue;
                }
            }
            outAlpha = colorAlpha * alpha;
        }
        // The alpha product is capped like the channels: alpha 255 times 256 gives 65280, which
        // shifts to 255.
        if (outAlpha > 65280) {
            outAlpha = 65280;
        }
        int alphaByte = outAlpha >> 8;
        if (alphaByte > 0) {
            // Any visible alpha gets bit 0 set, so the result keeps bit 24 and stays eligible for
            // later mixes.
            alphaByte |= 0x1;
        }
        return (alphaByte << 24) + (outRed << 16) + (outGreen << 8) + outBlue;
    }

    /**
     * Edits pixels in place: 0x100 clears each pixel whose row plus column is odd, a checkerboard;
     * 0x200 mirrors each row; 0x400 mirrors rows top to bottom. The middle column or row of an odd
     * size stays put.
     */
    private void applyTransform(int options, int frame, int[] pixels) {
        final int height = this.frameHeight(frame);
        final int width = this.frameWidth(frame);
        final boolean flipX = (options & 0x200) > 0;
        final boolean flipY = (options & 0x400) > 0;
        if ((options & 0x100) > 0) {
            int p = 0;
            for (int row = 0; row < height; ++row) {
                for (int col = 0; col < width; ++col) {
                    if ((col + row & 0x1) == 0x1) {
                        pixels[p] = 0;
                    }
                    ++p;
                }
            }
        }
        if (flipX) {
            int rowStart = 0;
            final int half = width >> 1;
            for (int row = 0; row < height; ++row) {
                int left = rowStart;
                int right = rowStart + width - 1;
                for (int i = 0; i < half; ++i) {
                    final int swap = pixels[left];
                    pixels[left] = pixels[right];
                    pixels[right] = swap;
                    ++left;
                    --right;
                }
                rowStart += width;
            }
        }
        if (flipY) {
            final int lastRow = width * (height - 1);
            for (int col = 0; col < width; ++col) {
                int offset = 0;
                for (int i = 0; i < height >> 1; ++i) {
                    final int swap = pixels[offset + col];
                    pixels[offset + col] = pixels[col + lastRow - offset];
                    pixels[col + lastRow - offset] = swap;
                    offset += width;
                }
            }
        }
    }

    /**
     * True when sizes holds more values than the frame pairs and the bounds pair need.
     */
    private boolean needsExpand() {
        int n = 2;
        if (!this.flags[0]) {
            n = this.state[0] << 1;
        }
        if (this.flags[12]) {
            n += 2;
        }
        return this.sizes.length > n;
    }

    /**
     * Overwrites a frame's size pair from the mirrored end of sizes: width takes the value at
     * length-1-pos, height the one at length-2-pos.
     */
    private void copyMirroredSize(int frame) {
        int pos = 0;
        if (!this.flags[0]) {
            pos = frame << 1;
        }
        this.sizes[pos] = this.sizes[this.sizes.length - 1 - pos];
        this.sizes[pos + 1] = this.sizes[this.sizes.length - 2 - pos];
    }

    /**
     * Draws frame 0.
     */
    final void draw(Graphics graphics, int x, int y, int anchor) {
        this.draw(graphics, x, y, 0, anchor);
    }

    /**
     * Restores the culling area to the view size; setViewSize alone does not change it.
     */
    static void resetView() {
        SpriteSheet.clipX = 0;
        SpriteSheet.clipY = 0;
        SpriteSheet.clipWidth = SpriteSheet.screenWidth;
        SpriteSheet.clipHeight = SpriteSheet.screenHeight;
    }

    static void setViewSize(int width, int height) {
        SpriteSheet.screenWidth = width;
        SpriteSheet.screenHeight = height;
    }

    /**
     * Draws one frame with its top-left corner adjusted by anchor. Graphics.HCENTER/RIGHT centre or
     * right-align and VCENTER/BOTTOM centre or bottom-align, using the bounds size when the sheet
     * has one. Bits 0x200, 0x400, 0x800 and 0x1000 are flip X, flip Y, both, and swap axes. 0x8000
     * skips culling, and 0x40000000 skips the frame offset and the Image path. Zero-size frames
     * draw nothing.
     */
    final void draw(Graphics graphics, int x, int y, int frame, int anchor) {
        // Sizes come straight from sizes; a zero width or height draws nothing.
        final short width = this.flags[0] ? this.sizes[0] : this.sizes[frame << 1];
        if (width == 0) {
            return;
        }
        final short height = this.flags[0] ? this.sizes[1] : this.sizes[(frame << 1) + 1];
        if (height == 0) {
            return;
        }
        int[] array = null;
        Image image = null;
        boolean useImage = false;
        // Anchoring and culling use the bounds size when the sheet has one, otherwise the frame
        // size. Example: bounds width 31 with HCENTER moves x left by 15.
        final int boundsWidth = this.widthOf(frame);
        final int boundsHeight = this.heightOf(frame);
        if ((anchor & (Graphics.HCENTER | Graphics.VCENTER | Graphics.RIGHT | Graphics.BOTTOM)) > 0) {
            if ((anchor & Graphics.HCENTER) > 0) {
                x -= boundsWidth >> 1;
            }
            else if ((anchor & Graphics.RIGHT) > 0) {
                x -= boundsWidth;
            }
            if ((anchor & Graphics.VCENTER) > 0) {
                y -= boundsHeight >> 1;
            }
            else if ((anchor & Graphics.BOTTOM) > 0) {
                y -= boundsHeight;
            }
        }
        // Shared offset gives index 0 and per-frame offsets index frame; with both flags set the
        // per-frame index is used here.
        int offsetIndex = -1;
        if (this.flags[11]) {
            offsetIndex = 0;
        }
        if (this.flags[10]) {
            offsetIndex = frame;
        }
        if (offsetIndex >= 0 && (anchor & 0x40000000) == 0x0) {
            int dx;
            int dy;
            // Wide offsets are 12-bit and sign-extended by hand. Example: low byte 0xF0 with high
            // nibble 0xF gives 0xFF0 = 4080, and 4080 - 4096 = -16.
            if (this.flags[6]) {
                int pos = offsetIndex * 3;
                final short lowX = GameServices.toUnsigned(frameOffsets[this.entry][pos++]);
                final short lowY = GameServices.toUnsigned(frameOffsets[this.entry][pos++]);
                final short highBits = GameServices.toUnsigned(frameOffsets[this.entry][pos]);
                dx = lowX + ((highBits & 0xF) << 8);
                dy = lowY + ((highBits & 0xF0) << 4);
                if (dx > 2047) {
                    dx -= 4096;
                }
                if (dy > 2047) {
                    dy -= 4096;
                }
            }
            else {
                // Narrow offsets are signed bytes, from -128 to 127.
                int pos = offsetIndex << 1;
                dx = frameOffsets[this.entry][pos++];
                dy = frameOffsets[this.entry][pos];
            }
            // Flip and swap come from the anchor bits toggled by the sheet's own option bits;
            // 0x800 toggles both flips, and a swap also toggles the vertical flip.
            boolean flipX = (anchor & 0x200) > 0;
            boolean flipY = (anchor & 0x400) > 0;
            boolean swap = (anchor & 0x1000) > 0;
            if ((anchor & 0x800) > 0) {
                flipX = !flipX;
                flipY = !flipY;
            }
            final short options = this.state[1];
            if ((options & 0x1000) > 0) {
                swap = !swap;
            }
            if ((options & 0x200) > 0) {
                flipX = !flipX;
            }
            if ((options & 0x400) > 0) {
                flipY = !flipY;
            }
            if ((options & 0x800) > 0) {
                flipX = !flipX;
                flipY = !flipY;
            }
            if (swap) {
                flipY = !flipY;
            }
            // The offset is mirrored so a flipped frame keeps its place: inside bounds 40 with
            // width 10, dx 5 becomes 25; without bounds dx becomes -width - dx, here -15.
            if (this.flags[12]) {
                if (flipX) {
                    dx = boundsWidth - width - dx;
                }
                if (flipY) {
                    dy = boundsHeight - height - dy;
                }
            }
            else {
                if (flipX) {
                    dx = 0 - width - dx;
                }
                if (flipY) {
                    dy = 0 - height - dy;
                }
            }
            // A swap exchanges the two offsets after flipping.
            if (swap) {
                final int temp = dy;
                dy = dx;
                dx = temp;
            }
            x += dx;
            y += dy;
        }
        // Unless 0x8000 is set, frames wholly at or past clipWidth or clipHeight, or wholly left
        // of or above 0, are skipped.
        if ((anchor & 0x8000) == 0x0) {
            if (x >= SpriteSheet.clipWidth) {
                return;
            }
            if (y >= SpriteSheet.clipHeight) {
                return;
            }
            if (x + boundsWidth <= 0) {
                return;
            }
            if (y + boundsHeight <= 0) {
                return;
            }
        }
        // Lazy path: the frame is looked up in the sheet's cache and decoded on a miss.
        if (this.flags[2]) {
            int pixelCount = -1;
            int transform = anchor;
            // An image cache applies flips later through drawRegion, so the flip and swap bits are
            // left out of the transform and the key.
            if (this.flags[1]) {
                transform &= ~0x1E00;
            }
            // The key follows the pixels, which are sized for the largest frame.
            int keyOffset = 0;
            if (this.frameCache != null) {
                keyOffset = this.frameCache[0].length - 1 - 10;
            }
            cacheMiss = true;
            int slot = -1;
            // state[4] of 0 means no cache; a negative count is an image cache of that many slots.
            if (this.state[4] != 0) {
                final int position = framePositions[this.entry][frame];
                cacheKey[0] = 0;
                cacheKey[1] = (short) position;
                cacheKey[2] = (short) transform;
                cacheKey[3] = this.state[5];
                if (this.colorMix != null) {
                    // Colour factors enter the key: alpha / 4 in key[0]; with the matrix bit, red,
                    // green and blue are split into low and high shorts, otherwise divided by 4,
                    // so factors with equal quarters share a cached frame.
                    cacheKey[0] = (short) (this.colorMix[3] >> 2 & 0x7FFF);
                    if ((this.state[1] & 0x10) > 0) {
                        cacheKey[4] = (short) this.colorMix[0];
                        cacheKey[5] = (short) (this.colorMix[0] >> 16);
                        cacheKey[6] = (short) this.colorMix[1];
                        cacheKey[7] = (short) (this.colorMix[1] >> 16);
                        cacheKey[8] = (short) this.colorMix[2];
                        cacheKey[9] = (short) (this.colorMix[2] >> 16);
                    } else {
                        cacheKey[4] = (short) (this.colorMix[0] >> 2);
                        cacheKey[5] = (short) (this.colorMix[1] >> 2);
                        cacheKey[6] = (short) (this.colorMix[2] >> 2);
                    }
                }
                final short[] key = cacheKey;
                int slots = this.state[4];
                if (slots < 0) {
                    slots = 0 - slots;
                }
                // state[7] is the cache clock, ticking once per lookup; as a short it wraps after
                // 32767.
                this.state[7]++;
                // A slot matches only when all ten key values are equal as shorts.
                for (int i = 0; i < slots && slot == -1; ++i) {
                    final int[] cached = this.frameCache[i];
                    boolean matches;
                    if (key != null && cached != null) {
                        matches = true;
                        for (int k = 0; k < 10; ++k) {
                            if ((short) cached[keyOffset + 1 + k] != key[k]) {
                                matches = false;
                                break;
                            }
                        }
                    } else {
                        matches = false;
                    }
                    if (matches) {
                        slot = i;
                    }
                }
                boolean wrapped = false;
                if (slot > -1) {
                    cacheMiss = false;
                } else {
                    cacheMiss = true;
                    int oldest = 0;
                    int oldestAge = 0;
                    // On a miss the first empty slot is taken, else the one with the greatest age,
                    // clock minus stamp. A negative age means the clock wrapped: 65536 is added
                    // and every stamp is reduced afterwards.
                    for (int i = 0; i < slots && slot == -1; ++i) {
                        if (slot < 0) {
                            if (this.frameCache[i][keyOffset + 1] == -1) {
                                slot = i;
                            }
                            else {
                                int age = this.state[7] - (this.frameCache[i][keyOffset] & 0x7FFF);
                                if (age < 0) {
                                    wrapped = true;
                                    age += 65536;
                                }
                                if (age > oldestAge) {
                                    oldestAge = age;
                                    oldest = i;
                                }
                            }
                        }
                    }
                    if (slot < 0) {
                        slot = oldest;
                    }
                }
                // The slot is claimed with the new stamp and key before decoding, so a later draw
                // with the same key hits these pixels.
                this.frameCache[slot][keyOffset] = this.state[7];
                for (int k = 0; k < 10; ++k) {
                    this.frameCache[slot][keyOffset + 1 + k] = key[k];
                }
                // After a wrap every slot's stamp is divided by 4 and limited to 14 bits.
                if (wrapped) {
                    for (int i = 0; i < this.frameCache.length; ++i) {
                        this.frameCache[i][keyOffset] = this.frameCache[i][keyOffset] >> 2 & 0x3FFF;
                    }
                }
            }
            final int cachedSlot = slot;
            // No cache: decode into the shared scratch buffer.
            if (slot == -1) {
                if (this.needsExpand()) {
                    this.copyMirroredSize(frame);
                }
                cacheMiss = true;
                array = getPixelBuffer(pixelCount = this.frameWidth(frame) * this.frameHeight(frame));
            }
            else if (this.flags[1]) {
                useImage = true;
            }
            else {
                // RGB cache: the slot array is the decode target and, on a hit, the finished
                // pixels; decoding writes only the pixels ahead of the key.
                array = this.frameCache[cachedSlot];
            }
            // Decode on any miss, and always when there is no cache.
            if (cacheMiss) {
                if (this.needsExpand()) {
                    this.copyMirroredSize(frame);
                }
                if (useImage) {
                    array = getPixelBuffer(this.frameWidth(frame) * this.frameHeight(frame));
                }
                int indexed = 0;
                // Indexed sheets need their index table; without it the frame is skipped.
                if (this.flags[8]) {
                    if (indexMaps[this.entry] == null) {
                        return;
                    }
                    indexed = 1;
                }
                if (pixelCount == -1) {
                    pixelCount = this.frameWidth(frame) * this.frameHeight(frame);
                }
                byte[] data;
                int dataPos;
                // Pixels come from entryData when the archive is not held in memory or the entry
                // was repacked; otherwise from archiveData at entry start plus header length plus
                // frame position.
                if (!BoxALMidlet.PCMMEMLOAD && !this.flags[13] || this.flags[9]) {
                    if (entryData[this.entry] == null) {
                        return;
                    }
                    data = entryData[this.entry];
                    dataPos = framePositions[this.entry][frame];
                }
                else {
                    data = GameServices.archiveData;
                    final int start = GameServices.entryOffsets[this.entry];
                    dataPos = framePositions[this.entry][frame] + headerLengths[this.entry] + start;
                }
                // maskPos is the byte after the pixel data, where this frame's mask runs begin.
                int maskPos = decodePixels(data, pixelCount, null, dataPos, 0, array, indexed, this.state[2]);
                // Unmasked pixels use the tinted palette and masked pixels an untinted one, so a
                // colour mix leaves masked pixels as they are; each palette's slot is kept as the
                // next hint.
                final int[] palette = this.buildPalette(true);
                if (lastPaletteSlot >= 0) {
                    this.state[6] = (short) lastPaletteSlot;
                }
                int[] maskPalette = null;
                if (this.flags[7]) {
                    maskPalette = this.buildPalette(false);
                    if (lastPaletteSlot >= 0) {
                        this.state[11] = (short) lastPaletteSlot;
                    }
                }
                final int columns = this.frameWidth(frame);
                final int rows = this.frameHeight(frame);
                int pixel = 0;
                boolean masked = true;
                int runLeft = 0;
                if (this.flags[8]) {
                    for (int row = 0; row < rows; ++row) {
                        for (int col = 0; col < columns; ++col) {
                            final int index = array[pixel];
                            array[pixel] = GameServices.toUnsigned(indexMaps[this.entry][index]);
                            ++pixel;
                        }
                    }
                }
                // Same alternating mask runs as in createSheet: unmasked first, then masked.
                int target = 0;
                for (int row = 0; row < rows; ++row) {
                    for (int col = 0; col < columns; ++col) {
                        final int index = array[target];
                        array[target] = palette[index];
                        if (this.flags[7] && runLeft != 255) {
                            do {
                                if (runLeft < 1) {
                                    masked = !masked;
                                    runLeft = GameServices.toUnsigned(data[maskPos]);
                                    ++maskPos;
                                }
                            } while (runLeft < 1);
                            --runLeft;
                            if (masked) {
                                array[target] = maskPalette[index];
                            }
                        }
                        ++target;
                    }
                }
                // Recorded effects replay on the fresh pixels: type 1 applies its option transform
                // to every frame (16384) or to the one frame it names.
                if (this.effects != null) {
                    for (int i = 0; i < this.effects.length; ++i) {
                        final short[] effect = this.effects[i];
                        if (effect != null) {
                            if (effect[0] == 1) {
                                if (effect[1] == 16384 || effect[1] == frame) {
                                    this.applyTransform(effect[2], frame, array);
                                }
                            }
                            else if (effect[0] == 3) {
                                if (effect[1] == 16384 || effect[1] == frame) {
                                    final short scaleX = effect[2];
                                    final short scaleY = effect[3];
                                    this.copyMirroredSize(frame);
                                    final int frameRows = this.frameHeight(frame);
                                    final int scaledWidth = scaleX * this.frameWidth(frame) >> 8;
                                    final int scaledHeight = scaleY * frameRows >> 8;
                                }
                            }
                        }
                    }
                }
                // Then the draw's own transform bits; they are part of the cache key, so each
                // transform is cached separately.
                this.applyTransform(transform, frame, array);
                // For an image cache the decoded pixels become the slot's Image.
                if (useImage) {
                    this.images[cachedSlot] = Image.createRGBImage(array, this.frameWidth(frame), this.frameHeight(frame), true);
                }
            }
            if (useImage) {
                image = this.images[cachedSlot];
            }
        }
        else if (this.flags[4] && (anchor & 0x40000000) == 0x0) {
            // Eager sheets turned into Images draw their frame image unless 0x40000000 is set.
            useImage = true;
            image = this.images[frame];
        }
        else {
            // Eager int path: anchor bits 0x200 and 0x400 select a mirrored variant block, and a
            // missing or unbuilt variant falls back to the original frame.
            short variantBase = 0;
            if ((anchor & 0x600) != 0x0) {
                // Example: anchor 0x400 gives (0x400 >> 9) + 7 = 9, the vertical mirror base
                // state[9].
                variantBase = this.state[((anchor & 0x600) >> 9) + 7];
            }
            final int index = variantBase + frame;
            if (index < this.frames.length) {
                if (this.frames[index] != null) {
                    array = this.frames[index];
                }
                else {
                    array = this.frames[frame];
                }
            }
        }
        // Image path: transformMap turns the anchor's flip and swap bits into the drawRegion
        // transform.
        if (useImage) {
            if (image != null) {
                // The anchor is top-left, since x and y were already adjusted above.
                graphics.drawRegion(image, 0, 0, width, height, transformMap[(anchor & 0x1E00) >> 9], x, y, Graphics.TOP | Graphics.LEFT);
                return;
            }
        }
        else if (array != null) {
            // Int path: pixels drawn with alpha, scan length equal to the width.
            graphics.drawRGB(array, 0, width, x, y, width, height, true);
        }
    }

    /**
     * Returns the shared scratch buffer, replaced by a larger one when size exceeds its capacity;
     * compact mode gets null.
     */
    private static int[] getPixelBuffer(int size) {
        if (!BoxALMidlet.compactMode) {
            boolean grow = false;
            if (pixelBuffer == null) {
                grow = true;
            } else if (pixelBufferSize < size) {
                grow = true;
            }
            if (grow) {
                pixelBuffer = new int[size];
                pixelBufferSize = size;
            }
            return pixelBuffer;
        }
        return null;
    }

    /**
     * Drops every recorded effect, including the lazy option transform added by createSheet.
     */
    final void clearFilters() {
        this.effects = null;
    }

    /**
     * With tinted false, the palette is untinted (all factors 256); this is what masked pixels use.
     * The returned array may be shared through the cache, so callers must not change it.
     */
    private int[] buildPalette(boolean tinted) {
        // Reset first because a hit on the hinted slot is not reported, and callers then keep
        // their hint.
        SpriteSheet.lastPaletteSlot = -1;
        int red = 256;
        int green = 256;
        int blue = 256;
        int alpha = 256;
        // Untinted lookups use hint state[11], tinted ones state[6].
        short slotHint = this.state[11];
        int mode = 0;
        if (tinted) {
            slotHint = this.state[6];
            if (this.colorMix != null) {
                red = this.colorMix[0];
                green = this.colorMix[1];
                blue = this.colorMix[2];
                alpha = this.colorMix[3];
                slotHint = this.state[6];
                // Only the matrix bit of the options is passed on, so mixColor never takes its
                // 0x80 path from here.
                mode = this.state[1] & 0x10;
            }
        }
        // The entry's type selects its palette.
        return loadPalette(GameServices.entryTypes[this.entry], red, green, blue, alpha, slotHint, mode);
    }

    /**
     * Returns the ARGB palette for a palette number and mix from a shared slot whose key matches;
     * otherwise builds it with index 0 transparent and the rest from RGB555 data, then stores it
     * in an empty or least recent slot.
     */
    static int[] loadPalette(int palette, int red, int green, int blue, int alpha, int slotHint, int mode) {
        int[] cached;
        // The hinted slot is tried first; only when it fails are all 32 slots searched.
        if (slotHint < 0 || !paletteMatches(slotHint, palette, red, green, blue, alpha, mode)) {
            cached = null;
            for (int slot = 0; slot < 32; ++slot) {
                if (paletteMatches(slot, palette, red, green, blue, alpha, mode)) {
                    SpriteSheet.lastPaletteSlot = slot;
                    SpriteSheet.paletteKeys[slot][0] = nextCacheStamp();
                    cached = SpriteSheet.paletteCache[slot];
                    break;
                }
            }
        } else {
            SpriteSheet.paletteKeys[slotHint][0] = nextCacheStamp();
            cached = SpriteSheet.paletteCache[slotHint];
        }
        if (cached != null) {
            return cached;
        }
        int pos = 0;
        byte[] source = null;
        // With the archive in memory the colours are read in place; otherwise they are read from
        // the stream into a temporary array.
        if (BoxALMidlet.PCMMEMLOAD) {
            pos = SpriteSheet.paletteOffsets[palette];
            source = GameServices.archiveData;
        }
        if (source == null && !BoxALMidlet.PCMMEMLOAD) {
            GameServices.seekArchive(SpriteSheet.paletteOffsets[palette]);
            final byte[] bytes = new byte[(GameServices.toUnsigned(SpriteSheet.paletteSizes[palette]) + 1) * 3];
            GameServices.readBytes(bytes);
            GameServices.closeStreamUnlessKept();
            source = bytes;
            pos = 0;
        }
        final int count = GameServices.toUnsigned(SpriteSheet.paletteSizes[palette]) + 1;
        final int[] colors = new int[count];
        // mixColor runs per colour only for a non-neutral mix.
        final boolean tinted = red != 256 || green != 256 || blue != 256 || alpha != 256 || mode > 0;
        colors[0] = 0;
        for (int i = 1; i < count; ++i) {
            // RGB555 little-endian entry
            final int rgb555 = GameServices.toUnsigned(source[pos++]) + (GameServices.toUnsigned(source[pos++]) << 8);
            // Each 5-bit field is scaled by 8 plus 3, so 31 gives 251; bits 0 to 4 feed red and
            // bits 10 to 14 blue.
            final int r = ((rgb555 & 0x1F) << 3) + 3;
            final int b = ((rgb555 >> 10 & 0x1F) << 3) + 3;
            final int g = ((rgb555 >> 5 & 0x1F) << 3) + 3;
            // Subtracting 16777216 adds alpha 255: entry 0x7FFF gives 0xFFFBFBFB.
            final int color = b + (g << 8) + (r << 16) - 16777216;
            if (tinted) {
                colors[i] = mixColor(color, mode, red, green, blue, alpha);
            } else {
                colors[i] = color;
            }
        }
        // Victim choice: an empty slot is taken and lowers oldest below any stamp, so no filled
        // slot can replace it; otherwise the slot with the smallest stamp.
        int target = 0;
        int oldest = Integer.MAX_VALUE;
        for (int slot = 0; slot < 32; ++slot) {
            boolean pick = false;
            if (SpriteSheet.paletteKeys[slot] == null) {
                pick = true;
                oldest = -2147483647;
            } else if (SpriteSheet.paletteKeys[slot][0] < oldest) {
                pick = true;
                oldest = SpriteSheet.paletteKeys[slot][0];
            }
            if (pick) {
                target = slot;
            }
        }
        if (SpriteSheet.paletteKeys[target] == null) {
            SpriteSheet.paletteKeys[target] = new int[6];
        }
        SpriteSheet.paletteKeys[target][0] = nextCacheStamp();
        SpriteSheet.paletteKeys[target][5] = GameServices.toByte(palette);
        SpriteSheet.paletteKeys[target][1] = red;
        SpriteSheet.paletteKeys[target][2] = green;
        SpriteSheet.paletteKeys[target][3] = blue;
        int modeBits = 0;
        if ((mode & 0x10) != 0) {
            modeBits = -128;
        }
        // Alpha is keyed in steps of 8, so factors 256 and 263 both store 32; the matrix bit
        // becomes the sign.
        SpriteSheet.paletteKeys[target][4] = (byte) (modeBits + (alpha >> 3 & 0x7F));
        SpriteSheet.paletteCache[target] = colors;
        SpriteSheet.lastPaletteSlot = target;
        return colors;
    }

    /**
     * Compares a slot's key with a request exactly as loadPalette stores it; false for empty slots
     * and before init.
     */
    private static boolean paletteMatches(int slot, int palette, int red, int green, int blue, int alpha, int mode) {
        if (paletteCache == null) {
            return false;
        }
        if (paletteCache.length <= slot) {
            return false;
        }
        final int[] key = SpriteSheet.paletteKeys[slot];
        if (key == null) {
            return false;
        }
        if (key[5] != palette) {
            return false;
        }
        if (key[1] != red) {
            return false;
        }
        if (key[2] != green) {
            return false;
        }
        if (key[3] != blue) {
            return false;
        }
        int modeBits = 0;
        if ((mode & 0x10) != 0) {
            modeBits = -128;
        }
        if (key[4] != (byte) (modeBits + (alpha >> 3 & 0x7F))) {
            return false;
        }
        return true;
    }

    /**
     * After 127, every stored stamp is divided by 4, so at most 31, and counting restarts at 32,
     * so stamps issued afterwards outrank all earlier ones.
     */
    private static byte nextCacheStamp() {
        if (SpriteSheet.paletteStamp >= 127) {
            for (int i = 0; i < 32; i++) {
                if (SpriteSheet.paletteKeys[i] != null) {
                    SpriteSheet.paletteKeys[i][0] >>= 2;
                }
            }
            SpriteSheet.paletteStamp = 32;
        } else {
            SpriteSheet.paletteStamp++;
        }
        return SpriteSheet.paletteStamp;
    }

    /**
     * Largest frame width; 0 for a sheet with no frames.
     */
    final int maxWidth() {
        final short frameCount = this.state[0];
        int largest = 0;
        for (int i = 0; i < frameCount; ++i) {
            if (largest < this.frameWidth(i)) {
                largest = this.frameWidth(i);
            }
        }
        return largest;
    }

    final int maxHeight() {
        final short frameCount = this.state[0];
        int largest = 0;
        for (int i = 0; i < frameCount; ++i) {
            if (largest < this.frameHeight(i)) {
                largest = this.frameHeight(i);
            }
        }
        return largest;
    }

    /**
     * Bounds width when the sheet has bounds, otherwise frame 0's width.
     */
    final int getWidth() {
        return this.widthOf(0);
    }

    final int getHeight() {
        return this.heightOf(0);
    }

    /**
     * The bounds pair sits right after the frame pairs, at index frameCount * 2.
     */
    private int widthOf(int frame) {
        if (this.flags[12]) {
            return this.sizes[this.state[0] << 1];
        }
        return this.frameWidth(frame);
    }

    final int heightOf(int frame) {
        if (this.flags[12]) {
            return this.sizes[(this.state[0] << 1) + 1];
        }
        return this.frameHeight(frame);
    }

    private int frameWidth(int frame) {
        if (this.flags[0]) {
            return this.sizes[0];
        }
        return this.sizes[frame << 1];
    }

    private int frameHeight(int frame) {
        if (this.flags[0]) {
            return this.sizes[1];
        }
        return this.sizes[(frame << 1) + 1];
    }

    final int frameCount() {
        return this.state[0];
    }

    /**
     * An entry's data ends where the next entry starts; the last entry ends at GameServices.archiveLength.
     */
    private int nextOffset() {
        if (this.entry >= GameServices.entryCount - 1) {
            return GameServices.archiveLength;
        }
        return GameServices.entryOffsets[this.entry + 1];
    }

    /**
     * Decodes count pixels starting at byte start of source, either into byteTarget (one byte per
     * pixel) or into intTarget (one int per pixel). When bit 0 of indexed is set, pixels are 4-bit
     * nibbles: pos counts nibbles from start, and the low nibble of each byte comes first.
     * compression == 1 selects run-length data. The return value is the byte offset just past the
     * consumed pixel data, which is where the caller expects a frame's mask runs to begin.
     */
    private static int decodePixels(byte[] source, int count, byte[] byteTarget, int start, int extra, int[] intTarget, int indexed, int compression) {
        // run holds the current code: values up to literalBase mean code + 2 copies of one value,
        // larger ones mean code - literalBase literal values.
        int run = 0;
        int written = 0;
        int pos = start;
        int literalBase = 127;
        final boolean nibbles = (indexed & 0x1) > 0;
        // In nibble mode pos counts nibbles from start and codes range over 0 to 15, so 8 to 15
        // are literals of 1 to 8 values.
        if (nibbles) {
            pos = 0;
            literalBase = 7;
        }
        final boolean toBytes = byteTarget != null;
        // The first code doubles as a marker: 255, or 15 for nibbles, means the frame is stored
        // unpacked, and the marker is skipped.
        if (compression == 1) {
            if (nibbles) {
                ++pos;
                run = nibbleAt(source, start, 0);
                if (run == 15) {
                    compression = 0;
                }
            } else {
                run = GameServices.toUnsigned(source[pos++]);
                if (run == 255) {
                    compression = 0;
                }
            }
        }
        // Plain data: count values copied as they are.
        if (compression == 0) {
            int remaining = count;
            if (!toBytes) {
                if (nibbles) {
                    int bytePos = start + (pos >> 1);
                    // When the marker used the low half of the first byte, decoding starts at its
                    // high half.
                    if ((pos & 0x1) != 0 && remaining > 0) {
                        ++written;
                        intTarget[0] = source[bytePos++] >> 4 & 0xF;
                        --remaining;
                    }
                    for (; remaining > 1; remaining -= 2) {
                        final int value = source[bytePos++] & 0xFF;
                        intTarget[written++] = value & 0xF;
                        intTarget[written++] = value >> 4;
                    }
                    if (remaining > 0) {
                        intTarget[written] = source[bytePos++] & 0xF;
                    }
                    // Returns the byte after the last byte touched, including one whose high
                    // nibble went unused.
                    return bytePos;
                }
                while (written < remaining) {
                    intTarget[written++] = source[pos++] & 0xFF;
                }
            } else if (nibbles) {
                while (written < remaining) {
                    byteTarget[written++] = nibbleAt(source, start, pos++);
                }
            } else {
                System.arraycopy(source, pos, byteTarget, 0, count);
                pos += count;
            }
            if (nibbles) {
                return start + (pos + 1 >> 1);
            }
            return pos;
        }
        // Run-length data: the loop ends only when written equals count exactly, so the codes must
        // add up to count, and count must be positive because the first code is expanded before
        // any check.
        decode: {
            if (!toBytes) {
                if (nibbles) {
                    while (true) {
                        // Nibble literal: an odd start takes the high half of one byte, then pairs
                        // are read low half first.
                        if (run > literalBase) {
                            int bytePos = start + (pos >> 1);
                            int literal = run - literalBase;
                            if ((pos & 0x1) != 0x0) {
                                intTarget[written++] = source[bytePos++] >> 4 & 0xF;
                                --literal;
                                ++pos;
                            }
                            pos += literal;
                            for (; literal > 1; literal -= 2) {
                                final int value = source[bytePos++] & 0xFF;
                                intTarget[written++] = value & 0xF;
                                intTarget[written++] = value >> 4;
                            }
                            if (literal > 0) {
                                intTarget[written++] = source[bytePos] & 0xF;
                            }
                        } else {
                            // A nibble run writes code + 2 copies, two at a time after evening out
                            // an odd code.
                            final byte value = nibbleAt(source, start, pos++);
                            intTarget[written++] = value;
                            intTarget[written++] = value;
                            if ((run & 0x1) > 0) {
                                intTarget[written++] = value;
                                --run;
                            }
                            for (; run > 0; run -= 2) {
                                intTarget[written++] = value;
                                intTarget[written++] = value;
                            }
                        }
                        if (written == count) {
                            break decode;
                        }
                        run = nibbleAt(source, start, pos++);
                    }
                }
                while (true) {
                    // Example: bytes 3, 5, 129, 9, 4 decode to five 5s followed by 9 and 4.
                    if (run <= literalBase) {
                        final int value = source[pos++] & 0xFF;
                        intTarget[written++] = value;
                        intTarget[written++] = value;
                        for (; run > 0; --run) {
                            intTarget[written++] = value;
                        }
                    } else {
                        int literal = run - literalBase;
                        do {
                            intTarget[written++] = source[pos++] & 0xFF;
                        } while (--literal > 0);
                    }
                    if (written == count) {
                        break;
                    }
                    run = source[pos++] & 0xFF;
                }
            } else {
                while (true) {
                    if (run > literalBase) {
                        int literal = run - literalBase;
                        if (nibbles) {
                            do {
                                byteTarget[written++] = nibbleAt(source, start, pos++);
                            } while (--literal > 0);
                        } else {
                            System.arraycopy(source, pos, byteTarget, written, literal);
                            pos += literal;
                            written += literal;
                        }
                    } else {
                        // Byte output: a run is code + 2 values long.
                        run += 2;
                        byte value;
                        if (nibbles) {
                            value = nibbleAt(source, start, pos++);
                        } else {
                            value = source[pos++];
                        }
                        do {
                            byteTarget[written++] = value;
                        } while (--run > 0);
                    }
                    if (written == count) {
                        break;
                    }
                    if (nibbles) {
                        run = nibbleAt(source, start, pos++);
                        continue;
                    }
                    run = source[pos++] & 0xFF;
                }
            }
        }
        // Byte offset after the consumed nibbles, rounded up: pos 5 gives start + 3.
        if (nibbles) {
            return start + (pos + 1 >> 1);
        }
        return pos;
    }

    /**
     * Run-length encodes count bytes of source starting at start into target and returns the
     * encoded length; an empty input gives 0. Runs of 2 to literalBase+2 equal values become a code
     * of length-2 and then the value. Literal blocks become a code of literalBase plus their length
     * and then the values. The output is meant to be read back by decodePixels with the same nibble flag.
     */
    private static int encodePixels(byte[] source, byte[] target, int start, int extra, int count, int indexed) {
        if (count == 0) {
            return 0;
        }
        // Nibble mode uses codes 0 to 15, with 8 to 15 as literals of 1 to 8 values.
        int literalBase = 127;
        if ((indexed & 0x1) > 0) {
            literalBase = 7;
        }
        // A run covers at most literalBase + 2 values, code literalBase; a literal block at most
        // literalBase + 1 values.
        final int maxRun = literalBase + 2;
        int maxLiteral = literalBase + 1;
        // The first literal block is capped one lower so its code stays below 255 (15 for
        // nibbles). That first code would otherwise be read by decodePixels as the marker for plain
        // data. Later blocks get the full limit back at the end of the block.
        --maxLiteral;
        int pos = start;
        int written = 0;
        int lastRun = 0;
        final int end = count + start;
        do {
            // Fewer than three values left end the output as one literal block, code 128 or 129
            // for bytes.
            if (end - pos < 3) {
                target[written++] = GameServices.toByte(literalBase + end - pos);
                do {
                    target[written++] = source[pos++];
                } while (pos < end);
                break;
            }
            // Two unequal neighbours start a literal block.
            if (source[pos] != source[pos + 1]) {
                int headerPos;
                int literal;
                // A two-value run written just before, as code 0 and value, becomes the start of
                // this block: the value is duplicated and the run's code byte becomes the header,
                // saving one byte.
                if (lastRun == 2) {
                    headerPos = written - 2;
                    target[written] = target[written - 1];
                    literal = 2;
                } else {
                    headerPos = written;
                    literal = 0;
                }
                lastRun = 0;
                ++written;
                // The block continues while the next two values differ, or while the pair after
                // them differs so a lone equal pair is absorbed; it stops at maxLiteral or at the
                // end.
                do {
                    target[written++] = source[pos++];
                } while (++literal < maxLiteral && pos < end && source[pos] != source[pos + 1]
                        || literal + 1 < maxLiteral && pos + 1 < end && source[pos + 1] != source[pos + 2]);
                target[headerPos] = GameServices.toByte(literalBase + literal);
                maxLiteral = literalBase + 1;
            } else {
                // Counts equal values up to maxRun: five 9s become code 3 and value 9.
                int length = 1;
                while (++length < maxRun && pos + length < end && source[pos] == source[pos + length]) {}
                pos += length;
                lastRun = length;
                length -= 2;
                target[written++] = GameServices.toByte(length);
                target[written++] = source[pos - 1];
            }
        } while (pos < end);
        // Codes and values were written one nibble per byte; pairs are now packed low nibble first
        // with a zero pad for an odd count, so 5 nibbles give 3 bytes.
        if ((indexed & 0x1) > 0) {
            // pack two nibbles per byte
            target[written] = 0;
            int readPos = 0;
            final int packedLength = written + 1 >> 1;
            written = 0;
            for (int i = 0; i < packedLength; ++i) {
                target[written++] = (byte) (target[readPos + 1] << 4 | target[readPos] & 0xF);
                readPos += 2;
            }
            return written;
        }
        return written;
    }

    /**
     * Appends count bytes from source at start to the entry's data, copying the existing bytes
     * into a new array each time.
     */
    private static void appendPixels(int entry, byte[] source, int start, int count) {
        int length;
        if (SpriteSheet.entryData[entry] != null) {
            length = SpriteSheet.entryData[entry].length;
            final byte[] grown = new byte[count + length];
            System.arraycopy(SpriteSheet.entryData[entry], 0, grown, 0, length);
            SpriteSheet.entryData[entry] = grown;
        } else {
            length = 0;
            SpriteSheet.entryData[entry] = new byte[count];
        }
        for (int i = 0; i < count; ++i) {
            SpriteSheet.entryData[entry][length++] = source[i + start];
        }
        GameServices.collectGarbage();
    }

    /**
     * Reads nibble index counted from byte start: even indexes take the low half, odd ones the
     * high half.
     * Adding 256 before the shift keeps a negative byte from bringing in sign bits.
     */
    private static byte nibbleAt(byte[] data, int start, int index) {
        // Example: index 3 reads the high half of byte start + 1.
        if ((index & 0x1) == 0x0) {
            return (byte) (data[start + (index >> 1)] & 0xF);
        }
        return (byte) (256 + data[start + (index >> 1)] >> 4 & 0xF);
    }

    final int defaultHeight() {
        return this.heightOf(0);
    }

    static {
        SpriteSheet.transformMap = new int[] { 0, 2, 1, 3, 5, 7, 4, 6, 3, 1, 2, 0, 6, 4, 7, 5 };
        SpriteSheet.entryData = null;
        SpriteSheet.pixelBuffer = null;
        SpriteSheet.pixelBufferSize = -1;
        SpriteSheet.reserved = 0;
        SpriteSheet.indexMaps = null;
        SpriteSheet.ownsIndexMap = null;
        SpriteSheet.paletteOffsets = null;
        SpriteSheet.threshold = 128;
        SpriteSheet.frameOffsets = null;
        SpriteSheet.framePositions = null;
        SpriteSheet.headerLengths = null;
        // Defaults: a 240 by 320 view and clip, empty per-entry tables until init, and one shared
        // cache key buffer.
        SpriteSheet.screenWidth = 240;
        SpriteSheet.screenHeight = 320;
        SpriteSheet.cacheKey = new short[10];
        SpriteSheet.pendingColorMix = null;
        SpriteSheet.colorOps = 0L;
        SpriteSheet.clipX = 0;
        SpriteSheet.clipY = 0;
        SpriteSheet.clipWidth = 240;
        SpriteSheet.clipHeight = 320;
        SpriteSheet.cacheMiss = true;
        SpriteSheet.lastPaletteSlot = -1;
        SpriteSheet.paletteStamp = 0;
        // PNG signature with IHDR and PLTE chunk headers
        final byte[] pngHeader = { -119, 80, 78, 71, 13, 10, 26, 10, 0, 0, 0, 13, 73, 72, 68, 82, 0, 0, 0, 8,
                0, 0, 0, 8, 8, 3, 0, 0, 0, -13, -47, 78, -71, 0, 0, 0, 90, 80, 76, 84, 69, -127, 0, -127 };
        // tRNS chunk header and IEND chunk
        final byte[] pngTrailer = { 0, 0, 0, 1, 116, 82, 78, 83, 0, 64, -26, -40, 102, 0, 0, 0, 0, 73, 69, 78,
                68, -82, 66, 96, -126 };
        final int[] stepTable = { 368640, 217620, 114985, 58368, 29297, 14663, 7333, 3667, 1833, 917, 458, 229 };
    }
}
