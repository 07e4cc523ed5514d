/*
 * Checks that StreamSignedEnvelope.verify accepts a detached CMS signature over matching content,
 * and that it throws a CapiException carrying the reason when the content differs or when the
 * signature holds no certificate. One Bouncy Castle generator signs the same content twice, first
 * before and then after its certificate is added. The encoded signature and the content reach the
 * envelope as two separate streams.
 */
package it.sellatec.ellips.capi.pkcs7;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import it.sellatec.ellips.TestSupport;
import it.sellatec.ellips.capi.core.CapiException;

import java.io.ByteArrayInputStream;
import java.security.KeyStore;
import java.security.PrivateKey;
import java.security.cert.X509Certificate;
import java.util.Collections;

import org.bouncycastle.cert.jcajce.JcaCertStore;
import org.bouncycastle.cms.CMSProcessableByteArray;
import org.bouncycastle.cms.CMSSignedDataGenerator;
import org.bouncycastle.cms.jcajce.JcaSignerInfoGeneratorBuilder;
import org.bouncycastle.operator.jcajce.JcaContentSignerBuilder;
import org.bouncycastle.operator.jcajce.JcaDigestCalculatorProviderBuilder;
import org.junit.Test;

/**
 * Failure reasons of a detached envelope's verify.
 */
public class StreamSignedEnvelopeTest {

    /**
     * The only way to pass is for verify to throw a CapiException with code 3010 and the reason's
     * value. If the call fails to throw, whatever it returned, reaching fail makes the test fail.
     */
    private static void assertFailure(StreamSignedEnvelope envelope, VerifyInfo.FailureReason reason) {
        try {
            envelope.verify(0);
            fail("verified");
        } catch (CapiException e) {
            assertEquals(3010, e.getErrorCode());
            assertEquals(reason.value(), e.getDetailReason());
        }
    }

    @Test
    public void verifyReportsWhyItFails() throws Exception {
        KeyStore keyStore = TestSupport.signer("Marco Blu");
        X509Certificate certificate = (X509Certificate) keyStore.getCertificate("signer");
        CMSSignedDataGenerator generator = new CMSSignedDataGenerator();
        generator.addSignerInfoGenerator(new JcaSignerInfoGeneratorBuilder(new JcaDigestCalculatorProviderBuilder().build())
                .build(new JcaContentSignerBuilder("SHA256withRSA")
                        .build((PrivateKey) keyStore.getKey("signer", TestSupport.PASSWORD.toCharArray())), certificate));
        byte[] content = "signed content".getBytes();
        // The false flag keeps the content out of the encoding. This call comes before
        // addCertificates, so this encoding has the signer info but no certificate.
        byte[] withoutCertificate = generator.generate(new CMSProcessableByteArray(content), false).getEncoded();
        generator.addCertificates(new JcaCertStore(Collections.singletonList(certificate)));
        byte[] detached = generator.generate(new CMSProcessableByteArray(content), false).getEncoded();

        assertTrue(new StreamSignedEnvelope(new ByteArrayInputStream(detached), new ByteArrayInputStream(content))
                .verify(0));
        // The signature is valid, but the streamed bytes are not the ones signed, and the test
        // expects WRONG_SIGNATURE.
        assertFailure(new StreamSignedEnvelope(new ByteArrayInputStream(detached),
                new ByteArrayInputStream("other content".getBytes())), VerifyInfo.FailureReason.WRONG_SIGNATURE);
        // The content matches, but the envelope carries no certificate, and the test expects
        // MISSING_SIGNER_CERT.
        assertFailure(new StreamSignedEnvelope(new ByteArrayInputStream(withoutCertificate),
                new ByteArrayInputStream(content)), VerifyInfo.FailureReason.MISSING_SIGNER_CERT);
    }
}
