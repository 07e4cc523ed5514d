/*
 * Builds a detached CMS SignedData over the options' input and writes it DER encoded to the
 * options' output. innerSign runs generate and then write. generate takes the private key, derives
 * the signature algorithm name from digest and key, keeps a fixed signing-certificate-v2 table in
 * the signed attributes and stores the certificates. At level T, addSignatureTimeStamps then
 * rebuilds each signer with a TSA token over its signature value. addSign and updateSign always
 * throw code 1001. In generate, security, operator, CMS and I/O errors are logged and rethrown
 * with code 1003.
 */
package it.sellatec.ellips.capi.cms;

import it.sellatec.ellips.capi.core.CapiException;
import it.sellatec.ellips.capi.core.ProvUtils;
import it.sellatec.ellips.capi.logging.EllipsLoggerFactory;
import it.sellatec.ellips.capi.signature.DigestAlgorithm;
import it.sellatec.ellips.capi.signature.SignatureGenerator;
import it.sellatec.ellips.capi.signature.SignatureLevel;
import it.sellatec.ellips.capi.signature.TimeStampGenerator;
import it.sellatec.vol.utils.Constants;

import java.io.ByteArrayInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.security.GeneralSecurityException;
import java.security.Key;
import java.security.KeyStore;
import java.security.KeyStoreException;
import java.security.MessageDigest;
import java.security.PrivateKey;
import java.security.cert.X509Certificate;
import java.util.ArrayList;
import java.util.Collection;
import java.util.List;

import org.apache.pdfbox.io.IOUtils;
import org.bouncycastle.asn1.ASN1EncodableVector;
import org.bouncycastle.asn1.ASN1Encoding;
import org.bouncycastle.asn1.ASN1ObjectIdentifier;
import org.bouncycastle.asn1.ASN1Primitive;
import org.bouncycastle.asn1.DERSet;
import org.bouncycastle.asn1.cms.Attribute;
import org.bouncycastle.asn1.cms.AttributeTable;
import org.bouncycastle.asn1.cms.CMSAttributes;
import org.bouncycastle.asn1.cms.CMSObjectIdentifiers;
import org.bouncycastle.asn1.ess.ESSCertIDv2;
import org.bouncycastle.asn1.ess.SigningCertificateV2;
import org.bouncycastle.asn1.pkcs.PKCSObjectIdentifiers;
import org.bouncycastle.asn1.x509.AlgorithmIdentifier;
import org.bouncycastle.asn1.x509.GeneralName;
import org.bouncycastle.asn1.x509.GeneralNames;
import org.bouncycastle.asn1.x509.IssuerSerial;
import org.bouncycastle.cert.X509CertificateHolder;
import org.bouncycastle.cert.jcajce.JcaCertStore;
import org.bouncycastle.cert.jcajce.JcaX509CertificateHolder;
import org.bouncycastle.cms.CMSAttributeTableGenerator;
import org.bouncycastle.cms.CMSException;
import org.bouncycastle.cms.CMSSignedData;
import org.bouncycastle.cms.CMSSignedDataGenerator;
import org.bouncycastle.cms.CMSTypedData;
import org.bouncycastle.cms.DefaultSignedAttributeTableGenerator;
import org.bouncycastle.cms.SignerInformation;
import org.bouncycastle.cms.SignerInformationStore;
import org.bouncycastle.cms.jcajce.JcaSignerInfoGeneratorBuilder;
import org.bouncycastle.operator.ContentSigner;
import org.bouncycastle.operator.OperatorCreationException;
import org.bouncycastle.operator.jcajce.JcaContentSignerBuilder;
import org.bouncycastle.operator.jcajce.JcaDigestCalculatorProviderBuilder;
import org.slf4j.Logger;

/**
 * Genera firme CAdES: una CMS SignedData detached sul contenuto in input, scritta sull'output.
 * Signed attributes: content-type, message-digest, signing-certificate-v2 and, when asked,
 * signing-time. At level T each signer gets a signature-time-stamp unsigned attribute.
 */
public class CadesSignatureGenerator extends SignatureGenerator<CadesSignatureOptions> {

    private static final Logger log = EllipsLoggerFactory.getLogger(Constants.CAPI_LOGGER_NAME);

    @Override
    protected void innerSign(CadesSignatureOptions options) throws CapiException {
        // Nothing is written when generate throws, so this method either writes a full envelope or
        // writes no bytes at all.
        write(options, generate(options));
    }

    /**
     * A CAdES envelope is only produced here as the signature of a PAdES document: adding to or
     * upgrading a CAdES file is not offered.
     */
    @Override
    protected void innerAddSign(CadesSignatureOptions options) throws CapiException {
        throw new CapiException("addSign is not supported for CAdES envelopes", 1001);
    }

