import java.io.ByteArrayInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.Random;

import javax.microedition.lcdui.Graphics;

public final class BitmapFont
{
    private static final byte CHARDATA_POINTER = 4; //Offset to the start of the font glyph information

    private static final int DEFAULT_LAYOUT = 0x14; //Default layout for text is top -> left
    private SpriteSheet layer;
    private int asciiCount;
    private int extendedCount;
    private int glyphCount;
    private byte[] widths;
    private byte[] advances;
    private byte[] yOffsets;
    private char[] charMap = null; //A map of all the characters beyond the initial ASCII set
    private int lineHeight;
    private int spacing;
    private int pairCount;
    private int extraSpacing;
    private int lineGap;
    private Random random = new Random();
    private int styleMode = -1;
    private int clipX;
    private int clipY;
    private int clipWidth;
    private int clipHeight;
    private int clipRight;
    private int clipBottom;

    private void recolorSprites(int highlightColor, int shadowColor)
    {
        highlightColor = packColor(highlightColor);
        shadowColor = packColor(shadowColor);
        int hr = (highlightColor >> 16) & 0xFF;
        int hg = (highlightColor >> 8) & 0xFF;
        int hb = highlightColor & 0xFF;
        // Bit 24 of the highlight is carried into the recolor value. Negative colors lose it in
        // packColor.
        boolean hTop = (highlightColor & 0x1000000) > 0;
        int sr = (shadowColor >> 16) & 0xFF;
        int sg = (shadowColor >> 8) & 0xFF;
        int sb = shadowColor & 0xFF;
        if (this.styleMode == 1) {
            hr = 1 + hr;
            hg = 1 + hg;
            hb = 1 + hb;
            // Channels are scaled from 0 to 255 down to 0 to 32: 255 gives 256 >> 3 = 32 and 0
            // gives 1 >> 3 = 0.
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
            SpriteSheet sheet = this.layer;
            if (sheet == null) {
                SpriteSheet.setPendingState(uCol, dCol, 0, 0xff);
            } else {
                this.layer.clearFilters();
                this.layer.applyColorMix(uCol, dCol, 0, 0xff, 16);
            }
        }
    }

    /**
     * -1 (0xFFFFFFFF) becomes 0xFFFFFF, and 0xFF123456 becomes 0x123456.
     */
    private static int packColor(int signColor)
    {
        if (signColor >= 0) {
            return signColor;
        } else { //Negative colors keep only their RGB bytes
            int state = (signColor >> 16) & 0xFF;
            int identity = ((signColor >> 8) & 0xFF);
            identity = (signColor & 0xFF) + (identity << 8);
            return (state << 16) + identity;
        }
    }

    public BitmapFont(int textLookup, int resourceFile, int highlightColor, int shadowColor, boolean allowBlurring)
    {
        // The font must load first, since recolorSprites checks the styleMode read from the font
        // data.
        this.loadFont(textLookup);
        BitmapFont oldBitmap = null;
        int paletteIndex = -1;
        if (paletteIndex == -1) {
            // With no layer yet, recolorSprites takes the setPendingState path, so recoloring has
            // to come before the sheet is loaded. A highlight of -1 skips recoloring.
            this.layer = null;
            if (highlightColor != -1) {
                this.recolorSprites(highlightColor, shadowColor);
            }
            this.layer = SpriteSheet.createSheet(resourceFile, 0x50);
        } else { //No way to trigger this code
            this.layer = SpriteSheet.createSheet(resourceFile, 0x14);
            if (oldBitmap != null) {
                this.layer.copyFrom(oldBitmap.layer);
            } else {
                this.layer.allocateImages(paletteIndex);
            }
            if (highlightColor != -1) {
                this.recolorSprites(highlightColor, shadowColor);
            }
        }
        this.layer.finish();
    }

