package it.sellatec.ellips.capi.signature;

/**
 * Signature levels, in increasing order: the declaration order is compared by the generators.
 */
public enum SignatureLevel {
	BES, T, LT, LTA
}
