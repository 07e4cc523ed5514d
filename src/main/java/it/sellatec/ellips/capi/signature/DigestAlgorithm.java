package it.sellatec.ellips.capi.signature;

/**
 * Digest algorithms, with the JCA name and the OID of each.
 */
public enum DigestAlgorithm {

	SHA1("SHA-1", "1.3.14.3.2.26"),
	SHA256("SHA-256", "2.16.840.1.101.3.4.2.1"),
	SHA384("SHA-384", "2.16.840.1.101.3.4.2.2"),
	SHA512("SHA-512", "2.16.840.1.101.3.4.2.3"),
	SHA3_224("SHA3-224", "2.16.840.1.101.3.4.2.7"),
	SHA3_256("SHA3-256", "2.16.840.1.101.3.4.2.8"),
	SHA3_384("SHA3-384", "2.16.840.1.101.3.4.2.9"),
	SHA3_512("SHA3-512", "2.16.840.1.101.3.4.2.10");

	private final String name;
	private final String oid;

	private DigestAlgorithm(String name, String oid) {
		this.name = name;
		this.oid = oid;
	}

	/**
	 * @return the JCA name, e.g. "SHA-256"
	 */
	public String getName() {
		return name;
	}

	public String getOid() {
		return oid;
	}
}
