package zalmeno.validator.bean;

import it.sellatec.ellips.capi.core.Certificate;
import it.sellatec.ellips.capi.core.msg.ValidatorMessage;

import java.util.LinkedList;
import java.util.List;

/**
 * A certificate of a validated signer with its issuer (null at the root or when the issuer is not
 * in the document) and the messages about it.
 */
public class ValidatedCertificate {

	private final Certificate cert;
	private final ValidatedCertificate issuer;
	private final String certSerial;
	private final String certIssuer;
	private final String certName;
	private final List<ValidatorMessage> messages = new LinkedList<ValidatorMessage>();

	public ValidatedCertificate(Certificate cert, ValidatedCertificate issuer) {
		this.cert = cert;
		this.issuer = issuer;
		this.certSerial = cert.getInternalCert().getSerialNumber().toString(16).toUpperCase();
		this.certIssuer = cert.getIssuerDN();
		this.certName = cert.getName();
	}

	public Certificate getCert() {
		return cert;
	}

	public ValidatedCertificate getIssuer() {
		return issuer;
	}

	/** Serial number in hexadecimal. */
	public String getCertSerial() {
		return certSerial;
	}

	public String getCertIssuer() {
		return certIssuer;
	}

	public String getCertName() {
		return certName;
	}

	public List<ValidatorMessage> getMessages() {
		return messages;
	}
}
