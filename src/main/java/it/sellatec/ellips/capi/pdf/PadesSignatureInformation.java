/*
 * Collects the data of one PDF signature field and checks that signature against the signed file.
 * The constructor reads the field's /V dictionary once: its name, the /Contents bytes, an optional
 * /Cert, the reason, location and date, the subfilter, a DocMDP or FieldMDP level and three
 * optional custom dictionaries. The constructor verifies nothing. verify then reads the ByteRange
 * bytes of the file and, by subfilter, checks a raw RSA-SHA1 signature, a PKCS#7 SHA-1 signature,
 * an RFC 3161 document timestamp or a detached CMS, filling the envelope, timestamp, signer and
 * certificate fields. The algorithm and attribute getters read those fields, so they give envelope
 * data only after verify, and the DSS getters look up the VRI entry keyed by the SHA-1 of
 * /Contents.
 */
package it.sellatec.ellips.capi.pdf;

import zalmeno.dts.TimeStampToken;

import it.sellatec.ellips.capi.core.CRL;
import it.sellatec.ellips.capi.core.CapiException;
import it.sellatec.ellips.capi.core.Certificate;
import it.sellatec.ellips.capi.core.ProvUtils;
import it.sellatec.ellips.capi.core.Util;
import it.sellatec.ellips.capi.datahandlers.inputs.InputHandler;
import it.sellatec.ellips.capi.logging.EllipsLoggerFactory;
import it.sellatec.ellips.capi.pades.PadesDssInfo;
import it.sellatec.ellips.capi.pades.PadesUtils;
import it.sellatec.ellips.capi.pkcs7.SignedEnvelope;
import it.sellatec.ellips.capi.pkcs7.StreamSignedEnvelope;
import it.sellatec.ellips.capi.pkcs7.VerifyInfo;
import it.sellatec.vol.utils.Constants;

import java.io.ByteArrayInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.security.GeneralSecurityException;
import java.security.MessageDigest;
import java.security.PublicKey;
import java.security.cert.CertificateFactory;
import java.security.cert.X509Certificate;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Arrays;
import java.util.Calendar;
import java.util.Collection;
import java.util.Date;
import java.util.Iterator;
import java.util.LinkedList;
import java.util.List;
import java.util.Locale;

import javax.crypto.BadPaddingException;
import javax.crypto.Cipher;

import org.apache.pdfbox.cos.COSArray;
import org.apache.pdfbox.cos.COSBase;
import org.apache.pdfbox.cos.COSDictionary;
import org.apache.pdfbox.cos.COSInteger;
import org.apache.pdfbox.cos.COSName;
import org.apache.pdfbox.cos.COSObject;
import org.apache.pdfbox.cos.COSStream;
import org.apache.pdfbox.cos.COSString;
import org.apache.pdfbox.io.IOUtils;
import org.apache.pdfbox.pdmodel.interactive.digitalsignature.COSFilterInputStream;
import org.apache.pdfbox.pdmodel.interactive.digitalsignature.PDSignature;
import org.apache.pdfbox.pdmodel.interactive.form.PDSignatureField;
import org.bouncycastle.asn1.ASN1Encoding;
import org.bouncycastle.asn1.ASN1OctetString;
import org.bouncycastle.asn1.ASN1Primitive;
import org.bouncycastle.asn1.ASN1StreamParser;
import org.bouncycastle.asn1.oiw.OIWObjectIdentifiers;
import org.bouncycastle.asn1.x509.DigestInfo;
import org.bouncycastle.cert.ocsp.BasicOCSPResp;
import org.bouncycastle.cert.ocsp.OCSPResp;
import org.bouncycastle.util.encoders.Hex;
import org.slf4j.Logger;

public class PadesSignatureInformation {
    private static final Logger	logger                  = EllipsLoggerFactory
	                                                            .getLogger(Constants.CAPI_LOGGER_NAME);
    /**
     * The field's own dictionary, which holds /T and /V; it is set only when the field has a
     * value.
     */
    private COSDictionary	fieldDictionary;
    /**
     * The /V signature dictionary that every later read goes through, including each call to
     * getByteRangeArray; it is set only when the field has a value.
     */
    private COSDictionary	signatureDictionary;
    private PDSignature	 signature               = null;
    private String		 subFilter               = null;
    private String		 reason;
    private String		 location;
    private String		 name;
    private Calendar	   signDate;
    /**
     * Result of verify; it starts false and is changed only inside verify.
     */
    private boolean	       validSignature	     = false;
    /**
     * Text of the /Cert entry when that entry is a string or a name; it is only read back through
     * its getter.
     */
    private String		 certificateInSigDictionary = null;
    /**
     * Certificates found by verify; on the adbe.x509.rsa_sha1 path this list leaves out the first
     * certificate, which becomes signerCertificate.
     */
    private List<Certificate>       certificatesArray;
    /**
     * Each verify call fills at most one of these three, chosen by subfilter; the delegating
     * getters test them in the order stream envelope, signed envelope, timestamp token.
     */
    private SignedEnvelope signedEnvelope	  = null;
    private StreamSignedEnvelope streamSignedEnvelope  = null;
    private TimeStampToken	       timeStampToken	     = null;
    private GraphometricInfo graphometricInfo	  = null;
    private AutenticaBinding autenticaBinding = null;
    /**
     * Raw bytes of /Contents as decoded from the PDF string; every signature check and the VRI
     * digest start from them.
     */
    private byte[]		 p7Detached	      = null;
    private Certificate	     signerCertificate	 = null;
    /**
     * P value of the first matching MDP transform in /Reference, or 0 when there is none.
     */
    private int		 certificationLevel      = 0;
    private RevisionInformation     revision		= null;
    /**
     * Set by the caller through setSignature_cover_all_revision; verify forces its result to false
     * unless this is true.
     */
    private boolean		 signatureCoverAllRevision;
    /**
     * Stays true when the field has no value; such an instance keeps every other field at its
     * initial value.
     */
    private boolean empty		  = true;
    private PadesDssInfo    padesDssInfo    = null;
    /**
     * SHA-1 of the raw /Contents bytes; in uppercase hex it is the key of this signature's VRI
     * entry in the DSS. It stays null when /Contents does not parse as ASN.1.
     */
    private byte[]		  signatureDigest;
    private PDSignatureField signatureField;

