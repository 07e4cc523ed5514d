package it.sellatec.ellips.capi.pades.enums;

/**
 * Defines the document generation profiles.
 *
 */

public enum PdfProfile {

    /**
     * Only the Sign-time attribute, if available, is present in the signature.
     */
    BASIC,

    /**
     * PAdES profile: the signing-time attribute is not included.
     */
    PADES;

}