    private void readFontData(InputStream fontBytes)
        throws IOException
    {
        fontBytes.read(); //Unused
        fontBytes.read(); //Unused
        // Only style mode 1 recolors the sheet and draws glyph frames. Other modes still lay text
        // out but draw nothing.
        this.styleMode = (fontBytes.read() & 0xff) >> 5;
        this.spacing = fontBytes.read();
        this.lineHeight = fontBytes.read();
        this.asciiCount = fontBytes.read();
        this.extendedCount = fontBytes.read();
        this.glyphCount = this.asciiCount + this.extendedCount;
        this.pairCount = fontBytes.read();
        this.charMap = new char[this.pairCount << 1];
        byte[] pairData = new byte[this.pairCount << 2];
        fontBytes.read(pairData);
        // Layout is ASCII widths, then extended widths, then one computed width per composite
        // pair, matching the order of the byte codes.
        this.widths = new byte[this.glyphCount + this.pairCount];
        fontBytes.read(this.widths, 0x0, this.glyphCount);
        this.yOffsets = new byte[this.glyphCount];
        fontBytes.read(this.yOffsets, 0x0, this.glyphCount);
        int fontIndex = 0;
        int combIndex = this.glyphCount;
        int baseIndex = 0;
        while (fontIndex < (this.pairCount << 1)) {
            char combinedChar = ((char)(((pairData[baseIndex++] & 0xff) << 8) | (pairData[baseIndex++] & 0xff)));
            //Each pair maps a composite character to the two glyphs drawn over each other
            byte leftChar = pairData[baseIndex++];
            byte rightChar = pairData[baseIndex++];
            // A composite is as wide as the wider of its two glyphs. Spacing is subtracted because
            // getCharWidth adds it back. The widths must already be read, since getCharWidth looks
            // them up.
            this.widths[combIndex++] = ((byte)(Math.max(this.getCharWidth(leftChar), this.getCharWidth(rightChar)) - this.spacing));
            this.charMap[fontIndex++] = combinedChar;
            // Even slots hold the composite's packed code used by encodeText. Odd slots hold the
            // left glyph code in the high byte and the right one in the low byte.
            this.charMap[fontIndex++] = ((char)(((leftChar & 0xff) << 8) | (rightChar & 0xff)));
        }
        this.advances = new byte[0xff];
        // advances has 255 slots and is filled up to 0x80 + extendedCount + pairCount, so
        // extendedCount + pairCount must stay at most 127. Codes 0 to 31 stay 0.
        for (int i = 32; i < (0x80 + this.extendedCount + this.pairCount); i++) {
            this.advances[i] = (byte)this.getCharWidth(((byte)i));
        }
    }

    private void loadFont(int resName)
    {
        // Any failure while reading is swallowed. The fields keep their defaults, with styleMode
        // -1 and the glyph arrays null.
        try {
            byte[] fontBytes = GameServices.loadEntry(resName);
            ByteArrayInputStream fontStream = new ByteArrayInputStream(fontBytes, GameServices.entryStart, GameServices.entryLength);
            this.readFontData(fontStream);
        } catch (Exception error) {}
    }

