package zalmeno.validator.constants;

/**
 * Signature formats a validation step can be limited to (see StepContext).
 */
public enum ValidationSignatureFormats {
	PADES
}
