/*
 * Opens packaged application resources as stream-backed files. A path starting with "resource:"
 * has that prefix removed, and the rest is opened through Common.openResource each time the stream
 * file needs a fresh stream. Progress reporting is off for these files.
 */
package unnamed;

import java.io.InputStream;

public final class TMyResourceFile {

    public static final TMyStreamFile openResource(String resourcePath) throws Exception {
        // substring(9) removes exactly the nine-char "resource:" prefix that isResourceName tests
        // for.
        TMyStreamFile.TStreamProvider provider = new TResourceStreamProvider(resourcePath.substring(9));
        return new TMyStreamFile(resourcePath, provider, false);
    }

    public static final boolean isResourceName(String path) {
        return path.startsWith("resource:");
    }

    private static final class TResourceStreamProvider implements TMyStreamFile.TStreamProvider {

        private String resourceName;

        TResourceStreamProvider(String s) {
            resourceName = s;
        }

        public final InputStream open() throws Exception {
            return Common.openResource(resourceName);
        }

        /**
         * Close errors are ignored, and dispose frees nothing because each open returns a separate
         * stream.
         */
        public final void close(InputStream stream) {
            try {
                stream.close();
            } catch (Exception ignore) {
            }
        }

        public final void dispose() {
        }
    }
}
