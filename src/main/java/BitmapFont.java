/*
 * Loads a bitmap font from a packed resource, turns strings into byte codes that index its glyph
 * tables, and draws those codes through a SpriteSheet onto a MIDP Graphics context. The
 * constructor reads the header and glyph metrics first, then may set up recoloring before it
 * creates the sprite sheet. Text has to go through encodeText before measuring or drawing:
 * measureWidth, drawWrappedText and drawWavyText expect its layout of four leading bytes followed
 * by one code per character. The drawing methods share cached clip bounds through saveClip and
 * clipTo, and advances are built from widths, spacing and the extraSpacing set by its setter.
 */
import java.io.ByteArrayInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.Random;

import javax.microedition.lcdui.Graphics;

public final class BitmapFont
{
    private static final byte CHARDATA_POINTER = 4; //Offset to the start of the characters in an encoded text

    private static final int DEFAULT_LAYOUT = Graphics.TOP | Graphics.LEFT; //Default layout for text is top -> left
    /**
     * Created in the constructor, after any pending color mix has been set up; drawGlyph draws
     * frames from it by glyph index.
     */
    private SpriteSheet glyphSheet;
    /**
     * Number of glyphs for codes 0x20 upward; code c maps to glyph index c - 0x20.
     */
    private int asciiCount;
    /**
     * Number of extended glyphs, stored after the ASCII glyphs; code 0x80 + k maps to glyph index
     * asciiCount + k.
     */
    private int extendedCount;
    private int glyphCount;
    /**
     * Raw glyph widths: glyphCount entries read from the font, then pairCount composite widths
     * computed in readFontData.
     */
    private byte[] widths;
    /**
     * Per-code advance (width plus spacing), indexed by the encoded byte value masked to 0..255;
     * codes below 0x20 stay 0.
     */
    private byte[] advances;
    private byte[] yOffsets;
    private char[] charMap = null; //A map of all the characters beyond the initial ASCII set
    private int lineHeight;
    private int spacing;
    private int pairCount;
    private int extraSpacing;
    private int lineGap;
    private Random random = new Random();
    /**
     * Taken from the top three bits of the third header byte, so 0..7 once loaded; glyphs are
     * drawn and recolored only when it is 1.
     */
    private int styleMode = -1;
    /**
     * Clip rectangle cached by saveClip; clipTo narrows the Graphics clip against these bounds.
     */
    private int clipX;
    private int clipY;
    private int clipWidth;
    private int clipHeight;
    private int clipRight;
    private int clipBottom;

    /**
     * Builds a color mix from two RGB colors and either applies it to the loaded sheet or
     * registers it as pending when no sheet exists yet. Does nothing unless styleMode is 1, so the
     * font must be loaded first.
     */
    private void recolorSprites(int highlightColor, int shadowColor)
    {
        highlightColor = packColor(highlightColor);
        shadowColor = packColor(shadowColor);
        int hr = (highlightColor >> 16) & 0xFF;
        int hg = (highlightColor >> 8) & 0xFF;
        int hb = highlightColor & 0xFF;
        // Bit 24 of the packed highlight is carried through as a flag into the mix color;
        // packColor drops it for negative inputs, so only a non-negative highlight can set it.
        boolean hTop = (highlightColor & 0x1000000) > 0;
        int sr = (shadowColor >> 16) & 0xFF;
        int sg = (shadowColor >> 8) & 0xFF;
        int sb = shadowColor & 0xFF;
        if (this.styleMode == 1) {
            hr = 1 + hr;
            hg = 1 + hg;
            hb = 1 + hb;
            // Adding 1 and shifting by 3 scales each 0..255 component to 0..32; for highlight
            // 0xFF8000 this gives red 256>>3 = 32, green 129>>3 = 16, blue 1>>3 = 0.
            int uR = hr >> 3;
            int uG = hg >> 3;
            int uB = hb >> 3;
            int dR = sr + 1;
            int dG = sg + 1;
            int dB = sb + 1;
            int sR = dR >> 3;
            int sG = dG >> 3;
            int sB = dB >> 3;
            int uMask = 0x0;
            if (hTop) {
                uMask = 0x1000000;
            }
            int uCol = uMask + (uR << 16) + (uG << 8) + uB;
            int dCol = (sR << 16) + (sG << 8) + sB;
            if (this.glyphSheet == null) {
                SpriteSheet.setPendingColorMix(uCol, dCol, 0, 0xff);
            } else {
                // Existing filters are cleared so repeated recoloring does not stack on earlier
                // mixes.
                this.glyphSheet.clearFilters();
                this.glyphSheet.applyColorMix(uCol, dCol, 0, 0xff, 16);
            }
        }
    }

