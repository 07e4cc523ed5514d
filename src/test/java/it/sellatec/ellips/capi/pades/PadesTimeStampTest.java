/*
 * Signs blank PDFs with the shared stub acting as signer issuer, trust store and TSA, then reopens
 * them with SignedPDF to check signature timestamps, the DSS with its VRI entries, updates of an
 * existing signature and document timestamps. Failure tests make the TSA answer with an error
 * status, point at a port where nothing listens, or timestamp a no-changes certified document.
 * Every test in the JVM uses the same stub instance, so a test that changes it must undo the
 * change.
 */
package it.sellatec.ellips.capi.pades;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import it.sellatec.ellips.TestSupport;
import it.sellatec.ellips.capi.core.CapiException;
import it.sellatec.ellips.capi.core.Certificate;
import it.sellatec.ellips.capi.datahandlers.builders.DataHandlerBuilder;
import it.sellatec.ellips.capi.pades.enums.PadesCertificationLevel;
import it.sellatec.ellips.capi.pdf.PadesSignatureInformation;
import it.sellatec.ellips.capi.pdf.SignedPDF;
import it.sellatec.ellips.capi.signature.SignatureLevel;
import it.sellatec.ellips.capi.signature.TimeStampOptions;
import it.sellatec.ellips.capi.tsa.TSAClient;
import it.sellatec.ellips.capi.tsa.TSAException;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.net.ServerSocket;

import org.apache.pdfbox.cos.COSArray;
import org.apache.pdfbox.cos.COSDictionary;
import org.junit.Test;

import trustservices.TrustServicesStub;
import zalmeno.dts.TimeStampToken;

/**
 * Timestamps and long-term data against the stand-in trust services on 127.0.0.1: signature
 * timestamps (level T), the DSS (LT), signature upgrades and document timestamps.
 */
public class PadesTimeStampTest {

    private static TimeStampOptions timeStampOptions(String url) {
        TimeStampOptions options = new TimeStampOptions();
        options.setTSAClient(new TSAClient(url));
        return options;
    }

    /**
     * Every call signs a fresh one-page PDF with a newly issued key store; a null certification
     * leaves the default level.
     */
    private static byte[] sign(SignatureLevel level, boolean includeCertificateChain, PadesCertificationLevel certification) throws Exception {
        TrustServicesStub stub = TestSupport.stub();
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        PadesSignatureOptions options = TestSupport.options(TestSupport.blankPdf(1), out, TestSupport.signer("Mario Rossi"));
        options.setSignatureLevel(level);
        options.setIncludeCertificateChain(includeCertificateChain);
        options.setCertdb(stub.trustStore());
        options.setTimeStampOptions(timeStampOptions(stub.getTsaUrl()));
        if (certification != null)
            options.setAssignedCertificationLevel(certification);
        new PadesSignatureGenerator().sign(options);
        return out.toByteArray();
    }

    private static byte[] updateSign(byte[] pdf, SignatureLevel level) throws Exception {
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        // Starts from the TestSupport defaults, then clears the key store and alias, because the
        // update of the signature at path "0" runs without a signer key.
        PadesSignatureOptions options = TestSupport.options(pdf, out, null);
        options.setKeyStore(null);
        options.setAlias(null);
        options.setSignatureLevel(level);
        options.setSignaturePath("0");
        options.setCertdb(TestSupport.stub().trustStore());
        options.setTimeStampOptions(timeStampOptions(TestSupport.stub().getTsaUrl()));
        new PadesSignatureGenerator().updateSign(options);
        return out.toByteArray();
    }

    /**
     * The document timestamp needs no signer key, only TSA options and the input and output.
     */
    private static byte[] documentTimeStamp(byte[] pdf, String tsaUrl) throws Exception {
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        PadesDtsTimeStampOptions options = new PadesDtsTimeStampOptions(timeStampOptions(tsaUrl));
        options.setInput(DataHandlerBuilder.get().setBytes(pdf).buildInput());
        options.setOutput(DataHandlerBuilder.get().setOutputStream(out).buildOutput());
        new PadesDtsGenerator().generate(options);
        return out.toByteArray();
    }

    /**
     * Opens without a password; callers close the returned SignedPDF.
     */
    private static SignedPDF read(byte[] pdf) throws Exception {
        return new SignedPDF(new ByteArrayInputStream(pdf), null);
    }

    /** Asserts a valid document timestamp of the stand-in TSA at index. */
    private static void assertDocumentTimeStamp(SignedPDF pdf, int index) throws Exception {
        PadesSignatureInformation timeStamp = pdf.getSignature(index);
        assertEquals("ETSI.RFC3161", timeStamp.getSubFilter());
        assertTrue(timeStamp.isValidSignature());
        assertEquals(new Certificate(TestSupport.stub().getTsaCertificate()), timeStamp.getSignerCertificate());
    }

