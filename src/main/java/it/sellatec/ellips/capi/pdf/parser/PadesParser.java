/*
 * Turns a PDF into a ParsedTransientDocument that lists its signatures, certificates, CRLs and
 * OCSP responses. The five-argument parse only adjusts the time zone of the shared date format,
 * then delegates to parse(InputHandler, byte[]). That method opens a SignedPDF and registers the
 * embedded certificates under SHA-256 ids. It then walks the revisions in reversed order so that
 * timestamp signatures already seen are attached to signatures processed later, and adds the
 * signatures back in the opposite order. Finally it records CRLs and OCSP responses. Any failure
 * becomes a ParsingException, and the SignedPDF is closed in every case.
 */
package it.sellatec.ellips.capi.pdf.parser;

import zalmeno.validator.bean.PadesSpecific;
import zalmeno.validator.bean.ParsedTransientDocument;
import zalmeno.validator.bean.RefCertificate;
import zalmeno.validator.bean.RefOcsp;
import zalmeno.validator.bean.SignatureInformation;
import zalmeno.validator.constants.ContainerFormat;
import it.sellatec.ellips.capi.pades.enums.PadesCertificationLevel;
import zalmeno.validator.constants.SignatureFormat;
import zalmeno.validator.parser.SignatureParser;
import zalmeno.validator.parser.SignatureParserBuilder;
import zalmeno.validator.parser.utils.CRLUtils;
import zalmeno.validator.parser.utils.EventHandlerSelector;
import zalmeno.validator.parser.utils.TSTUtils;

import it.sellatec.ellips.capi.core.CRL;
import it.sellatec.ellips.capi.core.Certificate;
import it.sellatec.ellips.capi.datahandlers.builders.DataHandlerBuilder;
import it.sellatec.ellips.capi.datahandlers.inputs.InputHandler;
import it.sellatec.ellips.capi.http.arubautils.NetworkConfig;
import it.sellatec.ellips.capi.pdf.PadesSignatureInformation;
import it.sellatec.ellips.capi.pdf.RevisionInformation;
import it.sellatec.ellips.capi.pdf.SignedPDF;
import it.sellatec.vol.exception.ParsingException;
import it.sellatec.vol.utils.Constants;
import it.sellatec.vol.utils.Utils;

import java.io.ByteArrayInputStream;
import java.io.File;
import java.text.DateFormat;
import java.text.SimpleDateFormat;
import java.util.Collections;
import java.util.LinkedList;
import java.util.List;
import java.util.TimeZone;

import org.bouncycastle.cert.ocsp.BasicOCSPResp;

public class PadesParser extends SignatureParser {

	/**
	 * Shared by every parse call on this instance, so a time zone set by one call with a log time
	 * zone stays in force for later calls.
	 */
	private DateFormat dateFormat;

	public PadesParser(SignatureParserBuilder builder) {
		super(builder);

		this.dateFormat = new SimpleDateFormat("dd/MM/yyyy HH:mm:ss zzz");
		this.dateFormat.setTimeZone(Constants.DEFAULT_TIMEZONE);
	}

	public ParsedTransientDocument parse(InputHandler inputHandler,
										 EventHandlerSelector selector,
										 NetworkConfig networkConfig,
										 TimeZone logTimeZone,
										 File parsedFileOutputDir) throws ParsingException {
		// A null zone keeps whatever zone the format already has, which starts as
		// Constants.DEFAULT_TIMEZONE.
		if (logTimeZone != null) {
			dateFormat.setTimeZone(logTimeZone);
		}

		// Only the input handler is passed on, with null content.
		return this.parse(inputHandler, null);
	}

