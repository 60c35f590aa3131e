/*
 * Loads a bitmap font whose glyphs sit side by side in one image decoded from the file, and draws
 * or measures text by clipping to one glyph cell at a time. The constructor reads the header and
 * builds x/y offsets into the image for each code from the advance table. It then loads the image,
 * taking a second image at the header's position when bold. Finally it can rewrite codes 128–255
 * through code-page, capitals and reorder tables. Drawing and measuring then only index the three
 * 256-entry arrays by unsigned code, and a zero advance means the code is skipped.
 */
package unnamed;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

public class TMyPngFont extends TMyFont {

    private Image image;
    /**
     * Top-left corner of each code's glyph inside the image, indexed by code 0–255.
     */
    private short[] xOffsets;
    private short[] yOffsets;
    /**
     * Pixel width of each glyph, also used as the pen advance; 0 marks a code that draws nothing
     * and takes no width.
     */
    private byte[] advances;
    public byte wideGlyphCode;

    /**
     * Returns false for every input as written, so callers always take their non-wide branch.
     */
    private static final boolean isWideGlyph(byte b) {
        return false;
    }

    public TMyPngFont(String s, byte capitals, boolean reverseOrder, byte codePage, boolean bold) throws Exception {
        TMyFile file = null;
        try {
            super.fontType = 1;
            super.encoding = codePage;
            super.capitals = capitals;
            super.bold = bold;
            super.reverseOrder = reverseOrder;
            super.key = fontKey(s);
            hxshared.gcIfLowMemory();
            xOffsets = new short[256];
            yOffsets = new short[256];
            advances = new byte[256];
            file = TMyFile.open(s);
            // After the magic the header holds: an image position (short), height (byte), wide
            // glyph code (byte), two color shorts, then one advance byte per code from 0x20 to
            // 255.
            if (file.readMagic() != 0x3401) {
                file.close();
                file = null;
                throw new Exception();
            }
            int position = file.readShort();
            super.height = file.readByte();
            wideGlyphCode = file.readByte();
            super.colorA = file.readShort();
            super.colorB = file.readShort();
            // Bold swaps the two colors read from the file.
            if (bold) {
                int temp = super.colorA;
                super.colorA = super.colorB;
                super.colorB = temp;
            }
            // Control codes 0–31 have no glyph; their zero advance makes draw and measure skip
            // them.
            for (int i = 0; i < 32; i++) {
                xOffsets[i] = 0;
                yOffsets[i] = 0;
                advances[i] = 0;
            }
            // glyphs are laid out in rows at most 200 pixels wide
            int curX = 0;
            int curY = 0;
            for (int i = 0x20; i < 256; i++) {
                byte adv = file.readByte();
                // Wraps to a new row when the glyph would pass x = 200; with advances of 6, the
                // 34th glyph starts at curX 198, 198 + 6 = 204 > 200, so it moves to x 0 and y +
                // height.
                if (curX + adv > 200) {
                    curX = 0;
                    curY += super.height;
                }
                xOffsets[i] = (short) curX;
                yOffsets[i] = (short) curY;
                advances[i] = adv;
                curX += adv;
            }
            boolean hasWide = isWideGlyph(wideGlyphCode);
            // Fallback is set when the header position lies before the end of the file, the same
            // test isValidFontFile uses.
            super.fallback = hasWide || position < file.length;
            // Bold reads the image stored at the header position; otherwise the image that follows
            // the advance table is read.
            if (bold && !hasWide) {
                file.seek(position);
            }
            // Each image is stored as a short length followed by that many bytes.
            int imageLen = file.readShort();
            hxshared.gcIfLowMemory();
            byte[] data = new byte[imageLen];
            file.read(data, 0, imageLen);
            file.close();
            file = null;
            hxshared.gcIfLowMemory();
            // Refuses to decode when under 30000 bytes stay free after collection; the catch below
            // turns this into the constructor's plain failure.
            if (Runtime.getRuntime().freeMemory() < 30000L) {
                throw new Exception();
            }
            image = Image.createImage(data, 0, imageLen);
            if (bold && hasWide) {
                measureImage();
            }
            byte[] table1 = null;
            if (codePage > 0) {
                table1 = TCPMan.byteTables[codePage - 1];
            }
            byte[] table2 = null;
            if (capitals > 0) {
                table2 = TCPMan.byteTables[3];
            }
            // Rebuilds codes 128–255 so that slot 128+i takes the glyph of code cidx. The
            // code-page entry picks the source, the capitals table maps it, and reverse order
            // passes upper codes through the remap table. Entries below 128 make idx negative and
            // fall back to ASCII; for example, entry 0x41 gives idx -63 and cidx 65. Temporary
            // arrays are needed because the sources may lie in the range being overwritten.
            if (table1 != null || table2 != null || reverseOrder) {
                short[] tmpX = new short[128];
                short[] tmpY = new short[128];
                byte[] tmpAdv = new byte[128];
                for (int i = 0; i < 128; i++) {
                    int idx;
                    if (table1 != null) {
                        idx = (table1[i] & 0xff) - 128;
                    } else {
                        idx = i;
                    }
                    int cidx;
                    if (table2 != null && idx >= 0) {
                        cidx = table2[idx] & 0xff;
                    } else {
                        cidx = idx + 128;
                    }
                    if (reverseOrder && cidx >= 128) {
                        cidx = TCPMan.remapTable[cidx - 128] & 0xff;
                    }
                    tmpX[i] = xOffsets[cidx];
                    tmpY[i] = yOffsets[cidx];
                    tmpAdv[i] = advances[cidx];
                }
                System.arraycopy(tmpX, 0, xOffsets, 128, 128);
                System.arraycopy(tmpY, 0, yOffsets, 128, 128);
                System.arraycopy(tmpAdv, 0, advances, 128, 128);
                if (capitals > 0) {
                    // lower-case letters reuse the upper-case glyphs
                    System.arraycopy(xOffsets, 65, xOffsets, 97, 26);
                    System.arraycopy(yOffsets, 65, yOffsets, 97, 26);
                    System.arraycopy(advances, 65, advances, 97, 26);
                }
            }
        } catch (Exception ex) {
            if (file != null) {
                file.close();
            }
            throw new Exception();
        } catch (OutOfMemoryError oom) {
            if (file != null) {
                file.close();
            }
            throw new Exception();
        }
    }

