/*
 * Mutable result of validating one signature or timestamp, filled in by the validation steps:
 * messages collect their output, and timeStamps and counterSigners nest further results of this
 * same type, forming a tree. ValidatedDocument splits a list of these by format, TST counting as a
 * timestamp.
 */
package zalmeno.validator.bean;

import zalmeno.validator.constants.SignatureFormat;
import zalmeno.validator.steps.StepsUtils;

import it.sellatec.ellips.capi.core.msg.MessageLevel;
import it.sellatec.ellips.capi.core.msg.ValidatorMessage;

import java.util.Date;
import java.util.LinkedList;
import java.util.List;

/**
 * Validation result of one signature or timestamp. The identity hashCode is kept: the report
 * uses it as link key.
 */
public class ValidatedSigner {

	private String signerName;
	private SignatureFormat format;
	/**
	 * The date the signature claims, while verificationDate holds the date it is checked at.
	 */
	private Date signatureDate;
	private ValidationDate verificationDate;
	private ValidatedCertificate cert;
	/**
	 * Starts true, so a result stays valid unless some step sets it false.
	 */
	private boolean valid = true;
	/**
	 * Created here and never replaced, so it is never null; getMessages hands out this list
	 * itself, and what callers add lands here.
	 */
	private final List<ValidatorMessage> messages = new LinkedList<ValidatorMessage>();
	private final List<ValidatedSigner> timeStamps = new LinkedList<ValidatedSigner>();
	private final List<ValidatedSigner> counterSigners = new LinkedList<ValidatedSigner>();

	public String getSignerName() {
		return signerName;
	}

	public void setSignerName(String signerName) {
		this.signerName = signerName;
	}

	public SignatureFormat getFormat() {
		return format;
	}

	public void setFormat(SignatureFormat format) {
		this.format = format;
	}

	public Date getSignatureDate() {
		return signatureDate;
	}

	public void setSignatureDate(Date signatureDate) {
		this.signatureDate = signatureDate;
	}

	public ValidationDate getVerificationDate() {
		return verificationDate;
	}

	public void setVerificationDate(ValidationDate verificationDate) {
		this.verificationDate = verificationDate;
	}

	public ValidatedCertificate getCert() {
		return cert;
	}

	public void setCert(ValidatedCertificate cert) {
		this.cert = cert;
	}

	public boolean isValid() {
		return valid;
	}

	public void setValid(boolean valid) {
		this.valid = valid;
	}

	/** True when a message (or one of its notes) is a warning or worse. */
	public boolean hasBeanWarnings() {
		// Example: one INFO message with a WARNING note gives WARNING, so this returns true; an
		// empty list gives INFO, so it returns false.
		return StepsUtils.retrieveWorstLevel(messages) != MessageLevel.INFO;
	}

	public List<ValidatorMessage> getMessages() {
		return messages;
	}

	public List<ValidatedSigner> getTimeStamps() {
		return timeStamps;
	}

	public List<ValidatedSigner> getCounterSigners() {
		return counterSigners;
	}
}