    /**
     * Kept only for callers through its getter and setter; nothing else in the class reads it.
     */
    private boolean	    rfc5652SignedAttrDER    = true;

    private FeaInfo	                         feaInfo              = null;

    /**
     * Reads the field only when it has a value; otherwise the instance stays empty. The casts of
     * /T to a string, /V to a dictionary and /Contents to a string are not guarded here, while
     * each of the three custom dictionaries below catches its own failures.
     */
    public PadesSignatureInformation(PDSignatureField field, PadesDssInfo dssInfo) {
	if (field.getValue() != null) {
	    empty = false;
	    signatureField = field;
	    fieldDictionary = field.getCOSObject();
	    subFilter = null;
	    reason = null;
	    location = null;
	    signDate = null;
	    validSignature = false;
	    p7Detached = null;
	    name = null;
	    certificateInSigDictionary = null;
	    certificationLevel = 0;
	    padesDssInfo = dssInfo;
	    rfc5652SignedAttrDER = true;
	    streamSignedEnvelope = null;
	    certificatesArray = null;
	    signerCertificate = null;
	    signedEnvelope = null;
	    // The name comes from /T, the field's partial name.
	    COSString fieldName = (COSString) fieldDictionary.getDictionaryObject(COSName.T);
	    logger.debug("[initialize][PadesSignatureInformation] Signatue Field Name: {}",
		    fieldName.getString());
	    name = fieldName.getString();
	    // getDictionaryObject dereferences /V, so an indirect signature dictionary is handled.
	    signatureDictionary = (COSDictionary) fieldDictionary.getDictionaryObject(COSName.V);
	    // getItem does not dereference, which is why each custom entry below is cast to COSObject
	    // and unwrapped with getObject.
	    COSBase obj_biometric_data = signatureDictionary.getItem("biometric_data");
	    if (obj_biometric_data != null) {
		try {
		    // The entry must be an indirect reference to a dictionary. Any failure in this block is
		    // logged and leaves graphometricInfo null.
		    COSDictionary biometricDic = (COSDictionary) ((COSObject) obj_biometric_data)
			    .getObject();
		    String versionedData = biometricDic.getString("version");
		    // Only version 2.0.0 is read; any other version leaves graphometricInfo null without
		    // logging anything.
		    if (versionedData.equals("2.0.0")) {
			COSArray gBlobs = (COSArray) biometricDic.getItem("g_blob");
			StringBuilder builder = new StringBuilder("");
			// g_blob is split over several array strings, which are joined in order before one
			// Base64 decode; for example, the parts "QUJD" and "REVG" become "QUJDREVG".
			for (int i = 0; i < gBlobs.size(); i++) {
			    builder.append(gBlobs.getString(i));
			}
			String g_blob = builder.toString();
			COSArray personal_dataArray = (COSArray) biometricDic
				.getItem("personal_data");
			String[] personal_data = new String[personal_dataArray
				.size()];
			for (int i = 0; i < personal_dataArray.size(); i++) {
			    personal_data[i] = personal_dataArray.getString(i);
			}
			graphometricInfo = new GraphometricInfo(
				org.bouncycastle.util.encoders.Base64
					.decode(g_blob),
				org.bouncycastle.util.encoders.Base64.decode(
					biometricDic.getString("Impronta_1")),
				org.bouncycastle.util.encoders.Base64.decode(
					biometricDic.getString("Impronta_2")),
				org.bouncycastle.util.encoders.Base64.decode(
					biometricDic.getString("Impr_signed")),
				biometricDic.getString("user_notice"),
				personal_data);
			COSArray byteRangeArray = (COSArray) biometricDic
				.getItem("byte_range");
			// Only the first two byte_range entries are kept; a shorter array or a non-integer
			// entry throws inside the try and is logged.
			long[] byteRangeData = new long[2];
			byteRangeData[0] = ((COSInteger) byteRangeArray.get(0))
				.longValue();
			byteRangeData[1] = ((COSInteger) byteRangeArray.get(1))
				.longValue();
			graphometricInfo.setByteRange(byteRangeData);
		    }
		} catch (CapiException | RuntimeException e) {
		    logger.error("biometric_data non parsabile");
		}
	    }
	    COSBase obj_binding_dictionary = signatureDictionary
		    .getItem("binding_dictionary");
	    if (obj_binding_dictionary != null) {
		try {
		    COSDictionary autenticaDic = (COSDictionary) ((COSObject) obj_binding_dictionary)
			    .getObject();
		    String versionedData = autenticaDic.getString("version");
		    // Only version 1.0.0 builds an AutenticaBinding; SP_signed stays as text, while
		    // Imprt_SP is Base64-decoded.
		    if (versionedData.equals("1.0.0")) {
			String SP_signed = autenticaDic.getString("SP_signed");
			String Imprt_SP = autenticaDic.getString("Imprt_SP");
			COSArray byteRangeArray = (COSArray) autenticaDic
				.getItem("byte_range");
			long[] byteRangeData = new long[2];
			byteRangeData[0] = ((COSInteger) byteRangeArray.get(0))
				.longValue();
			byteRangeData[1] = ((COSInteger) byteRangeArray.get(1))
				.longValue();
			autenticaBinding = new AutenticaBinding(SP_signed,
				org.bouncycastle.util.encoders.Base64
					.decode(Imprt_SP),
				versionedData, byteRangeData);
			autenticaBinding.setByteRange(byteRangeData);
		    }
		} catch (Throwable e) {
		    logger.error("autentica_d non parsabile");
		}
	    }
	    COSBase obj_fea_dic = signatureDictionary.getItem("fea_dictionary");
	    if (obj_fea_dic != null) {
		try {
		    COSDictionary feaDictionary = (COSDictionary) ((COSObject) obj_fea_dic)
			    .getObject();
		    String versionedData = feaDictionary.getString("version");
		    // Same layout as the biometric block: version 2.0.0 only, the fea_blob parts are
		    // joined and then Base64-decoded, and the first two byte_range values are stored
		    // straight into the public field.
		    if (versionedData.equals("2.0.0")) {
			COSArray gBlobs = (COSArray) feaDictionary
				.getItem("fea_blob");
			StringBuilder builder = new StringBuilder("");
			for (int i = 0; i < gBlobs.size(); i++) {
			    builder.append(gBlobs.getString(i));
			}
			String fea_blob = builder.toString();
			COSArray byteRangeArray = (COSArray) feaDictionary
				.getItem("byte_range");
			long[] byteRangeData = new long[2];
			byteRangeData[0] = ((COSInteger) byteRangeArray.get(0))
				.longValue();
			byteRangeData[1] = ((COSInteger) byteRangeArray.get(1))
				.longValue();
			feaInfo = new FeaInfo(
				org.bouncycastle.util.encoders.Base64
					.decode(fea_blob));
			feaInfo.byte_range = byteRangeData;
		    }
		} catch (Throwable e) {
		    logger.error("autentica_d non parsabile");
		}
	    }
	    COSString contents = (COSString) signatureDictionary
		    .getDictionaryObject(COSName.CONTENTS);
	    COSBase cert = signatureDictionary
		    .getDictionaryObject(COSName.getPDFName("Cert"));
	    // /Cert may be a string or a name; any other type leaves certificateInSigDictionary null.
	    if (cert != null) {
		if (cert instanceof COSString) {
		    certificateInSigDictionary = ((COSString) cert)
			    .getString();
		}
		if (cert instanceof COSName) {
		    certificateInSigDictionary = ((COSName) cert)
			    .getName();
		}
	    }
	    // These bytes are the single source for all later parsing of the signature.
	    p7Detached = contents.getBytes();

	    try {
		// The first ASN.1 object is parsed and re-encoded and the result is discarded, so this
		// step only acts as a check; bytes that do not parse skip the digest and leave
		// signatureDigest null.
		ASN1StreamParser pobj = new ASN1StreamParser(p7Detached);
		pobj.readObject().toASN1Primitive().getEncoded();
		InputStream datas = new ByteArrayInputStream(p7Detached);
		// The digest covers the whole raw /Contents array, not the re-encoded object; getVri and
		// the DSS getters turn it into the VRI key.
		signatureDigest = Util.digestStreams(Constants.SHA1,
			new InputStream[] {datas});
	    } catch (Exception e) {
		logger.error(e.getMessage(), e);
	    }
	    // PDSignature wraps the same dictionary; reason, location, date and subfilter are read
	    // once here and never refreshed.
	    signature = new PDSignature(signatureDictionary);
	    reason = signature.getReason();
	    location = signature.getLocation();
	    // signDate starts as the dictionary date; verify may overwrite it with the CMS signing
	    // time or the timestamp date.
	    signDate = signature.getSignDate();
	    subFilter = signature.getSubFilter();
	    logger.debug("[initialize][PadesSignatureInformation] Location: {}", location);
	    logger.debug("[initialize][PadesSignatureInformation] Reason: {}", reason);
	    logger.debug("[initialize][PadesSignatureInformation] SubFilter: {}", subFilter);

	    // /Reference is read without dereferencing; findCertificationLevel only looks at it when
	    // it is an array.
	    COSBase sigRef = signature.getCOSObject()
		    .getItem(COSName.getPDFName("Reference"));
	    certificationLevel = findCertificationLevel(sigRef);
	    // getByteRangeArray rebuilds the array on every call, so this loop re-reads /ByteRange for
	    // each element, and only when debug logging is on.
	    if (logger.isDebugEnabled()) {
		logger.debug("[initialize][PadesSignatureInformation] byteRangeArray: ");
		if (getByteRangeArray() != null) {
		    for (int i = 0; i < getByteRangeArray().length; i++) {
			logger.debug(" " + getByteRangeArray()[i]);
		    }
		}
	    }
	}
    }

