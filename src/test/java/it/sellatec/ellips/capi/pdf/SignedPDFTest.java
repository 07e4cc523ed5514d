/*
 * Exercises SignedPDF on documents signed by PadesSignatureGenerator. It covers reading a
 * signature and its certificate, rejecting a file changed inside a signed range, reporting an
 * unsigned file, and building the chain of revisions with flags for what each later update
 * changed. The revision test signs a form PDF twice and then appends an incremental update. It
 * checks ids, links, the signatures of each revision and the change flags, and that writing out a
 * signed revision gives back the bytes it had. Another test covers RangeRandomAccess, the windowed
 * view over part of a file. The saveIncremental helper marks the catalog and page tree as updated
 * so that PDFBox writes them into the update.
 */
package it.sellatec.ellips.capi.pdf;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

import it.sellatec.ellips.TestSupport;
import it.sellatec.ellips.capi.core.Certificate;
import it.sellatec.ellips.capi.pades.PadesSignatureGenerator;
import it.sellatec.ellips.capi.pades.PadesSignatureOptions;
import it.sellatec.ellips.capi.pades.enums.PdfProfile;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.OutputStream;
import java.security.KeyStore;
import java.security.cert.X509Certificate;
import java.util.Arrays;
import java.util.List;

import org.apache.pdfbox.cos.COSName;
import org.apache.pdfbox.io.RandomAccessBuffer;
import org.apache.pdfbox.pdmodel.PDDocument;
import org.apache.pdfbox.pdmodel.PDPage;
import org.apache.pdfbox.pdmodel.PDPageContentStream;
import org.apache.pdfbox.pdmodel.common.PDRectangle;
import org.apache.pdfbox.pdmodel.common.PDStream;
import org.apache.pdfbox.pdmodel.interactive.annotation.PDAnnotation;
import org.apache.pdfbox.pdmodel.interactive.annotation.PDAnnotationText;
import org.apache.pdfbox.pdmodel.interactive.form.PDAcroForm;
import org.apache.pdfbox.pdmodel.interactive.form.PDField;
import org.apache.pdfbox.pdmodel.interactive.form.PDTextField;
import org.junit.BeforeClass;
import org.junit.Test;

/**
 * Reading and verifying signed PDFs with SignedPDF: signatures, tampering, revisions.
 */
public class SignedPDFTest {

    /**
     * Filled once by issueSigner and shared by all tests; revisionsAreLinkedAndFlagged adds a
     * second signer of its own.
     */
    private static KeyStore keyStore;

    @BeforeClass
    public static void issueSigner() throws Exception {
        keyStore = TestSupport.signer("Anna Verdi");
    }

    /**
     * Each call uses a fresh output stream, so arrays returned by earlier calls stay untouched.
     * The profile picks the sub-filter: the tests expect adbe.pkcs7.detached for BASIC and
     * ETSI.CAdES.detached for PADES.
     */
    private static byte[] sign(byte[] pdf, KeyStore ks, PdfProfile profile) throws Exception {
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        PadesSignatureOptions options = TestSupport.options(pdf, out, ks);
        options.setProfile(profile);
        new PadesSignatureGenerator().sign(options);
        return out.toByteArray();
    }

    @Test
    public void readsAndVerifiesSignature() throws Exception {
        byte[] signed = sign(TestSupport.blankPdf(1), keyStore, PdfProfile.BASIC);
        SignedPDF pdf = new SignedPDF(new ByteArrayInputStream(signed), null);
        assertTrue(pdf.isSigned());
        // getSignature returns null past the last signature instead of throwing, and index 1 is
        // past the only signature here.
        assertNull(pdf.getSignature(1));
        PadesSignatureInformation signature = pdf.getSignature(0);
        assertEquals("adbe.pkcs7.detached", signature.getSubFilter());
        assertTrue(signature.isValidSignature());
        // No revision follows the signing update, so this signature covers the whole file.
        assertTrue(signature.isSignature_cover_all_revision());
        Certificate signer = new Certificate((X509Certificate) keyStore.getCertificate("signer"));
        assertEquals(signer, signature.getSignerCertificate());
        assertTrue(pdf.getCerts().contains(signer));
        assertNotNull(signature.getSignDate());
        // There are two revisions: the unsigned original at index 0 and the update that adds the
        // signature at index 1. The signature refers to index 1 by identity, not by a copy.
        assertEquals(2, pdf.getRevisions().size());
        assertSame(pdf.getRevisions().get(1), signature.getRevision());
        pdf.close();
    }

