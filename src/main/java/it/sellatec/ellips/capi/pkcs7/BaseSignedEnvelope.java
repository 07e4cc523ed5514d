/*
 * Parses nothing itself: a subclass decodes the CMS envelope and hands its ContentInfo,
 * certificate store and SignerInfos to init, which fixes the signer list that every query indexes.
 * Each public method resolves its SignerInformation through signer, then reads signed or unsigned
 * attributes, the algorithm OIDs or the signature. Verification chains three checks in order:
 * locate the signer certificate by SID, verify the signature with its public key, then compare the
 * ESS signing-certificate hash with that certificate. Failures are reported as CapiException
 * codes: 1001 bad index, 3010 verification, 3011 provider setup, 4000 encoding.
 */
package it.sellatec.ellips.capi.pkcs7;

import it.sellatec.ellips.capi.core.CapiException;
import it.sellatec.ellips.capi.core.Certificate;
import it.sellatec.ellips.capi.core.ProvUtils;
import it.sellatec.ellips.capi.core.Util;
import it.sellatec.ellips.capi.logging.EllipsLoggerFactory;
import it.sellatec.vol.utils.Constants;

import java.io.ByteArrayInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.security.PublicKey;
import java.security.cert.CertificateException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.List;

import org.bouncycastle.asn1.ASN1Encodable;
import org.bouncycastle.asn1.ASN1Encoding;
import org.bouncycastle.asn1.ASN1ObjectIdentifier;
import org.bouncycastle.asn1.ASN1OctetString;
import org.bouncycastle.asn1.cms.Attribute;
import org.bouncycastle.asn1.cms.AttributeTable;
import org.bouncycastle.asn1.cms.CMSAttributes;
import org.bouncycastle.asn1.cms.ContentInfo;
import org.bouncycastle.asn1.cms.Time;
import org.bouncycastle.asn1.ess.ESSCertID;
import org.bouncycastle.asn1.ess.ESSCertIDv2;
import org.bouncycastle.asn1.ess.SigningCertificate;
import org.bouncycastle.asn1.ess.SigningCertificateV2;
import org.bouncycastle.asn1.oiw.OIWObjectIdentifiers;
import org.bouncycastle.asn1.pkcs.PKCSObjectIdentifiers;
import org.bouncycastle.cert.X509CertificateHolder;
import org.bouncycastle.cert.jcajce.JcaX509CertificateConverter;
import org.bouncycastle.cms.CMSException;
import org.bouncycastle.cms.SignerInformation;
import org.bouncycastle.cms.SignerInformationStore;
import org.bouncycastle.cms.jcajce.JcaSimpleSignerInfoVerifierBuilder;
import org.bouncycastle.operator.DefaultAlgorithmNameFinder;
import org.bouncycastle.operator.DigestCalculatorProvider;
import org.bouncycastle.operator.OperatorCreationException;
import org.bouncycastle.operator.jcajce.JcaDigestCalculatorProviderBuilder;
import org.bouncycastle.util.Store;
import org.slf4j.Logger;

/**
 * Query and verification API shared by the attached (SignedEnvelope) and detached
 * (StreamSignedEnvelope) CMS envelopes. Signers are addressed by their index in the SignerInfos set.
 */
public abstract class BaseSignedEnvelope {
    private static final Logger logger = EllipsLoggerFactory.getLogger(Constants.CAPI_LOGGER_NAME);

    /**
     * These three fields are set only by init and stay null until a subclass constructor calls it,
     * so every query method needs init to have run first.
     */
    private SignedDataProxy signedDataProxy;
    private Store<X509CertificateHolder> certificates;
    private List<SignerInformation> signers;

    /**
     * A subclass must call this once from its constructor. It needs the certificate store and
     * signer infos of the same envelope, because verify looks the signer up in this store by its
     * SID.
     */
    protected void init(ContentInfo contentInfo, Store<X509CertificateHolder> certificates,
            SignerInformationStore signerInfos) {
        this.signedDataProxy = new SignedDataProxy(contentInfo);
        this.certificates = certificates;
        // The signers are copied into a list so that the index order is fixed: index 0 is the
        // first SignerInformation that getSigners returns.
        this.signers = new ArrayList<SignerInformation>(signerInfos.getSigners());
    }

    /**
     * Builds the digest calculators that a streaming CMS parser needs, using the library's crypto
     * provider. A provider failure becomes code 3011.
     */
    protected static DigestCalculatorProvider digestProvider() throws CapiException {
        try {
            return new JcaDigestCalculatorProviderBuilder().setProvider(ProvUtils.bcProvider).build();
        } catch (OperatorCreationException e) {
            throw new CapiException("Unable to create digest provider: " + e.getMessage(), 3011, e);
        }
    }

    public SignedDataProxy getSignedDataProxy() {
        return signedDataProxy;
    }

    public List<Certificate> listCertificates() throws CapiException {
        List<Certificate> result = new ArrayList<Certificate>();
        // A null selector on a collection store matches every certificate, so the list holds each
        // certificate carried in the envelope. Each one is re-encoded into a Certificate, and an
        // encoding error becomes code 4000.
        for (X509CertificateHolder holder : certificates.getMatches(null))
            result.add(toCertificate(holder));
        return result;
    }

