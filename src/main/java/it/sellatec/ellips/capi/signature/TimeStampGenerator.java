package it.sellatec.ellips.capi.signature;

import it.sellatec.ellips.capi.core.CapiException;

import java.io.IOException;
import java.io.InputStream;

/**
 * Obtains an RFC 3161 timestamp token over a content from the TSA named by the options.
 */
public final class TimeStampGenerator {

    private TimeStampGenerator() {
    }

    /**
     * @return the DER encoded timestamp token over the content
     * @throws CapiException 1001 when no TSA client is set, a TSAException when the TSA fails
     */
    public static byte[] timestamp(TimeStampOptions options, InputStream content) throws CapiException, IOException {
        if (options == null || options.getTSAClient() == null)
            throw new CapiException("Invalid TSA Client", 1001);
        return options.getTSAClient().stampEx(content, options);
    }
}
