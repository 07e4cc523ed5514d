package it.sellatec.ellips.capi.signature;

/**
 * How the signed content is kept: DETACHED leaves it out of the envelope.
 */
public enum SignatureMode {
	DETACHED
}