    /**
     * Verify a signature of a document
     * 
     * @param signedDocument
     * @return true if signature is valid false otherwise
     */
    public boolean verify(InputHandler signedDocument) {
	// An empty field skips every check and goes straight to the coverage test at the end.
	if (!empty) {
	    try {
		COSFilterInputStream signedData = null;
		try {
		    // The filter stream yields only the byte ranges, that is the file without the
		    // /Contents gap, taken from a fresh stream of the document; if it cannot be built, no
		    // subfilter check runs.
		    signedData = new COSFilterInputStream(
			    signedDocument.getInputAsNewStream(),
			    getByteRangeArray());
		} catch (Exception e) {
		    logger.error("Exception getting signed content: "
			    + e.getMessage(), e);
		}
		if (signedData != null) {
		    // The subfilter is compared exactly, with case, and the four branches exclude each
		    // other.
		    if (signature.getSubFilter()
			    .compareTo("adbe.x509.rsa_sha1") == 0) {
			Collection<X509Certificate> certs = null;
			try {
			    logger.debug(
				    "[initialize][PadesSignatureInformation] subfilter adbe.x509.rsa_sha1, getting certificate...");
			    // For adbe.x509.rsa_sha1 the certificates come from /Cert, not from /Contents; a
			    // missing or non-string entry throws here and leaves certs null.
			    COSString cert = (COSString) signatureDictionary
				    .getDictionaryObject(
					    COSName.getPDFName("Cert"));
			    byte[] certByte = cert.getBytes();
			    CertificateFactory fact;
			    fact = CertificateFactory.getInstance("X.509");
			    InputStream in = new ByteArrayInputStream(certByte);
			    certs = (Collection<X509Certificate>) fact
				    .generateCertificates(in);
			} catch (Exception e) {
			    validSignature = false;
			    logger.debug("no certificate found: " + e.getMessage());
			}
			// Without a certificate nothing is checked, and the stream is closed here because the
			// try/finally below is never entered.
			if (certs == null || certs.isEmpty()) {
			    logger.debug("No certificate found");
			    IOUtils.closeQuietly(signedData);
			} else {
			    logger.debug(
				    "[initialize][PadesSignatureInformation] subfilter adbe.x509.rsa_sha1, digesting signed data ...");
			    try {
				// The signed bytes are hashed in 4 KB chunks with the BouncyCastle provider, so
				// the file is never held in memory as a whole.
				MessageDigest md = MessageDigest.getInstance(
					Constants.SHA1,
					ProvUtils.bcProvider);
				byte[] buffer = new byte[4096];
				int c;
				while ((c = signedData.read(buffer, 0,
					buffer.length)) != -1)
				    md.update(buffer, 0, c);
				byte[] digest = md.digest();
				logger.debug(
					"[initialize][PadesSignatureInformation] digest done");
				String s = new String(Hex.encode(digest), "US-ASCII")
					.toUpperCase(Locale.ENGLISH);
				logger.debug(
					"hash calcolato: " + s);
				Iterator<X509Certificate> iterator = certs.iterator();
				X509Certificate cert0 = null;
				PublicKey pk = null;
				// The first certificate is taken as the signer and supplies the RSA public key;
				// the remaining ones form certificatesArray.
				if (iterator.hasNext()) {
				    cert0 = iterator.next();
				    pk = cert0.getPublicKey();
				    signerCertificate = new Certificate(cert0.getEncoded());
				    logger.debug(
					    "[initialize][PadesSignatureInformation] signerCertificate: "
						    + signerCertificate.getName());
				} else
				    logger.debug("No certificate found");
				certificatesArray = new LinkedList<Certificate>();
				while (iterator.hasNext()) {
				    X509Certificate nextCert = iterator.next();
				    certificatesArray.add(new Certificate(nextCert));
				}
				// On this path /Contents must be an OCTET STRING that holds the raw RSA signature
				// value; any other object makes getInstance throw.
				ASN1StreamParser pobj = new ASN1StreamParser(
					p7Detached);
				ASN1OctetString deco = ASN1OctetString
					.getInstance(pobj.readObject());
				byte[] firma = deco.getOctets();
				logger.debug(
					"[initialize][PadesSignatureInformation] decrypting signature and getting hash ... ");
				// Decrypting with the public key under PKCS#1 v1.5 padding recovers the signed
				// block; a padding failure is logged and leaves ver null, which counts as not
				// verified.
				Cipher cipher = Cipher
					.getInstance("RSA/ECB/PKCS1Padding");
				cipher.init(Cipher.DECRYPT_MODE, pk);
				byte[] ver = null;
				try {
				    ver = cipher.doFinal(firma);
				} catch (BadPaddingException e) {
				    logger.debug("invalid signature padding: " + e.getMessage());
				}
				if (ver != null) {
				    String s1 = new String(Hex.encode(ver),
					    "US-ASCII")
					    .toUpperCase(Locale.ENGLISH);
				    logger.debug("hash from decryption: " + s1);
				}
				logger.debug("hash of pdf: " + s);
				// matchesSha1Digest accepts either a bare digest or a DER DigestInfo that wraps
				// it.
				if (ver != null && matchesSha1Digest(ver, digest)) {
				    logger.debug("[initialize][PadesSignatureInformation] adbe.x509.rsa_sha1 successfully verified");
				    validSignature = true;
				} else {
				    logger.debug("[initialize][PadesSignatureInformation] adbe.x509.rsa_sha1 not verified");
				    validSignature = false;
				}
			    } finally {
				IOUtils.closeQuietly(signedData);
			    }
			}
		    } else if (signature.getSubFilter()
			    .compareTo("adbe.pkcs7.sha1") == 0) {
			// For adbe.pkcs7.sha1 the PKCS#7 content is itself the SHA-1 of the signed bytes, so
			// the computed digest must equal getData on top of the envelope's own signature check.
			logger.debug(
				"[initialize][PadesSignatureInformation] subfilter adbe.pkcs7.sha1, digesting signed data ...");
			try {
			    MessageDigest md = MessageDigest.getInstance(
				    Constants.SHA1,
				    ProvUtils.bcProvider);
			    byte[] buffer = new byte[4096];
			    int c;
			    while ((c = signedData.read(buffer, 0,
				    buffer.length)) != -1)
				md.update(buffer, 0, c);
			    byte[] digest = md.digest();
			    logger.debug("[initialize][PadesSignatureInformation] digest done");
			    signedEnvelope = new SignedEnvelope(p7Detached,
				    true);
			    byte[] digestAttributes = signedEnvelope.getData();
			    certificatesArray = signedEnvelope
				    .listCertificates();
			    signerCertificate = signedEnvelope
				    .getSignerCertificate(0);
			    String signingTime = signedEnvelope
				    .getSigningTime(0, "yyyyMMddHHmmss");
			    logger.debug(
				    "[initialize][PadesSignatureInformation] signing time: "
					    + signingTime);
			    // The signing time comes back as yyyyMMddHHmmss text and is parsed in the JVM
			    // default time zone; it then replaces the dictionary date.
			    SimpleDateFormat sdf = new SimpleDateFormat(
				    "yyyyMMddHHmmss");
			    if (signingTime != null) {
				Date utilDate = sdf.parse(signingTime);
				signDate = Calendar.getInstance();
				signDate.setTime(utilDate);
			    }
			    // verify(0) checks signer 0 only. Error code 3010 marks the signature invalid; any
			    // other CapiException leaves through the outer catch, where it is logged and
			    // validSignature is not set true.
			    try {
				signedEnvelope.verify(0);
				validSignature = true;
				logger.debug(
					"[PadesSignatureInformation] valid signature");
			    } catch (CapiException e) {
				if (e.getErrorCode() == 3010) {
				    logger.debug("[initialize][PadesSignatureInformation]  invalid signature");
				    validSignature = false;
				} else
				    throw e;
			    }
			    // The digest comparison runs after verify(0) and can only lower the result, so a
			    // valid CMS over the wrong content still fails.
			    if (digest != null) {
				logger.debug(
					"[initialize][PadesSignatureInformation] comparing digest ...");
				if (!Arrays.equals(digest,
					digestAttributes)) {
				    logger.debug(
					"[initialize][PadesSignatureInformation] digest do not match");
				    validSignature = false;
				}
			    } else {
				logger.debug("[initialize][PadesSignatureInformation] digest is null");
				validSignature = false;
			    }
			} finally {
			    IOUtils.closeQuietly(signedData);
			}
		    } else if (signature.getSubFilter()
			    .compareTo("ETSI.RFC3161") == 0) {
			try {
			    timeStampToken = new TimeStampToken(p7Detached);
			    certificatesArray = timeStampToken
				    .listCertificates();
			    signerCertificate = timeStampToken.getTSACert();
			    if (timeStampToken.getDate() != null) {
				signDate = Calendar.getInstance();
				signDate.setTime(timeStampToken.getDate());
			    }
			    try {
				// The token signature must be valid and its imprint must match the signed bytes;
				// if either check is false, validSignature is simply not set true here.
				boolean valid = timeStampToken
					.verifySignature();
				boolean ok = timeStampToken
					.compare(signedData);
				if (valid && ok) {
				    validSignature = true;
				    logger.debug(
					    "[PadesSignatureInformation] valid signature");
				}
			    } catch (CapiException e) {
				if (e.getErrorCode() == 3010) {
				    logger.debug(
					    "[initialize][PadesSignatureInformation]  invalid signature");
				    validSignature = false;
				} else
				    throw e;
			    }
			} finally {
			    IOUtils.closeQuietly(signedData);
			}
		    } else {
			// Any other subfilter is treated as a detached CMS whose content is streamed from the
			// byte ranges, so the envelope consumes signedData instead of it being digested here.
			try {
			    InputStream p7DetachedInputStream = new ByteArrayInputStream(
				    p7Detached);
			    streamSignedEnvelope = new StreamSignedEnvelope(
				    p7DetachedInputStream, signedData);
			    certificatesArray = streamSignedEnvelope
				    .listCertificates();
			    signerCertificate = streamSignedEnvelope
				    .getSignerCertificate(0);
			    String signingTime = streamSignedEnvelope
				    .getSigningTime(0, "yyyyMMddHHmmss");

			    SimpleDateFormat sdf = new SimpleDateFormat(
				    "yyyyMMddHHmmss");
			    if (signingTime != null) {
				Date utilDate = sdf.parse(signingTime);
				signDate = Calendar.getInstance();
				signDate.setTime(utilDate);

			    }

			    // Only code 3010 counts as an invalid signature; its detail reason is logged for
			    // three known reasons, and other reasons are not logged.
			    try {
				streamSignedEnvelope.verify(0);
				validSignature = true;
				logger.debug(
					"[PadesSignatureInformation] valid signature");
			    } catch (CapiException e) {
				if (e.getErrorCode() == 3010) {
				    logger.debug(
					    "[initialize][PadesSignatureInformation]  invalid signature");
				    validSignature = false;

				    if (e.getDetailReason() == VerifyInfo.FailureReason.MISSING_SIGNER_CERT
					    .value()) {
					logger.debug(
						"reason: MISSING_SIGNER_CERT");
				    } else if (e
					    .getDetailReason() == VerifyInfo.FailureReason.WRONG_SIGNATURE
						    .value()) {
					logger.debug(
						"reason: WRONG_SIGNATURE");
				    } else if (e
					    .getDetailReason() == VerifyInfo.FailureReason.INVALID_SIGNING_CERTIFICATE_AUTH_ATTRIBUTE
						    .value()) {
					logger.debug(
						"reason: INVALID_SIGNING_CERTIFICATE_AUTH_ATTRIBUTE");
				    }
				} else
				    throw e;
			    }
			} finally {
			    IOUtils.closeQuietly(signedData);
			}
		    }
		}
		// The ByteRange layout is checked only after a cryptographic success, and a failure in
		// this check lowers the result.
		if (!validSignature) {
		    logger.debug("[initialize][PadesSignatureInformation] signature is invalid. Skip byterange check.");
		} else {
		    // Check byte range
		    boolean checkIntegrity = false;
		    if (getByteRangeArray() != null) {
			// The gap between the two ranges holds /Contents as a hex string with its < and >
			// delimiters, so the gap minus 2 must equal two hex digits per /Contents byte. For
			// example, ByteRange [0 1000 19002 500] gives 19002 - 1000 - 2 = 18000, which matches
			// 9000 bytes of /Contents.
			int calculatedSignatureSize = (getByteRangeArray()[2]
				- getByteRangeArray()[1]) - 2;
			if (SignedPDF.bDebug)
			    logger.debug(
				    "[initialize][PadesSignatureInformation] calculatedSignatureSize: "
					    + calculatedSignatureSize);
			int realSignatureSize = p7Detached.length << 1;
			if (SignedPDF.bDebug)
			    logger.debug(
				    "[initialize][PadesSignatureInformation] realSignatureSize: "
					    + realSignatureSize);
			// The offset plus the length of the second range is where the signed revision ends; it
			// is only logged, and whole-revision coverage comes from the caller's flag.
			int calculatedRevisionSize = getByteRangeArray()[2]
				+ getByteRangeArray()[3];
			if (SignedPDF.bDebug)
			    logger.debug(
				    "[PadesSignatureInformation] calculatedRevisionSize: "
					    + calculatedRevisionSize);
			if (SignedPDF.bDebug)
			    logger.debug(
				    "[initialize][PadesSignatureInformation] First ByteRange Offset: "
					    + getByteRangeArray()[0]);
			// The first range must start at byte 0 so that nothing before it is left unsigned.
			if (getByteRangeArray()[0] != 0) {
			    logger.debug(
				    "[initialize][PadesSignatureInformation] invalid byteRange: first byte is not 0");
			} else if (calculatedSignatureSize != realSignatureSize) {
			    logger.debug(
				    "[initialize][PadesSignatureInformation] invalid byteRange: SignatureSize does not match");
			} else {
			    logger.debug(
				    "[initialize][PadesSignatureInformation] valid byteRange");
			    checkIntegrity = true;
			}
		    } else {
			logger.debug("[initialize][PadesSignatureInformation] invalid byteRange");
		    }
		    if (!checkIntegrity) {
			validSignature = false;
		    }
		}
	    } catch (ParseException | GeneralSecurityException | IOException
		    | CapiException e) {
		logger.error("Exception parsing signature: ", e);
	    }
	}
	// The coverage flag gates every result, so the caller must set it before verify; left at its
	// default of false, verify always returns false.
	if (validSignature && !isSignature_cover_all_revision()) {
	    validSignature = false;
	}
	return validSignature;
    }

