package zalmeno.validator.parser.utils;

import zalmeno.dts.TimeStampToken;
import zalmeno.validator.bean.ParsedTransientDocument;
import zalmeno.validator.bean.RefCertificate;
import zalmeno.validator.bean.SignatureInformation;
import zalmeno.validator.constants.ContainerFormat;
import zalmeno.validator.constants.SignatureFormat;

import it.sellatec.ellips.capi.core.CapiException;
import it.sellatec.ellips.capi.core.Certificate;
import it.sellatec.ellips.capi.core.Util;
import it.sellatec.ellips.capi.datahandlers.inputs.InputHandler;
import it.sellatec.vol.utils.Constants;
import it.sellatec.vol.utils.Utils;

import java.io.ByteArrayInputStream;
import java.io.InputStream;
import java.text.DateFormat;
import java.util.List;

/**
 * Helpers for timestamp tokens.
 */
public final class TSTUtils {

	private TSTUtils() {
	}

	/**
	 * Reads a timestamp token over imprintedContent (for a signature timestamp: the signature
	 * value) into a TST SignatureInformation: date, TSA as signer, corrupted when the token's
	 * signature or imprint does not verify. The token's certificates are added to parsed.
	 * imprintedContent is closed. path is where the token sits in its container, "" when it is
	 * held directly.
	 */
	public static SignatureInformation tstToVol(ParsedTransientDocument parsed, byte[] token,
			InputHandler imprintedContent, String path, DateFormat dateFormat) throws Exception {
		try {
			TimeStampToken timeStampToken = new TimeStampToken(token);
			SignatureInformation info = new SignatureInformation();
			info.setSignatureInfo(token);
			info.setFormat(SignatureFormat.TST);
			info.setContainerFormat(ContainerFormat.SELF);
			info.setSignatureDate(dateFormat.format(timeStampToken.getDate()));

			boolean intact;
			try (InputStream content = imprintedContent.getInputAsNewStream()) {
				intact = timeStampToken.verifySignature() && timeStampToken.compare(content);
			} catch (CapiException e) {
				intact = false;
			}
			info.setCorrupted(!intact);

			List<Certificate> certificates = timeStampToken.listCertificates();
			if (certificates != null) {
				for (Certificate certificate : certificates) {
					addCert(parsed, certificate);
				}
			}
			Certificate tsaCert = timeStampToken.getTSACert();
			if (tsaCert != null) {
				info.setRefsCertId(addCert(parsed, tsaCert));
				info.setSignerName(tsaCert.getName());
			} else {
				info.setSignerName("NO_CERT_FOUND_INSIDE_SIGNATURE");
			}
			return info;
		} finally {
			Util.closeQuietly(imprintedContent);
		}
	}

	/** Registers the certificate under the SHA-256 of its DER encoding and returns that id. */
	private static String addCert(ParsedTransientDocument parsed, Certificate certificate) throws Exception {
		byte[] der = certificate.getInternalCert().getEncoded();
		RefCertificate refCert = new RefCertificate();
		refCert.setId(Utils.calculateDigest(new ByteArrayInputStream(der), Constants.SHA256));
		refCert.setContent(der);
		refCert.setCapiCertificate(certificate);
		parsed.addCert(refCert);
		return refCert.getId();
	}
}
