/*
 * Supplies a PDF dictionary of extra data, optionally tied to byte ranges.
 */
package it.sellatec.ellips.capi.pdf;

import org.apache.pdfbox.cos.COSDictionary;

public interface AdditionalDictionaryInfo {
	
	public COSDictionary getDictionary(long[] byteRanges);

	public COSDictionary getDictionary();
}