    /** Asserts a DSS holding the chains' certificates and, under the signature's VRI, its OCSP response and CRL. */
    private static void assertDss(SignedPDF pdf, PadesSignatureInformation signature) throws Exception {
        TrustServicesStub stub = TestSupport.stub();
        // The DSS is read straight from the catalog dictionary, so a missing entry shows up as the
        // assertNotNull failure.
        COSDictionary dss = (COSDictionary) pdf.getDocument().getDocumentCatalog().getCOSObject().getDictionaryObject("DSS");
        assertNotNull(dss);
        assertTrue(pdf.getCerts().contains(signature.getSignerCertificate()));
        assertTrue(pdf.getCerts().contains(new Certificate(stub.getTsaCertificate())));
        // The whole DSS needs at least two OCSP responses and one CRL, while the VRI entry keyed
        // by this signature's getVri() must hold exactly one of each.
        assertTrue(((COSArray) dss.getDictionaryObject("OCSPs")).size() >= 2);
        assertTrue(((COSArray) dss.getDictionaryObject("CRLs")).size() >= 1);
        COSDictionary vri = (COSDictionary) ((COSDictionary) dss.getDictionaryObject("VRI")).getDictionaryObject(signature.getVri());
        assertEquals(1, ((COSArray) vri.getDictionaryObject("OCSP")).size());
        assertEquals(1, ((COSArray) vri.getDictionaryObject("CRL")).size());
    }

    @Test
    public void signAtLevelTEmbedsAVerifiableSignatureTimeStamp() throws Exception {
        SignedPDF pdf = read(sign(SignatureLevel.T, false, null));
        PadesSignatureInformation signature = pdf.getSignature(0);
        assertTrue(signature.isValidSignature());
        // Checks the token's own signature, that its imprint matches the signature value bytes,
        // and that the stub's TSA issued it.
        TimeStampToken token = new TimeStampToken(signature.getSignatureTimeStampToken());
        assertTrue(token.verifySignature());
        assertTrue(token.compare(new ByteArrayInputStream(signature.getSignature())));
        assertEquals(new Certificate(TestSupport.stub().getTsaCertificate()), token.getTSACert());
        pdf.close();
    }

    @Test
    public void signAtLevelLTWithChainAddsTheDss() throws Exception {
        SignedPDF pdf = read(sign(SignatureLevel.LT, true, null));
        assertTrue(pdf.getSignature(0).isValidSignature());
        assertDss(pdf, pdf.getSignature(0));
        // With the chain included, the CA certificate also lands among the document's
        // certificates.
        assertTrue(pdf.getCerts().contains(new Certificate(TestSupport.stub().getCaCertificate())));
        pdf.close();
    }

    @Test
    public void updateSignToTAddsADocumentTimeStampOnce() throws Exception {
        byte[] timestamped = updateSign(sign(SignatureLevel.BES, false, null), SignatureLevel.T);
        SignedPDF pdf = read(timestamped);
        assertTrue(pdf.getSignature(0).isValidSignature());
        // An update to T leaves signature 0 without a signature timestamp and adds a separate
        // document timestamp at index 1.
        assertNull(pdf.getSignature(0).getSignatureTimeStampToken());
        assertDocumentTimeStamp(pdf, 1);
        pdf.close();
        // the later document timestamp already covers the signature: nothing is added
        assertArrayEquals(timestamped, updateSign(timestamped, SignatureLevel.T));
    }

    @Test
    public void updateSignToLTAddsTimeStampDssAndExtension() throws Exception {
        SignedPDF pdf = read(updateSign(sign(SignatureLevel.BES, false, null), SignatureLevel.LT));
        assertTrue(pdf.getSignature(0).isValidSignature());
        assertDocumentTimeStamp(pdf, 1);
        assertDss(pdf, pdf.getSignature(0));
        COSDictionary adbe = (COSDictionary) ((COSDictionary) pdf.getDocument().getDocumentCatalog().getCOSObject()
                .getDictionaryObject("Extensions")).getDictionaryObject("ADBE");
        // Reaching LT also adds the ADBE extension entry at level 5 to the catalog.
        assertEquals(5, adbe.getInt("ExtensionLevel"));
        pdf.close();
    }

    @Test
    public void documentTimeStampVerifies() throws Exception {
        SignedPDF pdf = read(documentTimeStamp(TestSupport.blankPdf(1), TestSupport.stub().getTsaUrl()));
        assertDocumentTimeStamp(pdf, 0);
        pdf.close();
    }

    @Test
    public void tsaAnsweringAnErrorStatusFailsTheSignature() throws Exception {
        // The stub is shared, so the finally block must reset the failing TSA, or every later
        // timestamp test would fail.
        TestSupport.stub().setTsaFailing(true);
        try {
            sign(SignatureLevel.T, false, null);
            fail("TSAException expected");
        } catch (TSAException expected) {
            assertEquals(TSAException.TSA_ERROR, expected.getErrorCode());
        } finally {
            TestSupport.stub().setTsaFailing(false);
        }
    }

    @Test(expected = TSAException.class)
    public void unreachableTsaFailsTheDocumentTimeStamp() throws Exception {
        int port;
        // Binds a free port and closes the socket at once, leaving a port where nothing listens,
        // so the TSA connection fails.
        try (ServerSocket socket = new ServerSocket(0)) {
            port = socket.getLocalPort();
        }
        documentTimeStamp(TestSupport.blankPdf(1), "http://127.0.0.1:" + port + "/tsa");
    }

    @Test
    public void certifiedDocumentWithoutChangesIsRefused() throws Exception {
        // A no-changes certification blocks a document timestamp with the same 50026 code that
        // blocks a later signature.
        byte[] certified = sign(SignatureLevel.BES, false, PadesCertificationLevel.CERTIFIED_NO_CHANGES_ALLOWED);
        try {
            documentTimeStamp(certified, TestSupport.stub().getTsaUrl());
            fail("CapiException 50026 expected");
        } catch (CapiException expected) {
            assertEquals(50026, expected.getErrorCode());
        }
    }
}
