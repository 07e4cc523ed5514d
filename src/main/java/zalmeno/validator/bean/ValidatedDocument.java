package zalmeno.validator.bean;

import zalmeno.validator.constants.SignatureFormat;

import java.util.LinkedList;
import java.util.List;

/**
 * Validation result of a document: its signatures and document timestamps in document order, and
 * the results of the documents it contains.
 */
public class ValidatedDocument {

	private final String shortName;
	private final List<ValidatedSigner> signers = new LinkedList<ValidatedSigner>();
	private final List<ValidatedDocument> subResults = new LinkedList<ValidatedDocument>();

	public ValidatedDocument(String shortName) {
		this.shortName = shortName;
	}

	public String getShortName() {
		return shortName;
	}

	public void addSigner(ValidatedSigner signer) {
		signers.add(signer);
	}

	/** Signatures and document timestamps. */
	public List<ValidatedSigner> getSigners() {
		return signers;
	}

	public List<ValidatedSigner> getSignersOnly() {
		return filter(false);
	}

	public List<ValidatedSigner> getTimeStampsOnly() {
		return filter(true);
	}

	private List<ValidatedSigner> filter(boolean timeStamps) {
		List<ValidatedSigner> result = new LinkedList<ValidatedSigner>();
		for (ValidatedSigner signer : signers) {
			if ((signer.getFormat() == SignatureFormat.TST) == timeStamps) {
				result.add(signer);
			}
		}
		return result;
	}

	public List<ValidatedDocument> getSubResults() {
		return subResults;
	}
}