    /**
     * The certificate that the signer identifier designates, null when the envelope lacks it.
     */
    public Certificate getSignerCertificate(int signerIndex) throws CapiException {
        // The certificate comes from the store by the signer identifier, not from the signer's own
        // index. When several certificates match, the first one is used.
        X509CertificateHolder holder = signerCertificateHolder(signer(signerIndex));
        return holder == null ? null : toCertificate(holder);
    }

    /**
     * The signing-time signed attribute formatted with datePattern in the default time zone; null
     * when absent.
     */
    public String getSigningTime(int signerIndex, String datePattern) throws CapiException {
        ASN1Encodable value = signedAttribute(signerIndex, CMSAttributes.signingTime);
        if (value == null)
            return null;
        // Time accepts both UTCTime and GeneralizedTime encodings. A new SimpleDateFormat is built
        // on each call, so no formatter state is shared between calls.
        return new SimpleDateFormat(datePattern).format(Time.getInstance(value).getDate());
    }

    /**
     * Checks the signature of the signer and its ESS signing-certificate attribute. Throws a
     * CapiException 3010 with a VerifyInfo.FailureReason detail when they do not hold.
     */
    public boolean verify(int signerIndex) throws CapiException {
        // An out-of-range index fails here with code 1001, before any certificate lookup.
        SignerInformation signer = signer(signerIndex);
        X509CertificateHolder holder = signerCertificateHolder(signer);
        // A missing certificate is reported before any crypto runs, so its reason is always
        // MISSING_SIGNER_CERT and never WRONG_SIGNATURE.
        if (holder == null)
            throw VerifyInfo.failure("Signer certificate not found", VerifyInfo.FailureReason.MISSING_SIGNER_CERT, null);
        boolean valid;
        try {
            PublicKey key = new JcaX509CertificateConverter().setProvider(ProvUtils.bcProvider)
                    .getCertificate(holder).getPublicKey();
            // Verified with the bare key: the certificate validity is the validator's business.
            valid = signer.verify(new JcaSimpleSignerInfoVerifierBuilder().setProvider(ProvUtils.bcProvider)
                    .build(key));
        } catch (CMSException e) {
            // A CMSException during verification counts as an invalid signature, so it yields
            // WRONG_SIGNATURE rather than an error code.
            logger.debug("signature verification failed: {}", e.getMessage());
            valid = false;
        } catch (CertificateException | OperatorCreationException e) {
            // Certificate decoding or verifier construction problems say nothing about the
            // signature itself, so they are raised as code 3011 and not as a 3010 failure.
            throw new CapiException("Unable to verify signature: " + e.getMessage(), 3011, e);
        }
        if (!valid)
            throw VerifyInfo.failure("Invalid signature", VerifyInfo.FailureReason.WRONG_SIGNATURE, null);
        // The ESS attribute is checked only after the signature is valid, so a tampered signature
        // is reported as WRONG_SIGNATURE even when the attribute also mismatches.
        if (!signingCertificateMatches(signer, holder))
            throw VerifyInfo.failure("Signing certificate attribute does not match the signer certificate",
                    VerifyInfo.FailureReason.INVALID_SIGNING_CERTIFICATE_AUTH_ATTRIBUTE, null);
        // Every failure path throws, so a normal return is always true.
        return true;
    }

    /**
     * The signature-time-stamp-token unsigned attribute, DER encoded; null when absent.
     */
    public byte[] getSignatureTimeStampToken(int signerIndex) throws CapiException {
        // Only the first value of the attribute is returned, re-encoded as DER. The method returns
        // null both when the signer has no unsigned attributes and when it has no timestamp
        // attribute.
        AttributeTable unsigned = signer(signerIndex).getUnsignedAttributes();
        Attribute attribute = unsigned == null ? null
                : unsigned.get(PKCSObjectIdentifiers.id_aa_signatureTimeStampToken);
        if (attribute == null)
            return null;
        try {
            return attribute.getAttrValues().getObjectAt(0).toASN1Primitive().getEncoded(ASN1Encoding.DER);
        } catch (IOException e) {
            throw new CapiException("Unable to encode time stamp token: " + e.getMessage(), 4000, e);
        }
    }

    public boolean hasSigningCertificateV2(int signerIndex) throws CapiException {
        return signedAttribute(signerIndex, PKCSObjectIdentifiers.id_aa_signingCertificateV2) != null;
    }

    public String getSigningCertificateV2HashAlg(int signerIndex) throws CapiException {
        ASN1Encodable value = signedAttribute(signerIndex, PKCSObjectIdentifiers.id_aa_signingCertificateV2);
        if (value == null)
            return null;
        // The algorithm is read from the first ESSCertIDv2 of the attribute only.
        return algorithmName(SigningCertificateV2.getInstance(value).getCerts()[0].getHashAlgorithm().getAlgorithm());
    }

