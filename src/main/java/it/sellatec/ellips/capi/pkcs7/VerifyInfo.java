package it.sellatec.ellips.capi.pkcs7;

import it.sellatec.ellips.capi.core.CapiException;

/**
 * Outcome details of an envelope verification. A failed verify throws a CapiException with code
 * 3010 whose detail reason is one of the FailureReason values.
 */
public class VerifyInfo {

    public enum FailureReason {
        /** The certificate of the signer is not inside the envelope. */
        MISSING_SIGNER_CERT(1),
        /** The signature value does not match the signed content or attributes. */
        WRONG_SIGNATURE(2),
        /** The ESS signing-certificate (v1 or v2) attribute does not identify the signer certificate. */
        INVALID_SIGNING_CERTIFICATE_AUTH_ATTRIBUTE(3);

        private final int value;

        FailureReason(int value) {
            this.value = value;
        }

        public int value() {
            return value;
        }
    }

    private VerifyInfo() {
    }

    /** The CapiException 3010 of a failed verification, with the reason as detail reason. */
    public static CapiException failure(String message, FailureReason reason, Throwable cause) {
        CapiException exception = new CapiException(message, 3010, cause);
        exception.setDetailReason(reason.value());
        return exception;
    }
}
