package it.sellatec.ellips.capi.logging;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Logger factory of the library (slf4j).
 */
public final class EllipsLoggerFactory {

    private EllipsLoggerFactory() {
    }

    public static Logger getLogger(String name) {
        return LoggerFactory.getLogger(name);
    }
}
