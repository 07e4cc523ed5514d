package it.sellatec.ellips.capi.pdf;

import zalmeno.dts.TimeStampToken;

import it.sellatec.ellips.capi.core.CRL;
import it.sellatec.ellips.capi.core.CapiException;
import it.sellatec.ellips.capi.core.Certificate;
import it.sellatec.ellips.capi.core.Util;
import it.sellatec.ellips.capi.datahandlers.inputs.InputHandler;
import it.sellatec.ellips.capi.logging.EllipsLoggerFactory;
import it.sellatec.ellips.capi.pades.PadesDssInfo;
import it.sellatec.ellips.capi.pades.PadesUtils;
import it.sellatec.vol.utils.Constants;

import java.io.IOException;
import java.io.InputStream;
import java.security.cert.X509Certificate;
import java.util.Arrays;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.LinkedList;
import java.util.List;

import org.apache.pdfbox.io.MemoryUsageSetting;
import org.apache.pdfbox.io.RandomAccess;
import org.apache.pdfbox.io.RandomAccessInputStream;
import org.apache.pdfbox.io.ScratchFile;
import org.apache.pdfbox.pdfparser.PDFParser;
import org.apache.pdfbox.pdmodel.PDDocument;
import org.apache.pdfbox.pdmodel.interactive.annotation.PDAnnotation;
import org.apache.pdfbox.pdmodel.interactive.digitalsignature.PDSignature;
import org.apache.pdfbox.pdmodel.interactive.form.PDAcroForm;
import org.apache.pdfbox.pdmodel.interactive.form.PDField;
import org.apache.pdfbox.pdmodel.interactive.form.PDSignatureField;
import org.bouncycastle.cert.ocsp.BasicOCSPResp;
import org.slf4j.Logger;

/**
 * A parsed PDF with its revisions (one per %%EOF), its verified signatures (in ByteRange order,
 * each in its revision) and the certificates, CRLs and OCSP responses it carries.
 */
public class SignedPDF {
    private static final Logger logger = EllipsLoggerFactory.getLogger(Constants.CAPI_LOGGER_NAME);
    private static final byte[] EOF_MARKER = "%%EOF".getBytes();

    public static boolean bDebug = false;

    private ScratchFile scratchFile;
    private RandomAccess buffer;
    private PDDocument document;
    private LinkedList<RevisionInformation> revisions = new LinkedList<RevisionInformation>();
    /** Offset just after the %%EOF marker of each revision, by revision id. */
    private LinkedList<Long> markerEnds = new LinkedList<Long>();
    private LinkedList<PadesSignatureInformation> signatures;
    private LinkedList<Certificate> certs = new LinkedList<Certificate>();
    private LinkedList<CRL> crls = new LinkedList<CRL>();
    private LinkedList<BasicOCSPResp> ocsps = new LinkedList<BasicOCSPResp>();

    /**
     * @param pdf the PDF, read to its end and closed
     * @param ownerPassword password of an encrypted PDF; null for none
     */
    public SignedPDF(InputStream pdf, byte[] ownerPassword) throws IOException, CapiException {
        scratchFile = new ScratchFile(MemoryUsageSetting.setupMixed(10000000L));
        try {
            try (InputStream in = pdf) {
                buffer = scratchFile.createBuffer(in);
            }
            PDFParser parser = new PDFParser(buffer, ownerPassword == null ? "" : new String(ownerPassword), null,
                    null, scratchFile);
            parser.parse();
            document = parser.getPDDocument();
            findRevisions();
            signatures = PadesUtils.retrieveNotEmptySignatures(document);
            InputHandler content = new BufferInputHandler();
            for (PadesSignatureInformation signature : signatures) {
                assignRevision(signature);
                signature.verify(content);
                collectCertificates(signature);
            }
            compareRevisions();
            PadesDssInfo dssInfo = PadesUtils.retrieveDssInfo(document);
            if (dssInfo != null) {
                addMissing(certs, dssInfo.getCerts());
                addMissing(crls, dssInfo.getCrls());
                addMissing(ocsps, dssInfo.getOcsps());
            }
        } catch (IOException | CapiException | RuntimeException e) {
            close();
            throw e;
        }
    }

