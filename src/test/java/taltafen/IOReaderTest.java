/*
 * Tests IOReader directly against its data files, without the UI. Preferences built from a started
 * MIDlet supply the languages, and loadIndexes reloads the index for the source language. The
 * reader and the preferences live in static fields shared by every test, so each test sets its
 * direction first. The tests cover entries that span a block boundary, reads that return one byte
 * at a time, neighbour words at both ends of the list, and how flat normalises a word.
 */
package taltafen;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;

import java.io.ByteArrayOutputStream;
import java.io.FilterInputStream;
import java.io.IOException;
import java.io.InputStream;

import org.junit.BeforeClass;
import org.junit.Test;

import taltafen.j2me.IOReader;
import taltafen.j2me.Preferences;

public class IOReaderTest {

    static Preferences prefs;
    static IOReader reader;

    @BeforeClass
    public static void start() throws Exception {
        prefs = new Preferences(Dict.start());
        reader = new IOReader(prefs);
    }

    /**
     * Stores source and target in the shared Preferences and reloads the reader's indexes for the
     * new source; without it the static reader keeps whatever direction the previous test left.
     */
    static void direction(int from, int to) {
        prefs.setFrom(from);
        prefs.setTo(to);
        reader.loadIndexes(from);
    }

    @Test
    public void searchReadsEntriesAcrossTheBlockBoundary() {
        direction(0, 1);
        // this entry starts in vocab_0.bin and ends in vocab_1.bin
        assertEquals("nous allons à la montagne demain", reader.findWord("we are going to the mountains tomorrow"));
        assertEquals("vin", reader.findWord("wine"));
        direction(2, 0);
        assertEquals("we are going to the mountains tomorrow", reader.findWord("wir fahren morgen in die Berge"));
        assertEquals("cat", reader.findWord("Katze"));
    }

    @Test
    public void entriesAreReadWholeFromStreamsThatGiveOneByteACall() throws Exception {
        final ClassLoader parent = IOReader.class.getClassLoader();
        // Defines a second copy of IOReader from its class bytes, so that resources the copy
        // requests through this loader come back through the throttled stream defined below.
        ClassLoader slow = new ClassLoader(parent) {
            protected Class<?> loadClass(String name, boolean resolve) throws ClassNotFoundException {
                // The prefix also matches nested classes such as IOReader$1, so they are defined
                // by this loader too; every other class comes from the parent.
                if (!name.startsWith(IOReader.class.getName())) {
                    return super.loadClass(name, resolve);
                }
                // findLoadedClass stops a second request from defining the same class again, which
                // defineClass would reject with a LinkageError.
                Class<?> c = findLoadedClass(name);
                if (c == null) {
                    ByteArrayOutputStream out = new ByteArrayOutputStream();
                    // The class bytes are read one at a time from the parent's resource, until
                    // read answers -1.
                    try (InputStream in = parent.getResourceAsStream(name.replace('.', '/') + ".class")) {
                        for (int b; (b = in.read()) >= 0;) {
                            out.write(b);
                        }
                    } catch (IOException e) {
                        throw new ClassNotFoundException(name, e);
                    }
                    c = defineClass(name, out.toByteArray(), 0, out.size());
                }
                return c;
            }

            public InputStream getResourceAsStream(String name) {
                return new FilterInputStream(parent.getResourceAsStream(name)) {
                    public int read(byte[] b, int off, int len) throws IOException {
                        // Every bulk read returns at most one byte, so an entry is only read whole
                        // if the reader loops until its buffer is full; read() of a single byte
                        // passes through unchanged.
                        return super.read(b, off, Math.min(len, 1));
                    }

                    public long skip(long n) throws IOException {
                        // skip also advances at most one byte, so a caller has to loop on the
                        // count that skip returns.
                        return super.skip(Math.min(n, 1));
                    }
                };
            }
        };
        direction(0, 1);
        // The copy is a different Class from the test's IOReader, so it cannot be cast and is
        // built and called by reflection; Preferences comes from the parent, so the constructor
        // accepts prefs.
        Object r = slow.loadClass(IOReader.class.getName()).getConstructor(Preferences.class).newInstance(prefs);
        assertEquals("nous allons à la montagne demain",
                r.getClass().getMethod("findWord", String.class).invoke(r, "we are going to the mountains tomorrow"));
    }

    @Test
    public void neighboursReachBothEndsAndStopThere() {
        direction(0, 1);
        reader.findWord("a cup of tea with milk");
        // shiftWord(true) moves toward the start of the list; at the start getPreviousWord answers
        // null while getNextWord still answers.
        reader.shiftWord(true);
        assertEquals("a bottle of water - une bouteille d'eau", reader.getPreviousWord());
        reader.shiftWord(true);
        assertNull(reader.getPreviousWord());
        assertEquals("a bottle of water - une bouteille d'eau", reader.getNextWord());

        // zoo is the last entry, so right after the lookup there is no next word.
        reader.findWord("zoo");
        assertNull(reader.getNextWord());
        reader.shiftWord(true);
        assertEquals("young - jeune", reader.getPreviousWord());
        assertEquals("zoo - zoo", reader.getNextWord());
        // shiftWord(false) moves back toward the end, where getNextWord is null again.
        reader.shiftWord(false);
        assertNull(reader.getNextWord());
    }

    @Test
    public void flatLowercasesDropsAccentsAndALeadingTo() {
        assertEquals("creme brulee", IOReader.flat("Crème Brûlée"));
        assertEquals("kase", IOReader.flat("KÄSE"));
        // Only a leading "to " is dropped, and a "to" later in the text is kept: "to je škoda"
        // loses its first three characters, and š becomes s.
        assertEquals("eat", IOReader.flat("to eat"));
        assertEquals("je skoda", IOReader.flat("to je škoda"));
    }
}
