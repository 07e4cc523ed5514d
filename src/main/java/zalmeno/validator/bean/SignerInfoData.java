package zalmeno.validator.bean;

import org.bouncycastle.asn1.cms.SignerInfo;

/**
 * The CMS SignerInfo of a parsed signature.
 */
public class SignerInfoData {

	private final SignerInfo signerInfo;

	public SignerInfoData(SignerInfo signerInfo) {
		this.signerInfo = signerInfo;
	}

	public SignerInfo getSignerInfo() {
		return signerInfo;
	}
}