    /**
     * Returns a non-negative color unchanged, keeping any bits above the RGB bytes, and reduces a
     * negative one to its low 24 bits; for example 0xFF336699 becomes 0x336699.
     */
    private static int packColor(int signColor)
    {
        if (signColor >= 0) {
            return signColor;
        } else { //Negative colors keep only their RGB bytes
            int red = (signColor >> 16) & 0xFF;
            int greenBlue = ((signColor >> 8) & 0xFF);
            greenBlue = (signColor & 0xFF) + (greenBlue << 8);
            return (red << 16) + greenBlue;
        }
    }

    public BitmapFont(int fontEntry, int sheetEntry, int highlightColor, int shadowColor, boolean allowBlurring)
    {
        this.loadFont(fontEntry);
        BitmapFont oldBitmap = null;
        int paletteIndex = -1;
        if (paletteIndex == -1) {
            // With no sheet yet, recolorSprites takes the setPendingColorMix path, so recoloring has
            // to come before the sheet is loaded. A highlight of -1 skips recoloring.
            this.glyphSheet = null;
            if (highlightColor != -1) {
                this.recolorSprites(highlightColor, shadowColor);
            }
            this.glyphSheet = SpriteSheet.createSheet(sheetEntry, 0x50);
        } else { //No way to trigger this code
            this.glyphSheet = SpriteSheet.createSheet(sheetEntry, 0x14);
            if (oldBitmap != null) {
                this.glyphSheet.shareCacheWith(oldBitmap.glyphSheet);
            } else {
                this.glyphSheet.setCacheSlots(paletteIndex);
            }
            if (highlightColor != -1) {
                this.recolorSprites(highlightColor, shadowColor);
            }
        }
        this.glyphSheet.finish();
    }

    /**
     * Reads the header bytes in a fixed order, then the pair table, then glyphCount widths and
     * glyphCount y offsets. Composite widths and the advances table are derived after the raw
     * widths are in place, because both read widths through getCharWidth.
     */
    private void readFontData(InputStream fontBytes)
        throws IOException
    {
        fontBytes.read(); //Unused
        fontBytes.read(); //Unused
        this.styleMode = (fontBytes.read() & 0xff) >> 5;
        this.spacing = fontBytes.read();
        this.lineHeight = fontBytes.read();
        this.asciiCount = fontBytes.read();
        this.extendedCount = fontBytes.read();
        this.glyphCount = this.asciiCount + this.extendedCount;
        this.pairCount = fontBytes.read();
        // Two chars per pair: the even slot holds the composite character in the two-byte form
        // encodeText produces, and the odd slot holds the left code shifted up by 8 ORed with the
        // right code.
        this.charMap = new char[this.pairCount << 1];
        byte[] pairData = new byte[this.pairCount << 2];
        fontBytes.read(pairData);
        // Extra pairCount slots hold composite widths after the glyph widths, so composite p lives
        // at widths[glyphCount + p].
        this.widths = new byte[this.glyphCount + this.pairCount];
        fontBytes.read(this.widths, 0x0, this.glyphCount);
        this.yOffsets = new byte[this.glyphCount];
        fontBytes.read(this.yOffsets, 0x0, this.glyphCount);
        int mapIndex = 0;
        int combIndex = this.glyphCount;
        int pairDataIndex = 0;
        while (mapIndex < (this.pairCount << 1)) {
            char combinedChar = ((char)(((pairData[pairDataIndex++] & 0xff) << 8) | (pairData[pairDataIndex++] & 0xff)));
            //Each pair maps a composite character to the two glyphs drawn over each other
            byte leftChar = pairData[pairDataIndex++];
            byte rightChar = pairData[pairDataIndex++];
            // getCharWidth adds spacing, so subtracting it stores the wider raw component width;
            // with spacing 1 and components of width 4 and 6 this stores 6.
            this.widths[combIndex++] = ((byte)(Math.max(this.getCharWidth(leftChar), this.getCharWidth(rightChar)) - this.spacing));
            this.charMap[mapIndex++] = combinedChar;
            this.charMap[mapIndex++] = ((char)(((leftChar & 0xff) << 8) | (rightChar & 0xff)));
        }
        // Filled for codes 32 up to 0x80 + extendedCount + pairCount; codes at or above 0x80 +
        // extendedCount land, through getCharWidth, on the composite width slots.
        this.advances = new byte[0xff];
        for (int i = 32; i < (0x80 + this.extendedCount + this.pairCount); i++) {
            this.advances[i] = (byte)this.getCharWidth(((byte)i));
        }
    }

