/*
 * Checks the PadesUtils lookups on PDFs signed by PadesSignatureGenerator. The lookups cover
 * splitting signature fields into signed and empty ones, spotting a certification level that
 * forbids changes, and reading the DSS together with each signature's own validation data. One key
 * store is created once before all tests and signs each document through the shared sign helper.
 * That helper runs the generator and then collects the bytes from the stream that was handed to
 * the options. A last test checks the layout helpers StringWrap and TextContainer against the size
 * of their boxes.
 */
package it.sellatec.ellips.capi.pades;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import it.sellatec.ellips.TestSupport;
import it.sellatec.ellips.capi.core.Certificate;
import it.sellatec.ellips.capi.pades.enums.PadesCertificationLevel;
import it.sellatec.ellips.capi.pdf.PadesSignatureInformation;
import it.sellatec.ellips.capi.pdf.SignedPDF;
import it.sellatec.ellips.capi.pdf.StringWrap;
import it.sellatec.ellips.capi.pdf.TextContainer;
import it.sellatec.ellips.capi.signature.SignatureLevel;

import java.awt.Font;
import java.awt.image.BufferedImage;
import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.security.KeyStore;
import java.util.Arrays;
import java.util.LinkedList;

import org.apache.pdfbox.pdmodel.PDDocument;
import org.apache.pdfbox.pdmodel.PDPage;
import org.apache.pdfbox.pdmodel.common.PDRectangle;
import org.apache.pdfbox.pdmodel.font.PDFont;
import org.apache.pdfbox.pdmodel.font.PDType1Font;
import org.apache.pdfbox.pdmodel.interactive.form.PDAcroForm;
import org.apache.pdfbox.pdmodel.interactive.form.PDSignatureField;
import org.junit.BeforeClass;
import org.junit.Test;

/**
 * Signature and DSS lookups of PadesUtils on PDFs signed through PadesSignatureGenerator.
 */
public class PadesUtilsTest {

    /**
     * Shared by every test in the class and filled once by issueSigner before any of them runs.
     */
    private static KeyStore keyStore;

    @BeforeClass
    public static void issueSigner() throws Exception {
        keyStore = TestSupport.signer("Paola Neri");
    }

    /**
     * Returns the bytes of out, so the caller must pass the same stream it gave to
     * TestSupport.options. With any other stream the result would be empty or would belong to an
     * earlier signing.
     */
    private static byte[] sign(PadesSignatureOptions options, ByteArrayOutputStream out) throws Exception {
        new PadesSignatureGenerator().sign(options);
        return out.toByteArray();
    }

    @Test
    public void signedAndEmptySignatureFieldsAreFound() throws Exception {
        byte[] pdf;
        try (PDDocument document = new PDDocument()) {
            PDPage page = new PDPage();
            document.addPage(page);
            PDAcroForm form = new PDAcroForm(document);
            document.getDocumentCatalog().setAcroForm(form);
            // An unsigned signature field. Its widget gets a rectangle and a page, and it is also
            // added to the page's annotations, so the field has a place on the page as well as an
            // entry in the form.
            PDSignatureField empty = new PDSignatureField(form);
            empty.setPartialName("empty");
            empty.getWidgets().get(0).setRectangle(new PDRectangle(50, 50, 100, 40));
            empty.getWidgets().get(0).setPage(page);
            page.getAnnotations().add(empty.getWidgets().get(0));
            // The entry in the AcroForm fields array is what lets the field lookups find this
            // field.
            form.getFields().add(empty);
            ByteArrayOutputStream out = new ByteArrayOutputStream();
            document.save(out);
            pdf = out.toByteArray();
        }
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        // Signing adds a second, signed field next to the empty one built above.
        byte[] signed = sign(TestSupport.options(pdf, out, keyStore), out);
        try (PDDocument document = PDDocument.load(signed)) {
            // There are two fields in all: the empty one built above and the one the generator
            // filled. The two filtered lists therefore split them one and one.
            assertEquals(2, PadesUtils.retrieveSignatures(document).size());
            LinkedList<PadesSignatureInformation> notEmpty = PadesUtils.retrieveNotEmptySignatures(document);
            assertEquals(1, notEmpty.size());
            assertFalse(notEmpty.get(0).isEmpty());
            LinkedList<PadesSignatureInformation> empty = PadesUtils.retrieveEmptySignatures(document);
            assertEquals(1, empty.size());
            assertTrue(empty.get(0).isEmpty());
            // No certification level is set on these options, and the result is not reported as
            // blocked.
            assertFalse(PadesUtils.isBlockedPdf(document));
            // This signature has no LT level, and the lookup yields null when the file has no DSS,
            // not an empty object.
            assertNull(PadesUtils.retrieveDssInfo(document));
        }
    }

