package it.sellatec.ellips.capi.core;

/**
 * Checked exception of the library: a message, a numeric error code and, for signature
 * verification failures, a detail reason (see VerifyInfo.FailureReason).
 */
public class CapiException extends Exception {

    private static final long serialVersionUID = 1L;

    private final int errorCode;
    private int detailReason;

    public CapiException(String message, int errorCode) {
        super(message);
        this.errorCode = errorCode;
    }

    public CapiException(String message, int errorCode, Throwable cause) {
        super(message, cause);
        this.errorCode = errorCode;
    }

    public int getErrorCode() {
        return errorCode;
    }

    public int getDetailReason() {
        return detailReason;
    }

    public void setDetailReason(int detailReason) {
        this.detailReason = detailReason;
    }

    @Override
    public String toString() {
        return super.toString() + " [code " + errorCode + "]";
    }
}