    /**
     * Reads the resource slice that GameServices.loadEntry exposes through entryStart and
     * entryLength; any exception is caught and ignored, leaving whatever fields were set before
     * it.
     */
    private void loadFont(int resName)
    {
        try {
            byte[] fontBytes = GameServices.loadEntry(resName);
            ByteArrayInputStream fontStream = new ByteArrayInputStream(fontBytes, GameServices.entryStart, GameServices.entryLength);
            this.readFontData(fontStream);
        } catch (Exception error) {}
    }

    /**
     * Returns a byte array with CHARDATA_POINTER zero bytes in front and one code per character,
     * or null for null input. Characters the font cannot show are left as code 0, which the
     * drawing methods skip.
     */
    public final byte[] encodeText(String input)
    {
        if (input == null) {
            return null;
        } else {
            int length = input.length();
            char[] stringChars = new char[length];
            byte[] encoded = new byte[(length + CHARDATA_POINTER)];
            input.getChars(0, length, stringChars, 0);
            for (int i = 0; i < length; i++) {
                if (stringChars[i] >= 0x80) {
                    // Rebuilds the two-byte UTF-8 form of the character so it can be matched
                    // against the pair table; 'é' (0xE9) becomes 0xC3A9.
                    stringChars[i] = ((char)((0xc080 | ((stringChars[i] << 2) & 0x1f00)) | (stringChars[i] & 0x3f)));
                    for (int j = 0; j < (this.pairCount << 1); j += 2) {
                        if (stringChars[i] == this.charMap[j]) {
                            // A matched pair p is stored as code 0x80 + extendedCount + p, the
                            // composite range, so non-ASCII characters are only encoded when they
                            // appear in the pair table.
                            encoded[i + CHARDATA_POINTER] = ((byte)(-128 + (j >> 1) + this.extendedCount));
                            break;
                        }
                    }
                } else if (stringChars[i] < (0x20 + this.asciiCount)) {
                    // Codes below 0x20, including line feed and carriage return, are kept as they
                    // are so the drawing and measuring methods can detect line breaks.
                    encoded[i + CHARDATA_POINTER] = ((byte)(stringChars[i] & 0x7f));
                }
            }
            return encoded;
        }
    }

    /**
     * Gives a code's advance (raw width plus spacing). Codes 0..31 and ASCII codes past the loaded
     * range return 0; negative bytes are extended or composite codes.
     */
    private int getCharWidth(byte glyph)
    {
        if (glyph >= 0 && glyph < 0x20) {
            return 0;
        } else if ((glyph & ~0x7f) == 0) {
            if ((glyph - 0x20) >= this.asciiCount) {
                return 0;
            } else {
                return this.widths[(glyph - 0x20)] + this.spacing;
            }
        } else {
            // XOR with 0xffffff80 clears the sign-extended high bits, so byte 0x81 (-127) gives
            // index 1 + asciiCount.
            return this.widths[((glyph ^ 0xffffff80) + this.asciiCount)] + this.spacing;
        }
    }

    /**
     * Measures only up to the first line break. With two glyphs of width 5, spacing 1 and
     * extraSpacing 0, the sum is 12 and the result is 11.
     */
    public final int measureWidth(byte[] encodedText)
    {
        if (encodedText == null) {
            return 0;
        } else {
            int width = 0;
            int strIndex = CHARDATA_POINTER;
            int textEnd = encodedText.length;
            if (strIndex >= textEnd) {
                return 0;
            }
            // The byte is masked to 0..255 before indexing advances, so extended and composite
            // codes read their slots instead of negative indices.
            for (; strIndex < textEnd && (encodedText[strIndex] != 0x0a && encodedText[strIndex] != 0x0d); strIndex++) { //0x0a = line feed, 0x0d = carriage return
                width += this.advances[(encodedText[strIndex] & 0xff)] + this.extraSpacing;
            }
            return width - (this.spacing + this.extraSpacing); //Spacing after the last character is not counted
        }
    }

