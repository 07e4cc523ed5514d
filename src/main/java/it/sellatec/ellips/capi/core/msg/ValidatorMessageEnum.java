package it.sellatec.ellips.capi.core.msg;

/**
 * Messages of the validator; each name is a key of the validator dictionary and starts with
 * its code (the text before the first '_').
 */
public enum ValidatorMessageEnum {
    ES0003_SIGN_CORRUPTED,
    ES0010_FORMAT_PADES_NOTVALID_SUBFILTER,
    ES0011_FORMAT_PADES_NOTVALID_NOBYTERANGE,
    ES0013_FORMAT_PADES_NOTVALID_CMSMULTISIGNERS,
    ES0015_FORMAT_PADES_NOTVALID_MISSINGSIGNEDATTRS,
    ES0016_FORMAT_PADES_NOTVALID_UNESPECTEDSIGNEDATTRS,
    IS0003_SIGN_INTACT,
    IS0013_MARK_DETAILS,
    IS0015_GRAPHOMETRIC_DATA,
    WS0002_NOEIDAS,
    WS0003_PADES_NOTEIDAS_SUBFILTER,
    WS0021_FORMAT_PADES_NOTVALID_CERTINDICTIONARY;

    /** The message code, e.g. "ES0003". */
    public String getCode() {
        String name = name();
        int index = name.indexOf('_');
        return index < 0 ? name : name.substring(0, index);
    }
}
