package zalmeno.validator;

import zalmeno.validator.bean.ParsedTransientDocument;
import zalmeno.validator.bean.RefCertificate;
import zalmeno.validator.bean.SignatureInformation;
import zalmeno.validator.bean.ValidatedCertificate;
import zalmeno.validator.bean.ValidatedDocument;
import zalmeno.validator.bean.ValidatedSigner;
import zalmeno.validator.bean.ValidationDate;
import zalmeno.validator.constants.SignatureFormat;
import zalmeno.validator.constants.ValidationProfile;
import zalmeno.validator.constants.ValidationSignatureFormats;
import zalmeno.validator.parser.SignatureParser;
import zalmeno.validator.parser.SignatureParserBuilder;
import zalmeno.validator.parser.annotations.ParserBuilderOrder;
import zalmeno.validator.steps.StepsUtils;
import zalmeno.validator.steps.ValidationContextParameters;
import zalmeno.validator.steps.ValidationStep;
import zalmeno.validator.steps.ValidatorConfig;
import zalmeno.validator.steps.pades.PadesStepStore;

import it.sellatec.ellips.capi.core.Certificate;
import it.sellatec.ellips.capi.core.msg.LanguagesCode;
import it.sellatec.ellips.capi.core.msg.MessageLevel;
import it.sellatec.ellips.capi.core.msg.ValidatorMessage;
import it.sellatec.ellips.capi.core.msg.ValidatorMessageEnum;
import it.sellatec.ellips.capi.datahandlers.inputs.InputHandler;
import it.sellatec.ellips.capi.pdf.parser.PadesParserBuilder;
import it.sellatec.vol.exception.ParsingException;
import it.sellatec.vol.exception.VolException;

import java.security.GeneralSecurityException;
import java.security.cert.X509Certificate;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.Date;
import java.util.List;

/**
 * Validates the signatures of a document: finds the parser of its format, parses it and runs the
 * validation steps on each PAdES signature.
 */
public class DocumentValidator {

	/** Pattern of the date texts written by the parser (PadesParser). */
	private static final String PARSER_DATE_PATTERN = "dd/MM/yyyy HH:mm:ss zzz";

	/** Longest issuer chain followed. */
	private static final int MAX_CHAIN_LENGTH = 10;

	/** The known parser builders; they are tried in their ParserBuilderOrder. */
	private static final List<Class<? extends SignatureParserBuilder>> PARSER_BUILDERS =
			Collections.<Class<? extends SignatureParserBuilder>>singletonList(PadesParserBuilder.class);

	/**
	 * Validates the document. shortName is the name the result (and its report) shows; a null
	 * profile is DEFAULT and a null language IT. Each PAdES signature is validated at its
	 * calculated validation date: the date of its signature timestamp, else of the earliest
	 * document timestamp after it, else now.
	 */
	public ValidatedDocument validate(InputHandler document, String shortName, ValidationProfile profile,
			LanguagesCode language) throws VolException {
		SignatureParser parser = findParser(document);
		if (parser == null) {
			throw new ParsingException("Unsupported document format");
		}
		ParsedTransientDocument parsed = parser.parse(document, null, null, null, null);
		ValidatorConfig config = new ValidatorConfig(language);
		ValidationProfile validationProfile = profile == null ? ValidationProfile.DEFAULT : profile;
		List<ValidationStep> steps = new PadesStepStore().getSteps(ValidationSignatureFormats.PADES);

		ValidatedDocument result = new ValidatedDocument(shortName);
		List<SignatureInformation> signatures = parsed.getSignerInfos();
		for (int i = 0; i < signatures.size(); i++) {
			SignatureInformation signature = signatures.get(i);
			ValidationDate date = calculateValidationDate(signature, signatures.subList(i + 1, signatures.size()));
			ValidatedSigner signer = toSigner(signature, parsed, date, config);
			if (signature.getFormat() == SignatureFormat.PADES) {
				ValidationContextParameters parameters =
						new ValidationContextParameters(signature, config, validationProfile, date);
				for (ValidationStep step : steps) {
					signer.getMessages().addAll(step.check(parameters));
				}
				signer.setValid(StepsUtils.retrieveWorstLevel(signer.getMessages()) != MessageLevel.ERROR);
			}
			for (SignatureInformation timeStamp : signature.getSignatureTimeStamps()) {
				signer.getTimeStamps().add(toSigner(timeStamp, parsed, date, config));
			}
			result.addSigner(signer);
		}
		return result;
	}

