package zalmeno.validator.parser.utils;

/**
 * Chooses who is told about parsing events. The PAdES parser raises none, so it has no member yet.
 */
public interface EventHandlerSelector {
}
