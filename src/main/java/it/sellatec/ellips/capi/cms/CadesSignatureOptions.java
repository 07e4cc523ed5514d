package it.sellatec.ellips.capi.cms;

import it.sellatec.ellips.capi.signature.SignatureMode;
import it.sellatec.ellips.capi.signature.SignatureOptions;

/**
 * Options for a CAdES (CMS SignedData) signature.
 */
public class CadesSignatureOptions extends SignatureOptions {

	/**
	 * Defaults to true: the envelope is written DER encoded, otherwise BER.
	 */
	private boolean derEncoded = true;
	private SignatureMode signatureMode = SignatureMode.DETACHED;
	/**
	 * Defaults to true: the signed attributes hold signing-time.
	 */
	private boolean includeSigningTime = true;
	/**
	 * Defaults to false, the only value the PAdES signer uses: certificates that the keystore
	 * does not hold are not looked up.
	 */
	private boolean resolveCertificateChainResources = false;

	public void setDerEncoded(boolean derEncoded) {
		this.derEncoded = derEncoded;
	}

	public void setSignatureMode(SignatureMode signatureMode) {
		this.signatureMode = signatureMode;
	}

	public boolean isIncludeSigningTime() {
		return includeSigningTime;
	}

	public void setIncludeSigningTime(boolean includeSigningTime) {
		this.includeSigningTime = includeSigningTime;
	}

	public void setResolveCertificateChainResources(boolean resolveCertificateChainResources) {
		this.resolveCertificateChainResources = resolveCertificateChainResources;
	}
}
