package zalmeno.validator.bean;

/**
 * An OCSP response found in the document, under the SHA-256 of its encoding as id.
 */
public class RefOcsp {

	private String id;
	private byte[] content;

	public void setId(String id) {
		this.id = id;
	}

	public void setContent(byte[] content) {
		this.content = content;
	}
}
