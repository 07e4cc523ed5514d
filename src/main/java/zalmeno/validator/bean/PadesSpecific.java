/*
 * Mutable holder of one signature's PAdES details, attached to a SignatureInformation through
 * setPadesSpecific: certification level, the dictionary's text entries, a date kept as text, and
 * flags about what later revisions do. Fields start null or false and change only through the
 * setters, so a false flag reads the same whether it was set false or never set.
 */
package zalmeno.validator.bean;

import it.sellatec.ellips.capi.pades.enums.PadesCertificationLevel;

/**
 * PAdES attributes of a parsed signature, read from its signature dictionary and revisions.
 */
public class PadesSpecific {

	/**
	 * Null until the parser sets it, so readers must allow for no level at all.
	 */
	private PadesCertificationLevel certificationLevel;
	private String location;
	private String reason;
	/**
	 * Stored as received; no check against known sub-filter names happens here.
	 */
	private String subFilter;
	/**
	 * These four flags describe revisions added after this signature; each defaults to false until
	 * set.
	 */
	private boolean nextRevisionsUpdateAnnotation;
	private boolean nextRevisionsUpdateForm;
	private boolean nextRevisionsUpdateObject;
	private boolean nextRevisionsSigned;
	/**
	 * Held as text exactly as set; nothing here parses it or applies a time zone, so its format is
	 * whatever the caller produced.
	 */
	private String signatureDate;
	/**
	 * Defaults to false, so a signature whose revisions were never examined reads as not covering
	 * them all.
	 */
	private boolean allRevisionsCovered;
	private boolean certInDictionary;
	private boolean multipleSigners;

	public PadesCertificationLevel getCertificationLevel() {
		return certificationLevel;
	}

	public void setCertificationLevel(PadesCertificationLevel certificationLevel) {
		this.certificationLevel = certificationLevel;
	}

	public String getLocation() {
		return location;
	}

	public void setLocation(String location) {
		this.location = location;
	}

	public String getReason() {
		return reason;
	}

	public void setReason(String reason) {
		this.reason = reason;
	}

	public String getSubFilter() {
		return subFilter;
	}

	public void setSubFilter(String subFilter) {
		this.subFilter = subFilter;
	}

	public void setNextRevisionsUpdateAnnotation(boolean nextRevisionsUpdateAnnotation) {
		this.nextRevisionsUpdateAnnotation = nextRevisionsUpdateAnnotation;
	}

	public void setNextRevisionsUpdateForm(boolean nextRevisionsUpdateForm) {
		this.nextRevisionsUpdateForm = nextRevisionsUpdateForm;
	}

	public void setNextRevisionsUpdateObject(boolean nextRevisionsUpdateObject) {
		this.nextRevisionsUpdateObject = nextRevisionsUpdateObject;
	}

	public void setNextRevisionsSigned(boolean nextRevisionsSigned) {
		this.nextRevisionsSigned = nextRevisionsSigned;
	}

	public String getSignatureDate() {
		return signatureDate;
	}

	public void setSignatureDate(String signatureDate) {
		this.signatureDate = signatureDate;
	}

	public boolean isAllRevisionsCovered() {
		return allRevisionsCovered;
	}

	public void setAllRevisionsCovered(boolean allRevisionsCovered) {
		this.allRevisionsCovered = allRevisionsCovered;
	}

	public boolean isCertInDictionary() {
		return certInDictionary;
	}

	public void setCertInDictionary(boolean certInDictionary) {
		this.certInDictionary = certInDictionary;
	}

	public boolean isMultipleSigners() {
		return multipleSigners;
	}

	public void setMultipleSigners(boolean multipleSigners) {
		this.multipleSigners = multipleSigners;
	}
}
