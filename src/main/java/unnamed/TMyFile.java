/*
 * Abstract base for the reader's files. open picks a resource file or a storage file by the path,
 * and subclasses supply positioning and raw byte reads. On top of readByte and write, the base
 * builds big-endian shorts, ints and booleans. Its own write always throws, so a subclass that
 * does not override it cannot be written.
 */
package unnamed;

import java.io.IOException;

public abstract class TMyFile {

    public String fileName;
    public int length;

    protected TMyFile(String name) {
        fileName = name;
    }

    public static TMyFile open(String path) throws Exception {
        if (TMyResourceFile.isResourceName(path)) {
            return TMyResourceFile.openResource(path);
        }
        return TMyMMCFile.open(path);
    }

    // storage name of the book's reading state (position, furthest position, code page, bookmarks)
    public static String stateFileName(String bookPath) {
        // Returns null once the name passes 32 characters, the length limit of a storage name. For
        // example, a 29-character path plus ".IDX" gives 33, so there is no state file.
        String name = bookPath + ".IDX";
        if (name.length() > 32) {
            return null;
        }
        return name;
    }

    public abstract int getPosition();

    public abstract void seek(int pos);

    public abstract int read(byte[] dest, int destOff, int len);

    public abstract byte readByte() throws IOException;

    // forward / backward one byte
    public abstract boolean readOne(byte[] out, int index);

    public abstract boolean readPrevious(byte[] out, int index);

    public short readShort() throws IOException {
        // Java evaluates the left readByte first, so the first byte read is the high one. Masking
        // with 0xff stops a negative byte from spreading sign bits.
        return (short) (((readByte() & 0xff) << 8) | (readByte() & 0xff));
    }

    public int readMagic() throws IOException {
        return readShort();
    }

    public int readInt() throws IOException {
        // Each half is masked to 16 bits, so a negative low short cannot fill the upper 16 bits.
        return ((readShort() & 0xffff) << 16) | (readShort() & 0xffff);
    }

    public boolean readBoolean() throws IOException {
        return readByte() != 0;
    }

    public void write(byte[] src, int srcOff, int len) throws IOException {
        throw new IOException();
    }

    public void writeByte(byte b) throws IOException {
        write(new byte[] {b}, 0, 1);
    }

    public void writeInt(int i) throws IOException {
        write(new byte[] {(byte) (i >> 24), (byte) (i >> 16), (byte) (i >> 8), (byte) i}, 0, 4);
    }

    public void writeBoolean(boolean b) throws IOException {
        writeByte((byte) (b ? 1 : 0));
    }

    public void writeString(String s) throws IOException {
        byte[] b = hxshared.toBytes(s);
        write(b, 0, b.length);
    }

    public boolean atEnd() {
        return getPosition() >= length;
    }

    // a file that holds some text
    public boolean isValid() {
        return length > 0;
    }

    public int getProgress() {
        return -1;
    }

    public void cancel() {
    }

    public void close() {
    }
}
