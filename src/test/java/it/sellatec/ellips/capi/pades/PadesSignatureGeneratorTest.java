/*
 * Runs PadesSignatureGenerator end to end on PDFs built in memory. Each test configures options
 * and signs, then reopens the result with SignedPDF or PDFBox to check the subfilter, signed
 * attributes, appearance placement, form fields, incremental updates and extra dictionaries. Other
 * tests expect a specific CapiException error code for refused input. Because options() replaces
 * the shared output stream, each job's options must be built just before that job is signed.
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
import it.sellatec.ellips.capi.pades.enums.PadesCertificationLevel;
import it.sellatec.ellips.capi.pades.enums.PdfProfile;
import it.sellatec.ellips.capi.pdf.AutenticaBinding;
import it.sellatec.ellips.capi.pdf.CapiPDFApparence;
import it.sellatec.ellips.capi.pdf.FeaInfo;
import it.sellatec.ellips.capi.pdf.GraphometricInfo;
import it.sellatec.ellips.capi.pdf.PadesSignatureInformation;
import it.sellatec.ellips.capi.pdf.SignedPDF;
import it.sellatec.ellips.capi.signature.DigestAlgorithm;

import java.awt.Color;
import java.awt.Graphics2D;
import java.awt.color.ColorSpace;
import java.awt.color.ICC_Profile;
import java.awt.image.BufferedImage;
import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.nio.file.Files;
import java.security.KeyStore;
import java.util.Collections;
import java.util.Date;

import javax.imageio.ImageIO;

import org.apache.pdfbox.pdmodel.PDDocument;
import org.apache.pdfbox.pdmodel.common.PDRectangle;
import org.apache.pdfbox.pdmodel.encryption.AccessPermission;
import org.apache.pdfbox.pdmodel.encryption.StandardProtectionPolicy;
import org.apache.pdfbox.pdmodel.graphics.color.PDOutputIntent;
import org.apache.pdfbox.pdmodel.interactive.annotation.PDAnnotation;
import org.apache.pdfbox.pdmodel.interactive.annotation.PDAnnotationWidget;
import org.apache.pdfbox.pdmodel.interactive.form.PDAcroForm;
import org.apache.pdfbox.pdmodel.interactive.form.PDSignatureField;
import org.bouncycastle.asn1.cms.CMSAttributes;
import org.bouncycastle.asn1.pkcs.PKCSObjectIdentifiers;
import org.bouncycastle.cms.CMSSignedData;
import org.bouncycastle.cms.SignerInformation;
import org.bouncycastle.util.encoders.Base64;
import org.junit.BeforeClass;
import org.junit.Test;

/**
 * Signing jobs through PadesSignatureGenerator, read back with SignedPDF and
 * PadesSignatureInformation.
 */
public class PadesSignatureGeneratorTest {

    /**
     * Issued once for the class and reused by every test that does not swap in another key store.
     */
    private static KeyStore keyStore;
    /**
     * Replaced by every options() call; sign() returns what the latest options wrote here, so no
     * other options() call may come between building a job's options and signing it.
     */
    private ByteArrayOutputStream out;

    @BeforeClass
    public static void issueSigner() throws Exception {
        keyStore = TestSupport.signer("Mario Rossi");
    }

    private PadesSignatureOptions options(byte[] pdf) throws Exception {
        out = new ByteArrayOutputStream();
        return TestSupport.options(pdf, out, keyStore);
    }

    /**
     * Both paths write into out, and the returned bytes are the whole output PDF.
     */
    private byte[] sign(PadesSignatureOptions options, boolean add) throws Exception {
        if (add)
            new PadesSignatureGenerator().addSign(options);
        else
            new PadesSignatureGenerator().sign(options);
        return out.toByteArray();
    }

    /**
     * Returns the code of the CapiException that signing throws; any other exception propagates,
     * and a successful signing fails the test, so the trailing return is never reached.
     */
    private int errorCode(PadesSignatureOptions options) throws Exception {
        try {
            sign(options, false);
        } catch (CapiException e) {
            return e.getErrorCode();
        }
        fail("signed");
        return 0;
    }