    /**
     * The RSA-recovered block is accepted in two forms. The first is the bare digest, compared
     * with MessageDigest.isEqual. The second is a DigestInfo whose algorithm is SHA-1, whose DER
     * re-encoding equals the input byte for byte, and whose digest equals the computed one. The
     * re-encoding test rejects any other encoding of the same value, and any parse failure yields
     * false.
     */
    private static boolean matchesSha1Digest(byte[] recovered, byte[] digest) {
	if (MessageDigest.isEqual(recovered, digest))
	    return true;
	try {
	    DigestInfo info = DigestInfo
		    .getInstance(ASN1Primitive.fromByteArray(recovered));
	    return OIWObjectIdentifiers.idSHA1
		    .equals(info.getAlgorithmId().getAlgorithm())
		    && Arrays.equals(info.getEncoded(ASN1Encoding.DER), recovered)
		    && MessageDigest.isEqual(info.getDigest(), digest);
	} catch (IOException | RuntimeException e) {
	    return false;
	}
    }

    public COSDictionary getSignatureDictionary() {
	return signatureDictionary;
    }

    public String getName() {
	return name;
    }

    /**
     * It finds the Certification Level of a signature reference. It searches
     * for MDP Transform Method
     *
     * @param base
     * @return the P value of the MDP transform parameters, 0 if none is found
     */
    private static int findCertificationLevel(COSBase base) {
	// Scans /Reference for the first SigRef entry whose TransformMethod is DocMDP or FieldMDP and
	// whose TransformParams has Type TransformParams and an integer P, and returns that P. Names
	// are compared without case. For example, [<< /Type /SigRef /TransformMethod /DocMDP
	// /TransformParams << /Type /TransformParams /P 2 >> >>] returns 2, and an entry without P
	// lets the scan go on, ending at 0.
	int result = 0;
	if (base != null && base instanceof COSArray) {
	    if (SignedPDF.bDebug)
		logger.debug("[getCertificatioLevel] Found Reference");
	    for (int i = 0; i < ((COSArray) base).size(); i++) {
		COSBase item = ((COSArray) base).get(i);
		if (item != null && item instanceof COSDictionary) {
		    if (SignedPDF.bDebug)
			logger.debug("[getCertificatioLevel] Found item");
		    COSBase type = ((COSDictionary) item)
			    .getItem(COSName.getPDFName("Type"));
		    if (type != null && type instanceof COSName) {
			if (SignedPDF.bDebug)
			    logger.debug("[getCertificatioLevel] Type "
				    + ((COSName) type).getName());
			if (((COSName) type).getName().compareToIgnoreCase(
				"SigRef") == 0) {
			    COSBase transMethod = ((COSDictionary) item)
				    .getItem(COSName.getPDFName(
					    "TransformMethod"));
			    if (transMethod != null
				    && transMethod instanceof COSName) {
				if (SignedPDF.bDebug)
				    logger.debug(
					    "[getCertificatioLevel] TransformMethod "
						    + ((COSName) transMethod)
							    .getName());
				if (((COSName) transMethod).getName()
					.compareToIgnoreCase("DocMDP") == 0
					|| ((COSName) transMethod).getName()
						.compareToIgnoreCase(
							"FieldMDP") == 0) {
				    // TransformParams is read with getDictionaryObject, so unlike the other
				    // entries it may be an indirect object.
				    COSBase transParm = ((COSDictionary) item)
					    .getDictionaryObject(COSName
						    .getPDFName(
							    "TransformParams"));
				    if (transParm != null
					    && transParm instanceof COSDictionary) {
					COSBase typeParm = ((COSDictionary) transParm)
						.getItem(COSName
							.getPDFName("Type"));
					if (typeParm != null
						&& typeParm instanceof COSName) {
					    if (SignedPDF.bDebug)
						logger.debug(
							"[getCertificatioLevel] Type "
								+ ((COSName) typeParm)
									.getName());
					    if (((COSName) typeParm)
						    .getName()
						    .compareToIgnoreCase(
							    "TransformParams") == 0) {
						COSBase pParm = ((COSDictionary) transParm)
							.getItem(COSName
								.getPDFName(
									"P"));
						if (pParm != null
							&& pParm instanceof COSInteger) {
						    if (SignedPDF.bDebug)
							logger.debug(
								"[getCertificatioLevel] P "
									+ ((COSInteger) pParm)
										.intValue());
						    return ((COSInteger) pParm)
							    .intValue();
						}
					    }
					}
				    }
				}
			    }
			}
		    }
		}
	    }
	}
	return result;
    }

