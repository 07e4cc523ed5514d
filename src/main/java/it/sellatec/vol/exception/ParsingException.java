package it.sellatec.vol.exception;

/**
 * A document could not be parsed for validation.
 */
public class ParsingException extends VolException {

    private static final long serialVersionUID = 1L;

    public ParsingException(String message) {
        super(message);
    }

    public ParsingException(String message, Throwable cause) {
        super(message, cause);
    }
}
