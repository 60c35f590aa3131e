/*
 * Stores a file as a RecordStore of 512-byte records, so byte position p lives in record p/512+1
 * at offset p%512. The constructor derives length from the record count and the size of the last
 * record. fillBuffer loads whole records, starting from the block that holds the current position.
 * write patches existing records or appends new ones, and grows length as it goes. Static helpers
 * list, test, remove and measure stores, using the OPTIONS.DAT store as a probe.
 */
package unnamed;

import java.io.IOException;

import javax.microedition.rms.RecordStore;

// The reader's storage: each file is a RecordStore named after it (upper case, at most 32
// characters); record n+1 holds the file's bytes n*BLOCK .. n*BLOCK+BLOCK-1.
public class TMyMMCFile extends TMyPrebufferedFile {

    private static final int BLOCK = 512;
    private RecordStore store;
    private byte[] block = new byte[BLOCK];

    private TMyMMCFile(String name) throws Exception {
        super(name, true);
        store = RecordStore.openRecordStore(name.toUpperCase(), true);
        int n = store.getNumRecords();
        if (n > 0) {
            // Assumes every record but the last is full. For example, 3 records whose last holds
            // 100 bytes give 2*512+100 = 1124.
            length = (n - 1) * BLOCK + store.getRecordSize(n);
        }
    }

    public static boolean hasStorage() {
        try {
            // Opening or creating a store shows whether RMS is usable. A SecurityException means
            // access was refused, and it is flagged on Displayable1.
            RecordStore.openRecordStore("OPTIONS.DAT", true).closeRecordStore();
            return true;
        } catch (SecurityException e) {
            Displayable1.accessDenied = true;
        } catch (Exception e) {
        }
        return false;
    }

    public static void closeStorage() {
    }

    public static TMyFile open(String name) throws Exception {
        return new TMyMMCFile(name);
    }

    public static TMyFile openTempFile(String name) throws Exception {
        if (name == null) {
            return null;
        }
        return open(name);
    }

    public static boolean fileExists(String name) {
        String[] names = RecordStore.listRecordStores();
        for (int i = 0; names != null && i < names.length; i++) {
            // Store names are created upper-cased, so the given name is upper-cased before
            // comparing.
            if (names[i].equals(name.toUpperCase())) {
                return true;
            }
        }
        return false;
    }

    public static void removeFile(String name, boolean withState) {
        try {
            RecordStore.deleteRecordStore(name.toUpperCase());
        } catch (Exception e) {
        }
        // The state store's name is derived from the book's name. So the book's store goes first,
        // then its state store, with withState false so the recursion stops.
        if (withState && TMyFile.stateFileName(name) != null) {
            removeFile(TMyFile.stateFileName(name), false);
        }
    }

    // the books in storage (the reader's stores are upper case), data files left out
    public static int listFiles(String[] names, int max) {
        String[] all = RecordStore.listRecordStores();
        int count = 0;
        for (int i = 0; all != null && i < all.length && count < max; i++) {
            if (all[i].equals(all[i].toUpperCase()) && !Common.isDataFile(all[i])) {
                names[count++] = all[i];
            }
        }
        return count;
    }

    public static int freeSpace() {
        try {
            RecordStore rs = RecordStore.openRecordStore("OPTIONS.DAT", true);
            int n = rs.getSizeAvailable();
            rs.closeRecordStore();
            return n;
        } catch (Exception e) {
            return 0;
        }
    }

    protected boolean fillBuffer() {
        // The buffer starts at the first byte of the block holding position. For example, position
        // 1300 gives bufferStart 1024, read from record 3.
        bufferStart = position - position % BLOCK;
        bufferLength = 0;
        try {
            while (bufferLength < buffer.length && bufferStart + bufferLength < length) {
                int n = store.getRecord((bufferStart + bufferLength) / BLOCK + 1, block, 0);
                // The last record copied is cut to the room left in buffer.
                if (n > buffer.length - bufferLength) {
                    n = buffer.length - bufferLength;
                }
                System.arraycopy(block, 0, buffer, bufferLength, n);
                bufferLength += n;
            }
        } catch (Exception e) {
            return false;
        }
        return true;
    }

    public void write(byte[] src, int srcOff, int len) throws IOException {
        resetBuffer();
        try {
            while (len > 0) {
                int id = position / BLOCK + 1;
                int ofs = position % BLOCK;
                int n = BLOCK - ofs;
                if (n > len) {
                    n = len;
                }
                // An id below getNextRecordID is taken to exist. Its bytes are read, patched and
                // written back with the larger of the old size and the new end. Otherwise a new
                // record is appended. For example, writing 30 bytes at position 1000 patches
                // record 2 from offset 488 with 24 bytes, then handles the remaining 6 bytes in
                // record 3.
                if (id < store.getNextRecordID()) {
                    int size = store.getRecord(id, block, 0);
                    System.arraycopy(src, srcOff, block, ofs, n);
                    store.setRecord(id, block, 0, (ofs + n > size) ? ofs + n : size);
                } else {
                    System.arraycopy(src, srcOff, block, 0, n);
                    store.addRecord(block, 0, n);
                }
                position += n;
                srcOff += n;
                len -= n;
                if (position > length) {
                    length = position;
                }
            }
        } catch (Exception e) {
            throw new IOException();
        }
    }

    public void close() {
        try {
            store.closeRecordStore();
        } catch (Exception e) {
        }
    }
}
