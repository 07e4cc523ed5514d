package zalmeno.validator.bean;

import zalmeno.validator.constants.ContainerFormat;
import zalmeno.validator.constants.SignatureFormat;

import java.util.LinkedList;
import java.util.List;

import org.bouncycastle.asn1.ASN1Sequence;
import org.bouncycastle.asn1.cms.ContentInfo;
import org.bouncycastle.asn1.cms.SignedData;
import org.bouncycastle.asn1.cms.SignerInfo;

/**
 * One parsed signature or timestamp: its format, PAdES data, signer, date (as text), integrity and
 * the raw signer information.
 */
public class SignatureInformation {

	private byte[] signatureInfo;
	private SignatureFormat format;
	private ContainerFormat containerFormat;
	private boolean containsGraphometricInfo;
	private boolean corrupted;
	private PadesSpecific padesSpecific;
	private String signatureDate;
	private String refsCertId;
	private String signerName;
	private final List<SignatureInformation> signatureTimeStamps = new LinkedList<SignatureInformation>();
	private LinkedList<SignatureInformation> timeStampTokens = new LinkedList<SignatureInformation>();

	/**
	 * The raw signature: the DER of the CMS SignerInfo for a signature, the DER of the token for a
	 * timestamp.
	 */
	public void setSignatureInfo(byte[] signatureInfo) {
		this.signatureInfo = signatureInfo;
	}

	/**
	 * The SignerInfo read from the raw signature (for a timestamp token, its first signer); null
	 * when there is none or it cannot be read.
	 */
	public SignerInfoData getSignerInfoData() {
		if (signatureInfo == null) {
			return null;
		}
		try {
			ASN1Sequence sequence = ASN1Sequence.getInstance(signatureInfo);
			if (sequence.size() == 2) {
				SignedData signedData = SignedData.getInstance(ContentInfo.getInstance(sequence).getContent());
				return new SignerInfoData(SignerInfo.getInstance(signedData.getSignerInfos().getObjectAt(0)));
			}
			return new SignerInfoData(SignerInfo.getInstance(sequence));
		} catch (RuntimeException e) {
			return null;
		}
	}

	public SignatureFormat getFormat() {
		return format;
	}

	public void setFormat(SignatureFormat format) {
		this.format = format;
	}

	public void setContainerFormat(ContainerFormat containerFormat) {
		this.containerFormat = containerFormat;
	}

	public boolean isContainsGraphometricInfo() {
		return containsGraphometricInfo;
	}

	public void setContainsGraphometricInfo(boolean containsGraphometricInfo) {
		this.containsGraphometricInfo = containsGraphometricInfo;
	}

	public boolean isCorrupted() {
		return corrupted;
	}

	public void setCorrupted(boolean corrupted) {
		this.corrupted = corrupted;
	}

	public PadesSpecific getPadesSpecific() {
		return padesSpecific;
	}

	public void setPadesSpecific(PadesSpecific padesSpecific) {
		this.padesSpecific = padesSpecific;
	}

	public String getSignatureDate() {
		return signatureDate;
	}

	public void setSignatureDate(String signatureDate) {
		this.signatureDate = signatureDate;
	}

	public String getRefsCertId() {
		return refsCertId;
	}

	public void setRefsCertId(String refsCertId) {
		this.refsCertId = refsCertId;
	}

	public String getSignerName() {
		return signerName;
	}

	public void setSignerName(String signerName) {
		this.signerName = signerName;
	}

	/** Adds a signature-time-stamp of this signature. */
	public void addTimeStampToken(SignatureInformation timeStamp) {
		signatureTimeStamps.add(timeStamp);
	}

	public List<SignatureInformation> getSignatureTimeStamps() {
		return signatureTimeStamps;
	}

	/**
	 * The document timestamps after this signature in the file, met before it while walking the
	 * revisions from the last one.
	 */
	public void setTimeStampTokens(LinkedList<SignatureInformation> timeStampTokens) {
		this.timeStampTokens = timeStampTokens;
	}
}
