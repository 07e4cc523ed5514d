package it.sellatec.ellips.capi.datahandlers.inputs;

import java.io.ByteArrayInputStream;
import java.io.IOException;
import java.io.InputStream;

import it.sellatec.ellips.capi.core.Util;

/**
 * Input over a caller's stream. The stream is read to its end once, on first use, and kept in
 * memory so that it can be read again; the caller's stream is not closed.
 */
public class StreamInputHandler implements InputHandler {

    private InputStream source;
    private byte[] data;

    public StreamInputHandler(InputStream source) {
        this.source = source;
    }

    private synchronized byte[] buffer() throws IOException {
        if (data == null) {
            data = Util.getBytesFromInputStream(source);
            source = null;
        }
        return data;
    }

    @Override
    public InputStream getInputAsNewStream() throws IOException {
        return new ByteArrayInputStream(buffer());
    }

    @Override
    public Long getTotalSize() throws IOException {
        return Long.valueOf(buffer().length);
    }

    @Override
    public void close() {
        // the buffer stays, so the handler can still be read
    }
}