    /**
     * A null ownerPassword opens the PDF without a password; the signature at index must exist and
     * verify, or the test fails.
     */
    private static PadesSignatureInformation signature(byte[] pdf, int index, String ownerPassword) throws Exception {
        SignedPDF signed = new SignedPDF(new ByteArrayInputStream(pdf), ownerPassword == null ? null : ownerPassword.getBytes());
        PadesSignatureInformation signature = signed.getSignature(index);
        assertNotNull(signature);
        assertTrue("signature " + index + " valid", signature.isValidSignature());
        return signature;
    }

    private static SignerInformation signerInfo(PadesSignatureInformation signature) throws Exception {
        // Takes the first signer info of the detached CMS.
        return new CMSSignedData(signature.getP7Detached()).getSignerInfos().getSigners().iterator().next();
    }

    /**
     * The owner password is always "owner"; an empty userPassword lets the file open without one.
     */
    private static byte[] encrypted(byte[] pdf, String userPassword) throws Exception {
        try (PDDocument document = PDDocument.load(pdf)) {
            document.protect(new StandardProtectionPolicy("owner", userPassword, new AccessPermission()));
            ByteArrayOutputStream encrypted = new ByteArrayOutputStream();
            document.save(encrypted);
            return encrypted.toByteArray();
        }
    }

    /**
     * Compared with the PADES default of the next test, BASIC switches the subfilter to
     * adbe.pkcs7.detached and puts signingTime among the signed attributes.
     */
    @Test
    public void signsInvisibleBasicWithSigningTime() throws Exception {
        PadesSignatureOptions options = options(TestSupport.blankPdf(1));
        options.setProfile(PdfProfile.BASIC);
        PadesSignatureInformation signature = signature(sign(options, false), 0, null);
        assertEquals("adbe.pkcs7.detached", signature.getSubFilter());
        assertNotNull(signerInfo(signature).getSignedAttributes().get(CMSAttributes.signingTime));
    }

    /**
     * Default options use the PADES profile: a CAdES-detached subfilter, signingCertificateV2
     * present, no signingTime signed attribute, and a signer certificate whose name carries the
     * common name passed to TestSupport.signer.
     */
    @Test
    public void signsInvisiblePadesWithoutSigningTime() throws Exception {
        PadesSignatureInformation signature = signature(sign(options(TestSupport.blankPdf(1)), false), 0, null);
        assertEquals("ETSI.CAdES.detached", signature.getSubFilter());
        assertTrue(signature.hasSigningCertificateV2());
        SignerInformation signer = signerInfo(signature);
        assertNull(signer.getSignedAttributes().get(CMSAttributes.signingTime));
        assertNotNull(signer.getSignedAttributes().get(PKCSObjectIdentifiers.id_aa_signingCertificateV2));
        assertTrue(signature.getSignerCertificate().getName().contains("Mario Rossi"));
    }

    @Test
    public void signsVisibleWithTextAndImageOnLastPage() throws Exception {
        PadesSignatureOptions options = options(TestSupport.blankPdf(3));
        CapiPDFApparence apparence = new CapiPDFApparence();
        // LAST on a three-page document must put the widget on page index 2 and leave page 0
        // without annotations.
        apparence.setPageToSign("LAST");
        apparence.setPosX(50);
        apparence.setPosY(700);
        apparence.setWidth(200);
        apparence.setHeight(60);
        apparence.setImage(new BufferedImage(80, 40, BufferedImage.TYPE_INT_RGB));
        apparence.setVisibleLabel("Firmato digitalmente");
        apparence.setFontSize(10);
        options.setApparence(apparence);
        options.setReason("Approvazione");
        byte[] signed = sign(options, false);
        assertEquals("Approvazione", signature(signed, 0, null).getReason());
        try (PDDocument document = PDDocument.load(signed)) {
            PDAnnotationWidget widget = (PDAnnotationWidget) document.getPage(2).getAnnotations().get(0);
            // The width is checked within 1 point of the 200 requested.
            assertEquals(200, widget.getRectangle().getWidth(), 1);
            assertNotNull(widget.getAppearance().getNormalAppearance());
            assertTrue(document.getPage(0).getAnnotations().isEmpty());
        }
    }

