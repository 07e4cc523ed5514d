package it.sellatec.ellips.capi.datahandlers.outputs;

import java.io.Closeable;
import java.io.IOException;
import java.io.OutputStream;

/**
 * Destination of data; everything written is complete once the handler is closed.
 */
public interface OutputHandler extends Closeable {

    OutputStream getAsOutputStream() throws IOException;
}
