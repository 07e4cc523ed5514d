package it.sellatec.ellips.capi.core.qc;

/**
 * One PKI disclosure statement location of a QC statement (ETSI EN 319 412-5): URL and
 * language (ISO 639-1).
 */
public class PdsLocation {

    private final String url;
    private final String language;

    public PdsLocation(String url, String language) {
        this.url = url;
        this.language = language;
    }

    public String getUrl() {
        return url;
    }

    public String getLanguage() {
        return language;
    }

    @Override
    public String toString() {
        return "(" + language + ") " + url;
    }
}