    @Override
    protected void innerUpdateSign(CadesSignatureOptions options) throws CapiException {
        // Like addSign, this always fails with code 1001 and leaves any existing envelope
        // untouched.
        throw new CapiException("updateSign is not supported for CAdES envelopes", 1001);
    }

    private CMSSignedData generate(final CadesSignatureOptions options) throws CapiException {
        try {
            KeyStore keyStore = options.getKeyStore();
            String password = options.getKeyStorePassword();
            // An alias missing from the keystore yields a null key, which fails the instanceof
            // check below; a null password is read as an empty one.
            Key key = keyStore.getKey(options.getAlias(), password == null ? new char[0] : password.toCharArray());
            // This CapiException is not one of the types caught at the end, so it reaches the
            // caller unchanged and without being logged.
            if (!(key instanceof PrivateKey))
                throw new CapiException("No private key for alias " + options.getAlias(), 1003);
            // parameterValidation has already found the signer certificate
            X509Certificate signer = retrieveCertCapi(options).getInternalCert();

            // The algorithm name comes from the digest and the key type: SHA-256 with an RSA key
            // gives SHA256withRSA, and the BouncyCastle provider does the signing.
            ContentSigner contentSigner = new JcaContentSignerBuilder(signatureAlgorithm(options.getDigestAlgorithm(), (PrivateKey) key))
                    .setProvider(ProvUtils.bcProvider).build((PrivateKey) key);
            // Computed once, before the generator runs, because it needs a hash of the signer
            // certificate made with the chosen digest.
            final AttributeTable fixed = signedAttributes(options, signer);
            final boolean includeSigningTime = options.isIncludeSigningTime();
            // BouncyCastle adds content-type, message-digest, signing-time and algorithm
            // protection: only the first two are kept, signing-time when asked.
            CMSAttributeTableGenerator signedAttributeGenerator = parameters -> {
                // remove returns a new table, so fixed is never changed and every call of this
                // generator starts from the same attributes.
                AttributeTable table = new DefaultSignedAttributeTableGenerator(fixed).getAttributes(parameters)
                        .remove(CMSAttributes.cmsAlgorithmProtect);
                return includeSigningTime ? table : table.remove(CMSAttributes.signingTime);
            };
            CMSSignedDataGenerator generator = new CMSSignedDataGenerator();
            // One signer info is registered: its digest calculators come from the BouncyCastle
            // provider and its signed attributes from the lambda above.
            generator.addSignerInfoGenerator(new JcaSignerInfoGeneratorBuilder(
                    new JcaDigestCalculatorProviderBuilder().setProvider(ProvUtils.bcProvider).build())
                    .setSignedAttributeGenerator(signedAttributeGenerator)
                    .build(contentSigner, signer));
            // The envelope carries the signer certificate, plus the keystore chain when
            // includeCertificateChain is set.
            generator.addCertificates(new JcaCertStore(certificates(options, signer)));

            CMSTypedData content = new CMSTypedData() {
                public ASN1ObjectIdentifier getContentType() {
                    return CMSObjectIdentifiers.data;
                }

                public void write(OutputStream out) throws IOException {
                    // A new input stream is opened on each call, so the content is read from its
                    // start every time BouncyCastle writes it.
                    try (InputStream in = options.getInput().getInputAsNewStream()) {
                        IOUtils.copy(in, out);
                    }
                }

                public Object getContent() {
                    // BouncyCastle writes (and so digests) the content only when this is not null.
                    return options.getInput();
                }
            };
            // false keeps the content out of the envelope (detached); the content is bound to the
            // signature only through the message-digest attribute.
            CMSSignedData signedData = generator.generate(content, false);
            // The time-stamp covers the signature value, so it can only be added after generate
            // has produced that value.
            if (options.getSignatureLevel() == SignatureLevel.T)
                signedData = addSignatureTimeStamps(signedData, options);
            return signedData;
        } catch (GeneralSecurityException | OperatorCreationException | CMSException | IOException e) {
            log.error("CAdES generation failed", e);
            throw new CapiException("CAdES generation failed: " + e.getMessage(), 1003, e);
        }
    }

