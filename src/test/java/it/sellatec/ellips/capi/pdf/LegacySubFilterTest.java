/*
 * Builds signatures for the two SHA-1 sub-filters directly with the JDK and BouncyCastle, and
 * embeds them through PDFBox's addSignature callback. The tests then check that SignedPDF verifies
 * them, finds the signer certificate, and rejects them when they were made over other bytes. The
 * key and certificate are loaded once before the tests. contents produces the /Contents value for
 * a sub-filter, and signAndRead wires it into an incremental save of a blank one-page PDF and then
 * reads the result back.
 */
package it.sellatec.ellips.capi.pdf;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import it.sellatec.ellips.TestSupport;
import it.sellatec.ellips.capi.core.Certificate;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.security.GeneralSecurityException;
import java.security.KeyStore;
import java.security.MessageDigest;
import java.security.PrivateKey;
import java.security.Signature;
import java.security.cert.X509Certificate;
import java.util.Calendar;
import java.util.Collections;

import org.apache.pdfbox.cos.COSName;
import org.apache.pdfbox.cos.COSString;
import org.apache.pdfbox.io.IOUtils;
import org.apache.pdfbox.pdmodel.PDDocument;
import org.apache.pdfbox.pdmodel.interactive.digitalsignature.PDSignature;
import org.bouncycastle.asn1.DEROctetString;
import org.bouncycastle.asn1.cms.SignerInfo;
import org.bouncycastle.cert.jcajce.JcaCertStore;
import org.bouncycastle.cms.CMSException;
import org.bouncycastle.cms.CMSProcessableByteArray;
import org.bouncycastle.cms.CMSSignedDataGenerator;
import org.bouncycastle.cms.jcajce.JcaSignerInfoGeneratorBuilder;
import org.bouncycastle.operator.OperatorCreationException;
import org.bouncycastle.operator.jcajce.JcaContentSignerBuilder;
import org.bouncycastle.operator.jcajce.JcaDigestCalculatorProviderBuilder;
import org.junit.BeforeClass;
import org.junit.Test;

/**
 * The SHA-1 sub-filters the library does not produce: signatures built here with BouncyCastle
 * through PDFBox's SignatureInterface, read back with SignedPDF.
 */
public class LegacySubFilterTest {

    /**
     * Both fields are loaded once by issueSigner and are read by contents during every signing.
     */
    private static PrivateKey key;
    private static X509Certificate certificate;

    @BeforeClass
    public static void issueSigner() throws Exception {
        KeyStore keyStore = TestSupport.signer("Carla Gialli");
        // KeyStore.getKey returns null for an unknown alias, so the alias and password must match
        // the entry that TestSupport.signer creates.
        key = (PrivateKey) keyStore.getKey("signer", TestSupport.PASSWORD.toCharArray());
        certificate = (X509Certificate) keyStore.getCertificate("signer");
    }

    /** The /Contents of subFilter over signedContent. */
    private static byte[] contents(String subFilter, byte[] signedContent) throws IOException {
        try {
            // Any name other than this one falls through to the PKCS#7 branch. A misspelled
            // sub-filter therefore still yields an adbe.pkcs7.sha1 envelope.
            if (subFilter.equals("adbe.x509.rsa_sha1")) {
                Signature rsa = Signature.getInstance("SHA1withRSA");
                rsa.initSign(key);
                rsa.update(signedContent);
                // The raw RSA signature over the signed bytes, wrapped in a DER OCTET STRING for
                // /Contents.
                return new DEROctetString(rsa.sign()).getEncoded();
            }
            // adbe.pkcs7.sha1: an attached envelope whose content is the SHA-1 of the signed bytes
            CMSSignedDataGenerator generator = new CMSSignedDataGenerator();
            generator.addSignerInfoGenerator(new JcaSignerInfoGeneratorBuilder(new JcaDigestCalculatorProviderBuilder().build())
                    .build(new JcaContentSignerBuilder("SHA1withRSA").build(key), certificate));
            generator.addCertificates(new JcaCertStore(Collections.singletonList(certificate)));
            // The envelope signs the 20-byte SHA-1 digest rather than the document bytes. Passing
            // true encapsulates that digest in the envelope, so a verifier can compare it with its
            // own digest of the byte ranges.
            byte[] digest = MessageDigest.getInstance("SHA-1").digest(signedContent);
            return generator.generate(new CMSProcessableByteArray(digest), true).getEncoded();
        } catch (GeneralSecurityException | OperatorCreationException | CMSException e) {
            // The SignatureInterface callback may only throw IOException, so the checked crypto
            // exceptions are wrapped.
            throw new IOException(e);
        }
    }