    /**
     * Builds a PDF whose second page already holds an empty signature field named Firma1; signing
     * by that name must fill the field, so the form still has one field and the widget keeps its
     * width.
     */
    @Test
    public void signsIntoEmptyNamedField() throws Exception {
        ByteArrayOutputStream withField = new ByteArrayOutputStream();
        try (PDDocument document = PDDocument.load(TestSupport.blankPdf(2))) {
            PDAcroForm form = new PDAcroForm(document);
            document.getDocumentCatalog().setAcroForm(form);
            PDSignatureField field = new PDSignatureField(form);
            field.setPartialName("Firma1");
            PDAnnotationWidget widget = field.getWidgets().get(0);
            // PDRectangle takes x, y, width and height: origin 100,100 and a size of 150 by 50.
            widget.setRectangle(new PDRectangle(100, 100, 150, 50));
            widget.setPage(document.getPage(1));
            // setPage only records the page on the widget; the page's annotation list is filled
            // separately.
            document.getPage(1).getAnnotations().add(widget);
            form.getFields().add(field);
            document.save(withField);
        }
        PadesSignatureOptions options = options(withField.toByteArray());
        options.setFieldName("Firma1");
        byte[] signed = sign(options, false);
        assertEquals("Firma1", signature(signed, 0, null).getName());
        try (PDDocument document = PDDocument.load(signed)) {
            assertEquals(1, document.getDocumentCatalog().getAcroForm().getFields().size());
            PDAnnotationWidget widget = (PDAnnotationWidget) document.getPage(1).getAnnotations().get(0);
            assertEquals(150, widget.getRectangle().getWidth(), 1);
            assertNotNull(widget.getAppearance().getNormalAppearance());
        }
    }

    @Test
    public void certifiesAndRefusesLaterSignature() throws Exception {
        // A no-changes certification reads back as level 1, and signing the certified output again
        // is refused with 50026.
        PadesSignatureOptions options = options(TestSupport.blankPdf(1));
        options.setAssignedCertificationLevel(PadesCertificationLevel.CERTIFIED_NO_CHANGES_ALLOWED);
        byte[] certified = sign(options, false);
        assertEquals(1, signature(certified, 0, null).getCertificationLevel());
        assertEquals(50026, errorCode(options(certified)));
    }

    @Test
    public void addSignKeepsFirstSignatureValid() throws Exception {
        byte[] first = sign(options(TestSupport.blankPdf(1)), false);
        PadesSignatureOptions options = options(first);
        options.setKeyStore(TestSupport.signer("Anna Bianchi"));
        byte[] second = sign(options, true);
        // The first signature's byte range [a, b, c, d] ends at c + d, which must equal the first
        // file's length, for example {0, 1000, 9000, 500} for a 9500-byte file, so the second
        // signature is appended after untouched bytes.
        int[] byteRange = signature(second, 0, null).getByteRangeArray();
        assertEquals(first.length, byteRange[2] + byteRange[3]);
        assertTrue(signature(second, 1, null).getSignerCertificate().getName().contains("Anna Bianchi"));
    }

    @Test
    public void writesAdditionalDictionaries() throws Exception {
        // Chains three signings, each options() taking the previous output, to put a graphometric,
        // an Autentica binding and a FEA dictionary on signatures 0, 1 and 2.
        PadesSignatureOptions options = options(TestSupport.blankPdf(1));
        byte[] blob = {1, 2, 3, 4};
        options.setAdditionalDictionaryInfo(new GraphometricInfo(blob, blob, blob, blob, "avviso", new String[] {"Mario", "Rossi"}));
        byte[] signed = sign(options, false);
        File bound = File.createTempFile("binding", ".txt");
        // The temp file is removed at JVM exit; the binding records only its name, as the
        // getSP_signed assertion shows.
        bound.deleteOnExit();
        Files.write(bound.toPath(), "documento collegato".getBytes());
        options = options(signed);
        options.setAdditionalDictionaryInfo(new AutenticaBinding(bound.getPath()));
        signed = sign(options, true);
        options = options(signed);
        options.setAdditionalDictionaryInfo(new FeaInfo(blob));
        signed = sign(options, true);

        GraphometricInfo graphometric = signature(signed, 0, null).getGraphometricInfo();
        assertArrayEquals(blob, graphometric.getG_blob());
        assertEquals("avviso", graphometric.getUser_notice());
        assertEquals(bound.getName(), signature(signed, 1, null).getAutentica_info().getSP_signed());
        FeaInfo fea = signature(signed, 2, null).getFeaInfo();
        assertArrayEquals(blob, fea.getFEA_blob());
        assertEquals(0, fea.getByte_range()[0]);
    }