    @Test
    public void certifiedWithoutChangesIsBlocked() throws Exception {
        byte[] pdf = TestSupport.blankPdf(1);
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        PadesSignatureOptions options = TestSupport.options(pdf, out, keyStore);
        // This level is what makes isBlockedPdf return true for the same blank PDF.
        options.setAssignedCertificationLevel(PadesCertificationLevel.CERTIFIED_NO_CHANGES_ALLOWED);
        try (PDDocument document = PDDocument.load(sign(options, out))) {
            assertTrue(PadesUtils.isBlockedPdf(document));
        }
    }

    /** LT signature: the DSS and the signature's VRI entry are read back. */
    @Test
    public void dssAndVriValidationDataAreRead() throws Exception {
        byte[] pdf = TestSupport.blankPdf(1);
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        PadesSignatureOptions options = TestSupport.options(pdf, out, keyStore);
        // LT is set together with the certificate chain, a trust store and time-stamp options. The
        // assertions below expect exactly one OCSP response and one CRL for this signature.
        options.setSignatureLevel(SignatureLevel.LT);
        options.setIncludeCertificateChain(true);
        options.setCertdb(TestSupport.stub().trustStore());
        options.setTimeStampOptions(TestSupport.timeStampOptions());
        byte[] signed = sign(options, out);

        // The CA certificate is wrapped in Certificate so that contains() compares it through
        // Certificate's equality.
        Certificate ca = new Certificate(TestSupport.stub().getCaCertificate());
        try (PDDocument document = PDDocument.load(signed)) {
            PadesDssInfo dss = PadesUtils.retrieveDssInfo(document);
            assertNotNull(dss);
            assertTrue(dss.getCerts().contains(ca));

            PadesSignatureInformation signature = PadesUtils.retrieveNotEmptySignatures(document).get(0);
            // The signature's VRI holds one OCSP response and one CRL. Each must also appear in
            // the DSS lists that cover the whole document.
            assertEquals(1, signature.getOcsps().size());
            assertEquals(1, signature.getCrls().size());
            assertTrue(dss.getOcsps().contains(signature.getOcsps().get(0)));
            assertTrue(dss.getCrls().contains(signature.getCrls().get(0)));
        }
        // The same bytes are read through SignedPDF with a null second argument. Its aggregate
        // lists must include the first signature's own lists, which matches what PadesUtils
        // reported.
        SignedPDF read = new SignedPDF(new ByteArrayInputStream(signed), null);
        assertTrue(read.getCerts().contains(ca));
        assertTrue(read.getOcsps().containsAll(read.getSignature(0).getOcsps()));
        assertTrue(read.getCrls().containsAll(read.getSignature(0).getCrls()));
        read.close();
    }

    /** Appearance text: wrapped pieces fit the box, and grown text stays inside the panel. */
    @Test
    public void appearanceTextFitsItsBox() throws Exception {
        PDFont font = PDType1Font.HELVETICA;
        // PDFBox string widths are in thousandths of a text unit, so at size 10 a piece is width /
        // 1000 * 10 = width / 100 points wide. For example, a piece 5500 units wide is 55 points,
        // which fits the 60-point limit. The long hyphenated word therefore has to be broken into
        // pieces.
        for (String piece : new StringWrap().performWrap(Arrays.asList("alpha beta-gamma-delta-epsilon-zeta-eta-theta-iota-kappa"), 60, font, 10))
            assertTrue(piece, font.getStringWidth(piece) / 100 <= 60);
        // A new ARGB image starts with every pixel at 0, and the container is given only the top
        // 40 of the 80 rows.
        BufferedImage image = new BufferedImage(150, 80, BufferedImage.TYPE_INT_ARGB);
        new TextContainer("gggg gggg", 150, 40, "Dialog", Font.PLAIN, 10, 0).paint(image.createGraphics(), true);
        // The descenders of "g" sit near the lower edge of the box, yet every pixel in rows 40 to
        // 79 must still be 0, that is, never painted.
        for (int y = 40; y < 80; y++)
            for (int x = 0; x < 150; x++)
                assertEquals(0, image.getRGB(x, y));
    }
}
