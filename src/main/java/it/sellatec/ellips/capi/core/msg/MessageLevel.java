package it.sellatec.ellips.capi.core.msg;

/**
 * Severity of a validation message, from the lightest to the worst.
 */
public enum MessageLevel {
    INFO,
    WARNING,
    ERROR
}