    private void measureImage() {
        image.getWidth();
        image.getHeight();
    }

    public void drawString(Graphics g, int x, int y, String s) {
        for (int i = 0; i < s.length(); i++) {
            char c = s.charAt(i);
            // Chars above 255 fall to code 0, whose advance is 0, so they are dropped.
            if (c > 255) {
                c = 0;
            }
            if (advances[c] != 0) {
                // Glyphs lying wholly left of x = 0 are not drawn but still advance x; the clip
                // keeps drawing to this glyph's cell, and shifting the whole image by its offsets
                // puts that cell at (x, y).
                if (x + advances[c] >= 0) {
                    g.setClip(x, y, advances[c], super.height);
                    g.drawImage(image, x - xOffsets[c], y - yOffsets[c], Graphics.TOP | Graphics.LEFT);
                }
                x += advances[c];
            }
        }
    }

    public void drawBytes(Graphics g, int x, int y, byte[] bytes, int startIndex, int count, boolean reverse, boolean reorder) {
        // Reordering yields an array in which the chosen range starts at index 0.
        if (reorder) {
            bytes = TCPMan.reorderBytes(bytes, startIndex, count);
            startIndex = 0;
        }
        int step;
        int end;
        // Walks the range backwards, for example startIndex 2 and count 3 visit 4, 3, 2 and stop
        // at end 1.
        if (reverse) {
            startIndex = startIndex + count - 1;
            end = startIndex - count;
            step = -1;
        } else {
            end = startIndex + count;
            step = 1;
        }
        for (int i = startIndex; i != end; i += step) {
            int c = bytes[i];
            // Bytes are signed, so adding 256 turns -1 into 255 for indexing the 256-entry tables.
            if (c < 0) {
                c = 256 + c;
            }
            if (advances[c] != 0) {
                if (x + advances[c] >= 0) {
                    g.setClip(x, y, advances[c], super.height);
                    g.drawImage(image, x - xOffsets[c], y - yOffsets[c], Graphics.TOP | Graphics.LEFT);
                }
                x += advances[c];
            }
        }
    }

    /**
     * Sums advances over the first count bytes from index 0; there is no start offset.
     */
    public int measure(byte[] bytes, int count) {
        int width = 0;
        for (int i = 0; i < count; i++) {
            int c = bytes[i];
            if (c < 0) {
                c = 256 + c;
            }
            width += advances[c];
        }
        return width;
    }

    public int stringWidth(String s) {
        int width = 0;
        for (int i = 0; i < s.length(); i++) {
            char c = s.charAt(i);
            if (c > 255) {
                c = 0;
            }
            width += advances[c];
        }
        return width;
    }

    public int charWidth(byte b) {
        int code = b;
        if (code < 0) {
            code = 256 + code;
        }
        return advances[code];
    }

    /**
     * Upper-cases the path, then folds each char as (hash + index) XOR char. The result is raised
     * by steps of 1000 until it is at least 1000, and 10 is added. For "A": (0+0)^65 = 65, raised
     * to 1065, returned as 1075.
     */
    static int fontKey(String s) {
        s = s.toUpperCase();
        int hash = 0;
        for (int i = 0; i < s.length(); i++) {
            hash = (hash + i) ^ s.charAt(i);
        }
        while (hash < 1000) {
            hash += 1000;
        }
        return hash + 10;
    }

    /**
     * Checks only the header: the magic 0x3401 and a header position before the end of the file.
     * The file is closed whenever opening succeeded, and a read error leaves the result false.
     */
    public static final boolean isValidFontFile(String fileName) {
        TMyFile file;
        try {
            file = TMyFile.open(fileName);
        } catch (Exception ex) {
            return false;
        }
        boolean valid = false;
        try {
            int magic = file.readMagic();
            int pos = file.readShort();
            file.readByte();
            byte wideFlag = file.readByte();
            valid = magic == 0x3401 && (pos < file.length || isWideGlyph(wideFlag));
        } catch (Exception ignore) {
        }
        file.close();
        return valid;
    }
}
