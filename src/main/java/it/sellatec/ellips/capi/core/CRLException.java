package it.sellatec.ellips.capi.core;

/**
 * CapiException raised while building or upgrading the long-term data of a signature.
 */
public class CRLException extends CapiException {

    private static final long serialVersionUID = 1L;

    public CRLException(String message, int errorCode) {
        super(message, errorCode);
    }
}
