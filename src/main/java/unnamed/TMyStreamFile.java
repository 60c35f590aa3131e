/*
 * Gives random access over a forward-only InputStream from a provider. fillBuffer moves the window
 * around the cursor and reads only the bytes it does not already hold. ensureAvailable skips the
 * stream forward to the needed offset, reopening it from the start when it must go back. streamPos
 * tracks how far the current stream has been consumed, and with reporting on, progress and cancel
 * let a caller follow or stop long skips.
 */
package unnamed;

import java.io.InputStream;

public class TMyStreamFile extends TMyPrebufferedFile {

    private TStreamProvider provider;
    private int streamPos;
    private InputStream stream;
    /**
     * -1 when no skip is running; during a skip it holds 0–69, scaled as streamPos*70/required.
     */
    private int progress = -1;
    private boolean cancelled;
    private boolean reportProgress;

    public TMyStreamFile(String fileName, TStreamProvider streamProvider, boolean reportProgressFlag) throws Exception {
        super(fileName, true);
        provider = streamProvider;
        reportProgress = reportProgressFlag;
        hxshared.gcIfLowMemory();
        try {
            stream = streamProvider.open();
        } catch (Exception ex) {
            streamProvider.dispose();
            throw new Exception("");
        }
        streamPos = 0;
        // available() supplies the length when the stream reports it. Under 2 bytes the stream is
        // counted by reading it to the end, which leaves streamPos at the end so the first refill
        // reopens it.
        length = stream.available();
        if (length < 2) {
            // length unknown: read the whole stream to count it
            try {
                int n;
                do {
                    n = stream.read(buffer, 0, buffer.length);
                    if (n < 0) {
                        n = 0;
                    }
                    length += n;
                } while (n > 0);
                streamPos = length;
            } catch (Exception ex) {
                streamProvider.close(stream);
                streamProvider.dispose();
                throw new Exception("");
            }
        }
    }

    public void close() {
        provider.close(stream);
        provider.dispose();
        buffer = null;
    }

    public int getProgress() {
        return progress;
    }

    public void cancel() {
        cancelled = true;
    }

    /**
     * Moves the stream to offset required: it reopens when already past it, then reads and
     * discards chunks into buffer. For example, from 100 to 5000 with a 4096 buffer it reads 4096
     * then 804. Cancel only counts when reporting is on, and then it returns false with progress
     * reset.
     */
    private final boolean ensureAvailable(int required) throws Exception {
        cancelled = false;
        if (streamPos > required) {
            provider.close(stream);
            stream = provider.open();
            streamPos = 0;
        }
        int chunk;
        while (streamPos < required) {
            if (reportProgress && cancelled) {
                cancelled = false;
                progress = -1;
                return false;
            }
            int delta = required - streamPos;
            if (reportProgress) {
                progress = (streamPos * 70) / required;
            }
            chunk = delta < buffer.length ? delta : buffer.length;
            int read = stream.read(buffer, 0, chunk);
            streamPos += read;
        }
        cancelled = false;
        progress = -1;
        return true;
    }

    protected final boolean fillBuffer() {
        // Centers the new window on the cursor, with half the buffer before it, clamped to the
        // file start and length.
        int newStart = position - buffer.length / 2;
        if (newStart < 0) {
            newStart = 0;
        }
        int newLen = length - newStart;
        if (newLen > buffer.length) {
            newLen = buffer.length;
        }
        int destOffset = 0;
        int readLen = newLen;
        // When the new window starts at or after the old one, the overlap is kept and only the
        // tail is read. For example, with a 512 buffer, old start 0, length 512 and position 600:
        // newStart 344, skip 344, and 168 bytes shift down. The 344-byte read then starts at
        // stream offset 512.
        if (newStart >= bufferStart) {
            int skip = newStart - bufferStart;
            int remaining = bufferLength - skip;
            if (remaining > 0) {
                System.arraycopy(buffer, skip, buffer, 0, remaining);
                destOffset = remaining;
                readLen = newLen - remaining;
            }
        }
        bufferLength = newLen;
        bufferStart = newStart;
        if (readLen > 0) {
            try {
                if (!ensureAvailable(bufferStart + destOffset)) {
                    resetBuffer();
                    return false;
                }
                // streamPos is advanced up front by the full count that the loop below reads.
                streamPos += readLen;
                while (readLen > 0) {
                    int read = stream.read(buffer, destOffset, readLen);
                    destOffset += read;
                    readLen -= read;
                }
                return true;
            } catch (Exception ex) {
                resetBuffer();
                return false;
            }
        }
        return true;
    }

    /**
     * open may be called again to restart from the beginning, close ends one stream, and dispose
     * releases the provider when the file closes.
     */
    public interface TStreamProvider {
        public abstract InputStream open() throws Exception;
        public abstract void close(InputStream stream);
        public abstract void dispose();
    }
}
