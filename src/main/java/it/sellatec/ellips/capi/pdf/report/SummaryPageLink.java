/*
 * Pairs a report page and a PageLink with a position on that page, where only x can be changed
 * afterwards.
 */
package it.sellatec.ellips.capi.pdf.report;

public class SummaryPageLink {
	private PDFReportPage page;
	private PageLink link;
	private float xPos;
	private float yPos;

	public float getxPos() {
		return xPos;
	}

	public void setxPos(float xPos) {
		this.xPos = xPos;
	}

	public float getyPos() {
		return yPos;
	}

	public SummaryPageLink(PDFReportPage page, PageLink link, float xPos, float yPos) {
		this.page = page;
		this.link = link;
		this.xPos = xPos;
		this.yPos = yPos;
	}

	public PDFReportPage getPage() {
		return page;
	}

	public PageLink getLink() {
		return link;
	}
}
