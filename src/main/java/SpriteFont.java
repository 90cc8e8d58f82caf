/*
 * Loads a binary sprite bank from a byte array into frame size tables, part lists, animation
 * records and palette pixel data, then draws sprites, animated frames and bitmap text with it.
 * parseData must run before any drawing, measuring or wrapping call. Sprite drawing runs
 * drawFrame, then drawAllParts, then drawPartAt, then drawSprite, which takes an Image from
 * imageCache or builds one with decodePixels using currentPalette. Text methods turn each
 * character into a record index through asciiChars and extraChars and get spacing from charTable.
 * The static fields are shared by every instance: measureText writes textWidth and textHeight,
 * drawWrapped sets the rangeStart/rangeEnd window that drawText and measureText read, and
 * splitLines fills the page offsets that drawLineAt reads.
 */
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

final class SpriteFont
{
    /**
     * Bit set tested by mask: 0x2 means each frame also has an x/y source position, 0x1000000
     * selects per-frame palette-indexed pixel data, and 0x20000000 selects one embedded image with
     * swappable palette blocks.
     */
    int     flags;
    int     frameCount;
    /**
     * Source position of each frame inside the embedded image, read unsigned; allocated only when
     * flag 0x2 is set.
     */
    byte[]  offsetX;
    byte[]  offsetY;
    /**
     * Per-frame width and height, read with & 255 so they range 0..255; index 0 also gives the
     * space width and line height for text.
     */
    byte[]  widths;
    byte[]  heights;
    /**
     * Per-sprite part count and first part record; a part record is 4 bytes at (partStart + part)
     * * 4 in charTable.
     */
    byte[]  partCounts;
    short[] partStart;
    /**
     * Four bytes per sprite: signed left and top offsets, then unsigned width and height, read by
     * computeRegion and getImageWidth/getImageHeight.
     */
    byte[]  glyphMetrics;
    /**
     * Array of 4-byte records used both as part records (sprite low byte, signed x, signed y,
     * attributes) and as text glyph records indexed by character; byte 1 doubles as letter spacing
     * and byte 2 as the vertical text shift.
     */
    byte[]  charTable;
    /**
     * Per-animation byte returned by getFrameCount and the first record in frameData that the
     * animation's steps count from.
     */
    byte[]  frameDurations;
    short[] frameIndex;
    /**
     * Five bytes per step record: sprite low byte, the byte getFrameDuration returns, signed x
     * shift, signed y shift, and attributes whose low 4 bits are XORed into the transform and
     * whose top 2 bits become sprite bits 8 and 9.
     */
    byte[]  frameData;
    short[][] shortBlocks;
    /**
     * Sixteen slots are allocated and only the first paletteCount are filled, so selectPalette
     * treats an empty slot as unavailable.
     */
    int[][]   palettes;
    int     paletteCount;
    /**
     * Palette used by decodePixels and drawSprite; cacheFrames and drawText change it temporarily
     * and restore the caller's value afterwards.
     */
    private int currentPalette;
    /**
     * Colours per palette block in embedded image mode; a stored 0 stands for 256.
     */
    int     colorCount;
    byte[]  imageData;
    /**
     * decodePixels only fills its output when this equals 25840; for any other value the returned
     * array stays all zero, which createRGBImage with alpha turns into fully transparent pixels.
     */
    short   pixelFormat;
    /**
     * Derived from the palette size: indexShift is the number of bits needed for count - 1 and
     * indexMask is 2^indexShift - 1, so 16 colours give shift 4 and mask 15.
     */
    int     indexMask;
    int     indexShift;
    /**
     * In palette mode this holds every frame's run-length data back to back; in embedded image
     * mode it holds the image file bytes that cacheFrames patches.
     */
    byte[]  pixels;
    /**
     * Start of each frame in pixels, stored as short and read back with & 65535 so offsets up to
     * 65535 survive the sign bit.
     */
    short[] pixelOffsets;
    /**
     * Indexed [palette][frame]; in embedded image mode only [palette][0] is used and holds the
     * whole sheet.
     */
    Image[][] imageCache;
    /**
     * Written by measureText and read straight after by drawText for anchoring; shared by all
     * fonts, so a measurement is only valid until the next one.
     */
    static int textWidth;
    static int textHeight;
    /**
     * Characters 32 up to 32 + asciiLength - 1 map to record ch - 32, so 'A' (65) uses record 33
     * and 'z' (122), the last one, uses record 90.
     */
    public static String asciiChars = " !\"#$%&'()*+,-./0123456789:;<=>?@ABCDEFGHIJKLMNOPQRSTUVWXYZ[\\]^_`abcdefghijklmnopqrstuvwxyz";
    public static final int asciiLength = asciiChars.length();
    /**
     * A character above 'z' is searched here linearly and the first match at position j maps to
     * record asciiLength + j; characters found nowhere fall back to record 0.
     */
    public static String extraChars = "\u00c4\u00c1\u00c0\u00c2\u00c3\u01cd\u00df\u00c7\u00c9\u00c8\u00ca\u00cd\u00cc\u00ce\u00cf\u00d1\u00d6\u00d3\u00d2\u00d5\u00d4\u015e\u0162\u00ec\u00da\u00d9\u00db\u0152\u00bf\u00d7\u00e0\u00e1\u00e2\u00e3\u00e4\u00e5\u00e7\u00e8\u00e9\u00ea\u00eb\u00ec\u00ed\u00ee\u00ef\u00f1\u00f2\u00f3\u00f4\u00f5\u00f6\u00f9\u00fa\u00fb\u00fc";
    public static final int extraLength = extraChars.length();
    /**
     * Extra pixels between lines, added to heights[0] to get the line advance.
     */
    private int lineSpacing = 0;
    /**
     * Character window used by measureText and drawText; -1 means from the start or to the end,
     * and drawWrapped sets them for each line and resets both to -1.
     */
    static int rangeStart = -1;
    static int rangeEnd = -1;
    /**
     * Page table built by splitLines: page p covers [lineOffsets[2p], lineOffsets[2p + 1]) and the
     * next page starts one past that end, skipping the newline.
     */
    static int[] lineOffsets = null;
    /**
     * Number of pages found by the last splitLines call.
     */
    static int totalLines;
    static int lineCursor;

