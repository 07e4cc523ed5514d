package it.sellatec.ellips.util;

import java.io.File;
import java.io.IOException;

/**
 * Temporary files of the library, in java.io.tmpdir.
 */
public final class TmpFileUtils {

    private TmpFileUtils() {
    }

    /** Creates an empty temporary file, deleted at JVM exit if still there. */
    public static File createTempFile(String prefix, String suffix) throws IOException {
        File file = File.createTempFile(prefix, suffix);
        file.deleteOnExit();
        return file;
    }
}