    public final int getHeight()
    {
        return this.lineHeight + this.lineGap;
    }

    /**
     * Counts line breaks across the whole text: lines times (lineHeight + lineGap), minus one
     * trailing gap. With lineHeight 10, lineGap 2 and one break: 12 + 12 - 2 = 22. A CR LF pair
     * counts as two breaks.
     */
    private int measureHeight(byte[] encodedText)
    {
        int height = this.lineHeight + this.lineGap;
        int strIndex = CHARDATA_POINTER;
        int textEnd = encodedText.length;
        if (strIndex >= textEnd) {
            return 0;
        }
        for (; strIndex < textEnd; strIndex++) {
            if (encodedText[strIndex] == 0x0a || encodedText[strIndex] == 0x0d) {
                height += this.lineHeight + this.lineGap;
            }
        }
        height -= this.lineGap;
        return height;
    }

    /**
     * Returns the new line step, lineHeight plus the gap.
     */
    public final int setLineGap(int lineGap)
    {
        return this.lineHeight + (this.lineGap = lineGap);
    }

    public final void setExtraSpacing(int extraSpacing)
    {
        this.extraSpacing = extraSpacing;
    }

    public final int drawString(Graphics displayContext, String text, int xLeft, int yTop, int layout)
    {
        if (text != null && text.length() != 0) {
            byte[] encodedText = this.encodeText(text);
            // drawWrappedText packs the widest line into bits 10 to 19, which the shift and 0x3ff
            // mask extract.
            return (this.drawWrappedText(displayContext, encodedText, xLeft, yTop, -1, -1, 0, layout, false) >> 10) & 0x3ff; //Width of the widest line
        }
        return 0;
    }