    SpriteFont() {}

    /**
     * The argument is not used; the object stays empty until parseData runs.
     */
    SpriteFont(int value) {}

    /**
     * Drops every array reference, clearing the rows of the 2-D arrays before the outer arrays;
     * afterwards the object cannot draw until parseData runs again.
     */
    final void release() {
        if (this.offsetX != null) {
            this.offsetX = null;
        }
        if (this.offsetY != null) {
            this.offsetY = null;
        }
        if (this.widths != null) {
            this.widths = null;
        }
        if (this.heights != null) {
            this.heights = null;
        }
        if (this.partCounts != null) {
            this.partCounts = null;
        }
        if (this.partStart != null) {
            this.partStart = null;
        }
        if (this.glyphMetrics != null) {
            this.glyphMetrics = null;
        }
        if (this.charTable != null) {
            this.charTable = null;
        }
        if (this.frameDurations != null) {
            this.frameDurations = null;
        }
        if (this.frameIndex != null) {
            this.frameIndex = null;
        }
        if (this.frameData != null) {
            this.frameData = null;
        }
        if (this.shortBlocks != null) {
            for (int block = 0; block < this.shortBlocks.length; block++) {
                if (this.shortBlocks[block] != null) {
                    this.shortBlocks[block] = null;
                }
            }
            this.shortBlocks = null;
        }
        if (this.palettes != null) {
            for (int pal = 0; pal < this.palettes.length; pal++) {
                if (this.palettes[pal] != null) {
                    this.palettes[pal] = null;
                }
            }
            this.palettes = null;
        }
        if (this.imageData != null) {
            this.imageData = null;
        }
        if (this.pixels != null) {
            this.pixels = null;
        }
        if (this.pixelOffsets != null) {
            this.pixelOffsets = null;
        }
        if (this.imageCache != null) {
            for (int row = 0; row < this.imageCache.length; row++) {
                if (this.imageCache[row] != null) {
                    this.imageCache[row] = null;
                }
            }
            this.imageCache = null;
        }
    }

    /**
     * Parses from offset with the third argument fixed at 0, which parseData does not read.
     */
    final void load(final byte[] data, final int offset) {
        this.parseData(data, offset, 0);
    }

