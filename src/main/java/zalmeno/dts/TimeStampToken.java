package zalmeno.dts;

import it.sellatec.ellips.capi.core.CapiException;
import it.sellatec.ellips.capi.core.Certificate;
import it.sellatec.ellips.capi.core.ProvUtils;
import it.sellatec.ellips.capi.core.Util;
import it.sellatec.ellips.capi.logging.EllipsLoggerFactory;
import it.sellatec.ellips.capi.pkcs7.SignedEnvelope;
import it.sellatec.ellips.capi.pkcs7.VerifyInfo;
import it.sellatec.vol.utils.Constants;

import java.io.IOException;
import java.io.InputStream;
import java.security.MessageDigest;
import java.util.Date;
import java.util.List;

import org.bouncycastle.asn1.ASN1Encoding;
import org.bouncycastle.cms.CMSException;
import org.bouncycastle.cms.CMSSignedData;
import org.bouncycastle.cms.jcajce.JcaSimpleSignerInfoVerifierBuilder;
import org.bouncycastle.operator.OperatorCreationException;
import org.bouncycastle.tsp.TSPException;
import org.slf4j.Logger;

/**
 * RFC 3161 time-stamp token: a signature time-stamp attribute or the /Contents of an ETSI.RFC3161
 * document timestamp. Bytes after the token (PDF zero padding) are ignored.
 */
public class TimeStampToken {
    private static final Logger logger = EllipsLoggerFactory.getLogger(Constants.CAPI_LOGGER_NAME);

    private final org.bouncycastle.tsp.TimeStampToken token;
    private final SignedEnvelope envelope;

    public TimeStampToken(byte[] der) throws CapiException {
        try {
            token = new org.bouncycastle.tsp.TimeStampToken(new CMSSignedData(der));
        } catch (CMSException | TSPException | IOException | RuntimeException e) {
            throw new CapiException("Invalid time stamp token: " + e.getMessage(), 4000, e);
        }
        envelope = new SignedEnvelope(der, true);
    }

    /**
     * The TSA certificate, when the token carries it; null otherwise.
     */
    public Certificate getTSACert() throws CapiException {
        return envelope.getSignerCertificate(0);
    }

    public Date getDate() {
        return token.getTimeStampInfo().getGenTime();
    }

    public List<Certificate> listCertificates() throws CapiException {
        return envelope.listCertificates();
    }

    /**
     * Checks the token signature with the TSA certificate, its validity at the time of the token and
     * the ESS signing-certificate attribute. Throws a CapiException 3010 when they do not hold.
     */
    public boolean verifySignature() throws CapiException {
        Certificate tsaCert = getTSACert();
        if (tsaCert == null)
            throw VerifyInfo.failure("TSA certificate not found", VerifyInfo.FailureReason.MISSING_SIGNER_CERT, null);
        try {
            token.validate(new JcaSimpleSignerInfoVerifierBuilder().setProvider(ProvUtils.bcProvider)
                    .build(tsaCert.getInternalCert()));
            return true;
        } catch (TSPException e) {
            // TSPValidationException (wrong signature, certificate or signing-certificate attribute)
            // and CMS failures alike make the token invalid.
            throw VerifyInfo.failure("Invalid time stamp token: " + e.getMessage(), VerifyInfo.FailureReason.WRONG_SIGNATURE, e);
        } catch (OperatorCreationException e) {
            throw new CapiException("Unable to verify time stamp token: " + e.getMessage(), 3011, e);
        }
    }

    /**
     * True when the message imprint equals the digest of signedContent (read to its end).
     */
    public boolean compare(InputStream signedContent) throws CapiException, IOException {
        byte[] digest = Util.digestStreams(token.getTimeStampInfo().getMessageImprintAlgOID().getId(),
                new InputStream[] { signedContent });
        boolean equal = MessageDigest.isEqual(digest, getHashedMessage());
        logger.debug("[TimeStampToken] message imprint {}", equal ? "matches" : "does not match");
        return equal;
    }

    public boolean hasSigningCertificateV2() throws CapiException {
        return envelope.hasSigningCertificateV2(0);
    }

    public String getSigningCertificateV2HashAlg() throws CapiException {
        return envelope.getSigningCertificateV2HashAlg(0);
    }

    public boolean hasSigningCertificate() throws CapiException {
        return envelope.hasSigningCertificate(0);
    }

    public String getSignerDigestAlg() throws CapiException {
        return envelope.getSignerDigestAlg(0);
    }

    public String getSignerEncryptionAlg() throws CapiException {
        return envelope.getSignerEncryptionAlg(0);
    }

    /**
     * The message imprint: digest of the time-stamped data.
     */
    public byte[] getHashedMessage() {
        return token.getTimeStampInfo().getMessageImprintDigest();
    }

    /**
     * @param wholeToken true for the whole token, false for the SignerInfo of the TSA only
     * @param der true for DER, false for BER
     */
    public byte[] toByteArray(boolean wholeToken, boolean der) throws IOException {
        String encoding = der ? ASN1Encoding.DER : ASN1Encoding.BER;
        if (wholeToken)
            return token.toCMSSignedData().toASN1Structure().getEncoded(encoding);
        return token.toCMSSignedData().getSignerInfos().getSigners().iterator().next().toASN1Structure()
                .getEncoded(encoding);
    }
}
