/*
 * Records a clickable rectangle on a report page, together with the id of the page it should point
 * to.
 */
package it.sellatec.ellips.capi.pdf.report;

import org.apache.pdfbox.pdmodel.common.PDRectangle;

public class PageLink {
	private final PDRectangle rectangle;
	private final PDFReportPage sourcePage;
	/**
	 * Only this field can change after construction, so the target can be filled in once it is
	 * known.
	 */
	private String destinationPage; // pageid of the document

	public PageLink(PDRectangle rectangle, PDFReportPage sourcePage, String destinationPage) {
		this.rectangle = rectangle;
		this.sourcePage = sourcePage;
		this.destinationPage = destinationPage;
	}

	public PDRectangle getRectangle() {
		return rectangle;
	}

	public PDFReportPage getSourcePage() {
		return sourcePage;
	}

	public String getDestinationPage() {
		return destinationPage;
	}

	public void setDestinationPage(String destinationPage) {
		this.destinationPage = destinationPage;
	}
}