    public int getCertificationLevel() {
	return certificationLevel;
    }

    public List<Certificate> getCertificatesArray() {
	return certificatesArray;
    }

    public String getReason() {
	return reason;
    }

    public String getLocation() {
	return location;
    }

    public String getSignName() {
	return name;
    }

    public Calendar getSignDate() {
	return signDate;
    }

    public String getSubFilter() {
	return subFilter;
    }

    public static Logger getLogger() {
	return logger;
    }


    public COSDictionary getFieldDictionary() {
	return fieldDictionary;
    }

    public boolean isValidSignature() {
	return validSignature;
    }

    public String getCertificateInSigDictionary() {
	return certificateInSigDictionary;
    }

    /**
     * Rebuilt from /ByteRange on every call, so each caller gets a new array; it is null when the
     * entry is absent, and each value is read with getInt.
     */
    public int[] getByteRangeArray() {
	COSBase item = this.signatureDictionary
		.getDictionaryObject(COSName.BYTERANGE);
	int[] result = null;
	if (item != null) {
	    COSArray arr = (COSArray) item;
	    result = new int[arr.size()];
	    for (int i = 0; i < result.length; i++) {
		result[i] = arr.getInt(i);
	    }
	}
	return result;
    }

    public GraphometricInfo getGraphometricInfo() {
	return graphometricInfo;
    }

