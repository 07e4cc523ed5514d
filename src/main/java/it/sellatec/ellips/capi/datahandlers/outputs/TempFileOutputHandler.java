package it.sellatec.ellips.capi.datahandlers.outputs;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.OutputStream;

import it.sellatec.ellips.capi.core.Util;
import it.sellatec.ellips.util.TmpFileUtils;

/**
 * Output to a new temporary file. The file is deleted on close unless setDeleteOnClose(false).
 */
public class TempFileOutputHandler implements OutputHandler {

    private final File file;
    private OutputStream out;
    private boolean deleteOnClose = true;

    public TempFileOutputHandler(String prefix, String suffix) throws IOException {
        this.file = TmpFileUtils.createTempFile(prefix, suffix);
    }

    public void setDeleteOnClose(boolean deleteOnClose) {
        this.deleteOnClose = deleteOnClose;
    }

    public File getFile() {
        return file;
    }

    @Override
    public synchronized OutputStream getAsOutputStream() throws IOException {
        if (out == null)
            out = new FileOutputStream(file);
        return out;
    }

    @Override
    public synchronized void close() {
        Util.closeQuietly(out);
        out = null;
        if (deleteOnClose && file.exists())
            file.delete();
    }
}