    /**
     * Draws encoded text line by line and returns a packed result: the total height in the low
     * bits, the widest line width shifted left by 10, and flag bits 0x200000 and 0x400000 set on
     * the box paths. The height and width fields stay separate only while each is below 1024.
     */
    public final int drawWrappedText(Graphics displayContext, byte[] encodedText, int xLeft, int yTop, int boundsX, int boundsY, int boundsWidth, int layout, boolean isWavy)
    {
        if (encodedText != null) {
            int scrollOffset = 0;
            int boxHeight = -1; //Box height
            int boxWidth = -1; //Box width
            int resultFlags = 0;
            int textPointer = CHARDATA_POINTER;
            int textEnd = encodedText.length;
            int anchorX = xLeft;
            int lineStep = this.lineHeight + this.lineGap;
            int maxWidth = 0;
            if (CHARDATA_POINTER >= textEnd) {
                return 0;
            } else {
                if (layout == 0) {
                    layout = DEFAULT_LAYOUT;
                }
                int textTop = yTop;
                // Bottom or baseline layouts lift the block by its full measured height; vertical
                // centering lifts it by half.
                if ((layout & (Graphics.BOTTOM | Graphics.BASELINE)) != 0) { //Bottom or baseline
                    textTop = yTop - this.measureHeight(encodedText);
                } else if ((layout & Graphics.VCENTER) != 0) { //Vertical center
                    textTop = yTop - (this.measureHeight(encodedText) >> 1);
                }
                int lineY = textTop - scrollOffset;
                // Captures the caller's clip so the box clip below is intersected with it.
                this.saveClip(displayContext);
                int currX;
                if (boxWidth > 0) {
                    if ((layout & Graphics.RIGHT) != 0) { //Right
                        currX = anchorX - boxWidth;
                    } else if ((layout & Graphics.HCENTER) != 0) { //Horizontal center
                        currX = anchorX - (boxWidth >> 1);
                    } else {
                        currX = anchorX;
                    }
                    if (boxHeight > 0) {
                        this.clipTo(displayContext, currX, textTop, boxWidth, boxHeight);
                    } else {
                        this.clipTo(displayContext, currX, textTop, boxWidth, this.clipHeight);
                    }
                } else {
                    if ((layout & Graphics.RIGHT) != 0) {
                        currX = anchorX - this.clipWidth;
                    } else if ((layout & Graphics.HCENTER) != 0) {
                        currX = anchorX - (this.clipWidth >> 1);
                    } else {
                        currX = anchorX;
                    }
                    if (boxHeight > 0) {
                        this.clipTo(displayContext, currX, textTop, this.clipWidth, boxHeight);
                    }
                }
                // Captured again so later reads of the cached clip see any narrowing clipTo
                // applied.
                this.saveClip(displayContext);
                if (boxHeight > 0) {
                    if (lineY >= (textTop + boxHeight)) { //Off bottom
                        return 0x200000;
                    }
                    //Skip the lines above the box
                    for (; lineY <= (textTop - lineStep); lineY += lineStep) {
                        resultFlags |= 0x200000;
                        int currentChar;
                        do {
                            currentChar = encodedText[textPointer++] & 0xff;
                        } while (textPointer < textEnd && currentChar != 0xd && currentChar != 0xa);
                        if (textPointer >= textEnd) {
                            return 0x200000;
                        }
                    }
                    if (lineY < textTop) { //Partly above the box
                        resultFlags |= 0x200000;
                    }
                }
                boolean measureFirstLine = (layout & (Graphics.HCENTER | Graphics.RIGHT)) != 0; //Centered or right-aligned text positions its first line before drawing
                int waveOffset = 0;
                while (textPointer < textEnd) {
                    if (isWavy) {
                        int currRandomValue = this.random.nextInt();
                        // When isWavy is set, each character gets a small random vertical jitter
                        // from the remainder of the random value by 3, shifted down by one.
                        waveOffset = ((currRandomValue >= 0 ? currRandomValue : -currRandomValue) % 3) - 1;
                    }
                    int currentChar = encodedText[textPointer] & 0xff;
                    // For centered or right layouts, the first pass enters here without consuming
                    // a character, so the first line is positioned before anything is drawn.
                    if (measureFirstLine || currentChar < 0x20) { //Line start or control code
                        if (measureFirstLine || currentChar == 0x0a || currentChar == 0x0d) { //0x0a = line feed, 0x0d = carriage return
                            if ((layout & Graphics.LEFT) == 0) {
                                // Measures from the current position to the next break; at a break
                                // byte its own advance is 0, so only the following line is
                                // counted.
                                int lineTextEnd = textPointer;
                                int lineAdvance;
                                if (currentChar < 0x20) {
                                    lineAdvance = 0;
                                } else {
                                    lineAdvance = this.advances[(encodedText[lineTextEnd] & 0xff)] + this.extraSpacing;
                                }
                                while (++lineTextEnd < textEnd && (encodedText[lineTextEnd] != 0x0a && encodedText[lineTextEnd] != 0x0d)) { //0x0a == line feed, 0x0d == carriage return
                                    lineAdvance += this.advances[(encodedText[lineTextEnd] & 0xff)] + this.extraSpacing;
                                }
                                lineAdvance -= this.spacing + this.extraSpacing;
                                if (lineAdvance > maxWidth) {
                                    maxWidth = lineAdvance;
                                }
                                if ((layout & Graphics.RIGHT) != 0) {
                                    // Right layouts end each line at anchorX; centered ones start
                                    // at anchorX minus half the line width, so a 40-pixel line at
                                    // anchorX 100 starts at 80.
                                    currX = anchorX - lineAdvance;
                                } else if ((layout & Graphics.HCENTER) != 0) {
                                    currX = anchorX - (lineAdvance >> 1);
                                } else {
                                    currX = anchorX;
                                }
                            } else {
                                // Left layouts learn a line's width only after drawing it, from
                                // how far currX moved.
                                if ((currX - anchorX) > maxWidth) {
                                    maxWidth = currX - anchorX;
                                }
                                currX = anchorX;
                            }
                            if (measureFirstLine) {
                                measureFirstLine = false;
                                continue; //The current character has not been drawn yet
                            }
                            // The break byte itself is consumed by the textPointer increment at
                            // the end of the loop.
                            lineY += lineStep;
                            if (boxHeight > 0 && lineY >= (textTop + boxHeight)) {
                                return resultFlags | 0x400000 | boxHeight | (boxWidth << 10);
                            }
                        }
                    } else if (currentChar == 0x20) {
                        // A space advances by glyph 0's width without drawing.
                        currX += this.widths[0] + (this.spacing + this.extraSpacing);
                    } else if (currentChar < 0x80) {
                        currX += this.drawGlyph(displayContext, currentChar - 0x20, currX, lineY + waveOffset) + (this.spacing + this.extraSpacing);
                    } else {
                        currentChar = currentChar - 0x80;
                        if (currentChar >= this.extendedCount) { //Composite character made of two glyphs
                            currentChar = currentChar - this.extendedCount;
                            // Draws the left component (high byte) then the right one (low byte);
                            // component codes below 0x20 are skipped, so 0 means no second glyph.
                            for (int pairShift = 8; pairShift >= 0; pairShift = pairShift - 8) {
                                int nestedChar;
                                if ((nestedChar = ((this.charMap[((currentChar << 1) + 1)] >> pairShift) & 0xff)) >= 0x20) {
                                    if (nestedChar < 0x80) {
                                        nestedChar = nestedChar - 0x20;
                                    } else {
                                        nestedChar = nestedChar - (0x80 - this.asciiCount);
                                    }
                                    if (nestedChar < this.glyphCount) {
                                        // Each component is centered within the composite width; a
                                        // composite of width 6 with a component of width 4 shifts
                                        // it by 1.
                                        this.drawGlyph(displayContext, nestedChar, currX + ((this.widths[(this.glyphCount + currentChar)] - this.widths[nestedChar]) >> 1), lineY);
                                    }
                                }
                            }
                            currX += this.widths[(currentChar + this.glyphCount)] + (this.spacing + this.extraSpacing);
                        } else { //Extended glyph
                            currX += this.drawGlyph(displayContext, currentChar + this.asciiCount, currX, lineY + waveOffset) + (this.spacing + this.extraSpacing);
                        }
                    }
                    textPointer++;
                }
                // Only left layouts still need the last line's width, since the other layouts
                // measured every line in advance.
                if ((layout & Graphics.LEFT) != 0 && (currX - anchorX) > maxWidth) {
                    maxWidth = currX - anchorX;
                }
                if (boxHeight > 0 && lineY + lineStep > (textTop + boxHeight)) {
                    return resultFlags | 0x400000 | boxHeight | (maxWidth << 10);
                }
                // Height is the bottom of the last line, lineY + lineStep, measured from textTop;
                // with two lines and step 12 it is 24.
                return resultFlags | lineY + lineStep - textTop | (maxWidth << 10);
            }
        } else {
            return 0;
        }
    }