    @Test
    public void signsOwnerPasswordProtectedPdf() throws Exception {
        // Empty user password and owner password "owner": signing supplies the owner password, and
        // reading back uses it too.
        PadesSignatureOptions options = options(encrypted(TestSupport.blankPdf(1), ""));
        options.setOwnerPassword("owner");
        assertEquals("ETSI.CAdES.detached", signature(sign(options, false), 0, "owner").getSubFilter());
    }

    @Test
    public void drawsAppearanceImageAndAnnotation() throws Exception {
        // Calls PadesUtils directly rather than through the generator to render the appearance
        // image, build the visible-signature properties and add the annotation.
        try (PDDocument document = PDDocument.load(TestSupport.blankPdf(1))) {
            CapiPDFApparence apparence = new CapiPDFApparence();
            // setPage(1) lands on page index 0, so pages are counted from 1 here.
            apparence.setPage(1);
            apparence.setPosX(50);
            apparence.setPosY(700);
            apparence.setWidth(250);
            apparence.setHeight(80);
            apparence.setImage(new BufferedImage(80, 40, BufferedImage.TYPE_INT_RGB));
            apparence.setName("MARIO ROSSI");
            apparence.setFontSize(10);
            apparence.setPdDocument(document);
            BufferedImage png = ImageIO.read(new ByteArrayInputStream(Base64.decode(PadesUtils.createVisualSignatureImage(apparence))));
            // The rendered PNG is as wide as the 250-point appearance.
            assertEquals(250, png.getWidth());
            assertNotNull(PadesUtils.getPDVisibleSigProperties(apparence));
            PadesUtils.addAppearanceAnnotations(document, Collections.singletonList(apparence));
            PDAnnotation annotation = document.getPage(0).getAnnotations().get(0);
            // The annotation's top edge sits at posY 700, so posY places the upper side of the
            // box.
            assertEquals(700, annotation.getRectangle().getUpperRightY(), 1);
            assertNotNull(annotation.getAppearance().getNormalAppearance());
        }
    }

    /** Resize mode 4, vertical layout: the image takes the top half and the label the bottom one. */
    @Test
    public void drawsImageAboveLabelInVerticalLeftMode() throws Exception {
        try (PDDocument document = new PDDocument()) {
            CapiPDFApparence apparence = new CapiPDFApparence();
            apparence.setWidth(200);
            apparence.setHeight(100);
            // A 4:1 red image goes into a 200 by 100 box; the top half is 200 by 50, also 4:1, so
            // the image fills it exactly and pixel 100,25 lies inside it.
            BufferedImage image = new BufferedImage(400, 100, BufferedImage.TYPE_INT_RGB);
            Graphics2D g = image.createGraphics();
            g.setColor(Color.RED);
            g.fillRect(0, 0, 400, 100);
            apparence.setImage(image);
            apparence.setResizeMode(CapiPDFApparence.RESIZE_MODE_L);
            apparence.setName("MARIO ROSSI");
            apparence.setFontSize(10);
            apparence.setPdDocument(document);
            BufferedImage png = ImageIO.read(new ByteArrayInputStream(Base64.decode(PadesUtils.createVisualSignatureImage(apparence))));
            assertEquals(Color.RED.getRGB(), png.getRGB(100, 25));
            boolean label = false;
            // Scans the bottom half, rows 50 to 99, for any pixel that is not fully transparent
            // (non-zero top byte, the alpha) and not red, which is label text.
            for (int x = 0; x < 200; x++)
                for (int y = 50; y < 100; y++)
                    label |= (png.getRGB(x, y) >>> 24) != 0 && png.getRGB(x, y) != Color.RED.getRGB();
            assertTrue(label);
        }
    }

