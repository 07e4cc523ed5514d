package it.sellatec.ellips.capi.core;

import java.io.InputStream;
import java.util.Properties;

/**
 * Version of the library: the one Maven writes into the jar (pom.properties), else the
 * constant below (same as the pom) when running from classes.
 */
public final class Version {

    private static final String DEFAULT_VERSION = "1.0.0";
    private static final String POM_PROPERTIES = "/META-INF/maven/it.sellatec.ellips/security/pom.properties";
    private static final String VERSION = readVersion();

    private Version() {
    }

    public static String getVersion() {
        return VERSION;
    }

    private static String readVersion() {
        try (InputStream in = Version.class.getResourceAsStream(POM_PROPERTIES)) {
            if (in != null) {
                Properties properties = new Properties();
                properties.load(in);
                String version = properties.getProperty("version");
                if (!Util.isNullOrEmpty(version))
                    return version.trim();
            }
        } catch (Exception e) {
            // keep the default
        }
        return DEFAULT_VERSION;
    }
}
