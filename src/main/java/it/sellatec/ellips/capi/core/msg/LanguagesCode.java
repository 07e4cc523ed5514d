package it.sellatec.ellips.capi.core.msg;

/**
 * Languages of the message dictionaries (IT is the default).
 */
public enum LanguagesCode {
    IT,
    EN;

    /** Suffix of the dictionary files: "it", "en". */
    public String getSuffix() {
        return name().toLowerCase(java.util.Locale.ROOT);
    }
}
