package zalmeno.validator.constants;

/**
 * Validation profile: the graphometric profile also reports the graphometric data of a signature.
 */
public enum ValidationProfile {
	DEFAULT,
	GRAPHOMETRIC_SIGNATURE_PROFILE
}
