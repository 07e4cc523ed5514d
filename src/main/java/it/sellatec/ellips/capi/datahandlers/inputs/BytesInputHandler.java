package it.sellatec.ellips.capi.datahandlers.inputs;

import java.io.ByteArrayInputStream;
import java.io.InputStream;

/**
 * Input over a byte array (not copied).
 */
public class BytesInputHandler implements InputHandler {

    private final byte[] data;

    public BytesInputHandler(byte[] data) {
        this.data = data;
    }

    @Override
    public InputStream getInputAsNewStream() {
        return new ByteArrayInputStream(data);
    }

    @Override
    public Long getTotalSize() {
        return Long.valueOf(data.length);
    }

    @Override
    public void close() {
        // nothing to release
    }
}
