package it.sellatec.ellips.capi.datahandlers.inputs;

import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.ArrayList;
import java.util.List;

import it.sellatec.ellips.capi.core.Util;

/**
 * Input over a file: every call opens a new stream; close() closes the streams still open.
 */
public class FileInputHandler implements InputHandler {

    private final File file;
    private final List<InputStream> opened = new ArrayList<InputStream>();

    public FileInputHandler(File file) {
        this.file = file;
    }

    @Override
    public synchronized InputStream getInputAsNewStream() throws IOException {
        InputStream in = new FileInputStream(file);
        opened.add(in);
        return in;
    }

    @Override
    public Long getTotalSize() {
        return Long.valueOf(file.length());
    }

    @Override
    public synchronized void close() {
        for (InputStream in : opened)
            Util.closeQuietly(in);
        opened.clear();
    }
}