    /**
     * Reads sections in fixed order, each count or size stored as little-endian 16 bits, so a
     * section's position depends on every section before it. Any exception, such as one from
     * truncated data, ends parsing silently and leaves only the fields read so far set.
     */
    final void parseData(final byte[] data, int offset, int reserved) {
        try {
            System.gc();
            // skip the two header bytes
            offset++;
            // Together with the increment above, reading starts two bytes past offset.
            int cursor = offset + 1;
            // Little-endian 32 bits: bytes 00 00 00 01 give 0x01000000, the palette-mode flag.
            this.flags = (data[cursor++] & 255)
                    + ((data[cursor++] & 255) << 8)
                    + ((data[cursor++] & 255) << 16)
                    + ((data[cursor++] & 255) << 24);
            this.frameCount = (data[cursor++] & 255) + ((data[cursor++] & 255) << 8);
            int count;
            int i;
            if (this.frameCount > 0) {
                if ((this.flags & 0x2) != 0) {
                    this.offsetX = new byte[this.frameCount];
                    this.offsetY = new byte[this.frameCount];
                }
                this.widths = new byte[this.frameCount];
                this.heights = new byte[this.frameCount];
                // Each frame entry is 2 or 4 bytes: the x/y source position only when flag 0x2 is
                // set, then width and height.
                for (i = 0; i < this.frameCount; i++) {
                    if ((this.flags & 0x2) != 0) {
                        this.offsetX[i] = data[cursor++];
                        this.offsetY[i] = data[cursor++];
                    }
                    this.widths[i] = data[cursor++];
                    this.heights[i] = data[cursor++];
                }
            }
            count = (data[cursor++] & 255) + ((data[cursor++] & 255) << 8);
            if (count > 0) {
                // count records of 4 bytes each; 10 records take 40 bytes.
                this.charTable = new byte[count << 2];
                System.arraycopy(data, cursor, this.charTable, 0, this.charTable.length);
                cursor += this.charTable.length;
            }
            if ((count = (data[cursor++] & 255) + ((data[cursor++] & 255) << 8)) > 0) {
                this.partCounts = new byte[count];
                this.partStart = new short[count];
                // Each part descriptor is 4 bytes: part count, one skipped byte, then a 16-bit
                // start index; the 4-byte metric records for the same count follow the
                // descriptors.
                for (i = 0; i < count; i++) {
                    this.partCounts[i] = data[cursor++];
                    cursor++;
                    this.partStart[i] = (short)((data[cursor++] & 255) + ((data[cursor++] & 255) << 8));
                }
                int metricLen = count << 2;
                this.glyphMetrics = new byte[metricLen];
                for (i = 0; i < metricLen; i++) {
                    this.glyphMetrics[i] = data[cursor++];
                }
            }
            if ((count = (data[cursor++] & 255) + ((data[cursor++] & 255) << 8)) > 0) {
                // count * 5 bytes, written as (count << 2) + count; 3 records take 15 bytes.
                this.frameData = new byte[(count << 2) + count];
                System.arraycopy(data, cursor, this.frameData, 0, this.frameData.length);
                cursor += this.frameData.length;
            }
            if ((count = (data[cursor++] & 255) + ((data[cursor++] & 255) << 8)) > 0) {
                this.frameDurations = new byte[count];
                this.frameIndex = new short[count];
                // Each animation entry is 4 bytes: the value getFrameCount returns, a skipped
                // byte, then the 16-bit first record index.
                for (i = 0; i < count; i++) {
                    this.frameDurations[i] = data[cursor++];
                    cursor++;
                    this.frameIndex[i] = (short)((data[cursor++] & 255) + ((data[cursor++] & 255) << 8));
                }
            }
            if (this.frameCount > 0) {
                short paletteFormat;
                if ((this.flags & 0x1000000) != 0) {
                    // Palette header: 16-bit format, palette count and colours per palette. More
                    // than 16 palettes throws on the 16-slot array and ends parsing through the
                    // catch.
                    paletteFormat = (short)((data[cursor++] & 255) + ((data[cursor++] & 255) << 8));
                    this.paletteCount = data[cursor++] & 255;
                    count = data[cursor++] & 255;
                    this.palettes = new int[16][];
                    for (i = 0; i < this.paletteCount; i++) {
                        this.palettes[i] = new int[count];
                        // Colour words are read only for this format; for any other format each
                        // palette stays zero-filled and the cursor does not move past any colour
                        // bytes.
                        if (paletteFormat == -30584) {
                            for (int j = 0; j < count; j++) {
                                this.palettes[i][j] = (data[cursor++] & 255)
                                        + ((data[cursor++] & 255) << 8)
                                        + ((data[cursor++] & 255) << 16)
                                        + ((data[cursor++] & 255) << 24);
                            }
                        }
                    }
                    this.pixelFormat = (short)((data[cursor++] & 255) + ((data[cursor++] & 255) << 8));
                    if (this.pixelFormat == 25840) {
                        int bits = count - 1;
                        this.indexMask = 1;
                        // Shifts the bit pattern of count - 1 right until it is zero, doubling the
                        // mask each time; count 8 gives bits 7, three steps, indexShift 3 and
                        // indexMask 8 - 1 = 7.
                        for (this.indexShift = 0; bits != 0; bits >>= 1, this.indexMask <<= 1, this.indexShift++)
                            ;
                        this.indexMask--;
                    }
                    if (this.frameCount > 0) {
                        this.pixelOffsets = new short[this.frameCount];
                        int total = 0;
                        int scan = cursor;
                        // first pass: compute where each frame starts in the pixel buffer
                        for (i = 0; i < this.frameCount; i++) {
                            // Each frame's block starts with its 16-bit byte size; the scan only
                            // moves a copy of the cursor so the second pass can read the same data
                            // again.
                            int size = (data[scan++] & 255) + ((data[scan++] & 255) << 8);
                            this.pixelOffsets[i] = (short)total;
                            scan += size;
                            total += size;
                        }
                        // With the total known from the first pass, the buffer is allocated once
                        // and each frame is copied into place.
                        this.pixels = new byte[total];
                        i = 0;
                        while (i < this.frameCount) {
                            int size = (data[cursor++] & 255) + ((data[cursor++] & 255) << 8);
                            System.arraycopy(data, cursor, this.pixels, this.pixelOffsets[i] & 65535, size);
                            cursor += size;
                            i++;
                        }
                    }
                }
                if ((this.flags & 0x20000000) != 0) {
                    // Embedded image section: image length and bytes, palette count, colour count,
                    // then one block per palette.
                    int length = (data[cursor++] & 255) + ((data[cursor++] & 255) << 8);
                    this.pixels = new byte[length];
                    System.arraycopy(data, cursor, this.pixels, 0, length);
                    cursor += length;
                    this.paletteCount = data[cursor++] & 255;
                    this.colorCount = data[cursor++] & 255;
                    if (this.colorCount == 0) {
                        this.colorCount = 256;
                    }
                    // Each palette block is a colour part of colorCount * 3 + 4 bytes and an alpha
                    // part of colorCount + 4 bytes; 16 colours give 52 + 20 = 72 bytes per
                    // palette.
                    int entrySize = this.colorCount * 3 + 4 + this.colorCount + 4;
                    this.imageData = new byte[this.paletteCount * entrySize];
                    System.arraycopy(data, cursor, this.imageData, 0, this.paletteCount * entrySize);
                }
            }
        } catch (Exception e) {
            return;
        }
    }

    /**
     * After this decodePixels returns null, so only images already in imageCache can still be
     * drawn.
     */
    final void clearBuffers() {
        this.pixels = null;
        this.pixelOffsets = null;
        this.imageData = null;
        this.palettes = null;
        System.gc();
    }

    /**
     * Builds an image in the current palette without caching it; returns null for a zero-sized
     * frame or when decoding returns nothing.
     */
    final Image createFrameImage(final int sprite) {
        final int width = this.widths[sprite] & 255;
        final int height = this.heights[sprite] & 255;
        if (width > 0 && height > 0) {
            final int[] rgbData;
            if ((rgbData = this.decodePixels(sprite)) == null) {
                return null;
            }
            final Image rgbImage;
            if ((rgbImage = Image.createRGBImage(rgbData, width, height, true)) == null) {
                return null;
            }
            return rgbImage;
        }
        return null;
    }

