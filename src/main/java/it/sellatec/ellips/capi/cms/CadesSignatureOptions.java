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
	 * Defaults to false. When set and the keystore holds no chain for the alias, the issuers are
	 * looked up in the certdb.
	 */
	private boolean resolveCertificateChainResources = false;

	public boolean isDerEncoded() {
		return derEncoded;
	}

	public void setDerEncoded(boolean derEncoded) {
		this.derEncoded = derEncoded;
	}

	public SignatureMode getSignatureMode() {
		return signatureMode;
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

	public boolean isResolveCertificateChainResources() {
		return resolveCertificateChainResources;
	}

	public void setResolveCertificateChainResources(boolean resolveCertificateChainResources) {
		this.resolveCertificateChainResources = resolveCertificateChainResources;
	}
}
