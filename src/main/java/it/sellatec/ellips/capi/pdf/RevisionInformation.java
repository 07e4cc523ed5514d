/*
 * Records one revision of a PDF: its id, byte range, the signatures it contains, flags for the
 * earlier objects, fields and annotations it updates, and links to neighbouring revisions.
 * saveToStream and getDocument both read the source only up to byte_range[1]. setByteRange must
 * therefore have been called with at least two elements before either is used.
 */
package it.sellatec.ellips.capi.pdf;

import java.io.IOException;
import java.io.OutputStream;
import java.util.LinkedList;

import org.apache.pdfbox.io.RandomAccess;
import org.apache.pdfbox.io.ScratchFile;
import org.apache.pdfbox.pdfparser.PDFParser;
import org.apache.pdfbox.pdmodel.PDDocument;

public class RevisionInformation {
    
    /**
     * Stays -1 until setRevisionId is called.
     */
    private int revision_id = -1;
    private int[] byte_range;
    private LinkedList<PadesSignatureInformation> signatures = new LinkedList<>();
    private boolean update_previous_object;
    private boolean update_previous_field;
    private boolean update_previous_annotation;
    private boolean signedRevision = false;
 
	/**
	 * The previous and next links are set independently; setting one does not set the reverse link
	 * on the other revision.
	 */
	private RevisionInformation previusRevision = null;
	private RevisionInformation nextRevision = null;
    
    public boolean isUpdatePreviousObject() {
        return update_previous_object;
    }

    public void setUpdatePreviousObject(boolean update_previous_object) {
        this.update_previous_object = update_previous_object;
    }

    public boolean isUpdatePreviousField() {
        return update_previous_field;
    }

    public void setUpdatePreviousField(boolean update_previous_field) {
        this.update_previous_field = update_previous_field;
    }

    public int getRevisionId() {
        return revision_id;
    }
    
    public void setRevisionId(int revision_id){
        this.revision_id = revision_id;
    }

    public int[] getByteRange() {
        return byte_range;
    }
    
    public void setByteRange(int[] byte_range){
        this.byte_range = byte_range;
    }

	public LinkedList<PadesSignatureInformation> getSignatures() {
		return signatures;
	}
	
	/**
	 * Replaces the list reference, which starts as an empty list.
	 */
	public void setSignatures(LinkedList<PadesSignatureInformation> signatures) {
		this.signatures = signatures;
	}
    
    public RevisionInformation getPreviusRevision() {
		return previusRevision;
	}
    
    public void setPreviousRevision(RevisionInformation previousRevision) {
		this.previusRevision = previousRevision;
	}

	public void saveToStream(RandomAccess in, OutputStream outputStream) throws IOException{
        int read;
    
        // The range always starts at 0, so the copy holds the whole file up to the end of this
        // revision, not just its own bytes.
        RangeRandomAccess rangedIn = new RangeRandomAccess(in, 0, byte_range[1]);
        byte[] buffer=new byte[4096];
        // Copies in 4096-byte blocks until the ranged read returns -1 at the revision end.
        while((read=rangedIn.read(buffer))>=0){
            outputStream.write(buffer,0,read);
        }
        outputStream.flush();
    }
    
    public PDDocument getDocument(RandomAccess in, ScratchFile scratchFile) throws IOException{
        RangeRandomAccess rangedIn = new RangeRandomAccess(in, 0, byte_range[1]);
        // Parsing only the prefix yields the document as it stood at this revision; the scratch
        // file is passed to the parser as given.
        PDFParser pdfParser = new PDFParser(rangedIn, scratchFile);
        pdfParser.parse();
        return pdfParser.getPDDocument();
    }
    
    public RevisionInformation getNextRevision() {
		return nextRevision;
	}
    public void setNextRevision(RevisionInformation nextRevision) {
		this.nextRevision = nextRevision;
	}

	public boolean isUpdatePreviousAnnotation() {
		return update_previous_annotation;
	}

	public void setUpdatePreviousAnnotation(boolean update_previous_annotation) {
		this.update_previous_annotation = update_previous_annotation;
	}

	public boolean isSignedRevision() {
		return signedRevision;
	}

	public void setSignedRevision(boolean signedRevision) {
		this.signedRevision = signedRevision;
	}
	
}