    public AutenticaBinding getAutentica_info() {
	return autenticaBinding;
    }

    public FeaInfo getFeaInfo() {
	return feaInfo;
    }

    public byte[] getP7Detached() {
	// Returns what Util.copyOf gives for the full length, not the field itself.
	return Util.copyOf(p7Detached, p7Detached.length);
    }

    public RevisionInformation getRevision() {
	return revision;
    }

    public void setRevision(RevisionInformation revision) {
	this.revision = revision;
    }

    public boolean isSignature_cover_all_revision() {
	return signatureCoverAllRevision;
    }

    /**
     * Must be called before verify to affect its result.
     */
    public void setSignature_cover_all_revision(boolean signatureCoverAllRevision) {
	this.signatureCoverAllRevision = signatureCoverAllRevision;
    }

    /**
     * Only the two CMS envelopes carry a signature timestamp; a document timestamp, a raw RSA
     * signature or any call before verify returns null.
     */
    public byte[] getSignatureTimeStampToken() throws CapiException {
	if (streamSignedEnvelope != null)
	    return streamSignedEnvelope.getSignatureTimeStampToken(0);
	else if (signedEnvelope != null)
	    return signedEnvelope.getSignatureTimeStampToken(0);
	else {
	    return null;
	}
    }

    /**
     * Delegates in the order stream envelope, signed envelope, timestamp token; all three are null
     * until verify fills one, so a call before verify returns false.
     */
    public boolean hasSigningCertificateV2() throws CapiException {
	if (streamSignedEnvelope != null)
	    return streamSignedEnvelope.hasSigningCertificateV2(0);
	else if (signedEnvelope != null)
	    return signedEnvelope.hasSigningCertificateV2(0);
	else if (timeStampToken != null)
	    return timeStampToken.hasSigningCertificateV2();
	else {
	    return false;
	}
    }