    /** Signs a blank PDF with subFilter (over other bytes when tampered) and reads it back. */
    private static SignedPDF signAndRead(String subFilter, boolean tampered) throws Exception {
        try (PDDocument document = PDDocument.load(TestSupport.blankPdf(1))) {
            PDSignature signature = new PDSignature();
            signature.setFilter(PDSignature.FILTER_ADOBE_PPKLITE);
            signature.setSubFilter(COSName.getPDFName(subFilter));
            signature.setSignDate(Calendar.getInstance());
            // adbe.x509.rsa_sha1 carries the signer certificate in the dictionary
            signature.getCOSObject().setItem(COSName.getPDFName("Cert"), new COSString(certificate.getEncoded()));
            // PDFBox calls the lambda during saveIncremental with the bytes outside /Contents.
            // When tampered is set, five fixed bytes are signed instead, so the signature is
            // correct for some content but not for this document.
            document.addSignature(signature,
                    content -> contents(subFilter, tampered ? "other".getBytes() : IOUtils.toByteArray(content)));
            ByteArrayOutputStream out = new ByteArrayOutputStream();
            // The signing callback runs only on an incremental save, and the finished file ends up
            // in out.
            document.saveIncremental(out);
            // The file is read back from the saved bytes while the source document is still open,
            // and the try block closes that source afterwards.
            return new SignedPDF(new ByteArrayInputStream(out.toByteArray()), null);
        }
    }

    @Test
    public void pkcs7Sha1IsVerified() throws Exception {
        SignedPDF pdf = signAndRead("adbe.pkcs7.sha1", false);
        PadesSignatureInformation signature = pdf.getSignature(0);
        assertTrue(signature.isValidSignature());
        // Compared through the Certificate wrapper, so the check holds whichever copy of the
        // certificate SignedPDF picked up.
        assertEquals(new Certificate(certificate), signature.getSignerCertificate());
        // the raw signature is the DER SignerInfo holding the signature value
        assertArrayEquals(signature.getSignature(),
                SignerInfo.getInstance(signature.getRawSignature()).getEncryptedDigest().getOctets());
        pdf.close();
    }

    @Test
    public void x509RsaSha1IsVerified() throws Exception {
        SignedPDF pdf = signAndRead("adbe.x509.rsa_sha1", false);
        assertTrue(pdf.getSignature(0).isValidSignature());
        assertEquals(new Certificate(certificate), pdf.getSignature(0).getSignerCertificate());
        // The certificate set also includes the signer's certificate, checked through the same
        // Certificate wrapper as above.
        assertTrue(pdf.getCerts().contains(new Certificate(certificate)));
        pdf.close();
    }

    @Test
    public void sha1SignaturesOverOtherBytesAreInvalid() throws Exception {
        // The same tampered check runs for both sub-filters.
        for (String subFilter : new String[] { "adbe.pkcs7.sha1", "adbe.x509.rsa_sha1" }) {
            SignedPDF pdf = signAndRead(subFilter, true);
            // The sub-filter is still read correctly. This shows that the failure below comes from
            // the digest mismatch, not from a file that failed to parse.
            assertEquals(subFilter, pdf.getSignature(0).getSubFilter());
            assertFalse(pdf.getSignature(0).isValidSignature());
            pdf.close();
        }
    }
}