    /**
     * Fills imageCache[palette] for frames first..last inclusive, with last == -1 meaning through
     * the final frame. The outer cache has paletteCount rows, so palette must be below
     * paletteCount. A sourcePalette of 0 or more shares that row's Image objects instead of
     * decoding.
     */
    final void cacheFrames(final int palette, final int first, int last, final int sourcePalette) {
        if (this.frameCount == 0) {
            return;
        }
        if (last == -1) {
            last = this.frameCount - 1;
        }
        if (this.imageCache == null) {
            this.imageCache = new Image[this.paletteCount][];
        }
        if ((this.flags & 0x1000000) != 0) {
            if (this.imageCache[palette] == null) {
                this.imageCache[palette] = new Image[this.frameCount];
            }
            if (sourcePalette >= 0) {
                for (int i = first; i <= last; i++) {
                    this.imageCache[palette][i] = this.imageCache[sourcePalette][i];
                }
            }
            else {
                // Decoding reads currentPalette, so it is switched to the target palette and
                // restored after the loop; the caller's selection is left as it was.
                final int currentPalette = this.currentPalette;
                this.currentPalette = palette;
                for (int j = first; j <= last; j++) {
                    int width = this.widths[j] & 255;
                    int height = this.heights[j] & 255;
                    if (width > 0 && height > 0) {
                        final int[] rgbData;
                        if ((rgbData = this.decodePixels(j)) == null) {
                            // A failed decode leaves that cache slot null; drawSprite then decodes
                            // the frame again each time it is drawn.
                            continue;
                        }
                        this.imageCache[palette][j] = Image.createRGBImage(rgbData, width, height, true);
                    }
                }
                this.currentPalette = currentPalette;
            }
        }
        if ((this.flags & 0x20000000) != 0) {
            try {
                if (this.imageCache[palette] == null) {
                    this.imageCache[palette] = new Image[1];
                }
                // patch the palette chunks of the embedded image before decoding it
                final int colorsSize = this.colorCount * 3 + 4;
                final int alphaSize = this.colorCount + 4;
                // Both copies overwrite the shared image bytes in place before decoding: with 16
                // colours the 52-byte colour part lands at 41 and the 20-byte alpha part at 41 +
                // 52 + 8 = 101. Any exception leaves the cache slot as it was.
                System.arraycopy(this.imageData, palette * (colorsSize + alphaSize), this.pixels, 41, colorsSize);
                System.arraycopy(this.imageData, palette * (colorsSize + alphaSize) + colorsSize, this.pixels, 41 + colorsSize + 8, alphaSize);
                this.imageCache[palette][0] = Image.createImage(this.pixels, 0, this.pixels.length);
            } catch (Exception ex) {}
        }
    }

    final int getFrameDuration(int frame, final int part) {
        // Reads byte 1 of step record frameIndex[frame] + part; frameIndex 4 and part 2 give
        // record 6, byte 6 * 5 + 1 = 31.
        return this.frameData[(this.frameIndex[frame] + part) * 5 + 1] & 255;
    }

    final int getFrameCount(final int frame) {
        return this.frameDurations[frame] & 255;
    }

    /**
     * Width and height come from the metric record, bytes 2 and 3 of sprite * 4, not from the
     * frame table.
     */
    final int getImageWidth(final int sprite) {
        return this.glyphMetrics[sprite * 4 + 2] & 255;
    }

    final int getImageHeight(final int sprite) {
        return this.glyphMetrics[sprite * 4 + 3] & 255;
    }

    final int getFrameId(int frameIndex, final int part) {
        // Returns only byte 0 of the step record, without the two high sprite bits that drawFrame
        // and getFrameBounds add from byte 4.
        frameIndex = (this.frameIndex[frameIndex] + part) * 5;
        return this.frameData[frameIndex] & 255;
    }

    /**
     * Computes the on-screen box of one animation step into bounds. The step's own shift is
     * applied only when transform bit 32 is set, added when that axis is flipped and subtracted
     * when it is not. The record's low 4 bits are XORed into the transform, so a flipped record
     * inside a flipped call draws unflipped.
     */
    final void getFrameBounds(final int[] bounds, final int frame, final int part, final int x, final int y, final int transform, final int dx, final int dy) {
        final int base = (this.frameIndex[frame] + part) * 5;
        // 10-bit sprite index: byte 0 = 0x05 and byte 4 = 0x40 give 0x05 | (0x40 << 2) = 0x105 =
        // 261.
        final int sprite = this.frameData[base] & 255 | (this.frameData[base + 4] & 192) << 2;
        int shiftX = dx;
        int shiftY = dy;
        if ((transform & 32) != 0) {
            if ((transform & 0x1) != 0) {
                shiftX += this.frameData[base + 2];
            }
            else {
                shiftX -= this.frameData[base + 2];
            }
            if ((transform & 0x2) != 0) {
                shiftY += this.frameData[base + 3];
            }
            else {
                shiftY -= this.frameData[base + 3];
            }
        }
        this.computeRegion(bounds, sprite, x, y, transform ^ (this.frameData[base + 4] & 15), shiftX, shiftY);
    }

    /**
     * Writes left, top, right and bottom in units of 1/256 pixel: x and y are already in those
     * units and pixel amounts are shifted left by 8. Example: left -4, width 10, dx 0, unflipped
     * gives originX 4, so bounds[0] = x - 1024 and bounds[2] = bounds[0] + 2560; flipped gives
     * originX -4 + 10 = 6.
     */
    final void computeRegion(final int[] bounds, final int sprite, final int x, final int y, final int transform, final int dx, final int dy) {
        int pos = sprite << 2;
        final byte left = this.glyphMetrics[pos++];
        final byte top = this.glyphMetrics[pos++];
        final int width = this.glyphMetrics[pos++] & 255;
        final int height = this.glyphMetrics[pos] & 255;
        int originX;
        if ((transform & 0x1) != 0) {
            originX = dx + (left + width);
        }
        else {
            originX = dx - left;
        }
        int originY;
        if ((transform & 0x2) != 0) {
            originY = dy + (top + height);
        }
        else {
            originY = dy - top;
        }
        bounds[0] = x - (originX << 8);
        bounds[1] = y - (originY << 8);
        bounds[2] = bounds[0] + (width << 8);
        bounds[3] = bounds[1] + (height << 8);
    }

