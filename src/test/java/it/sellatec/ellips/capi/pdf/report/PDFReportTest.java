/*
 * Signs a blank PDF, runs the document validator on it, renders the validation report as a PDF,
 * and checks that report's pages, text and links. Every test goes through report, which can flip
 * one signed byte before validation. It then saves the report, closes the in-memory copy and
 * reloads the saved bytes, so the checks see what a reader of the file would see. Text is
 * extracted one page at a time, and words are counted only between word boundaries.
 */
package it.sellatec.ellips.capi.pdf.report;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import it.sellatec.ellips.TestSupport;
import it.sellatec.ellips.capi.core.msg.LanguagesCode;
import it.sellatec.ellips.capi.datahandlers.builders.DataHandlerBuilder;
import it.sellatec.ellips.capi.pades.PadesSignatureGenerator;
import it.sellatec.ellips.capi.pades.PadesSignatureOptions;
import it.sellatec.ellips.capi.signature.SignatureLevel;

import java.io.ByteArrayOutputStream;
import java.math.BigInteger;
import java.security.KeyPair;
import java.security.KeyPairGenerator;
import java.security.KeyStore;
import java.security.cert.Certificate;
import java.util.Date;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.apache.pdfbox.pdmodel.PDDocument;
import org.apache.pdfbox.pdmodel.PDPage;
import org.apache.pdfbox.pdmodel.interactive.action.PDActionGoTo;
import org.apache.pdfbox.pdmodel.interactive.annotation.PDAnnotation;
import org.apache.pdfbox.pdmodel.interactive.annotation.PDAnnotationLink;
import org.apache.pdfbox.pdmodel.interactive.documentnavigation.destination.PDPageDestination;
import org.apache.pdfbox.text.PDFTextStripper;
import org.bouncycastle.asn1.x500.X500Name;
import org.bouncycastle.cert.jcajce.JcaX509CertificateConverter;
import org.bouncycastle.cert.jcajce.JcaX509v3CertificateBuilder;
import org.bouncycastle.operator.jcajce.JcaContentSignerBuilder;
import org.junit.Test;

import zalmeno.validator.DocumentValidator;
import zalmeno.validator.bean.ValidatedDocument;
import zalmeno.validator.constants.ValidationProfile;

public class PDFReportTest {

    /** Signs a blank PDF (optionally tampered), validates it and returns the saved report. */
    private static PDDocument report(boolean tamper) throws Exception {
        // Uses a fresh signer and the BES level.
        return report(tamper, TestSupport.signer("Anna Bianchi"), SignatureLevel.BES);
    }

    private static PDDocument report(boolean tamper, KeyStore signer, SignatureLevel level) throws Exception {
        ByteArrayOutputStream signed = new ByteArrayOutputStream();
        PadesSignatureOptions options = TestSupport.options(TestSupport.blankPdf(1), signed, signer);
        options.setSignatureLevel(level);
        // Time-stamp options are set for every level that is passed in, BES included.
        options.setTimeStampOptions(TestSupport.timeStampOptions());
        new PadesSignatureGenerator().sign(options);
        byte[] pdf = signed.toByteArray();
        if (tamper) {
            // Byte 20 lies in the range that starts at offset 0, before /Contents, so the digest
            // check fails while the file still has a report to build.
            pdf[20] ^= 1; // inside the first signed range
        }
        // The name passed here is the one the summary page must show.
        ValidatedDocument validated = new DocumentValidator().validate(
                DataHandlerBuilder.get().setBytes(pdf).buildInput(), "contract.pdf",
                ValidationProfile.DEFAULT, LanguagesCode.EN);
        PDFReportParams params = new PDFReportParams();
        params.setValidatedDoc(validated);
        params.setLanguage(LanguagesCode.EN);
        PDFReport pdfReport = new PDFReport(params);
        assertTrue(pdfReport.createPdfReportFull());
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        pdfReport.getPDFDoc().save(out);
        // The report is saved, its in-memory document closed, and the saved bytes loaded again, so
        // the assertions run on the written file.
        pdfReport.getPDFDoc().close();
        return PDDocument.load(out.toByteArray());
    }