    public String getSigningCertificateV2HashAlg() throws CapiException {
	if (streamSignedEnvelope != null)
	    return streamSignedEnvelope.getSigningCertificateV2HashAlg(0);
	else if (signedEnvelope != null)
	    return signedEnvelope.getSigningCertificateV2HashAlg(0);
	else if (timeStampToken != null)
	    return timeStampToken.getSigningCertificateV2HashAlg();
	else {
	    return null;
	}
    }

    public boolean hasSigningCertificate() throws CapiException {
	if (streamSignedEnvelope != null)
	    return streamSignedEnvelope.hasSigningCertificate(0);
	else if (signedEnvelope != null)
	    return signedEnvelope.hasSigningCertificate(0);
	else if (timeStampToken != null)
	    return timeStampToken.hasSigningCertificate();
	else {
	    return false;
	}
    }

    /**
     * Falls back to SHA-1 when no envelope or token exists, which is the case on the
     * adbe.x509.rsa_sha1 path and before verify.
     */
    public String getSignerDigestAlg() throws CapiException {
	if (streamSignedEnvelope != null)
	    return streamSignedEnvelope.getSignerDigestAlg(0);
	else if (signedEnvelope != null)

	    return signedEnvelope.getSignerDigestAlg(0);
	else if (timeStampToken != null)
	    return timeStampToken.getSignerDigestAlg();
	else {
	    return Constants.SHA1;
	}
    }

    public Certificate getSignerCertificate() throws CapiException {
	return signerCertificate;
    }

    /**
     * Without a CMS envelope the raw /Contents bytes are returned; for a document timestamp these
     * bytes are the whole token.
     */
    public byte[] getSignature() throws CapiException {
	if (streamSignedEnvelope != null)
	    return streamSignedEnvelope.getSignature(0);
	else if (signedEnvelope != null)
	    return signedEnvelope.getSignature(0);
	else {
	    return p7Detached;
	}
    }

    public String getSignerEncryptionAlg() throws CapiException {
	if (streamSignedEnvelope != null)
	    return streamSignedEnvelope.getSignerEncryptionAlg(0);
	else if (signedEnvelope != null)
	    return signedEnvelope.getSignerEncryptionAlg(0);
	else if (timeStampToken != null)
	    return timeStampToken.getSignerEncryptionAlg();
	// The RSA default covers the adbe.x509.rsa_sha1 path and any call before verify.
	return "RSA";
    }

    // cycle across all revisions to check if a next revision updates an object
    public boolean nextRevisionsUpdateObject() {
	// Walks the revisions after this signature's revision through getNextRevision and stops at the
	// first one that updated an earlier object; it is false when setRevision was never called.
	if (getRevision() != null && getRevision().getNextRevision() != null) {
	    RevisionInformation tempRevision = getRevision().getNextRevision();
	    while (tempRevision != null) {
		if (tempRevision.isUpdatePreviousObject())
		    return true;
		tempRevision = tempRevision.getNextRevision();
	    }
	}
	return false;
    }

    // cycle across all revisions to check if a next revision is signed.
    public boolean nextRevisionsSigned() {
	// Same walk, true as soon as a later revision carries a signature.
	if (getRevision() != null && getRevision().getNextRevision() != null) {
	    RevisionInformation tempRevision = getRevision().getNextRevision();
	    while (tempRevision != null) {
		if (tempRevision.isSignedRevision())
		    return true;
		tempRevision = tempRevision.getNextRevision();
	    }
	}
	return false;
    }

    // cycle across all revisions to check if a next revision update a field
    public boolean nextRevisionUpdateField() {
	// Same walk, true as soon as a later revision changed an earlier field.
	if (getRevision() != null && getRevision().getNextRevision() != null) {
	    RevisionInformation tempRevision = getRevision().getNextRevision();
	    while (tempRevision != null) {
		if (tempRevision.isUpdatePreviousField())
		    return true;
		tempRevision = tempRevision.getNextRevision();
	    }
	}
	return false;
    }

    // cycle across all revisions to check if a next revision update an
    // annotation
    public boolean nextRevisionUpdateAnnotation() {
	// Same walk, true as soon as a later revision changed an earlier annotation.
	if (getRevision() != null && getRevision().getNextRevision() != null) {
	    RevisionInformation tempRevision = getRevision().getNextRevision();
	    while (tempRevision != null) {
		if (tempRevision.isUpdatePreviousAnnotation())
		    return true;
		tempRevision = tempRevision.getNextRevision();
	    }
	}
	return false;
    }

    /**
     * For a timestamp, the hashed message is the imprint inside the token, not a signed attribute.
     */
    public byte[] getMessageDigest() throws CapiException {
	if (streamSignedEnvelope != null)
	    return streamSignedEnvelope.getMessageDigest(0);
	else if (signedEnvelope != null)
	    return signedEnvelope.getMessageDigest(0);
	else if (timeStampToken != null)
	    return timeStampToken.getHashedMessage();
	else {
	    return null;
	}
    }