    /**
     * Box of one frame with its top-left at x, y, in the same 1/256 units as computeRegion.
     */
    final void getSequenceBounds(final int[] bounds, final int sprite, final int x, final int y) {
        bounds[0] = x;
        bounds[1] = y;
        bounds[2] = x + ((this.widths[sprite] & 255) << 8);
        bounds[3] = y + ((this.heights[sprite] & 255) << 8);
    }

    /**
     * Unlike getFrameBounds, the step's shift is always applied here, mirrored when the transform
     * flips that axis, and subtracted from the drawing position.
     */
    final void drawFrame(final Graphics graphics, final int frame, final int part, final int x, final int y, final int transform, final int dx, final int dy) {
        final int base = (this.frameIndex[frame] + part) * 5;
        final int sprite = this.frameData[base] & 255 | (this.frameData[base + 4] & 192) << 2;
        int shiftX;
        if ((transform & 0x1) != 0) {
            shiftX = dx + this.frameData[base + 2];
        }
        else {
            shiftX = dx - this.frameData[base + 2];
        }
        int shiftY;
        if ((transform & 0x2) != 0) {
            shiftY = dy + this.frameData[base + 3];
        }
        else {
            shiftY = dy - this.frameData[base + 3];
        }
        this.drawAllParts(graphics, sprite, x - shiftX, y - shiftY, transform ^ (this.frameData[base + 4] & 15), shiftX, shiftY);
    }

    /**
     * Draws the parts in record order, so later parts cover earlier ones; dx and dy are not used
     * in the body.
     */
    final void drawAllParts(final Graphics graphics, final int sprite, final int x, final int y, final int transform, final int dx, final int dy) {
        final int partCount = (this.partCounts[sprite] & 255);
        for (int i = 0; i < partCount; i++) {
            this.drawPartAt(graphics, sprite, i, x, y, transform);
        }
    }

    private void drawPartAt(final Graphics graphics, final int sprite, final int part, final int x, final int y, final int transform) {
        // + binds tighter than <<, so this is (partStart[sprite] + part) * 4.
        final int pos = this.partStart[sprite] + part << 2;
        final int attributes = this.charTable[pos + 3] & 255;
        // Part target sprite is 10 bits: byte 0 plus the top two attribute bits as bits 8 and 9.
        final int target = (this.charTable[pos] & 255) | (attributes & 192) << 2;
        int drawX;
        if ((transform & 0x1) != 0) {
            drawX = x - this.charTable[pos + 1];
        }
        else {
            drawX = x + this.charTable[pos + 1];
        }
        int drawY;
        if ((transform & 0x2) != 0) {
            drawY = y - this.charTable[pos + 2];
        }
        else {
            drawY = y + this.charTable[pos + 2];
        }
        // Mirroring also takes off the part's width so its far edge lands where its near edge
        // would be: offset 3 and width 8 flipped cover x - 11 to x - 3, the mirror of x + 3 to x +
        // 11.
        if ((transform & 0x1) != 0) {
            drawX -= (this.widths[target] & 255);
        }
        if ((transform & 0x2) != 0) {
            drawY -= (this.heights[target] & 255);
        }
        this.drawSprite(graphics, target, drawX, drawY, transform ^ (attributes & 15));
    }

    /**
     * Transform bit 0 mirrors horizontally and bit 1 vertically; the drawRegion arguments 0, 1, 2
     * and 3 are the MIDP values for no change, mirror with 180 degree rotation (a vertical flip),
     * mirror, and 180 degree rotation (both flips). Anchor 0 is taken by drawRegion as top-left.
     */
    final void drawSprite(final Graphics graphics, final int sprite, final int x, final int y, int transform) {
        Image image = null;
        int width = this.widths[sprite] & 255;
        int height = this.heights[sprite] & 255;
        if (width <= 0 || height <= 0) {
            return;
        }
        if ((this.flags & 0x1000000) != 0) {
            if (this.imageCache != null && this.currentPalette < this.imageCache.length && this.imageCache[this.currentPalette] != null) {
                image = this.imageCache[this.currentPalette][sprite];
            }
            // On a cache miss the frame is decoded into a new Image that is drawn but not stored,
            // so uncached frames cost a decode on every draw.
            if (image == null) {
                final int[] rgbData;
                if ((rgbData = this.decodePixels(sprite)) == null) {
                    return;
                }
                if (image == null) {
                    image = Image.createRGBImage(rgbData, width, height, true);
                }
            }
            width = image.getWidth();
            height = image.getHeight();
            if ((transform & 0x1) != 0) {
                if ((transform & 0x2) != 0) {
                    graphics.drawRegion(image, 0, 0, width, height, 3, x, y, 0);
                }
                else {
                    graphics.drawRegion(image, 0, 0, width, height, 2, x, y, 0);
                }
            }
            else if ((transform & 0x2) != 0) {
                graphics.drawRegion(image, 0, 0, width, height, 1, x, y, 0);
            }
            else {
                graphics.drawRegion(image, 0, 0, width, height, 0, x, y, 0);
            }
        }
        if ((this.flags & 0x20000000) != 0) {
            if (this.imageCache == null || this.imageCache[this.currentPalette] == null) {
                // The embedded sheet is built lazily for the current palette on first draw.
                this.cacheFrames(this.currentPalette, 0, 0, 0);
            }
            // this sprite set takes its palette from the world in one particular game state
            if (GameCanvas.chapter == 5 && GameCanvas.mode == 3 && this == GameCanvas.spriteBank[20]) {
                image = this.imageCache[World.specialMode ? 1 : 0][0];
            }
            else {
                image = this.imageCache[this.currentPalette][0];
            }
            if ((transform & 0x1) != 0) {
                if ((transform & 0x2) != 0) {
                    // Draws the frame's rectangle out of the shared sheet, starting at its stored
                    // offsetX/offsetY source position.
                    graphics.drawRegion(image, this.offsetX[sprite] & 255, this.offsetY[sprite] & 255, width, height, 3, x, y, 0);
                }
                else {
                    graphics.drawRegion(image, this.offsetX[sprite] & 255, this.offsetY[sprite] & 255, width, height, 2, x, y, 0);
                }
            }
            else if ((transform & 0x2) != 0) {
                graphics.drawRegion(image, this.offsetX[sprite] & 255, this.offsetY[sprite] & 255, width, height, 1, x, y, 0);
            }
            else {
                graphics.drawRegion(image, this.offsetX[sprite] & 255, this.offsetY[sprite] & 255, width, height, 0, x, y, 0);
            }
        }
    }