    /**
     * Each revision ends after a %%EOF marker and the end-of-line that follows it; without any
     * marker the whole file is one revision.
     */
    private void findRevisions() throws IOException {
        LinkedList<Long> ends = new LinkedList<Long>();
        long length = buffer.length();
        buffer.seek(0);
        byte[] chunk = new byte[8192];
        long offset = 0;
        int matched = 0;
        int read;
        while ((read = buffer.read(chunk, 0, chunk.length)) > 0) {
            for (int i = 0; i < read; i++) {
                byte b = chunk[i];
                if (b == EOF_MARKER[matched]) {
                    if (++matched == EOF_MARKER.length) {
                        ends.add(offset + i + 1);
                        matched = 0;
                    }
                } else {
                    // "%%%EOF": a third '%' keeps the two-character prefix.
                    matched = b == '%' ? (matched == 2 ? 2 : 1) : 0;
                }
            }
            offset += read;
        }
        if (ends.isEmpty())
            ends.add(length);
        for (long end : ends) {
            long revisionEnd = end;
            buffer.seek(end);
            int c = end < length ? buffer.read() : -1;
            if (c == '\r') {
                revisionEnd++;
                c = end + 1 < length ? buffer.read() : -1;
            }
            if (c == '\n')
                revisionEnd++;
            RevisionInformation revision = new RevisionInformation();
            revision.setRevisionId(revisions.size());
            revision.setByteRange(new int[] { 0, (int) revisionEnd });
            markerEnds.add(end);
            if (!revisions.isEmpty()) {
                revision.setPreviousRevision(revisions.getLast());
                revisions.getLast().setNextRevision(revision);
            }
            revisions.add(revision);
        }
    }

    /**
     * The signature belongs to the first revision whose end is not before the end of its signed
     * bytes (else to the last one); it covers all revisions when its ByteRange starts at 0 and ends
     * at that revision's %%EOF.
     */
    private void assignRevision(PadesSignatureInformation signature) {
        int[] byteRange = signature.getByteRangeArray();
        if (byteRange == null || byteRange.length != 4) {
            signature.setRevision(revisions.getLast());
            revisions.getLast().getSignatures().add(signature);
            return;
        }
        long signedEnd = (long) byteRange[2] + byteRange[3];
        RevisionInformation revision = revisions.getLast();
        for (RevisionInformation candidate : revisions) {
            if (candidate.getByteRange()[1] >= signedEnd) {
                revision = candidate;
                break;
            }
        }
        signature.setRevision(revision);
        revision.getSignatures().add(signature);
        signature.setSignature_cover_all_revision(byteRange[0] == 0
                && signedEnd >= markerEnds.get(revision.getRevisionId()) && signedEnd <= revision.getByteRange()[1]);
    }

    private void collectCertificates(PadesSignatureInformation signature) throws CapiException, IOException {
        List<Certificate> found = new LinkedList<Certificate>();
        found.add(signature.getSignerCertificate());
        if (signature.getCertificatesArray() != null)
            found.addAll(signature.getCertificatesArray());
        byte[] timeStamp = signature.getSignatureTimeStampToken();
        if (timeStamp != null)
            found.addAll(new TimeStampToken(timeStamp).listCertificates());
        for (X509Certificate cert : signature.getCerts())
            found.add(new Certificate(cert));
        addMissing(certs, found);
        addMissing(crls, signature.getCrls());
        addMissing(ocsps, signature.getOcsps());
    }

    /** Appends the items that are neither null nor already in the list. */
    private static <T> void addMissing(List<T> list, List<T> items) {
        for (T item : items)
            if (item != null && !list.contains(item))
                list.add(item);
    }