	public ParsedTransientDocument parse(InputHandler inputHandler, byte[] content) throws ParsingException {
		ParsedTransientDocument parsed = new ParsedTransientDocument(inputHandler);

		SignedPDF pdf = null;

		try {
			// Opened on a fresh stream from the handler and closed in the finally block whatever
			// the outcome.
			pdf = new SignedPDF(inputHandler.getInputAsNewStream(), content);
			if (pdf.isSigned()) {
				LinkedList<Certificate> capiCerts = pdf.getCerts();
				// Each id is the SHA-256 digest of the DER bytes, the same scheme used for signer
				// certificates below, so equal ids mean equal encodings.
				for (Certificate cert : capiCerts) {
					String id = Utils.calculateDigest(new ByteArrayInputStream(cert.getDerEncoded()),
							Constants.SHA256);

					RefCertificate refCert = new RefCertificate();
					refCert.setId(id);
					refCert.setContent(cert.getDerEncoded());
					refCert.setCapiCertificate(cert);
					parsed.addCert(refCert);
				}

				// subList returns a view, so reversing it also reverses, in place, the list that
				// getRevisions returned.
				List<RevisionInformation> revisions = pdf.getRevisions().subList(0, pdf.getRevisions().size());
				Collections.reverse(revisions);

				// Holds one inner list per revision in processing order, so the final reverse
				// restores the order given by getRevisions.
				LinkedList<LinkedList<SignatureInformation>> signaturesAllTree = new LinkedList<LinkedList<SignatureInformation>>();

				// Collects the timestamp signatures found so far, and each later signature gets a
				// copy of it. Example: getRevisions gives R1, R2, R3 and R3 holds timestamp T;
				// processing runs R3, R2, R1, so the signatures in R2 and R1 receive [T].
				LinkedList<SignatureInformation> tstsAllTree = new LinkedList<SignatureInformation>();

				for (RevisionInformation ri : revisions) {
					LinkedList<SignatureInformation> listCurrent = new LinkedList<SignatureInformation>();
					signaturesAllTree.add(listCurrent);

					for (PadesSignatureInformation signInfo : ri.getSignatures()) {

						parsed.setSigned(true);

						SignatureInformation signature = new SignatureInformation();

						signature.setSignatureInfo(signInfo.getRawSignature());

						// A null sub filter throws here, and the exception ends as a
						// ParsingException.
						if (!signInfo.getSubFilter().equals("ETSI.RFC3161")) {
							signature.setFormat(SignatureFormat.PADES);
						} else {
							signature.setFormat(SignatureFormat.TST);
						}

						signature.setContainerFormat(ContainerFormat.SELF);
						signature.setContainsGraphometricInfo(signInfo.getGraphometricInfo() != null);
						signature.setCorrupted(!signInfo.isValidSignature());

						PadesSpecific attrs = new PadesSpecific();

						// Levels are matched by their integer code, and a code that matches no
						// constant leaves the level unset.
						if (signInfo.getCertificationLevel() == PadesCertificationLevel.NOT_CERTIFIED.getLiv()) {
							attrs.setCertificationLevel(PadesCertificationLevel.NOT_CERTIFIED);
						}
						else if (signInfo.getCertificationLevel() == PadesCertificationLevel.CERTIFIED_SIGN_FORM_FILLING_AND_ANNOTATIONS.getLiv()) {
							attrs.setCertificationLevel(PadesCertificationLevel.CERTIFIED_SIGN_FORM_FILLING_AND_ANNOTATIONS);
						}
						if (signInfo.getCertificationLevel() == PadesCertificationLevel.CERTIFIED_SIGN_FORM_FILLING.getLiv()) {
							attrs.setCertificationLevel(PadesCertificationLevel.CERTIFIED_SIGN_FORM_FILLING);
						}
						if (signInfo.getCertificationLevel() == PadesCertificationLevel.CERTIFIED_NO_CHANGES_ALLOWED.getLiv()) {
							attrs.setCertificationLevel(PadesCertificationLevel.CERTIFIED_NO_CHANGES_ALLOWED);
						}

						attrs.setLocation(signInfo.getLocation());
						attrs.setReason(signInfo.getReason());
						attrs.setSubFilter(signInfo.getSubFilter());

						attrs.setNextRevisionsUpdateAnnotation(signInfo.nextRevisionUpdateAnnotation());
						attrs.setNextRevisionsUpdateForm(signInfo.nextRevisionUpdateField());
						attrs.setNextRevisionsUpdateObject(signInfo.nextRevisionsUpdateObject());
						attrs.setNextRevisionsSigned(signInfo.nextRevisionsSigned());
						// getSignDate must be non-null, and the same formatted date is stored on
						// both the PAdES attributes and the signature.
						attrs.setSignatureDate(dateFormat.format(signInfo.getSignDate().getTime()));

						attrs.setAllRevisionsCovered(signInfo.isSignature_cover_all_revision());
						attrs.setCertInDictionary(signInfo.getCertificateInSigDictionary() != null);
						attrs.setMultipleSigners(signInfo.hasMultipleSigners());

						signature.setPadesSpecific(attrs);

						signature.setSignatureDate(dateFormat.format(signInfo.getSignDate().getTime()));

						if (signInfo.getSignerCertificate() != null) {
							Certificate capiCert = signInfo.getSignerCertificate();
							// The digest is taken over the internal certificate encoding, so
							// refsCertId names the RefCertificate added just below.
							byte[] certInBytes = capiCert.getInternalCert().getEncoded();
							String id = Utils.calculateDigest(new ByteArrayInputStream(certInBytes), Constants.SHA256);
							signature.setRefsCertId(id);
							signature.setSignerName(capiCert.getName());

							RefCertificate refCert = new RefCertificate();
							refCert.setId(id);
							refCert.setContent(capiCert.getInternalCert().getEncoded());
							refCert.setCapiCertificate(capiCert);
							parsed.addCert(refCert);
						} else {
							// This placeholder name is used when the signature carries no signer
							// certificate, and refsCertId then stays unset.
							signature.setSignerName("NO_CERT_FOUND_INSIDE_SIGNATURE");
						}

						listCurrent.add(signature);

						byte[] timestampTokenInfoBytes = signInfo.getSignatureTimeStampToken();
						byte[] sigMessageBytes = signInfo.getSignature();

						// The embedded signature timestamp is converted with the signature bytes
						// given as its input data.
						if (timestampTokenInfoBytes != null) {
							signature.addTimeStampToken(TSTUtils.tstToVol(parsed, timestampTokenInfoBytes,
									DataHandlerBuilder.get().setBytes(sigMessageBytes).buildInput(), "", dateFormat));
						}

						// Copying the list keeps later timestamps from appearing in this
						// signature's list.
						if (!tstsAllTree.isEmpty()) {
							signature.setTimeStampTokens(new LinkedList<SignatureInformation>(tstsAllTree));
						}

						// Added only after the copy above, so a timestamp signature never lists
						// itself, only timestamps processed before it.
						if (SignatureFormat.TST.equals(signature.getFormat())) {
							tstsAllTree.add(signature);
						}
					}
				}

				// Puts the signer infos back in getRevisions order, and signatures within a
				// revision keep their own order.
				Collections.reverse(signaturesAllTree);

				for (LinkedList<SignatureInformation> sigsCurrent: signaturesAllTree) {
					for (SignatureInformation sig: sigsCurrent) {
						parsed.addSignerInfo(sig);
					}
				}

				// Adds certificates known only from signatures to the list from getCerts, skipping
				// any already present by equals.
				for (RefCertificate refCert : parsed.getCerts()) {
					if (!capiCerts.contains(refCert.getCapiCertificate())) {
						capiCerts.add(refCert.getCapiCertificate());
					}
				}

				// Each CRL is registered through CRLUtils together with the PDF's certificates.
				for (CRL rawCrl : pdf.getCrls()) {
					CRLUtils.addRefCrl(parsed.getCrls(), rawCrl, pdf.getCerts());
				}

				// OCSP ids use the same SHA-256 digest scheme as certificates.
				for (BasicOCSPResp rawOcsp : pdf.getOcsps()) {
					String id = Utils.calculateDigest(new ByteArrayInputStream(rawOcsp.getEncoded()),
							Constants.SHA256);
					RefOcsp refOcsp = new RefOcsp();
					refOcsp.setId(id);
					refOcsp.setContent(rawOcsp.getEncoded());
					parsed.addOcspresp(refOcsp);
				}
			} else {
				parsed.setSigned(false);
			}
		} catch (Exception e) {
			throw new ParsingException("Unable to parse file", e);
		} finally {
			if (pdf != null) {
				pdf.close();
			}
		}

		return parsed;
	}

}
