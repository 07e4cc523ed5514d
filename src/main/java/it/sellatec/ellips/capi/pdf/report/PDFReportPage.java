/*
 * Adds a new blank page to the given document and opens a content stream for drawing on it, which
 * stays open until close.
 */
package it.sellatec.ellips.capi.pdf.report;

import java.io.Closeable;
import java.io.IOException;

import org.apache.pdfbox.pdmodel.PDDocument;
import org.apache.pdfbox.pdmodel.PDPage;
import org.apache.pdfbox.pdmodel.PDPageContentStream;

public class PDFReportPage implements Closeable {
	private final PDDocument pdfDocument;
	private final PDPage pdPage;
	private final PDPageContentStream contentStream;

	public PDFReportPage(PDDocument pdfDocument) throws IOException {

		this.pdfDocument = pdfDocument;

		this.pdPage = new PDPage();
		this.pdfDocument.addPage(this.pdPage);

		this.contentStream = new PDPageContentStream(this.pdfDocument, this.pdPage);
	}

	public PDPage getPDPage() {
		return this.pdPage;
	}

	public PDPageContentStream getContentStream() {
		return this.contentStream;
	}

	@Override
	public void close() throws IOException {
		this.contentStream.close();
	}
}
