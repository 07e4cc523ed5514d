package it.sellatec.ellips.capi.pades.enums;

/**
 * Defines the available certification levels.
 *
 */

public enum PadesCertificationLevel {

    /**
     * No changes to the document are permitted; any change to the document shall invalidate the certification.
     */
    CERTIFIED_NO_CHANGES_ALLOWED(1),

    /**
     * Permitted changes are filling in forms, instantiating page templates and writing additional information in their fields.
     */
    CERTIFIED_SIGN_FORM_FILLING(2),

    /**
     * Permitted changes are filling in forms, instantiating page templates, writing additional information in their fields and annotations.
     */
    CERTIFIED_SIGN_FORM_FILLING_AND_ANNOTATIONS(3),

    /**
     * Not Certified - i.e. use true signature
     */
    NOT_CERTIFIED(0);

    /**
     * Certified levels are 1 to 3 and NOT_CERTIFIED is 0. It is declared last, so ordinal() does
     * not match liv.
     */
    private int liv;

    PadesCertificationLevel(int liv) {
        this.liv = liv;
    }

    public final int getLiv() {
        return liv;
    }
}
