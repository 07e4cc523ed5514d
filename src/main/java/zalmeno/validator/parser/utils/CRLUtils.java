package zalmeno.validator.parser.utils;

import zalmeno.validator.bean.RefCrl;

import it.sellatec.ellips.capi.core.CRL;
import it.sellatec.ellips.capi.core.Certificate;
import it.sellatec.vol.utils.Constants;
import it.sellatec.vol.utils.Utils;

import java.io.ByteArrayInputStream;
import java.security.cert.X509CRL;
import java.security.cert.X509Certificate;
import java.util.LinkedList;

/**
 * Helpers for the CRLs found in a document.
 */
public final class CRLUtils {

	private CRLUtils() {
	}

	/**
	 * Adds a reference to crl (SHA-256 of its encoding as id) unless one with that id is already in
	 * refs. Its issuer is the certificate of certs whose subject is the CRL issuer and whose key
	 * verifies the CRL.
	 */
	public static void addRefCrl(LinkedList<RefCrl> refs, CRL crl, LinkedList<Certificate> certs) throws Exception {
		X509CRL x509Crl = crl.getInternalCRL();
		byte[] encoded = x509Crl.getEncoded();
		String id = Utils.calculateDigest(new ByteArrayInputStream(encoded), Constants.SHA256);
		for (RefCrl known : refs) {
			if (id.equals(known.getId())) {
				return;
			}
		}
		RefCrl ref = new RefCrl();
		ref.setId(id);
		ref.setContent(encoded);
		if (certs != null) {
			for (Certificate cert : certs) {
				X509Certificate candidate = cert.getInternalCert();
				if (x509Crl.getIssuerX500Principal().equals(candidate.getSubjectX500Principal())) {
					try {
						x509Crl.verify(candidate.getPublicKey());
						ref.setIssuer(cert);
						break;
					} catch (Exception e) {
						// same name, other key: not the issuer
					}
				}
			}
		}
		refs.add(ref);
	}
}
