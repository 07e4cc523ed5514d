package it.sellatec.ellips.capi.datahandlers.outputs;

import java.io.IOException;
import java.io.OutputStream;

/**
 * Output to a caller's stream; close() flushes it and leaves it to its owner.
 */
public class StreamOutputHandler implements OutputHandler {

    private final OutputStream out;

    public StreamOutputHandler(OutputStream out) {
        this.out = out;
    }

    @Override
    public OutputStream getAsOutputStream() {
        return out;
    }

    @Override
    public void close() throws IOException {
        out.flush();
    }
}
