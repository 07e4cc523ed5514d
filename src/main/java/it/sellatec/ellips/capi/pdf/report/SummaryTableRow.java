/*
 * Holds the column values of one summary-table row. The constructor takes all of them, and the
 * package-private getters return them unchanged, with no validation or defaulting. A null string
 * or signer given to the constructor is therefore read back as null.
 */
package it.sellatec.ellips.capi.pdf.report;

import zalmeno.validator.bean.ValidatedSigner;

/**
 * One row of the summary table: a signer or one of its timestamps.
 */
class SummaryTableRow {
	private final ValidatedSigner validatedSigner;
	private final String level;
	private final String typeName;
	private final String signer;
	private final String ca;
	private final String result; // MessageLevel name: INFO, WARNING or ERROR
	private final int linkNumber;
	private final int indentationLevel;
	private final String type; // "SIGN" or "TST"

	/**
	 * The arguments are stored in field order exactly as passed. The type and result strings are
	 * not checked against the values noted beside their fields.
	 */
	SummaryTableRow(ValidatedSigner validatedSigner, String level, String typeName, String signer, String ca,
			String result, int linkNumber, int indentationLevel, String type) {
		this.validatedSigner = validatedSigner;
		this.level = level;
		this.typeName = typeName;
		this.signer = signer;
		this.ca = ca;
		this.result = result;
		this.linkNumber = linkNumber;
		this.indentationLevel = indentationLevel;
		this.type = type;
	}

	ValidatedSigner getValidatedSigner() {
		return validatedSigner;
	}

	String getLevel() {
		return level;
	}

	String getTypeName() {
		return typeName;
	}

	String getSigner() {
		return signer;
	}

	String getCa() {
		return ca;
	}

	String getResult() {
		return result;
	}

	int getIndentationLevel() {
		return indentationLevel;
	}

	String getType() {
		return type;
	}
}