    @Test
    public void preservesPdfAWithSrgbIntentOnly() throws Exception {
        // Both inputs embed the same sRGB ICC data and differ only in Info and the output
        // condition identifier, so the FOGRA39 case is refused with 50023 on that text alone.
        PadesSignatureOptions options = options(withOutputIntent("sRGB IEC61966-2.1"));
        options.setPreservePdfA(true);
        CapiPDFApparence apparence = new CapiPDFApparence();
        apparence.setPageToSign("FIRST");
        apparence.setPosX(50);
        apparence.setPosY(700);
        apparence.setWidth(200);
        apparence.setHeight(60);
        apparence.setFontSize(10);
        options.setApparence(apparence);
        signature(sign(options, false), 0, null);
        options = options(withOutputIntent("Coated FOGRA39"));
        options.setPreservePdfA(true);
        assertEquals(50023, errorCode(options));
    }

    private static byte[] withOutputIntent(String info) throws Exception {
        try (PDDocument document = PDDocument.load(TestSupport.blankPdf(1))) {
            PDOutputIntent intent = new PDOutputIntent(document,
                    new ByteArrayInputStream(ICC_Profile.getInstance(ColorSpace.CS_sRGB).getData()));
            intent.setInfo(info);
            intent.setOutputConditionIdentifier(info);
            document.getDocumentCatalog().addOutputIntent(intent);
            ByteArrayOutputStream out = new ByteArrayOutputStream();
            document.save(out);
            return out.toByteArray();
        }
    }

    @Test
    public void refusesWhatIsNotAPdf() throws Exception {
        assertEquals(50040, errorCode(options("testo semplice, non un PDF".getBytes())));
    }

    @Test
    public void refusesWrongOwnerPassword() throws Exception {
        // Encrypted with user password "user" and owner password "owner"; supplying a different
        // owner password gives 50004.
        PadesSignatureOptions options = options(encrypted(TestSupport.blankPdf(1), "user"));
        options.setOwnerPassword("sbagliata");
        assertEquals(50004, errorCode(options));
    }

    @Test
    public void refusesInvalidPage() throws Exception {
        PadesSignatureOptions options = options(TestSupport.blankPdf(1));
        // A fresh CapiPDFApparence with no page or position set is refused with 1006.
        options.setApparence(new CapiPDFApparence());
        assertEquals(1006, errorCode(options));
    }

    @Test
    public void refusesSha3Digest() throws Exception {
        PadesSignatureOptions options = options(TestSupport.blankPdf(1));
        options.setDigestAlgorithm(DigestAlgorithm.SHA3_256);
        assertEquals(3011, errorCode(options));
    }

    @Test
    public void refusesExpiredSignerCertificate() throws Exception {
        PadesSignatureOptions options = options(TestSupport.blankPdf(1));
        Date now = new Date();
        // 86400000 ms is one day: the certificate ran from three days ago to one day ago, so it
        // has already expired at signing and is refused with 1001.
        options.setKeyStore(TestSupport.stub().issueSigner("Scaduto", TestSupport.PASSWORD,
                new Date(now.getTime() - 3 * 86400000L), new Date(now.getTime() - 86400000L)));
        assertEquals(1001, errorCode(options));
    }

    @Test
    public void refusesAliasWithoutCertificate() throws Exception {
        PadesSignatureOptions options = options(TestSupport.blankPdf(1));
        // The key store has no entry under alias "assente", so signing is refused with 1003.
        options.setAlias("assente");
        assertEquals(1003, errorCode(options));
    }

    /** The second digest is optional: the signature is written and read back without it. */
    @Test
    public void writesGraphometricInfoWithoutSecondDigest() throws Exception {
        PadesSignatureOptions options = options(TestSupport.blankPdf(1));
        byte[] blob = {1, 2, 3, 4};
        // Passes null as the third GraphometricInfo argument, the optional digest.
        options.setAdditionalDictionaryInfo(new GraphometricInfo(blob, blob, null, blob, "avviso", new String[] {"Mario"}));
        assertArrayEquals(blob, signature(sign(options, false), 0, null).getGraphometricInfo().getG_blob());
    }
}