    /**
     * Draws encoded text as a single row, shifting each character by the next value from
     * waveOffsets. Line breaks and other control codes draw nothing and do not start a new line,
     * so only the first line is measured for centering.
     */
    public final void drawWavyText(Graphics displayContext, byte[] encodedText, int xLeft, int yTop, int layout, int[] waveOffsets, int offsetPointer, int numOffsets)
    {
        int textPointer = CHARDATA_POINTER;
        int textEnd = encodedText.length;
        int currX = xLeft;
        int lineY = yTop;
        if (CHARDATA_POINTER < textEnd) {
            if (layout == 0) {
                layout = DEFAULT_LAYOUT;
            }
            if ((layout & (Graphics.BOTTOM | Graphics.BASELINE)) != 0) { //Bottom or baseline
                lineY = yTop - this.measureHeight(encodedText);
            } else if ((layout & Graphics.VCENTER) != 0) { //Vertical center
                lineY = yTop - (this.measureHeight(encodedText) >> 1);
            }
            this.saveClip(displayContext);
            if ((layout & (Graphics.HCENTER | Graphics.RIGHT)) != 0) { //Horizontal center or right
                if ((layout & Graphics.LEFT) == 0) {
                    //Process an entire line
                    int lineTextEnd = CHARDATA_POINTER;
                    // Starts the sum with the first character's advance, then adds each one up to
                    // the first break, as measureWidth does.
                    int lineAdvance = this.advances[(encodedText[CHARDATA_POINTER] & 0xff)] + this.extraSpacing;
                    while (++lineTextEnd < textEnd && (encodedText[lineTextEnd] != 0x0a && encodedText[lineTextEnd] != 0x0d)) { //0x0a = line feed, 0x0d = carriage return
                        lineAdvance += this.advances[(encodedText[lineTextEnd] & 0xff)] + this.extraSpacing;
                    }
                    int maxWidth = lineAdvance;
                    maxWidth -= this.spacing + this.extraSpacing;
                    if ((layout & Graphics.RIGHT) != 0) {
                        currX = xLeft - maxWidth;
                    } else if ((layout & Graphics.HCENTER) != 0) {
                        currX = xLeft - (maxWidth >> 1);
                    } else {
                        currX = xLeft;
                    }
                } else {
                    currX = xLeft;
                }
            }
            int currentOffset = 0;
            int offsetIndex = offsetPointer;
            while (textPointer < textEnd) {
                if (waveOffsets != null) {
                    // Reading starts at offsetPointer; after reaching numOffsets the index wraps
                    // to 0 rather than back to offsetPointer. With a null table the offset stays
                    // 0.
                    currentOffset = waveOffsets[(offsetIndex++)];
                    if (offsetIndex >= numOffsets) { //Wrap around the offset table
                        offsetIndex = 0;
                    }
                }
                int currentChar;
                if ((currentChar = encodedText[textPointer] & 0xff) == 0x20) {
                    currX += this.widths[0] + (this.spacing + this.extraSpacing);
                } else if (currentChar < 0x20) { //Control codes, line breaks and unmapped characters (0) draw nothing
                } else if (currentChar < 0x80) { //In the ASCII range
                    currX += this.drawGlyph(displayContext, currentChar - 0x20, currX, lineY + currentOffset) + (this.spacing + this.extraSpacing);
                } else {
                    currentChar = currentChar - 0x80;
                    if (currentChar >= this.extendedCount) { //Composite character made of two glyphs
                        currentChar = currentChar - this.extendedCount;
                        for (int pairShift = 8; pairShift >= 0; pairShift = pairShift - 8) {
                            int nestedChar;
                            if ((nestedChar = ((this.charMap[(((currentChar << 1) + 1))] >> pairShift) & 0xff)) >= 0x20) {
                                if (nestedChar < 0x80) {
                                    nestedChar = nestedChar - 0x20;
                                } else {
                                    nestedChar = nestedChar - (0x80 - this.asciiCount);
                                }
                                if (nestedChar < this.glyphCount) {
                                    this.drawGlyph(displayContext, nestedChar, currX + ((this.widths[(this.glyphCount + currentChar)] - this.widths[nestedChar]) >> 1), lineY + currentOffset);
                                }
                            }
                        }
                        currX += this.widths[(currentChar + this.glyphCount)] + (this.spacing + this.extraSpacing);
                        textPointer++;
                        continue;
                    }
                    //Extended glyph
                    currX += this.drawGlyph(displayContext, currentChar + this.asciiCount, currX, lineY + currentOffset) + (this.spacing + this.extraSpacing);
                }
                textPointer++;
            }
        }
    }