    public boolean hasSigningCertificate(int signerIndex) throws CapiException {
        return signedAttribute(signerIndex, PKCSObjectIdentifiers.id_aa_signingCertificate) != null;
    }

    public String getSignerDigestAlg(int signerIndex) throws CapiException {
        // The OID string from the SignerInfo is turned back into an identifier so that it can be
        // mapped to a readable name.
        return algorithmName(new ASN1ObjectIdentifier(signer(signerIndex).getDigestAlgOID()));
    }

    public String getSignerEncryptionAlg(int signerIndex) throws CapiException {
        return algorithmName(new ASN1ObjectIdentifier(signer(signerIndex).getEncryptionAlgOID()));
    }

    /**
     * The signature value of the signer.
     */
    public byte[] getSignature(int signerIndex) throws CapiException {
        return signer(signerIndex).getSignature();
    }

    /**
     * The message-digest signed attribute; null when absent.
     */
    public byte[] getMessageDigest(int signerIndex) throws CapiException {
        ASN1Encodable value = signedAttribute(signerIndex, CMSAttributes.messageDigest);
        return value == null ? null : ASN1OctetString.getInstance(value).getOctets();
    }

    protected SignerInformation signer(int signerIndex) throws CapiException {
        // The range is checked against the list built by init, so valid indices run from 0 to the
        // signer count minus one.
        if (signerIndex < 0 || signerIndex >= signers.size())
            throw new CapiException("Signer index out of range: " + signerIndex, 1001);
        return signers.get(signerIndex);
    }

    private ASN1Encodable signedAttribute(int signerIndex, ASN1ObjectIdentifier oid) throws CapiException {
        AttributeTable signed = signer(signerIndex).getSignedAttributes();
        Attribute attribute = signed == null ? null : signed.get(oid);
        // The method returns null when the signer has no signed attributes or lacks this
        // attribute. Otherwise it returns only the first value of the attribute's set.
        return attribute == null ? null : attribute.getAttrValues().getObjectAt(0);
    }

    private X509CertificateHolder signerCertificateHolder(SignerInformation signer) {
        @SuppressWarnings("unchecked")
        Collection<X509CertificateHolder> matches = certificates.getMatches(signer.getSID());
        // The SignerId acts as a selector over the store. If nothing matches, the method returns
        // null, and verify turns that into MISSING_SIGNER_CERT.
        return matches.isEmpty() ? null : matches.iterator().next();
    }

    /**
     * An ESS signing-certificate-v2 (or, without it, v1) attribute must carry the hash of the
     * signer certificate; without either attribute there is nothing to check.
     */
    private static boolean signingCertificateMatches(SignerInformation signer, X509CertificateHolder holder)
            throws CapiException {
        AttributeTable signed = signer.getSignedAttributes();
        // Without signed attributes there can be no ESS attribute, so the check passes.
        if (signed == null)
            return true;
        Attribute v2 = signed.get(PKCSObjectIdentifiers.id_aa_signingCertificateV2);
        Attribute v1 = signed.get(PKCSObjectIdentifiers.id_aa_signingCertificate);
        try {
            // The v2 attribute takes precedence: when both are present, v1 is not examined. Only
            // the first certificate identifier of the attribute is compared.
            if (v2 != null) {
                ESSCertIDv2 id = SigningCertificateV2.getInstance(v2.getAttrValues().getObjectAt(0)).getCerts()[0];
                return Arrays.equals(id.getCertHash(), digest(id.getHashAlgorithm().getAlgorithm(), holder.getEncoded()));
            }
            if (v1 != null) {
                ESSCertID id = SigningCertificate.getInstance(v1.getAttrValues().getObjectAt(0)).getCerts()[0];
                // A v1 ESSCertID carries no algorithm field, so its hash is compared against a
                // SHA-1 digest of the DER-encoded certificate.
                return Arrays.equals(id.getCertHash(), digest(OIWObjectIdentifiers.idSHA1, holder.getEncoded()));
            }
        } catch (IOException | RuntimeException e) {
            logger.debug("signing certificate attribute not readable: {}", e.getMessage());
            return false;
        }
        return true;
    }

    private static byte[] digest(ASN1ObjectIdentifier algorithm, byte[] data) throws CapiException, IOException {
        // The algorithm is passed as its dotted OID string, and the data as a single in-memory
        // stream.
        return Util.digestStreams(algorithm.getId(), new InputStream[] { new ByteArrayInputStream(data) });
    }

    private static String algorithmName(ASN1ObjectIdentifier oid) {
        // For an OID the finder does not know, the dotted identifier string is returned as the
        // name.
        return new DefaultAlgorithmNameFinder().getAlgorithmName(oid);
    }

    private static Certificate toCertificate(X509CertificateHolder holder) throws CapiException {
        try {
            // Each certificate is rebuilt from its DER encoding, and an encoding failure is raised
            // as code 4000.
            return new Certificate(holder.getEncoded());
        } catch (IOException e) {
            throw new CapiException("Unable to encode certificate: " + e.getMessage(), 4000, e);
        }
    }
}
