/*
 * Holds PAdES signature settings on top of the inherited signature options: text entries for the
 * signature, the PDF profile, extra signature-dictionary entries, a certification level, an
 * appearance and a PDF/A flag. The class has no logic of its own, and its object fields stay null
 * until set, except for the certification level.
 */
package it.sellatec.ellips.capi.pades;

import it.sellatec.ellips.capi.pades.enums.PadesCertificationLevel;
import it.sellatec.ellips.capi.pades.enums.PdfProfile;
import it.sellatec.ellips.capi.pdf.AdditionalDictionaryInfo;
import it.sellatec.ellips.capi.pdf.CapiPDFApparence;
import it.sellatec.ellips.capi.signature.SignatureOptions;

public class PadesSignatureOptions extends SignatureOptions{

	private String ownerPassword;
	private String reason;
	private String location;
	private String fieldName;
	private PdfProfile profile;
	private AdditionalDictionaryInfo additionalDictionaryInfo;
	/**
	 * Defaults to NOT_CERTIFIED unless a caller sets another level.
	 */
	private PadesCertificationLevel assignedCertificationLevel=PadesCertificationLevel.NOT_CERTIFIED;
	private CapiPDFApparence apparence;
	/**
	 * Off unless a caller enables it.
	 */
	private boolean preservePdfA=false;

	public String getOwnerPassword() {
		return ownerPassword;
	}

	public void setOwnerPassword(String ownerPassword) {
		this.ownerPassword = ownerPassword;
	}

	public CapiPDFApparence getApparence() {
		return apparence;
	}

	public void setApparence(CapiPDFApparence apparence) {
		this.apparence = apparence;
	}

	public String getReason() {
		return this.reason;
	}

	public void setReason(String reason) {
		this.reason = reason;
	}
	/**
	 * 
	 * @return the location of the signer
	 * 
	 */
	public String getLocation() {
		return this.location;
	}

	public void setLocation(String location) {
		this.location = location;
	}
	public String getFieldName() {
		return this.fieldName;
	}

	public void setFieldName(String fieldName) {
		this.fieldName = fieldName;
	}
	/**
	 * 
	 * @return pdfprofile requested
	 * 
	 */
	public PdfProfile getProfile() {
		return this.profile;
	}

	public void setProfile(PdfProfile profile) {
		this.profile = profile;
	}
	
	/** Get additional key and values to signature dictionary.
	 * @return the additional dictionary info
	 */
	public AdditionalDictionaryInfo getAdditionalDictionaryInfo() {
		return additionalDictionaryInfo;
	}

	/** Set additional key and values to signature dictionary.
	 * @param additionalDictionaryInfo the additional dictionary info
	 */
	public void setAdditionalDictionaryInfo(AdditionalDictionaryInfo additionalDictionaryInfo) {
		this.additionalDictionaryInfo = additionalDictionaryInfo;
	}

	
	/**
	 * @return the certification level assigned
	 */
	public PadesCertificationLevel getAssignedCertificationLevel() {
		return assignedCertificationLevel;
	}

	public void setAssignedCertificationLevel(PadesCertificationLevel assignedCertificationLevel) {
		this.assignedCertificationLevel = assignedCertificationLevel;
	}

	public boolean isPreservePdfA() {
		return preservePdfA;
	}

	public void setPreservePdfA(boolean preservePdfA) {
		this.preservePdfA = preservePdfA;
	}

}
