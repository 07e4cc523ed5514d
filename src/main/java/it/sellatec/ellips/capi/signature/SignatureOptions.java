/*
 * Mutable settings bean that a SignatureGenerator receives in sign, addSign and updateSign and
 * checks in parameterValidation before the concrete generator runs. Input, output, digest
 * algorithm and signature level must be non-null for every call, and the keystore and a non-empty
 * alias are required except in updateSign. No getter or setter checks or copies its value, so bad
 * settings surface only when a generator is called.
 */
package it.sellatec.ellips.capi.signature;

import it.sellatec.ellips.capi.datahandlers.inputs.InputHandler;
import it.sellatec.ellips.capi.datahandlers.outputs.OutputHandler;

import java.security.KeyStore;
import java.util.Date;

/**
 * Options common to every signature generator: key material, digest, level, timestamp settings,
 * input and output.
 */
public class SignatureOptions {

	/**
	 * Must hold an X509 certificate under the alias, or parameterValidation fails with code 1003;
	 * a null keystore is accepted only by updateSign.
	 */
	private KeyStore keyStore;
	private String keyStorePassword;
	private String alias;
	/**
	 * Defaults to SHA256, and the level below defaults to BES; setting either to null makes every
	 * generator call fail with code 1001.
	 */
	private DigestAlgorithm digestAlgorithm = DigestAlgorithm.SHA256;
	private SignatureLevel signatureLevel = SignatureLevel.BES;
	/**
	 * A null value, or one without a TSA client, makes TimeStampGenerator.timestamp throw code
	 * 1001.
	 */
	private TimeStampOptions timeStampOptions;
	private boolean includeCertificateChain;
	/**
	 * Trusted and intermediate certificates.
	 */
	private KeyStore certdb;
	/**
	 * False by default: a signer certificate whose notAfter is before now is then refused with
	 * code 1001, while true only logs a warning. updateSign skips this check.
	 */
	private boolean signWithExpiredCertificate;
	private InputHandler input;
	private OutputHandler output;
	private Date signingTime;
	private String signaturePath;

	public KeyStore getKeyStore() {
		return keyStore;
	}

	public void setKeyStore(KeyStore keyStore) {
		this.keyStore = keyStore;
	}

	public String getKeyStorePassword() {
		return keyStorePassword;
	}

	public void setKeyStorePassword(String keyStorePassword) {
		this.keyStorePassword = keyStorePassword;
	}

	/**
	 * @return the alias of the signer key in the keystore
	 */
	public String getAlias() {
		return alias;
	}

	public void setAlias(String alias) {
		this.alias = alias;
	}

	public DigestAlgorithm getDigestAlgorithm() {
		return digestAlgorithm;
	}

	public void setDigestAlgorithm(DigestAlgorithm digestAlgorithm) {
		this.digestAlgorithm = digestAlgorithm;
	}

	public SignatureLevel getSignatureLevel() {
		return signatureLevel;
	}

	public void setSignatureLevel(SignatureLevel signatureLevel) {
		this.signatureLevel = signatureLevel;
	}

	public TimeStampOptions getTimeStampOptions() {
		return timeStampOptions;
	}

	public void setTimeStampOptions(TimeStampOptions timeStampOptions) {
		this.timeStampOptions = timeStampOptions;
	}

	public boolean isIncludeCertificateChain() {
		return includeCertificateChain;
	}

	public void setIncludeCertificateChain(boolean includeCertificateChain) {
		this.includeCertificateChain = includeCertificateChain;
	}

	public KeyStore getCertdb() {
		return certdb;
	}

	public void setCertdb(KeyStore certdb) {
		this.certdb = certdb;
	}

	public boolean isSignWithExpiredCertificate() {
		return signWithExpiredCertificate;
	}

	public void setSignWithExpiredCertificate(boolean signWithExpiredCertificate) {
		this.signWithExpiredCertificate = signWithExpiredCertificate;
	}

	public InputHandler getInput() {
		return input;
	}

	public void setInput(InputHandler input) {
		this.input = input;
	}

	public OutputHandler getOutput() {
		return output;
	}

	public void setOutput(OutputHandler output) {
		this.output = output;
	}

	/**
	 * @return the signing time, or null for the current time
	 */
	public Date getSigningTime() {
		return signingTime;
	}

	public void setSigningTime(Date signingTime) {
		this.signingTime = signingTime;
	}

	/**
	 * @return the target signature (for PAdES its index as decimal text)
	 */
	public String getSignaturePath() {
		return signaturePath;
	}

	public void setSignaturePath(String signaturePath) {
		this.signaturePath = signaturePath;
	}
}
