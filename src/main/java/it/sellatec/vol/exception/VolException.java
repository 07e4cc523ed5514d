package it.sellatec.vol.exception;

/**
 * Checked exception of the validation and report layer.
 */
public class VolException extends Exception {

    private static final long serialVersionUID = 1L;

    public VolException(String message) {
        super(message);
    }

    public VolException(String message, Throwable cause) {
        super(message, cause);
    }
}
