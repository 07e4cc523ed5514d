package zalmeno.validator.constants;

/**
 * Format of a parsed signature: a PAdES signature or a timestamp (document or signature timestamp).
 */
public enum SignatureFormat {
	PADES,
	TST
}
