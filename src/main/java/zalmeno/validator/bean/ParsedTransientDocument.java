package zalmeno.validator.bean;

import it.sellatec.ellips.capi.datahandlers.inputs.InputHandler;

import java.util.LinkedList;
import java.util.List;

/**
 * What a parser found in a document: its signatures and timestamps in document order, and the
 * certificates, CRLs and OCSP responses it carries.
 */
public class ParsedTransientDocument {

	private final InputHandler source;
	private boolean signed;
	private final List<RefCertificate> certs = new LinkedList<RefCertificate>();
	private final List<SignatureInformation> signerInfos = new LinkedList<SignatureInformation>();
	private final LinkedList<RefCrl> crls = new LinkedList<RefCrl>();
	private final List<RefOcsp> ocspResps = new LinkedList<RefOcsp>();

	public ParsedTransientDocument(InputHandler source) {
		this.source = source;
	}

	public boolean isSigned() {
		return signed;
	}

	public void setSigned(boolean signed) {
		this.signed = signed;
	}

	/** Adds the certificate unless one with the same id is already there. */
	public void addCert(RefCertificate cert) {
		for (RefCertificate known : certs) {
			if (known.getId() != null && known.getId().equals(cert.getId())) {
				return;
			}
		}
		certs.add(cert);
	}

	public List<RefCertificate> getCerts() {
		return certs;
	}

	public void addSignerInfo(SignatureInformation signature) {
		signerInfos.add(signature);
	}

	public List<SignatureInformation> getSignerInfos() {
		return signerInfos;
	}

	public LinkedList<RefCrl> getCrls() {
		return crls;
	}

	public void addOcspresp(RefOcsp ocsp) {
		ocspResps.add(ocsp);
	}
}
