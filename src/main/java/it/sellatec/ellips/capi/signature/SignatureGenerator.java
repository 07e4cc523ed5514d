package it.sellatec.ellips.capi.signature;

import it.sellatec.ellips.capi.core.CapiException;
import it.sellatec.ellips.capi.core.Certificate;
import it.sellatec.ellips.capi.core.Util;
import it.sellatec.ellips.capi.logging.EllipsLoggerFactory;
import it.sellatec.vol.utils.Constants;

import java.security.KeyStoreException;
import java.security.cert.X509Certificate;
import java.util.Date;

import org.slf4j.Logger;

/**
 * Base of the signature generators: the public entry points check the options, then call the
 * inner method of the concrete generator.
 */
public abstract class SignatureGenerator<T extends SignatureOptions> {

    private static final Logger log = EllipsLoggerFactory.getLogger(Constants.CAPI_LOGGER_NAME);

    /**
     * False while updateSign runs: upgrading an existing signature needs no signer key.
     */
    private boolean signerKeyRequired = true;

    /**
     * Firma il documento in input e scrive il risultato sull'output.
     */
    public void sign(T options) throws CapiException {
        parameterValidation(options);
        innerSign(options);
    }

    /**
     * Aggiunge una firma a un documento gia' firmato.
     */
    public void addSign(T options) throws CapiException {
        parameterValidation(options);
        innerAddSign(options);
    }

    /**
     * Aggiorna (T, LT, LTA) la firma indicata da signaturePath.
     */
    public void updateSign(T options) throws CapiException {
        signerKeyRequired = false;
        try {
            parameterValidation(options);
        } finally {
            signerKeyRequired = true;
        }
        innerUpdateSign(options);
    }

    protected abstract void innerSign(T options) throws CapiException;

    protected abstract void innerAddSign(T options) throws CapiException;

    protected abstract void innerUpdateSign(T options) throws CapiException;

    /**
     * Input and output are always required; keystore and alias unless an existing signature is
     * updated. An expired signer certificate is refused unless signWithExpiredCertificate is set.
     */
    protected void parameterValidation(T options) throws CapiException {
        if (options == null)
            throw new CapiException("Invalid options", 1001);
        if (options.getInput() == null)
            throw new CapiException("Invalid input", 1001);
        if (options.getOutput() == null)
            throw new CapiException("Invalid output", 1001);
        if (options.getDigestAlgorithm() == null)
            throw new CapiException("Invalid digest algorithm", 1001);
        if (options.getSignatureLevel() == null)
            throw new CapiException("Invalid signature level", 1001);
        if (!signerKeyRequired)
            return;
        if (options.getKeyStore() == null)
            throw new CapiException("Invalid keystore", 1001);
        if (Util.isNullOrEmpty(options.getAlias()))
            throw new CapiException("Invalid alias", 1001);
        Certificate signer = retrieveCertCapi(options);
        if (signer == null)
            throw new CapiException("No certificate for alias " + options.getAlias(), 1003);
        Date now = new Date();
        if (signer.getInternalCert().getNotAfter().before(now)) {
            if (!options.isSignWithExpiredCertificate())
                throw new CapiException("Signer certificate expired on " + signer.getInternalCert().getNotAfter(), 1001);
            log.warn("Signing with an expired certificate: " + signer.getName());
        }
    }

    /**
     * @return the signer certificate found in the keystore under the alias, null when absent
     */
    protected Certificate retrieveCertCapi(T options) throws CapiException {
        if (options.getKeyStore() == null || options.getAlias() == null)
            return null;
        try {
            java.security.cert.Certificate cert = options.getKeyStore().getCertificate(options.getAlias());
            if (!(cert instanceof X509Certificate))
                return null;
            return new Certificate((X509Certificate) cert);
        } catch (KeyStoreException e) {
            throw new CapiException("Unable to read the keystore: " + e.getMessage(), 1003, e);
        }
    }

    protected LTResourceResolver getLTResourceResolver(T options, boolean includeCertificateChain) throws CapiException {
        return new LTResourceResolver(options, includeCertificateChain);
    }
}
