package unnamed;

import javax.microedition.lcdui.Graphics;

// the reader's font: a system font (TMyStdFont) or a bitmap glyph sheet (TMyPngFont)
public abstract class TMyFont {

    public int fontType;      // 0 = system font: palette colours, stripes allowed
    /**
     * The table index is encoding-1, so a table is only used for encoding 1 and up.
     */
    public byte encoding;     // code page of the book (TCPMan.byteTables[encoding-1])
    public byte capitals;     // upper-case glyphs
    public boolean bold;      // the font's second image
    public boolean reverseOrder; // TCPMan.remapTable
    public int key;           // font id
    /**
     * A byte, so at most 127.
     */
    public byte height;
    public int colorA;        // ink
    public int colorB;        // paper
    public boolean fallback;

    public abstract void drawString(Graphics g, int x, int y, String s);

    public abstract void drawBytes(Graphics g, int x, int y, byte[] bytes, int startIndex, int length, boolean reverse, boolean reorder);

    public abstract int measure(byte[] bytes, int length);

    public abstract int stringWidth(String s);

    public abstract int charWidth(byte b);
}