    /**
     * Returns the glyph's raw width; it is returned even when styleMode is not 1 and nothing is
     * drawn, so layout stays the same either way.
     */
    private int drawGlyph(Graphics displayContext, int letterIndex, int xLeft, int yTop)
    {
        byte letterWidth = this.widths[letterIndex];
        if (this.styleMode == 1) {
            int letterOffset = this.yOffsets[letterIndex];
            // Each glyph is lowered by its own y offset from the font data, drawing frame
            // letterIndex of the sheet.
            this.glyphSheet.draw(displayContext, xLeft, letterOffset + yTop, letterIndex, 0);
        }
        return letterWidth;
    }

    /**
     * Caches the current clip and its right and bottom edges for clipTo.
     */
    private void saveClip(Graphics displayContext)
    {
        this.clipX = displayContext.getClipX();
        this.clipY = displayContext.getClipY();
        this.clipWidth = displayContext.getClipWidth();
        this.clipHeight = displayContext.getClipHeight();
        this.clipRight = this.clipX + this.clipWidth;
        this.clipBottom = this.clipY + this.clipHeight;
    }

    /**
     * Intersects the requested rectangle with the cached clip and sets the result; returns false
     * and leaves the clip unchanged when the intersection is empty. With a cached clip spanning x
     * 0 to 100, a request at x 80 with width 40 becomes x 80, width 20.
     */
    private boolean clipTo(Graphics displayContext, int xLeft, int yTop, int width, int height)
    {
        int newLeft = xLeft;
        int newRight = newLeft + width;
        if (newLeft < this.clipX) {
            newLeft = this.clipX;
        }
        if (newRight > this.clipRight) {
            newRight = this.clipRight;
        }
        if (newRight <= newLeft) {
            return false;
        }
        int newTop = yTop;
        int newBottom = newTop + height;
        if (newTop < this.clipY) {
            newTop = this.clipY;
        }
        if (newBottom > this.clipBottom) {
            newBottom = this.clipBottom;
        }
        if (newBottom <= newTop) {
            return false;
        }
        displayContext.setClip(newLeft, newTop, newRight - newLeft, newBottom - newTop);
        return true;
    }
}
