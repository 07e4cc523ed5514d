package it.sellatec.ellips.capi.core;

import java.security.Provider;
import java.security.Security;

import org.bouncycastle.jce.provider.BouncyCastleProvider;

/**
 * Holder of the BouncyCastle provider, registered once with the JCA.
 */
public final class ProvUtils {

    public static final Provider bcProvider;

    static {
        Provider registered = Security.getProvider(BouncyCastleProvider.PROVIDER_NAME);
        if (registered == null) {
            registered = new BouncyCastleProvider();
            Security.addProvider(registered);
        }
        bcProvider = registered;
    }

    private ProvUtils() {
    }
}
