/*
 * Parses an X.509 CRL with the BouncyCastle factory and keeps its encoding, which equals and
 * hashCode compare, so the same CRL read twice counts as one.
 */
package it.sellatec.ellips.capi.core;

import java.io.InputStream;
import java.security.cert.CertificateFactory;
import java.security.cert.X509CRL;
import java.util.Arrays;

/**
 * X.509 certificate revocation list; two CRLs are equal when their encodings are.
 */
public class CRL {

    private final X509CRL internalCRL;
    private final byte[] encoded;

    public CRL(InputStream der) throws CapiException {
        if (der == null)
            throw new CapiException("Null CRL stream", 1001);
        try {
            CertificateFactory factory = CertificateFactory.getInstance("X.509", ProvUtils.bcProvider);
            this.internalCRL = (X509CRL) factory.generateCRL(der);
            // A factory that finds no CRL in the stream returns null, which is reported here with
            // code 4000.
            if (internalCRL == null)
                throw new CapiException("No CRL in the data", 4000);
            this.encoded = internalCRL.getEncoded();
        } catch (CapiException e) {
            throw e;
        } catch (Exception e) {
            throw new CapiException("Unable to parse CRL: " + e.getMessage(), 4000, e);
        }
    }

    public X509CRL getInternalCRL() {
        return internalCRL;
    }

    @Override
    public boolean equals(Object obj) {
        return obj instanceof CRL && Arrays.equals(encoded, ((CRL) obj).encoded);
    }

    @Override
    public int hashCode() {
        return Arrays.hashCode(encoded);
    }

    @Override
    public String toString() {
        return "CRL[" + internalCRL.getIssuerX500Principal().getName() + ", " + internalCRL.getThisUpdate() + "]";
    }
}
