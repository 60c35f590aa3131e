/*
 * Base for files read through one cached window over the file: bytes from bufferStart up to
 * bufferStart+bufferLength are held in buffer, and position is the read cursor. Whenever a read
 * leaves the window, subclasses refill it around position through fillBuffer. seek only moves the
 * cursor, and the next read refills the window as needed.
 */
package unnamed;

import java.io.IOException;

public abstract class TMyPrebufferedFile extends TMyFile {

    protected int bufferStart;
    protected int bufferLength;
    protected byte[] buffer;
    protected int position;

    protected void resetBuffer() {
        bufferLength = 0;
    }

    /**
     * The buffer size follows the heap: 4096 bytes when total memory exceeds 300000, else 512.
     */
    protected TMyPrebufferedFile(String fileName, boolean useBuffer) throws Exception {
        super(fileName);
        if (useBuffer) {
            hxshared.gcIfLowMemory();
            int bufSize = 512;
            if (Runtime.getRuntime().totalMemory() > 300000L) {
                bufSize = 4096;
            }
            buffer = new byte[bufSize];
        }
        resetBuffer();
        position = 0;
    }

    public int getPosition() {
        return position;
    }

    /**
     * Clamps to 0..length; seeking to length makes later reads return nothing.
     */
    public void seek(int pos) {
        if (pos > length) {
            pos = length;
        }
        if (pos < 0) {
            position = 0;
        } else {
            position = pos;
        }
    }

    protected abstract boolean fillBuffer();

    /**
     * Clamps len to what remains and copies from the window. When the window runs out it refills
     * and recurses for the rest. It returns the count read, or 0 if a refill fails before anything
     * was copied.
     */
    public int read(byte[] dest, int destOff, int len) {
        if (position + len > length) {
            len = length - position;
        }
        if (len == 0) {
            return 0;
        } else if (position >= bufferStart && position < bufferStart + bufferLength) {
            int remaining = bufferStart + bufferLength - position;
            if (remaining >= len) {
                System.arraycopy(buffer, position - bufferStart, dest, destOff, len);
                position += len;
                return len;
            } else {
                System.arraycopy(buffer, position - bufferStart, dest, destOff, remaining);
                position += remaining;
                fillBuffer();
                return remaining + read(dest, destOff + remaining, len - remaining);
            }
        } else {
            if (!fillBuffer()) {
                return 0;
            }
            return read(dest, destOff, len);
        }
    }

    /**
     * Returns false at end of file without storing anything. After a failed refill it still stores
     * a byte from the buffer and advances, but reports false.
     */
    public boolean readOne(byte[] out, int index) {
        if (position >= length) {
            return false;
        }
        boolean ok = true;
        if (position < bufferStart || position >= bufferStart + bufferLength) {
            ok = fillBuffer();
        }
        out[index] = buffer[position - bufferStart];
        position++;
        return ok;
    }

    /**
     * Steps back one byte before reading, so the cursor ends on the byte returned.
     */
    public boolean readPrevious(byte[] out, int index) {
        if (position == 0) {
            return false;
        }
        position--;
        boolean ok = true;
        if (position < bufferStart || position >= bufferStart + bufferLength) {
            ok = fillBuffer();
        }
        out[index] = buffer[position - bufferStart];
        return ok;
    }

    /**
     * Returns 0 at end of file instead of failing; only a failed refill throws.
     */
    public byte readByte() throws IOException {
        if (position >= length) {
            return 0;
        }
        if (position < bufferStart || position >= bufferStart + bufferLength) {
            if (!fillBuffer()) {
                throw new IOException();
            }
        }
        return buffer[position++ - bufferStart];
    }
}
