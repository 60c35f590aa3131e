/*
 * Adapts a device system font to the same interface as the bitmap font. Text bytes are decoded to
 * a String using the font's capitals, reorder and code-page settings, and the platform Font then
 * draws or measures it. Colors come from the shared palette and are swapped for bold, and fallback
 * is always set.
 */
package unnamed;

import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;

public class TMyStdFont extends TMyFont {

    private Font font;

    public TMyStdFont(int style, int size, int key, byte capitals, boolean reverseOrder, byte codePage, boolean bold, int colorIdxA, int colorIdxB) throws Exception {
        super.fontType = 0;
        super.encoding = codePage;
        super.capitals = capitals;
        super.bold = bold;
        super.reverseOrder = reverseOrder;
        super.key = key;
        super.fallback = true;

        font = Font.getFont(Font.FACE_SYSTEM, style, size);
        // The font height is narrowed to a byte to fit the shared height field.
        super.height = (byte) font.getHeight();

        // Bold swaps the two palette entries, as the bitmap font swaps its file colors.
        if (bold) {
            super.colorA = unnamed.hxshared.PALETTE[colorIdxB];
            super.colorB = unnamed.hxshared.PALETTE[colorIdxA];
        } else {
            super.colorA = unnamed.hxshared.PALETTE[colorIdxA];
            super.colorB = unnamed.hxshared.PALETTE[colorIdxB];
        }
    }

    public void drawString(Graphics g, int x, int y, String s) {
        // The byte count passed is the char count of s.
        byte[] data = unnamed.hxshared.toBytes(s);
        drawBytes(g, x, y, data, 0, s.length(), false, false);
    }

    public void drawBytes(Graphics g, int x, int y, byte[] bytes, int startIndex, int length, boolean reverse, boolean _unused) {
        if (length == 0) {
            return;
        }
        // The font and color are set on every call because the Graphics state is shared with other
        // drawing.
        g.setFont(font);
        if (super.bold) {
            g.setGrayScale(255);
        } else {
            g.setGrayScale(0);
        }
        g.setColor(super.colorA);
        // decodeString applies capitals, reverse order and the code page to the byte range, with
        // reverse controlling the direction; the text is drawn from its top-left corner.
        String decoded = MIDlet1.connection.decodeString(super.capitals, super.reverseOrder, super.encoding, bytes, startIndex, length, reverse);
        g.drawString(decoded, x, y, Graphics.TOP | Graphics.LEFT);
    }

    public int measure(byte[] bytes, int length) {
        if (length == 0) {
            return 0;
        }
        String decoded = MIDlet1.connection.decodeString(super.capitals, super.reverseOrder, super.encoding, bytes, 0, length, false);
        return font.stringWidth(decoded);
    }

    public int stringWidth(String s) {
        if (s.length() == 0) {
            return 0;
        }
        byte[] data = unnamed.hxshared.toBytes(s);
        String decoded = MIDlet1.connection.decodeString(super.capitals, super.reverseOrder, super.encoding, data, 0, s.length(), false);
        return font.stringWidth(decoded);
    }

    /**
     * Decodes the single byte through the same mapping as drawing, so the width matches what is
     * drawn.
     */
    public int charWidth(byte b) {
        byte[] dummy = new byte[1];
        dummy[0] = b;
        String decoded = MIDlet1.connection.decodeString(super.capitals, super.reverseOrder, super.encoding, dummy, 0, 1, false);
        return font.stringWidth(decoded);
    }
}