    /**
     * For a timestamp the token is serialised again, and an IOException is wrapped as
     * CapiException code 50040.
     */
    public byte[] getRawSignature() throws CapiException {
	if (streamSignedEnvelope != null)
	    return streamSignedEnvelope.getSignedDataProxy()
		    .getRawSignature(0);
	else if (signedEnvelope != null)
	    return signedEnvelope.getSignedDataProxy().getRawSignature(0);
	else if (timeStampToken != null) {
	    try {
		return timeStampToken.toByteArray(false, true);
	    } catch (IOException e) {
		throw new CapiException(e.getMessage(), 50040);
	    }
	} else {
	    return null;
	}
    }

    /**
     * Collects this signature's certificates from its DSS VRI entry. Each Cert stream is read,
     * parsed as a certificate and added in order. A failure is logged and returns what was added
     * so far, and no DSS, no VRI dictionary or no entry for the key gives an empty list.
     */
    public LinkedList<X509Certificate> getCerts() {
	LinkedList<X509Certificate> result = new LinkedList<X509Certificate>();
	if (padesDssInfo != null) {
	    COSDictionary vriCos = (COSDictionary) padesDssInfo.getDicDSS()
		    .getDictionaryObject("VRI");
	    if (vriCos != null) {

		try {
		    // The VRI key is the uppercase hex of signatureDigest, 40 characters for a SHA-1; a
		    // null digest throws here and is logged, giving an empty list.
		    String id = new String(Hex.encode(signatureDigest))
			    .toUpperCase();
		    logger.debug("VRI id:{}", id);
		    COSDictionary signature = (COSDictionary) vriCos
			    .getDictionaryObject(id);
		    if (signature != null) {
			COSArray certs = PadesUtils.parseArray(signature,
				"Cert");
			if (certs != null) {
			    for (int i = 0; i < certs.size(); i++) {
				COSStream item = (COSStream) certs
					.getObject(i);
				// The stream bytes are read with their filters applied (the DSS streams are Flate-compressed).
				InputStream str = item.createInputStream();
				byte[] serializedCert = Util
					.getBytesFromInputStream(str);
				Certificate cert = new Certificate(
					serializedCert);
				X509Certificate x509Cert = cert
					.getInternalCert();
				result.add(x509Cert);
			    }
			}
		    }

		} catch (Exception e) {
		    logger.error(e.getMessage(), e);
		}
	    }
	}
	return result;
    }

    /**
     * Same lookup as getCerts, on the OCSP array; each stream must hold a full OCSP response whose
     * response object is a basic response, otherwise the parse or cast throws and the remaining
     * entries are skipped.
     */
    public LinkedList<BasicOCSPResp> getOcsps() {
	LinkedList<BasicOCSPResp> result = new LinkedList<BasicOCSPResp>();
	if (padesDssInfo != null) {
	    COSDictionary vriCos = (COSDictionary) padesDssInfo.getDicDSS()
		    .getDictionaryObject("VRI");
	    if (vriCos != null) {
		try {
		    String id = new String(Hex.encode(signatureDigest))
			    .toUpperCase();
		    logger.debug("VRI id:{}", id);
		    COSDictionary signature = (COSDictionary) vriCos
			    .getDictionaryObject(id);
		    if (signature != null) {
			COSArray ocsp = PadesUtils.parseArray(signature,
				"OCSP");
			if (ocsp != null) {
			    for (int i = 0; i < ocsp.size(); i++) {
				COSStream item = (COSStream) ocsp
					.getObject(i);
				InputStream str = item.createInputStream();
				byte[] serializedOcsp = Util
					.getBytesFromInputStream(str);
				OCSPResp ocspResponse = new OCSPResp(serializedOcsp);
				BasicOCSPResp basicResponse = (BasicOCSPResp) ocspResponse
					.getResponseObject();
				result.add(basicResponse);
			    }
			}

		    }

		} catch (Exception e) {
		    logger.error(e.getMessage(), e);
		}
	    }
	}
	return result;
    }

    /**
     * Same lookup, on the CRL array; each decoded stream is handed straight to CRL.
     */
    public LinkedList<CRL> getCrls() {
	LinkedList<CRL> result = new LinkedList<CRL>();
	if (padesDssInfo != null) {
	    COSDictionary vriCos = (COSDictionary) padesDssInfo.getDicDSS()
		    .getDictionaryObject("VRI");
	    if (vriCos != null) {
		try {
		    String id = new String(Hex.encode(signatureDigest))
			    .toUpperCase();
		    logger.debug("VRI id:{}", id);
		    COSDictionary signature = (COSDictionary) vriCos
			    .getDictionaryObject(id);
		    if (signature != null) {
			COSArray crls = PadesUtils.parseArray(signature,
				"CRL");
			if (crls != null) {
			    for (int i = 0; i < crls.size(); i++) {
				COSStream item = (COSStream) crls
					.getObject(i);
				InputStream str = item.createInputStream();
				CRL crl = new CRL(str);
				result.add(crl);
			    }
			}
		    }

		} catch (Exception e) {
		    logger.error(e.getMessage(), e);
		}
	    }
	}
	return result;
    }

    public boolean isEmpty() {
	return empty;
    }

    public void setEmpty(boolean empty) {
	this.empty = empty;
    }

    final PDSignatureField getSignatureField() {
	return signatureField;
    }

    public PadesDssInfo getPadesDssInfo() {
	return padesDssInfo;
    }

    /**
     * The same uppercase hex key the DSS getters use, computed again on each call.
     */
    public String getVri() {
	return new String(Hex.encode(signatureDigest)).toUpperCase();
    }

    /**
     * Only the CMS envelopes can report signers; when both exist, the signed envelope's count
     * decides because it is checked last.
     */
    public boolean hasMultipleSigners() {
	boolean result = false;
	if (streamSignedEnvelope != null)
	   result = streamSignedEnvelope.getSignedDataProxy().getNumberOfSigners() > 1;
	if (signedEnvelope != null)
	    result = signedEnvelope.getSignedDataProxy().getNumberOfSigners() > 1;
	return result;
    }

    public boolean hasRFC5652_SignedAttrDER() {
	return rfc5652SignedAttrDER;
    }

    public void setRFC5652_SignedAttrDER(boolean rfc) {
	this.rfc5652SignedAttrDER = rfc;
    }
}
