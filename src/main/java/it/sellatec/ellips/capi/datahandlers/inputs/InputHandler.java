package it.sellatec.ellips.capi.datahandlers.inputs;

import java.io.Closeable;
import java.io.IOException;
import java.io.InputStream;

/**
 * Source of data that can be read more than once. Closing it releases what it opened and
 * leaves it usable.
 */
public interface InputHandler extends Closeable {

    /** A new stream over the whole data, from its first byte. */
    InputStream getInputAsNewStream() throws IOException;

    /** Length of the data in bytes, or null when unknown. */
    Long getTotalSize() throws IOException;
}