    @Test
    public void changedByteInSignedRangeIsInvalid() throws Exception {
        byte[] signed = sign(TestSupport.blankPdf(1), keyStore, PdfProfile.PADES);
        // Byte 10 lies in the binary comment of the header: the file still parses.
        signed[10] ^= 0x01;
        SignedPDF pdf = new SignedPDF(new ByteArrayInputStream(signed), null);
        // The sub-filter is still read from the changed file, so only verification fails.
        assertEquals("ETSI.CAdES.detached", pdf.getSignature(0).getSubFilter());
        assertFalse(pdf.getSignature(0).isValidSignature());
        pdf.close();
    }

    @Test
    public void unsignedPdfIsNotSigned() throws Exception {
        SignedPDF pdf = new SignedPDF(new ByteArrayInputStream(TestSupport.blankPdf(2)), null);
        assertFalse(pdf.isSigned());
        assertNull(pdf.getSignature(0));
        // A file with no signature still has one revision, the file as first saved.
        assertEquals(1, pdf.getRevisions().size());
        assertEquals(2, pdf.getDocument().getNumberOfPages());
        pdf.close();
    }

    /**
     * Original with a note and a text field, two signatures, then an update that changes the page,
     * the note and the field value.
     */
    @Test
    public void revisionsAreLinkedAndFlagged() throws Exception {
        // first holds revisions 0 (the form) and 1 (the first signature). Signing it again adds
        // revision 2, and the update below adds revision 3.
        byte[] first = sign(formPdf(), keyStore, PdfProfile.PADES);
        // The second signature comes from a new key store, so the two signatures have different
        // signers.
        byte[] second = sign(first, TestSupport.signer("Luca Bianchi"), PdfProfile.PADES);
        byte[] updated;
        try (PDDocument document = PDDocument.load(second)) {
            PDPage page = document.getPage(0);
            // APPEND adds the filled rectangle after the existing content, which is a real change
            // to the page.
            try (PDPageContentStream content = new PDPageContentStream(document, page,
                    PDPageContentStream.AppendMode.APPEND, false)) {
                content.addRect(50, 50, 100, 100);
                content.fill();
            }
            PDAnnotation note = page.getAnnotations().get(0);
            note.setContents("changed note");
            PDField field = document.getDocumentCatalog().getAcroForm().getField("name");
            // The new value is set on the raw dictionary, so no new appearance is built.
            field.getCOSObject().setString(COSName.V, "changed value");
            // An incremental save writes only objects flagged as needing an update. Each
            // annotation, the page and the field are flagged, or their changes would be left out
            // of the new revision.
            for (PDAnnotation annotation : page.getAnnotations())
                annotation.getCOSObject().setNeedToBeUpdated(true);
            page.getCOSObject().setNeedToBeUpdated(true);
            field.getCOSObject().setNeedToBeUpdated(true);
            updated = saveIncremental(document);
        }
        SignedPDF pdf = new SignedPDF(new ByteArrayInputStream(updated), null);
        List<RevisionInformation> revisions = pdf.getRevisions();
        assertEquals(4, revisions.size());
        // Revisions are numbered from 0 and linked both ways, with null at the ends: the first has
        // no previous revision and the last has no next one.
        for (int i = 0; i < revisions.size(); i++) {
            assertEquals(i, revisions.get(i).getRevisionId());
            assertSame(i == 0 ? null : revisions.get(i - 1), revisions.get(i).getPreviusRevision());
            assertSame(i == 3 ? null : revisions.get(i + 1), revisions.get(i).getNextRevision());
        }
        assertSame(revisions.get(1), pdf.getSignature(0).getRevision());
        assertSame(revisions.get(2), pdf.getSignature(1).getRevision());
        assertEquals(Arrays.asList(pdf.getSignature(1)), revisions.get(2).getSignatures());
        assertTrue(pdf.getSignature(0).isValidSignature());
        assertTrue(pdf.getSignature(1).isValidSignature());

        // Adding the second signature changed no earlier object, annotation or field, so all three
        // flags are off for it. The last revision changed the page, the note and the field, so all
        // three are on for it.
        RevisionInformation secondSignature = revisions.get(2);
        assertTrue(secondSignature.isSignedRevision());
        assertFalse(secondSignature.isUpdatePreviousObject());
        assertFalse(secondSignature.isUpdatePreviousAnnotation());
        assertFalse(secondSignature.isUpdatePreviousField());
        RevisionInformation update = revisions.get(3);
        assertFalse(update.isSignedRevision());
        assertTrue(update.isUpdatePreviousObject());
        assertTrue(update.isUpdatePreviousAnnotation());
        assertTrue(update.isUpdatePreviousField());
        // Signature 0 is followed by the signed revision 2. Signature 1 is followed only by the
        // unsigned revision 3, which changed a field.
        assertTrue(pdf.getSignature(0).nextRevisionsSigned());
        assertFalse(pdf.getSignature(1).nextRevisionsSigned());
        assertTrue(pdf.getSignature(1).nextRevisionUpdateField());

        ByteArrayOutputStream atSecondSignature = new ByteArrayOutputStream();
        // Writing revision 2 out of the full file must give exactly the bytes produced by the
        // second signing, so the revision ends where that update ended.
        secondSignature.saveToStream(new RandomAccessBuffer(updated), atSecondSignature);
        assertArrayEquals(second, atSecondSignature.toByteArray());
        pdf.close();
    }

