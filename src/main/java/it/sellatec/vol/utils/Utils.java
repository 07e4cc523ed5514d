package it.sellatec.vol.utils;

import java.io.IOException;
import java.io.InputStream;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;

import it.sellatec.ellips.capi.core.ProvUtils;

/**
 * Helpers of the validation layer.
 */
public final class Utils {

    private Utils() {
    }

    /** Digest of the stream (read to its end) as lower-case hex text. */
    public static String calculateDigest(InputStream in, String algorithm) throws IOException, NoSuchAlgorithmException {
        MessageDigest digest = MessageDigest.getInstance(algorithm, ProvUtils.bcProvider);
        byte[] buffer = new byte[8192];
        int read;
        while ((read = in.read(buffer)) != -1)
            digest.update(buffer, 0, read);
        StringBuilder hex = new StringBuilder();
        for (byte b : digest.digest())
            hex.append(String.format("%02x", b & 0xff));
        return hex.toString();
    }
}
