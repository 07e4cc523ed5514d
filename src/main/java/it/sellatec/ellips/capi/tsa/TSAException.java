package it.sellatec.ellips.capi.tsa;

import it.sellatec.ellips.capi.core.CapiException;

/**
 * CapiException raised when a time-stamping authority cannot be reached, answers with an HTTP
 * error or a failure status, or returns a response that does not match the request.
 */
public class TSAException extends CapiException {

    private static final long serialVersionUID = 1L;

    /** Error code of every TSA failure. */
    public static final int TSA_ERROR = 6000;

    public TSAException(String message) {
        super(message, TSA_ERROR);
    }

    public TSAException(String message, Throwable cause) {
        super(message, TSA_ERROR, cause);
    }
}