    public final byte[] encodeText(String input)
    {
        if (input == null) {
            return null;
        } else {
            int length = input.length();
            char[] stringChars = new char[length];
            // The first CHARDATA_POINTER bytes stay zero and the text starts after them, so a
            // string of length n gives n + 4 bytes.
            byte[] mapEncoding = new byte[(length + 4)];
            input.getChars(0, length, stringChars, 0);
            for (int i = 0; i < length; i++) {
                if (stringChars[i] >= 0x80) {
                    // Packs the character into its two-byte UTF-8 form so it can be compared with
                    // the composite codes in charMap; 0xE9 becomes 0xC3A9. Characters at or above
                    // 0x80 only ever map to composite codes, never to plain extended glyphs.
                    stringChars[i] = ((char)((0xc080 | ((stringChars[i] << 2) & 0x1f00)) | (stringChars[i] & 0x3f)));
                    for (int j = 0; j < (this.pairCount << 1); j += 2) {
                        if (stringChars[i] == this.charMap[j]) {
                            // Gives code 0x80 + extendedCount + pair index, the range the draw
                            // methods treat as composites. Unmatched characters, and ASCII past
                            // asciiCount, stay 0, a control code that draws nothing.
                            mapEncoding[i + 4] = ((byte)(-128 + (j >> 1) + this.extendedCount));
                            break;
                        }
                    }
                } else if (stringChars[i] < (0x20 + this.asciiCount)) {
                    mapEncoding[i + 4] = ((byte)(stringChars[i] & 0x7f));
                }
            }
            return mapEncoding;
        }
    }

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
            // Bytes at or above 0x80 are negative here. XOR with 0xffffff80 turns 0x80 into 0, so
            // the index runs past the ASCII widths into the extended widths and then into the
            // composite widths stored after glyphCount. With 96 ASCII and 10 extended glyphs, code
            // 0x8A reads widths[106], the first composite.
            return this.widths[((glyph ^ 0xffffff80) + this.asciiCount)] + this.spacing;
        }
    }

    public final int measureWidth(byte[] wrappedText)
    {
        if (wrappedText == null) {
            return 0;
        } else {
            // Only the first line is measured, up to the first CR or LF. Three glyphs of width 5
            // with spacing 1 advance 18, and dropping the trailing spacing gives 17.
            int availWidth = 0;
            int strIndex = CHARDATA_POINTER;
            byte[] multiChar = wrappedText;
            int charsCopied = multiChar.length;
            if (strIndex >= charsCopied) {
                return 0;
            }
            for (; strIndex < charsCopied && (multiChar[strIndex] != 0x0a && multiChar[strIndex] != 0x0d); strIndex++) { //0x0a = line feed, 0x0d = carriage return
                availWidth += this.advances[(multiChar[strIndex] & 0xff)] + this.extraSpacing;
            }
            return availWidth - (this.spacing + this.extraSpacing); //Spacing after the last character is not counted
        }
    }

    public final int getHeight()
    {
        return this.lineHeight + this.lineGap;
    }

    private int measureHeight(byte[] wrappedText)
    {
        int availHeight = this.lineHeight + this.lineGap;
        int strIndex = CHARDATA_POINTER;
        int charsCopied = wrappedText.length;
        if (strIndex >= charsCopied) {
            return 0;
        }
        for (; strIndex < charsCopied; strIndex++) {
            // CR and LF each start a new line, so "\r\n" counts as two breaks.
            if (wrappedText[strIndex] == 0x0a || wrappedText[strIndex] == 0x0d) {
                availHeight += this.lineHeight + this.lineGap;
            }
        }
        // Two lines of height 10 with gap 2 give 24 - 2 = 22.
        availHeight -= this.lineGap;
        return availHeight;
    }

    public final int setLineGap(int lineGap)
    {
        // Returns the new full line step, lineHeight plus the gap.
        return this.lineHeight + (this.lineGap = lineGap);
    }

    public final void setExtraSpacing(int extraSpacing)
    {
        this.extraSpacing = extraSpacing;
    }

    public final int drawString(Graphics displayContext, String wrappedText, int xLeft, int yTop, int topLayout)
    {
        if (wrappedText != null && wrappedText.length() != 0) {
            byte[] encodedString = this.encodeText(wrappedText);
            return (this.drawWrappedText(displayContext, encodedString, xLeft, yTop, -1, -1, 0, topLayout, false) >> 10) & 0x3ff; //Width of the widest line
        }
        return 0;
    }

    public final int drawWrappedText(Graphics displayContext, byte[] wrappedText, int xLeft, int yTop, int boundsX, int boundsY, int boundsWidth, int topLayout, boolean isWavy)
    {
        if (wrappedText != null) {
            byte[] encodedString = wrappedText;
            int scrollOffset = 0;
            int boundsMaxY = -1; //Box height
            int boundsMaxX = -1; //Box width
            int availSpace = 0;
            int textPointer = CHARDATA_POINTER;
            int textEnd = encodedString.length;
            int restrictedX = xLeft;
            int topSpacing = this.lineHeight + this.lineGap;
            int maxWidth = 0;
            if (CHARDATA_POINTER >= textEnd) {
                return 0;
            } else {
                if (topLayout == 0) {
                    topLayout = DEFAULT_LAYOUT;
                }
                int currLayoutTop = yTop;
                if ((topLayout & 0x60) != 0) { //Bottom or baseline
                    currLayoutTop = yTop - this.measureHeight(encodedString);
                } else if ((topLayout & 0x02) != 0) { //Vertical center
                    currLayoutTop = yTop - (this.measureHeight(encodedString) >> 1);
                }
                int restrictedY = currLayoutTop - scrollOffset;
                this.saveClip(displayContext);
                int currX;
                if (boundsMaxX > 0) {
                    if ((topLayout & 0x08) != 0) { //Right
                        currX = restrictedX - boundsMaxX;
                    } else if ((topLayout & 0x01) != 0) { //Horizontal center
                        currX = restrictedX - (boundsMaxX >> 1);
                    } else {
                        currX = restrictedX;
                    }
                    if (boundsMaxY > 0) {
                        this.clipTo(displayContext, currX, currLayoutTop, boundsMaxX, boundsMaxY);
                    } else {
                        this.clipTo(displayContext, currX, currLayoutTop, boundsMaxX, this.clipHeight);
                    }
                } else {
                    if ((topLayout & 0x08) != 0) {
                        currX = restrictedX - this.clipWidth;
                    } else if ((topLayout & 0x01) != 0) {
                        currX = restrictedX - (this.clipWidth >> 1);
                    } else {
                        currX = restrictedX;
                    }
                    if (boundsMaxY > 0) {
                        this.clipTo(displayContext, currX, currLayoutTop, this.clipWidth, boundsMaxY);
                    }
                }
                // Records the clip again after clipTo may have narrowed it, so later checks use
                // the narrowed box.
                this.saveClip(displayContext);
                if (boundsMaxY > 0) {
                    if (restrictedY >= (currLayoutTop + boundsMaxY)) { //Off bottom
                        return 0x200000;
                    }
                    //Skip the lines above the box
                    for (; restrictedY <= (currLayoutTop - topSpacing); restrictedY += topSpacing) {
                        availSpace |= 0x200000;
                        int currentChar;
                        do {
                            currentChar = encodedString[textPointer++] & 0xff;
                        } while (textPointer < textEnd && currentChar != 0xd && currentChar != 0xa);
                        if (textPointer >= textEnd) {
                            return 0x200000;
                        }
                    }
                    if (restrictedY < currLayoutTop) { //Partly above the box
                        availSpace |= 0x200000;
                    }
                }
                boolean hasSimpleMetrics = (topLayout & 0x09) != 0; //Centered or right-aligned text positions its first line before drawing
                int accentOffset = 0;
                while (textPointer < textEnd) {
                    if (isWavy) {
                        int currRandomValue = this.random.nextInt();
                        // Wavy text shifts each character by -1, 0 or 1 pixels. Composites in this
                        // method are drawn without the shift.
                        accentOffset = ((currRandomValue >= 0 ? currRandomValue : -currRandomValue) % 3) - 1;
                    }
                    int currentChar = encodedString[textPointer] & 0xff;
                    if (hasSimpleMetrics || currentChar < 0x20) { //Line start or control code
                        if (hasSimpleMetrics || currentChar == 0x0a || currentChar == 0x0d) { //0x0a = line feed, 0x0d = carriage return
                            // Graphics.LEFT (0x04) lines restart at the anchor. Other layouts
                            // measure the next line up to the following break and shift it left by
                            // its full or half width.
                            if ((topLayout & 0x04) == 0) {
                                int lineTextEnd = textPointer;
                                int lineAdvance;
                                // At a line break the break byte itself adds nothing. On the first
                                // pass the current printable character counts, since it starts the
                                // line.
                                if (currentChar < 0x20) {
                                    lineAdvance = 0;
                                } else {
                                    lineAdvance = this.advances[(encodedString[lineTextEnd] & 0xff)] + this.extraSpacing;
                                }
                                while (++lineTextEnd < textEnd && (encodedString[lineTextEnd] != 0x0a && encodedString[lineTextEnd] != 0x0d)) { //0x0a == line feed, 0x0d == carriage return
                                    lineAdvance += this.advances[(encodedString[lineTextEnd] & 0xff)] + this.extraSpacing;
                                }
                                lineAdvance -= this.spacing + this.extraSpacing;
                                if (lineAdvance > maxWidth) {
                                    maxWidth = lineAdvance;
                                }
                                if ((topLayout & 0x08) != 0) {
                                    currX = restrictedX - lineAdvance;
                                } else if ((topLayout & 0x01) != 0) {
                                    currX = restrictedX - (lineAdvance >> 1);
                                } else {
                                    currX = restrictedX;
                                }
                            } else {
                                // Left-aligned width is taken from the pen position, so it still
                                // includes the spacing after the last character.
                                if ((currX - restrictedX) > maxWidth) {
                                    maxWidth = currX - restrictedX;
                                }
                                currX = restrictedX;
                            }
                            if (hasSimpleMetrics) {
                                hasSimpleMetrics = false;
                                // Center and right layouts enter the measuring branch once before
                                // the first character. Skipping textPointer++ makes that character
                                // draw on the next pass at the computed start.
                                continue; //The current character has not been drawn yet
                            }
                            restrictedY += topSpacing;
                            if (boundsMaxY > 0 && restrictedY >= (currLayoutTop + boundsMaxY)) {
                                return availSpace | 0x400000 | boundsMaxY | (boundsMaxX << 10);
                            }
                        }
                    } else if (currentChar == 0x20) {
                        // Space is glyph 0 and is only advanced over, never drawn.
                        currX += this.widths[0] + (this.spacing + this.extraSpacing);
                    } else if (currentChar < 0x80) {
                        currX += this.drawGlyph(displayContext, currentChar - 0x20, currX, restrictedY + accentOffset) + (this.spacing + this.extraSpacing);
                    } else {
                        currentChar = currentChar - 0x80;
                        if (currentChar >= this.extendedCount) { //Composite character made of two glyphs
                            currentChar = currentChar - this.extendedCount;
                            // Draws the high-byte glyph first, then the low-byte glyph over it.
                            for (int pairShift = 8; pairShift >= 0; pairShift = pairShift - 8) {
                                int nestedChar;
                                if ((nestedChar = ((this.charMap[((currentChar << 1) + 1)] >> pairShift) & 0xff)) >= 0x20) {
                                    if (nestedChar < 0x80) {
                                        nestedChar = nestedChar - 0x20;
                                    } else {
                                        nestedChar = nestedChar - (0x80 - this.asciiCount);
                                    }
                                    if (nestedChar < this.glyphCount) {
                                        // Each half is centered inside the composite's width.
                                        // Codes from 0x80 map to extended glyphs placed after the
                                        // ASCII ones, and codes below 0x20 mean that half has no
                                        // glyph.
                                        this.drawGlyph(displayContext, nestedChar, currX + ((this.widths[(this.glyphCount + currentChar)] - this.widths[nestedChar]) >> 1), restrictedY);
                                    }
                                }
                            }
                            currX += this.widths[(currentChar + this.glyphCount)] + (this.spacing + this.extraSpacing);
                        } else { //Extended glyph
                            currX += this.drawGlyph(displayContext, currentChar + this.asciiCount, currX, restrictedY + accentOffset) + (this.spacing + this.extraSpacing);
                        }
                    }
                    textPointer++;
                }
                if ((topLayout & 0x04) != 0 && (currX - restrictedX) > maxWidth) {
                    maxWidth = currX - restrictedX;
                }
                if (boundsMaxY > 0 && restrictedY + topSpacing > (currLayoutTop + boundsMaxY)) {
                    return availSpace | 0x400000 | boundsMaxY | (maxWidth << 10);
                }
                // Height goes in the low 10 bits and the widest line in bits 10 to 19, so both
                // must stay below 1024 to decode. Unlike measureHeight, this height includes the
                // gap after the last line. The 0x200000 and 0x400000 flags sit above both fields.
                return availSpace | restrictedY + topSpacing - currLayoutTop | (maxWidth << 10);
            }
        } else {
            return 0;
        }
    }

    public final void drawWavyText(Graphics displayContext, byte[] wrappedText, int xLeft, int yTop, int topLayout, int[] accentOffsets, int offsetPointer, int numOffsets)
    {
        int textPointer = CHARDATA_POINTER;
        byte[] encodedString = wrappedText;
        int textEnd = encodedString.length;
        int currX = xLeft;
        int restrictedY = yTop;
        if (CHARDATA_POINTER < textEnd) {
            if (topLayout == 0) {
                topLayout = DEFAULT_LAYOUT;
            }
            if ((topLayout & 0x60) != 0) { //Bottom or baseline
                restrictedY = yTop - this.measureHeight(encodedString);
            } else if ((topLayout & 0x02) != 0) { //Vertical center
                restrictedY = yTop - (this.measureHeight(encodedString) >> 1);
            }
            this.saveClip(displayContext);
            if ((topLayout & 0x09) != 0) { //Horizontal center or right
                if ((topLayout & 0x04) == 0) {
                    //Process an entire line
                    int lineTextEnd = CHARDATA_POINTER;
                    // Alignment is computed from the first line only.
                    int lineAdvance = this.advances[(encodedString[CHARDATA_POINTER] & 0xff)] + this.extraSpacing;
                    while (++lineTextEnd < textEnd && (encodedString[lineTextEnd] != 0x0a && encodedString[lineTextEnd] != 0x0d)) { //0x0a = line feed, 0x0d = carriage return
                        lineAdvance += this.advances[(encodedString[lineTextEnd] & 0xff)] + this.extraSpacing;
                    }
                    int maxWidth = lineAdvance;
                    maxWidth -= this.spacing + this.extraSpacing;
                    if ((topLayout & 0x08) != 0) {
                        currX = xLeft - maxWidth;
                    } else if ((topLayout & 0x01) != 0) {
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
                if (accentOffsets != null) {
                    // Offsets start at offsetPointer but wrap back to 0, not to offsetPointer,
                    // after numOffsets entries. Composites here do get the offset.
                    currentOffset = accentOffsets[(offsetIndex++)];
                    if (offsetIndex >= numOffsets) { //Wrap around the offset table
                        offsetIndex = 0;
                    }
                }
                int currentChar;
                if ((currentChar = encodedString[textPointer] & 0xff) == 0x20) {
                    currX += this.widths[0] + (this.spacing + this.extraSpacing);
                } else if (currentChar < 0x20) { //Control codes, line breaks and unmapped characters (0) draw nothing
                } else if (currentChar < 0x80) { //In the ASCII range
                    currX += this.drawGlyph(displayContext, currentChar - 0x20, currX, restrictedY + currentOffset) + (this.spacing + this.extraSpacing);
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
                                    this.drawGlyph(displayContext, nestedChar, currX + ((this.widths[(this.glyphCount + currentChar)] - this.widths[nestedChar]) >> 1), restrictedY + currentOffset);
                                }
                            }
                        }
                        currX += this.widths[(currentChar + this.glyphCount)] + (this.spacing + this.extraSpacing);
                        textPointer++;
                        continue;
                    }
                    //Extended glyph
                    currX += this.drawGlyph(displayContext, currentChar + this.asciiCount, currX, restrictedY + currentOffset) + (this.spacing + this.extraSpacing);
                }
                textPointer++;
            }
        }
    }

    private int drawGlyph(Graphics displayContext, int letterIndex, int xLeft, int yTop)
    {
        // The width is returned even when nothing is drawn, so the layout is the same in every
        // style mode.
        byte letterWidth = this.widths[letterIndex];
        if (this.styleMode == 1) {
            int letterOffset = this.yOffsets[letterIndex];
            this.layer.draw(displayContext, xLeft, letterOffset + yTop, letterIndex, 0);
        }
        return letterWidth;
    }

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
     * Intersects the request with the saved clip. A saved clip of 0..100 and a request at 90 with
     * width 20 gives 90..100. An empty result returns false and leaves the clip unchanged.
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