    /** One page with a text note and a filled text field. */
    private static byte[] formPdf() throws Exception {
        // The note is added first, so revisionsAreLinkedAndFlagged finds it at index 0 of the page
        // annotations, and the field's widget comes second.
        try (PDDocument document = new PDDocument()) {
            PDPage page = new PDPage();
            document.addPage(page);
            PDAnnotationText note = new PDAnnotationText();
            note.setRectangle(new PDRectangle(10, 700, 20, 20));
            note.setContents("note");
            page.getAnnotations().add(note);
            PDAcroForm form = new PDAcroForm(document);
            document.getDocumentCatalog().setAcroForm(form);
            PDTextField field = new PDTextField(form);
            field.setPartialName("name");
            // The value is set straight on the dictionary, with no appearance stream built for it.
            field.getCOSObject().setString(COSName.V, "value");
            field.getWidgets().get(0).setRectangle(new PDRectangle(50, 600, 200, 20));
            field.getWidgets().get(0).setPage(page);
            page.getAnnotations().add(field.getWidgets().get(0));
            form.getFields().add(field);
            ByteArrayOutputStream out = new ByteArrayOutputStream();
            document.save(out);
            return out.toByteArray();
        }
    }

    /** The revision view reads at its own position, whoever moved the source, and ends at its length. */
    @Test
    public void rangeViewKeepsItsOwnPosition() throws Exception {
        RandomAccessBuffer source = new RandomAccessBuffer("0123456789".getBytes("US-ASCII"));
        // The view covers source offsets 2 up to, but not including, 8, so it holds "234567" and
        // has length 6.
        RangeRandomAccess view = new RangeRandomAccess(source, 2, 8);
        view.seek(1);
        // Moving the shared source back to 0 must not move the view. The view keeps reading from
        // view offset 1, that is, source offset 3, giving "34".
        source.seek(0);
        assertEquals("34", new String(view.readFully(2), "US-ASCII"));
        // The length is 8 - 2 = 6. Stepping back one from the end lands on view offset 5, which is
        // source offset 7, the character '7'.
        view.seek(view.length());
        view.rewind(1);
        assertEquals('7', view.read());
    }

    /** An update whose page content cannot be read (a damaged Flate stream) counts as a page change. */
    @Test
    public void unreadablePageContentCountsAsChanged() throws Exception {
        byte[] updated;
        try (PDDocument document = PDDocument.load(sign(TestSupport.blankPdf(1), keyStore, PdfProfile.PADES))) {
            // This stream holds plain text but is marked FlateDecode. The raw bytes are not zlib
            // data, so decoding it fails.
            PDStream content = new PDStream(document);
            // The raw output stream stores the bytes as given, without applying any filter.
            try (OutputStream raw = content.getCOSObject().createRawOutputStream()) {
                raw.write("0 0 100 100 re f".getBytes("US-ASCII"));
            }
            content.getCOSObject().setItem(COSName.FILTER, COSName.FLATE_DECODE);
            document.getPage(0).setContents(content);
            document.getPage(0).getCOSObject().setNeedToBeUpdated(true);
            updated = saveIncremental(document);
        }
        SignedPDF pdf = new SignedPDF(new ByteArrayInputStream(updated), null);
        // Three revisions: the original, the signature and this update.
        assertEquals(3, pdf.getRevisions().size());
        assertTrue(pdf.getRevisions().get(2).isUpdatePreviousObject());
        // The unreadable content is still counted as a change to an object covered by signature 0.
        assertTrue(pdf.getSignature(0).nextRevisionsUpdateObject());
        pdf.close();
    }

    private static byte[] saveIncremental(PDDocument document) throws Exception {
        // Flagging the catalog and page tree, along with what the caller flagged, puts the path
        // from the root to the changed objects into the update.
        document.getDocumentCatalog().getCOSObject().setNeedToBeUpdated(true);
        document.getPages().getCOSObject().setNeedToBeUpdated(true);
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        document.saveIncremental(out);
        return out.toByteArray();
    }
}