    /**
     * Expands one frame's run-length data into ARGB through the current palette. Returns null when
     * the pixel buffers were cleared or the palette slot is empty.
     */
    private int[] decodePixels(final int sprite) {
        if (this.pixels == null) {
            return null;
        }
        if (this.pixelOffsets == null) {
            return null;
        }
        final int width = this.widths[sprite] & 255;
        final int height = this.heights[sprite] & 255;
        final int[] rgb = new int[width * height];
        final int[] palette = this.palettes[this.currentPalette];
        if (palette == null) {
            return null;
        }
        final byte[] pixels = this.pixels;
        int pos = this.pixelOffsets[sprite] & 65535;
        int out = 0;
        final int total = width * height;
        if (this.pixelFormat == 25840) {
            // run-length data: low bits pick the color, high bits give the extra repeat count
            while (out < total) {
                final int packed = pixels[pos++] & 255;
                final int color = palette[packed & this.indexMask];
                // Writes run + 1 pixels per byte: with indexShift 4, byte 0x23 picks colour 3 and
                // writes it 3 times.
                for (int run = packed >> this.indexShift; run-- >= 0; rgb[out++] = color) {}
            }
        }
        return rgb;
    }

    /**
     * Switches only to a slot that holds a palette; any other request keeps the previous one.
     */
    final void selectPalette(final int currentPalette) {
        if (this.palettes == null) {
            return;
        }
        if (this.palettes[currentPalette] != null) {
            this.currentPalette = currentPalette;
        }
    }

    final void setLineSpacing(final int lineSpacing) {
        this.lineSpacing = lineSpacing;
    }

    /**
     * Measures the text window into textWidth and textHeight using the same advance that drawText
     * uses. Height starts at one line and grows by heights[0] + lineSpacing per newline; width is
     * the widest line.
     */
    private void measureText(final String s) {
        if (s == null) {
            return;
        }
        SpriteFont.textWidth = 0;
        SpriteFont.textHeight = (this.heights[0] & 255);
        int lineWidth = 0;
        int start = (SpriteFont.rangeStart >= 0) ? SpriteFont.rangeStart : 0;
        int end = (SpriteFont.rangeEnd >= 0) ? SpriteFont.rangeEnd : s.length();
        int i = start;
        while (i < end) {
            int ch = s.charAt(i);
            if (ch > 32) {
                // Above 'z' the character is looked up in extraChars; after the shared subtraction
                // of 32 an unknown character ends up as record 0.
                if (ch > SpriteFont.asciiLength + 32 - 1) {
                    int j;
                    for (j = 0; j < SpriteFont.extraLength && ch != SpriteFont.extraChars.charAt(j); ++j) {}
                    if (j >= SpriteFont.extraLength) {
                        ch = 32;
                    }
                    else {
                        ch = SpriteFont.asciiLength + j + 32;
                    }
                }
                ch -= 32;
            }
            else if (ch == 32) {
                // A space advances by frame 0's width plus the letter spacing in charTable[1],
                // with no glyph lookup.
                lineWidth += (this.widths[0] & 255) + this.charTable[1];
                ++i;
                continue;
            }
            else if (ch == 10) {
                if (lineWidth > SpriteFont.textWidth) {
                    SpriteFont.textWidth = lineWidth;
                }
                lineWidth = 0;
                SpriteFont.textHeight += this.lineSpacing + (this.heights[0] & 255);
                ++i;
                continue;
            }
            else if (ch == 1) {
                // Control code 1 and the palette character after it take no width.
                i += 2;
                continue;
            }
            else if (ch == 2) {
                // Control code 2 uses the next character's value directly as the record index,
                // skipping the table mapping.
                ch = s.charAt(i + 1);
                ++i;
            }
            else {
                ++i;
                continue;
            }
            final int glyph = (this.charTable[ch << 2] & 255);
            // Advance is the target sprite's width minus the record's byte 1 plus the letter
            // spacing plus one pixel; 'B' (66) uses record 34, bytes 136 and 137.
            lineWidth += (this.widths[glyph] & 255) - this.charTable[(ch << 2) + 1] + this.charTable[1] + 1;
            ++i;
        }
        if (lineWidth > SpriteFont.textWidth) {
            SpriteFont.textWidth = lineWidth;
        }
        if (SpriteFont.textWidth > 0) {
            // Takes off the spacing added after the last glyph on the widest line.
            SpriteFont.textWidth -= this.charTable[1];
        }
    }