    private static String text(PDDocument document, int page) throws Exception {
        PDFTextStripper stripper = new PDFTextStripper();
        // Page numbers here are 1-based and cover a single page.
        stripper.setStartPage(page);
        stripper.setEndPage(page);
        return stripper.getText(document);
    }

    private static int count(String text, String word) {
        // The \b boundaries mean "VALID" is not counted inside "INVALID", because the N and V meet
        // with no boundary between them. The word is used as a regular expression, and callers
        // pass only plain letters.
        Matcher matcher = Pattern.compile("\\b" + word + "\\b").matcher(text);
        int found = 0;
        while (matcher.find()) {
            found++;
        }
        return found;
    }

    @Test
    public void reportsValidSignature() throws Exception {
        try (PDDocument report = report(false)) {
            // summary, one page for the signer, appendix of issuing authorities
            assertEquals(3, report.getNumberOfPages());
            String summary = text(report, 1);
            assertTrue(summary, summary.contains("contract.pdf"));
            // The signer's name may appear in either case on the summary.
            assertTrue(summary, summary.contains("ANNA BIANCHI") || summary.contains("Anna Bianchi"));
            assertEquals(1, count(summary, "VALID"));
            assertTrue(text(report, 3).contains("Appendix A"));
            assertTrue(text(report, 2).contains("Anna Bianchi"));

            // one link per row and one to the appendix, each to the page it names
            PDPage summaryPage = report.getPage(0);
            int links = 0;
            for (PDAnnotation annotation : summaryPage.getAnnotations()) {
                PDActionGoTo action = (PDActionGoTo) ((PDAnnotationLink) annotation).getAction();
                PDPage target = ((PDPageDestination) action.getDestination()).getPage();
                // An index above 0 means each link points at a later page, never at the summary
                // itself.
                assertTrue(report.getPages().indexOf(target) > 0);
                links++;
            }
            // One link for the single signer row plus one for the appendix makes two.
            assertEquals(2, links);
        }
    }

    @Test
    public void reportsTamperedSignatureAsInvalid() throws Exception {
        try (PDDocument report = report(true)) {
            // After tampering, only INVALID appears on the summary, and it appears once.
            assertEquals(0, count(text(report, 1), "VALID"));
            assertEquals(1, count(text(report, 1), "INVALID"));
            assertTrue(count(text(report, 2), "INVALID") >= 1);
            assertFalse(text(report, 2).contains("IS0003"));
        }
    }

    @Test
    public void timeStampRowNamesTheTsaIssuer() throws Exception {
        KeyPairGenerator generator = KeyPairGenerator.getInstance("RSA");
        // The key has 2048 bits. The certificate below is self-signed, with issuer equal to
        // subject, serial 1, and validity from one day (86400000 ms) before now to one day after.
        generator.initialize(2048);
        KeyPair keys = generator.generateKeyPair();
        X500Name name = new X500Name("CN=Giulia Self,C=IT");
        long now = System.currentTimeMillis();
        Certificate cert = new JcaX509CertificateConverter().getCertificate(new JcaX509v3CertificateBuilder(name,
                BigInteger.ONE, new Date(now - 86400000L), new Date(now + 86400000L), name, keys.getPublic())
                .build(new JcaContentSignerBuilder("SHA256withRSA").build(keys.getPrivate())));
        KeyStore selfSigned = KeyStore.getInstance("PKCS12");
        // Loading with nulls creates an empty store, which must be done before setKeyEntry.
        selfSigned.load(null, null);
        // The alias and password match the ones used for the key stores from TestSupport.signer.
        selfSigned.setKeyEntry("signer", keys.getPrivate(), TestSupport.PASSWORD.toCharArray(), new Certificate[] {cert});
        // Level T adds a time-stamp. The summary row must show the TSA name followed directly by
        // its issuer's name in one run of text.
        try (PDDocument report = report(false, selfSigned, SignatureLevel.T)) {
            String summary = text(report, 1);
            assertTrue(summary, summary.contains("Timestamp Test TSA (stand-in) Test CA (stand-in)"));
        }
    }
}