	/** The parser of the first builder (in ParserBuilderOrder) that accepts the document. */
	private static SignatureParser findParser(InputHandler document) throws VolException {
		List<Class<? extends SignatureParserBuilder>> builders =
				new ArrayList<Class<? extends SignatureParserBuilder>>(PARSER_BUILDERS);
		Collections.sort(builders, new Comparator<Class<? extends SignatureParserBuilder>>() {
			public int compare(Class<? extends SignatureParserBuilder> first, Class<? extends SignatureParserBuilder> second) {
				return Integer.compare(order(first), order(second));
			}
		});
		for (Class<? extends SignatureParserBuilder> builder : builders) {
			SignatureParser parser;
			try {
				parser = builder.getConstructor().newInstance().build(document);
			} catch (ReflectiveOperationException e) {
				throw new VolException("Unable to create the parser builder " + builder.getName(), e);
			}
			if (parser != null) {
				return parser;
			}
		}
		return null;
	}

	private static int order(Class<?> builder) {
		ParserBuilderOrder order = builder.getAnnotation(ParserBuilderOrder.class);
		return order == null ? Integer.MAX_VALUE : order.order();
	}

	/**
	 * The earliest date of the signature's intact timestamps, else of the intact document
	 * timestamps that follow it, else now.
	 */
	private static ValidationDate calculateValidationDate(SignatureInformation signature,
			List<SignatureInformation> following) {
		Date date = earliestDate(signature.getSignatureTimeStamps());
		if (date == null) {
			date = earliestDate(following);
		}
		return new ValidationDate(date != null ? date : new Date());
	}

	private static Date earliestDate(List<SignatureInformation> signatures) {
		Date earliest = null;
		for (SignatureInformation timeStamp : signatures) {
			Date date = parseDate(timeStamp.getSignatureDate());
			if (timeStamp.getFormat() == SignatureFormat.TST && !timeStamp.isCorrupted() && date != null
					&& (earliest == null || date.before(earliest))) {
				earliest = date;
			}
		}
		return earliest;
	}

	private static Date parseDate(String text) {
		try {
			return text == null ? null : new SimpleDateFormat(PARSER_DATE_PATTERN).parse(text);
		} catch (ParseException e) {
			return null;
		}
	}

	/**
	 * The signer bean of a signature or timestamp; a timestamp gets its integrity message and is
	 * valid when not corrupted.
	 */
	private static ValidatedSigner toSigner(SignatureInformation signature, ParsedTransientDocument parsed,
			ValidationDate date, ValidatorConfig config) {
		ValidatedSigner signer = new ValidatedSigner();
		signer.setSignerName(signature.getSignerName());
		signer.setFormat(signature.getFormat());
		signer.setSignatureDate(parseDate(signature.getSignatureDate()));
		signer.setVerificationDate(date);
		signer.setValid(!signature.isCorrupted());
		if (signature.getFormat() == SignatureFormat.TST) {
			signer.getMessages().add(signature.isCorrupted()
					? new ValidatorMessage(config.getMessageFactory(), MessageLevel.ERROR, ValidatorMessageEnum.ES0003_SIGN_CORRUPTED)
					: new ValidatorMessage(config.getMessageFactory(), MessageLevel.INFO, ValidatorMessageEnum.IS0003_SIGN_INTACT));
		}
		for (RefCertificate refCert : parsed.getCerts()) {
			if (refCert.getId().equals(signature.getRefsCertId())) {
				signer.setCert(certificateChain(refCert.getCapiCertificate(), parsed.getCerts(), MAX_CHAIN_LENGTH));
				break;
			}
		}
		return signer;
	}

	/** The certificate with its issuers, found among the document's certificates by name and key. */
	private static ValidatedCertificate certificateChain(Certificate cert, List<RefCertificate> certs, int depth) {
		X509Certificate x509 = cert.getInternalCert();
		Certificate issuer = null;
		if (depth > 1 && !x509.getIssuerX500Principal().equals(x509.getSubjectX500Principal())) {
			for (RefCertificate candidate : certs) {
				X509Certificate candidateX509 = candidate.getCapiCertificate().getInternalCert();
				if (x509.getIssuerX500Principal().equals(candidateX509.getSubjectX500Principal())) {
					try {
						x509.verify(candidateX509.getPublicKey());
						issuer = candidate.getCapiCertificate();
						break;
					} catch (GeneralSecurityException e) {
						// same name, other key: not the issuer
					}
				}
			}
		}
		return new ValidatedCertificate(cert, issuer == null ? null : certificateChain(issuer, certs, depth - 1));
	}
}
