/*
 * Holds an immutable string key and value pair, with no setters after construction.
 */
package it.sellatec.ellips.capi.pdf.report;

public class CertificateDetailsInfo {
	private String key;
	private String value;

	public CertificateDetailsInfo(String key, String value) {
		this.key = key;
		this.value = value;
	}

	public String getKey() {
		return this.key;
	}

	public String getValue() {
		return this.value;
	}

}