    /**
     * Sets the flags of each revision after the first by comparing it with the one before: page
     * contents and annotations (ThreadComparePage), field values, signatures. ThreadComparePage
     * runs on this thread, with stride 1: PDFBox documents are not thread-safe.
     */
    private void compareRevisions() {
        HashMap<Integer, byte[]> digests = new HashMap<Integer, byte[]>();
        LinkedHashMap<Integer, List<PDAnnotation>> annotationsByPage = new LinkedHashMap<Integer, List<PDAnnotation>>();
        PDDocument previous = null;
        try {
            for (RevisionInformation revision : revisions) {
                revision.setSignedRevision(!revision.getSignatures().isEmpty());
                if (revisions.size() == 1)
                    break;
                // Each revision document gets its own copy and scratch file: closing the document
                // closes both.
                PDDocument current = revision.getDocument(
                        scratchFile.createBuffer(new RandomAccessInputStream(buffer)),
                        new ScratchFile(MemoryUsageSetting.setupMixed(10000000L)));
                ThreadComparePage compare = new ThreadComparePage(digests, 0, 1,
                        previous == null ? current : previous, current, annotationsByPage);
                compare.run();
                // Pages beyond the last one of this revision must not be compared with a later one.
                int pageCount = current.getNumberOfPages();
                digests.keySet().removeIf(page -> page >= pageCount);
                annotationsByPage.keySet().removeIf(page -> page >= pageCount);
                if (previous != null) {
                    revision.setUpdatePreviousObject(!compare.isEqualPage());
                    revision.setUpdatePreviousAnnotation(!compare.isEqualAnnotation());
                    revision.setUpdatePreviousField(fieldsChanged(previous, current));
                    previous.close();
                }
                previous = current;
            }
        } catch (IOException | RuntimeException e) {
            // The flags stay false; the signatures are still read and verified.
            logger.error("Unable to compare revisions: " + e.getMessage(), e);
        } finally {
            Util.closeQuietly(previous);
        }
    }

    /**
     * True when a field of the previous revision is gone or has another value. Filling an empty
     * signature field is signing, not a change.
     */
    private static boolean fieldsChanged(PDDocument previous, PDDocument current) {
        PDAcroForm previousForm = previous.getDocumentCatalog().getAcroForm();
        if (previousForm == null)
            return false;
        PDAcroForm currentForm = current.getDocumentCatalog().getAcroForm();
        for (PDField field : previousForm.getFieldTree()) {
            String previousValue = fieldValue(field);
            PDField currentField = currentForm == null ? null : currentForm.getField(field.getFullyQualifiedName());
            if (currentField == null) {
                logger.debug("[SignedPDF] field removed: {}", field.getFullyQualifiedName());
                return true;
            }
            if (field instanceof PDSignatureField && previousValue == null)
                continue;
            String currentValue = fieldValue(currentField);
            if (previousValue == null ? currentValue != null : !previousValue.equals(currentValue)) {
                logger.debug("[SignedPDF] field changed: {}", field.getFullyQualifiedName());
                return true;
            }
        }
        return false;
    }

    private static String fieldValue(PDField field) {
        if (field instanceof PDSignatureField) {
            PDSignature signature = ((PDSignatureField) field).getSignature();
            return signature == null ? null : Arrays.toString(signature.getByteRange());
        }
        return field.getValueAsString();
    }

    public PDDocument getDocument() {
        return document;
    }

    /**
     * The index-th non-empty signature in ByteRange order; null when out of range.
     */
    public PadesSignatureInformation getSignature(int index) {
        return index < 0 || index >= signatures.size() ? null : signatures.get(index);
    }

    public boolean isSigned() {
        return !signatures.isEmpty();
    }

    public LinkedList<Certificate> getCerts() {
        return certs;
    }

    /**
     * The revisions in file order (a live, modifiable list).
     */
    public List<RevisionInformation> getRevisions() {
        return revisions;
    }

    public LinkedList<CRL> getCrls() {
        return crls;
    }

    public LinkedList<BasicOCSPResp> getOcsps() {
        return ocsps;
    }

    /**
     * Closes the document (and with it the buffer) and the scratch file.
     */
    public void close() {
        if (document != null)
            Util.closeQuietly(document);
        else
            Util.closeQuietly(buffer);
        Util.closeQuietly(scratchFile);
    }

    /**
     * The whole file, read again from the buffer for each stream.
     */
    private class BufferInputHandler implements InputHandler {
        @Override
        public InputStream getInputAsNewStream() {
            return new RandomAccessInputStream(buffer);
        }

        @Override
        public Long getTotalSize() throws IOException {
            return buffer.length();
        }

        @Override
        public void close() {
        }
    }
}