    /**
     * Anchor bits follow the MIDP Graphics values; 0x2B is HCENTER, VCENTER, RIGHT and BOTTOM, the
     * only cases that need measuring. Right alignment with a 40-pixel width moves x left by 40,
     * centering by 20.
     */
    final void drawText(final Graphics graphics, final String s, int x, int y, final int anchor) {
        if (s == null) {
            return;
        }
        // Every line is raised by the vertical shift stored in byte 2 of the first text record.
        y -= this.charTable[2];
        if ((anchor & 0x2B) != 0x0) {
            this.measureText(s);
            if ((anchor & 0x8) != 0x0) {
                x -= SpriteFont.textWidth;
            }
            else if ((anchor & 0x1) != 0x0) {
                x -= SpriteFont.textWidth >> 1;
            }
            if ((anchor & 0x20) != 0x0) {
                y -= SpriteFont.textHeight;
            }
            else if ((anchor & 0x2) != 0x0) {
                y -= SpriteFont.textHeight >> 1;
            }
        }
        int penX = x;
        int penY = y;
        final int currentPalette = this.currentPalette;
        int start = (SpriteFont.rangeStart >= 0) ? SpriteFont.rangeStart : 0;
        int end = (SpriteFont.rangeEnd >= 0) ? SpriteFont.rangeEnd : s.length();
        for (int i = start; i < end; ++i) {
            int ch = s.charAt(i);
            if (ch > 32) {
                if (ch > SpriteFont.asciiLength + 32 - 1) {
                    int j;
                    for (j = 0; j < SpriteFont.extraLength && ch != SpriteFont.extraChars.charAt(j); ++j) {}
                    if (j >= SpriteFont.extraLength) {
                        ch = 32;
                    }
                    else {
                        ch = SpriteFont.asciiLength + j + 32;
                    }
                }
                ch -= 32;
            }
            else if (ch == 32) {
                penX += (this.widths[0] & 255) + this.charTable[1];
                continue;
            }
            else if (ch == 10) {
                penX = x;
                penY += this.lineSpacing + (this.heights[0] & 255);
                continue;
            }
            else if (ch == 1) {
                // control code 1: the next character selects the palette
                ++i;
                // The palette is set from the raw character value with no range check; the value
                // saved above is restored after the loop.
                this.currentPalette = s.charAt(i);
                continue;
            }
            else if (ch == 2) {
                // control code 2: the next character is a raw glyph index
                ch = s.charAt(i + 1);
                ++i;
            }
            else {
                continue;
            }
            final int glyph = this.charTable[ch << 2] & 255;
            // The character's record index selects the part list that is drawn, while byte 0 of
            // its record selects the sprite whose width sets the advance; parts are drawn
            // untransformed.
            this.drawAllParts(graphics, ch, penX, penY, 0, 0, 0);
            penX += (this.widths[glyph] & 255) - this.charTable[(ch << 2) + 1] + this.charTable[1] + 1;
        }
        this.currentPalette = currentPalette;
    }

    /**
     * Splits s at newlines into pages of linesPerPage lines and stores each page's range in
     * lineOffsets. For "a\nb\nc" and 2 lines per page, the breaks are 1, 3 and 5, giving pages [0,
     * 3) and [4, 5) and totalLines 2. The breaks table holds 80 entries, including the final one
     * at the string's length.
     */
    static void splitLines(final String s, final int linesPerPage) {
        if (SpriteFont.lineOffsets == null) {
            SpriteFont.lineOffsets = new int[80];
        }
        int count = 0;
        final int length = s.length();
        final int[] breaks = new int[80];
        for (int i = 0; i < length; ++i) {
            if (s.charAt(i) == '\n') {
                breaks[count++] = i;
            }
        }
        breaks[count++] = length;
        SpriteFont.lineCursor = 0;
        SpriteFont.lineOffsets[0] = 0;
        for (int j = 0; j < count; ++j) {
            // The last line of every full page closes that page at its newline, and the next page
            // starts just past it.
            if ((j + 1) % linesPerPage == 0) {
                SpriteFont.lineOffsets[SpriteFont.lineCursor * 2 + 1] = breaks[j];
                SpriteFont.lineOffsets[SpriteFont.lineCursor * 2 + 2] = breaks[j] + 1;
                ++SpriteFont.lineCursor;
            }
        }
        // A short final page ends at the string's length.
        if (count % linesPerPage != 0) {
            SpriteFont.lineOffsets[SpriteFont.lineCursor * 2 + 1] = breaks[count - 1];
            SpriteFont.lineOffsets[SpriteFont.lineCursor * 2 + 2] = breaks[count - 1] + 1;
            ++SpriteFont.lineCursor;
        }
        SpriteFont.totalLines = SpriteFont.lineCursor;
        SpriteFont.lineCursor = 0;
    }

    /**
     * Reads page offsets left by splitLines, which must have been run on the same string; a
     * freshly allocated table is all zeros and draws an empty range.
     */
    final void drawLineAt(final Graphics graphics, final String s, final int page, final int x, final int y, final int anchor) {
        if (SpriteFont.lineOffsets == null) {
            SpriteFont.lineOffsets = new int[80];
        }
        this.drawWrapped(graphics, s, SpriteFont.lineOffsets[page * 2], SpriteFont.lineOffsets[page * 2 + 1], x, y, anchor, false);
    }

    /**
     * Draws the newline-separated lines of [start, end) one below another. The vertical anchor is
     * applied twice: here the whole block is moved so the anchored line sits at y, and drawText
     * then moves each line by its own height. With BOTTOM, 3 lines and a 12-pixel line advance,
     * the lines start at y - 24, y - 12 and y, and each is then raised by its own height.
     */
    final void drawWrapped(final Graphics graphics, final String s, final int start, final int end, final int x, int y, final int anchor, final boolean clipToView) {
        int lineCount = 0;
        final int limit = end;
        final int[] breaks = new int[80];
        for (int i = start; i < limit; ++i) {
            if (s.charAt(i) == '\n') {
                breaks[lineCount++] = i;
            }
        }
        breaks[lineCount++] = limit;
        final int lineHeight = this.lineSpacing + (this.heights[0] & 255);
        if ((anchor & 0x20) != 0x0) {
            y -= lineHeight * (lineCount - 1);
        }
        else if ((anchor & 0x2) != 0x0) {
            y -= lineHeight * (lineCount - 1) >> 1;
        }
        for (int j = 0; j < lineCount; ++j) {
            // A line starts just past the previous newline, but never before start; its end is
            // clamped to end.
            SpriteFont.rangeStart = ((j > 0 && breaks[j - 1] + 1 > start) ? (breaks[j - 1] + 1) : start);
            SpriteFont.rangeEnd = ((breaks[j] > end) ? end : breaks[j]);
            final int lineY = y + j * lineHeight;
            if (clipToView) {
                final int clipY = graphics.getClipY();
                final int clipHeight = graphics.getClipHeight();
                // When clipping is asked for, lines lying more than one line height outside the
                // clip band are skipped.
                if (lineY < clipY - lineHeight || lineY > clipY + clipHeight + lineHeight) {
                    continue;
                }
            }
            this.drawText(graphics, s, x, lineY, anchor);
        }
        // Resets the window so later text calls cover whole strings again.
        SpriteFont.rangeStart = -1;
        SpriteFont.rangeEnd = -1;
    }

