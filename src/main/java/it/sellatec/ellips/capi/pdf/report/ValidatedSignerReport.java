/*
 * Pairs a validated signer with its level in the signature tree, and neither value can be changed
 * after construction.
 */
package it.sellatec.ellips.capi.pdf.report;

import zalmeno.validator.bean.ValidatedSigner;

public class ValidatedSignerReport {
	private int treeLevel;
	private ValidatedSigner signer;

	public ValidatedSignerReport(ValidatedSigner signer, int treeLevel) {
		this.treeLevel = treeLevel;
		this.signer = signer;
	}

	public int getTreeLevel() {
		return this.treeLevel;
	}

	public ValidatedSigner getSigner() {
		return this.signer;
	}
}
