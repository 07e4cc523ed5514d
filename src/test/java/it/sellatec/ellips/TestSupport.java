/*
 * Builds blank in-memory PDFs with PDFBox, starts one trust-services stub shared by every caller
 * in the JVM, issues signer key stores through it and assembles default signing and time-stamp
 * options. Key stores and options share PASSWORD, so options() can open any key store returned by
 * signer().
 */
package it.sellatec.ellips;

import it.sellatec.ellips.capi.datahandlers.builders.DataHandlerBuilder;
import it.sellatec.ellips.capi.pades.PadesSignatureOptions;
import it.sellatec.ellips.capi.pades.enums.PdfProfile;
import it.sellatec.ellips.capi.signature.DigestAlgorithm;
import it.sellatec.ellips.capi.signature.SignatureLevel;
import it.sellatec.ellips.capi.signature.TimeStampOptions;
import it.sellatec.ellips.capi.tsa.TSAClient;

import java.io.ByteArrayOutputStream;
import java.security.KeyStore;

import org.apache.pdfbox.pdmodel.PDDocument;
import org.apache.pdfbox.pdmodel.PDPage;

import trustservices.TrustServicesStub;

/**
 * Shared test material: blank PDFs, the stand-in trust services on 127.0.0.1 and signing options.
 */
public final class TestSupport {

    public static final String PASSWORD = "password";

    /**
     * Created on first use by stub() and kept for the rest of the JVM, so state set on it, such as
     * a failing TSA, is seen by every later test.
     */
    private static TrustServicesStub stub;

    private TestSupport() {
    }

    /**
     * Each page is a default PDPage; the document is closed after saving and only its bytes are
     * returned.
     */
    public static byte[] blankPdf(int pages) throws Exception {
        try (PDDocument document = new PDDocument()) {
            for (int i = 0; i < pages; i++) {
                document.addPage(new PDPage());
            }
            ByteArrayOutputStream out = new ByteArrayOutputStream();
            document.save(out);
            return out.toByteArray();
        }
    }

    /** One stand-in per test JVM, on a free port of 127.0.0.1. */
    public static synchronized TrustServicesStub stub() throws Exception {
        if (stub == null) {
            stub = TrustServicesStub.start(0);
        }
        return stub;
    }

    public static KeyStore signer(String commonName) throws Exception {
        // Every call issues a fresh key store for the given name, protected by PASSWORD.
        return stub().issueSigner(commonName, PASSWORD);
    }

    /** PAdES, BES, SHA-256 options reading pdf and writing to out. */
    public static PadesSignatureOptions options(byte[] pdf, ByteArrayOutputStream out, KeyStore keyStore)
            throws Exception {
        PadesSignatureOptions options = new PadesSignatureOptions();
        options.setKeyStore(keyStore);
        options.setKeyStorePassword(PASSWORD);
        options.setAlias("signer");
        options.setDigestAlgorithm(DigestAlgorithm.SHA256);
        options.setSignatureLevel(SignatureLevel.BES);
        options.setProfile(PdfProfile.PADES);
        options.setInput(DataHandlerBuilder.get().setBytes(pdf).buildInput());
        // The signed PDF is written into out, which the caller reads once signing returns.
        options.setOutput(DataHandlerBuilder.get().setOutputStream(out).buildOutput());
        return options;
    }

    /** Time-stamp options of the stand-in TSA. */
    public static TimeStampOptions timeStampOptions() throws Exception {
        TimeStampOptions options = new TimeStampOptions();
        options.setTSAClient(new TSAClient(stub().getTsaUrl()));
        return options;
    }
}