    /**
     * signing-certificate-v2 (ESSCertIDv2 with the digest algorithm); BouncyCastle adds signing-time
     * with the current time.
     */
    private static AttributeTable signedAttributes(CadesSignatureOptions options, X509Certificate signer) throws GeneralSecurityException {
        DigestAlgorithm digest = options.getDigestAlgorithm();
        // The ESSCertIDv2 hash covers the whole DER of the signer certificate and uses the same
        // digest as the signature, whose OID also goes into the identifier.
        byte[] hash = MessageDigest.getInstance(digest.getName(), ProvUtils.bcProvider).digest(signer.getEncoded());
        X509CertificateHolder holder = new JcaX509CertificateHolder(signer);
        // The certificate is also named by issuer DN and serial number, both read from the
        // BouncyCastle holder.
        IssuerSerial issuerSerial = new IssuerSerial(new GeneralNames(new GeneralName(holder.getIssuer())), holder.getSerialNumber());
        ESSCertIDv2 certId = new ESSCertIDv2(new AlgorithmIdentifier(new ASN1ObjectIdentifier(digest.getOid())), hash, issuerSerial);
        // The table holds only this attribute; content-type, message-digest and signing-time are
        // added later by the lambda in generate.
        return new AttributeTable(new Attribute(PKCSObjectIdentifiers.id_aa_signingCertificateV2, new DERSet(new SigningCertificateV2(certId))));
    }

    /**
     * The signer certificate; with includeCertificateChain also its chain from the keystore.
     */
    private static List<X509Certificate> certificates(CadesSignatureOptions options, X509Certificate signer) throws KeyStoreException {
        List<X509Certificate> certs = new ArrayList<>();
        certs.add(signer);
        // Without the flag the list holds only the signer certificate.
        if (!options.isIncludeCertificateChain())
            return certs;
        java.security.cert.Certificate[] chain = options.getKeyStore().getCertificateChain(options.getAlias());
        // Index 0 is skipped because KeyStore.getCertificateChain puts the alias's own certificate
        // first, so a three-element chain adds two certificates; a null chain adds none.
        for (int i = 1; chain != null && i < chain.length; i++)
            certs.add((X509Certificate) chain[i]);
        return certs;
    }

    /**
     * JCA signature name from digest and key, e.g. SHA256withRSA, SHA3-256withECDSA.
     */
    private static String signatureAlgorithm(DigestAlgorithm digest, PrivateKey key) {
        String digestName = digest.getName();
        // Only the SHA- prefix is rewritten: SHA-256 becomes SHA256, while a name such as SHA3-256
        // has no hyphen right after SHA and stays as it is.
        if (digestName.startsWith("SHA-"))
            digestName = "SHA" + digestName.substring(4);
        String keyAlgorithm = key.getAlgorithm();
        // JCA calls EC signing ECDSA, so an EC key with SHA-384 gives SHA384withECDSA; other key
        // algorithms, such as RSA, are used as the key reports them.
        if ("EC".equals(keyAlgorithm))
            keyAlgorithm = "ECDSA";
        return digestName + "with" + keyAlgorithm;
    }

    /**
     * Each signer without one gets the signature-time-stamp unsigned attribute: a TSA token over
     * its signature value.
     */
    private static CMSSignedData addSignatureTimeStamps(CMSSignedData signedData, CadesSignatureOptions options) throws CapiException, IOException {
        Collection<SignerInformation> signers = new ArrayList<>();
        for (SignerInformation signer : signedData.getSignerInfos().getSigners()) {
            AttributeTable unsigned = signer.getUnsignedAttributes();
            // Signers that already carry a signature-time-stamp are kept unchanged, so a second
            // pass over the same envelope adds no second token.
            if (unsigned != null && unsigned.get(PKCSObjectIdentifiers.id_aa_signatureTimeStampToken) != null) {
                signers.add(signer);
                continue;
            }
            // The TSA request is made over this signer's raw signature value bytes, and the
            // returned token is its encoding.
            byte[] token = TimeStampGenerator.timestamp(options.getTimeStampOptions(), new ByteArrayInputStream(signer.getSignature()));
            // A signer without unsigned attributes starts from an empty table, because add is
            // called on an existing table.
            if (unsigned == null)
                unsigned = new AttributeTable(new ASN1EncodableVector());
            // add returns a new table; the token bytes are parsed back into ASN.1 so that the
            // attribute holds a structured value.
            unsigned = unsigned.add(PKCSObjectIdentifiers.id_aa_signatureTimeStampToken, ASN1Primitive.fromByteArray(token));
            signers.add(SignerInformation.replaceUnsignedAttributes(signer, unsigned));
        }
        // Signers keep their original order, and only the signer infos of the SignedData are
        // replaced.
        return CMSSignedData.replaceSigners(signedData, new SignerInformationStore(signers));
    }

    private static void write(CadesSignatureOptions options, CMSSignedData signedData) throws CapiException {
        try {
            // The stream is flushed but left open, so closing it rests with whoever created it.
            OutputStream out = options.getOutput().getAsOutputStream();
            // The envelope is always written DER encoded here.
            out.write(signedData.toASN1Structure().getEncoded(ASN1Encoding.DER));
            out.flush();
        } catch (IOException e) {
            throw new CapiException("Unable to write the envelope: " + e.getMessage(), 1003, e);
        }
    }
}
