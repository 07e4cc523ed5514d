/*
 * Copies the look of signature widgets from a source PDF into a target PDF as locked, read-only
 * rubber-stamp annotations. The constructor binds a clone utility to the target.
 * cloneToOriginalDocument then pairs each appearance entry, in list order, with the signature
 * field at the same position in the source and places the copy on that entry's page. Each object
 * it changes is flagged for update so that an incremental save writes it.
 */
package it.sellatec.ellips.capi.pades;

import it.sellatec.ellips.capi.pdf.CapiPDFApparence;

import java.io.IOException;
import java.util.List;
import java.util.UUID;

import org.apache.pdfbox.cos.COSDictionary;
import org.apache.pdfbox.cos.COSName;
import org.apache.pdfbox.multipdf.PDFCloneUtility;
import org.apache.pdfbox.pdmodel.PDDocument;
import org.apache.pdfbox.pdmodel.PDPage;
import org.apache.pdfbox.pdmodel.common.PDRectangle;
import org.apache.pdfbox.pdmodel.interactive.annotation.PDAnnotationRubberStamp;
import org.apache.pdfbox.pdmodel.interactive.annotation.PDAnnotationWidget;
import org.apache.pdfbox.pdmodel.interactive.annotation.PDAppearanceDictionary;

public class AppearanceCloner {
	private List<CapiPDFApparence> apparences;
	private PDDocument targetDocument;
	private PDDocument sourceDocument;
	private PDFCloneUtility cloneUtility;

	public AppearanceCloner(List<CapiPDFApparence> apparences,PDDocument targetDocument,PDDocument sourceDocument) {
		this.apparences=apparences;
		this.targetDocument=targetDocument;
		this.sourceDocument=sourceDocument;
		cloneUtility=new PDFCloneUtility(targetDocument);
	}
	public void cloneToOriginalDocument() throws IOException {
		int count=0;
		// One prefix is made per call, so the annotations are named prefix-0, prefix-1 and so on.
		String rand=UUID.randomUUID().toString();
		for(CapiPDFApparence apparence:apparences) {
			
			// The source needs at least as many signature fields as there are entries, or
			// get(count) throws; only the first widget of each field is used.
			PDAnnotationWidget widget=(PDAnnotationWidget)sourceDocument.getSignatureFields().get(count).getWidgets().get(0);
			// Page numbers are 1-based, so page 1 maps to index 0.
			PDPage p=targetDocument.getPage(apparence.getPage()-1);
			
			// Deep-copies the widget so that its appearance streams belong to the target document.
			final COSDictionary dict=(COSDictionary)cloneUtility.cloneForNewDocument(widget.getCOSObject());
			
			PDAnnotationRubberStamp annotation = new PDAnnotationRubberStamp();
			annotation.setAnnotationName(rand+"-"+count);
			
			// Only the appearance and the rectangle are taken from the cloned widget.
			annotation.setAppearance(new PDAppearanceDictionary(dict.getCOSDictionary(COSName.AP)));
			annotation.setRectangle(new PDRectangle(dict.getCOSArray(COSName.RECT)));
			annotation.getCOSObject().setNeedToBeUpdated(true);
			annotation.setReadOnly(true);
			annotation.setHidden(false);
			annotation.setInvisible(false);
			annotation.setLocked(true);
			annotation.setLockedContents(true);
			annotation.setNoView(false);
			annotation.setPrinted(true);
			annotation.setPage(p);
			
			p.getAnnotations().add(annotation);
			p.getCOSObject().setNeedToBeUpdated(true);
			
			count++;
		}
		targetDocument.getDocumentCatalog().getCOSObject().setNeedToBeUpdated(true);
		targetDocument.getDocumentCatalog().getPages().getCOSObject().setNeedToBeUpdated(true);
		
	}
}