    /**
     * Wraps s to maxWidth, then centres each line by inserting leading spaces. Line lengths and
     * the longest line are counted in characters, including control characters, not in pixels.
     */
    public final String fitText(final String s, final int maxWidth) {
        final String wrapText = this.wrap(s, maxWidth);
        final int length = wrapText.length();
        int longest = 0;
        int column = 0;
        final int[] lineLengths = new int[countLines(wrapText)];
        int line = 0;
        int lastBreak = 0;
        for (int i = 0; i < length; ++i) {
            if (wrapText.charAt(i) == '\n') {
                lineLengths[line++] = column;
                column = 0;
                lastBreak = i;
            }
            else {
                // Pre-increment counts the current character before comparing, so longest ends as
                // the maximum line length.
                if (longest < ++column) {
                    longest = column;
                }
            }
        }
        if (line == lineLengths.length - 1) {
            // The final line has no newline after it, so its length is the characters after the
            // last break: length 9 with the last break at 6 gives 2.
            lineLengths[line] = length - lastBreak - 1;
        }
        final int[] breaks;
        if ((breaks = findNewlines(wrapText)) == null) {
            return wrapText;
        }
        final StringBuffer sb = new StringBuffer(wrapText);
        for (int j = breaks.length - 1; j >= -1; --j) {
            final int pos;
            if ((pos = (j < 0) ? -1 : breaks[j]) < length) {
                // Inserting from the last break backward keeps earlier break positions valid (j -1
                // pads the first line, at 0); padding is half the gap to the longest line counted
                // in characters, not pixels.
                for (int padding = (longest - lineLengths[j + 1]) / 2, p = 0; p < padding; ++p) {
                    sb.insert(pos + 1, " ");
                }
            }
        }
        return sb.toString();
    }

    /**
     * Returns the index of every newline, or null when the text is a single line.
     */
    private int[] findNewlines(final String s) {
        final int countLines;
        if ((countLines = countLines(s)) < 2) {
            return null;
        }
        final int length = s.length();
        final int[] positions = new int[countLines - 1];
        int count = 0;
        for (int i = 0; i < length; ++i) {
            if (s.charAt(i) == '\n') {
                positions[count++] = i;
            }
        }
        return positions;
    }

    /**
     * Newline count plus one, so an empty string counts as one line.
     */
    private static int countLines(final String s) {
        final int length = s.length();
        int lines = 1;
        for (int i = 0; i < length; ++i) {
            if (s.charAt(i) == '\n') {
                ++lines;
            }
        }
        return lines;
    }

    /**
     * Returns a copy of s with '\n' inserted so that lines fit maxWidth pixels, using the same
     * advance as measureText. A break goes right after the last space before the overflowing
     * glyph, and that space stays at the end of the earlier line.
     */
    public final String wrap(final String s, final int maxWidth) {
        int length = s.length();
        int lineWidth = 0;
        final StringBuffer sb = new StringBuffer(s);
        for (int i = 0; i < length; ++i) {
            int ch = sb.charAt(i);
            if (ch > 32) {
                if (ch > SpriteFont.asciiLength + 32 - 1) {
                    int j;
                    for (j = 0; j < SpriteFont.extraLength && ch != SpriteFont.extraChars.charAt(j); ++j) {}
                    if (j >= SpriteFont.extraLength) {
                        ch = 32;
                    }
                    else {
                        ch = SpriteFont.asciiLength + j + 32;
                    }
                }
                ch -= 32;
            }
            else if (ch == 32) {
                lineWidth += (this.widths[0] & 255) + this.charTable[1];
                continue;
            }
            else if (ch == 10) {
                lineWidth = 0;
                continue;
            }
            else if (ch == 1) {
                ++i;
                continue;
            }
            else if (ch == 2) {
                ch = sb.charAt(i + 1);
                ++i;
            }
            else {
                continue;
            }
            final int glyph = (this.charTable[ch << 2] & 255);
            lineWidth += (this.widths[glyph] & 255) - this.charTable[(ch << 2) + 1] + this.charTable[1] + 1;
            if (lineWidth > maxWidth) {
                // break the line at the last space before the current character on this line; a
                // word with no space before it on its line is left whole
                final int at = i;
                // Scans back to a space, stopping at the start of the text or of the current line.
                while (i > 0 && sb.charAt(i) != ' ' && sb.charAt(i - 1) != '\n') {
                    --i;
                }
                if (sb.charAt(i) != ' ') {
                    // With no space to break at, the line keeps its width, so every later glyph
                    // retries, and the first break lands just after the next space.
                    i = at;
                    continue;
                }
                // i moves to the inserted newline and the loop's increment moves to the character
                // after it, so the glyphs of the moved word are measured again on the new line.
                ++i;
                sb.insert(i, '\n');
                ++length;
                lineWidth = 0;
            }
        }
        return sb.toString();
    }
}
