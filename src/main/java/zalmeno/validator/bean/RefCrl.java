package zalmeno.validator.bean;

import it.sellatec.ellips.capi.core.Certificate;

/**
 * A CRL found in the document, under the SHA-256 of its encoding as id, with its issuer when the
 * issuer certificate is in the document too.
 */
public class RefCrl {

	private String id;
	private byte[] content;
	private Certificate issuer;

	public String getId() {
		return id;
	}

	public void setId(String id) {
		this.id = id;
	}

	public void setContent(byte[] content) {
		this.content = content;
	}

	public void setIssuer(Certificate issuer) {
		this.issuer = issuer;
	}
}
