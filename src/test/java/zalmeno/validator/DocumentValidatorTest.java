/*
 * Exercises the PAdES path end to end. PadesSignatureGenerator signs a one-page blank PDF with a
 * test signer, and the result is either parsed through PadesParserBuilder or run through
 * DocumentValidator. The tests then check the signer, its message codes, its dates and its
 * certificate chain. Between tests the PDF profile changes, as does the certificate chain,
 * graphometric data, a signature time stamp, a later document time stamp or one flipped byte.
 * Message trees are flattened to lists of codes before they are compared.
 */
package zalmeno.validator;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import it.sellatec.ellips.TestSupport;
import it.sellatec.ellips.capi.core.msg.LanguagesCode;
import it.sellatec.ellips.capi.core.msg.MessageLevel;
import it.sellatec.ellips.capi.core.msg.ValidatorMessage;
import it.sellatec.ellips.capi.datahandlers.builders.DataHandlerBuilder;
import it.sellatec.ellips.capi.datahandlers.inputs.InputHandler;
import it.sellatec.ellips.capi.pades.PadesDtsGenerator;
import it.sellatec.ellips.capi.pades.PadesDtsTimeStampOptions;
import it.sellatec.ellips.capi.pades.PadesSignatureGenerator;
import it.sellatec.ellips.capi.pades.PadesSignatureOptions;
import it.sellatec.ellips.capi.pades.enums.PdfProfile;
import it.sellatec.ellips.capi.pdf.GraphometricInfo;
import it.sellatec.ellips.capi.pdf.parser.PadesParser;
import it.sellatec.ellips.capi.pdf.parser.PadesParserBuilder;
import it.sellatec.ellips.capi.signature.SignatureLevel;
import it.sellatec.ellips.capi.signature.TimeStampOptions;
import it.sellatec.vol.exception.ParsingException;

import java.io.ByteArrayOutputStream;
import java.util.ArrayList;
import java.util.List;

import org.junit.Test;

import zalmeno.validator.bean.ParsedTransientDocument;
import zalmeno.validator.bean.SignatureInformation;
import zalmeno.validator.bean.ValidatedDocument;
import zalmeno.validator.bean.ValidatedSigner;
import zalmeno.validator.constants.SignatureFormat;
import zalmeno.validator.constants.ValidationProfile;

public class DocumentValidatorTest {

	/**
	 * Every signature the tests make is written here. JUnit 4 builds a new instance for each test
	 * method, so the buffer starts empty in every test.
	 */
	private final ByteArrayOutputStream signed = new ByteArrayOutputStream();

	private PadesSignatureOptions options(PdfProfile profile) throws Exception {
		PadesSignatureOptions options = TestSupport.options(TestSupport.blankPdf(1), signed,
				TestSupport.signer("Mario Rossi"));
		options.setProfile(profile);
		return options;
	}

	/**
	 * The buffer only accumulates. A second sign in the same test would return both outputs joined
	 * together, so each test signs once.
	 */
	private byte[] sign(PadesSignatureOptions options) throws Exception {
		new PadesSignatureGenerator().sign(options);
		return signed.toByteArray();
	}

	private static InputHandler input(byte[] content) throws Exception {
		return DataHandlerBuilder.get().setBytes(content).buildInput();
	}

	/**
	 * Validates with messages in English and requires exactly one signer, which it returns. The
	 * short name must echo the name passed in.
	 */
	private static ValidatedSigner validate(byte[] pdf, ValidationProfile profile) throws Exception {
		ValidatedDocument document = new DocumentValidator().validate(input(pdf), "signed.pdf", profile, LanguagesCode.EN);
		assertEquals("signed.pdf", document.getShortName());
		assertEquals(1, document.getSignersOnly().size());
		return document.getSignersOnly().get(0);
	}

	/** Codes of the messages, each followed by the codes of its notes. */
	private static List<String> codes(List<ValidatorMessage> messages) {
		// Depth-first, so a message's code comes before its notes' codes. For example, message A
		// with note B, where B has note C, followed by message D, gives [A, B, C, D].
		List<String> codes = new ArrayList<String>();
		for (ValidatorMessage message : messages) {
			codes.add(message.getMessageCode());
			codes.addAll(codes(message.getNotes()));
		}
		return codes;
	}

	@Test
	public void builderGivesParserForPdfOnly() throws Exception {
		// The builder signals an unknown format by returning null rather than by throwing.
		assertTrue(new PadesParserBuilder().build(input(TestSupport.blankPdf(1))) instanceof PadesParser);
		assertNull(new PadesParserBuilder().build(input("not a pdf".getBytes("US-ASCII"))));
	}

	@Test
	public void parseGivesOneSignatureInformationPerSignature() throws Exception {
		InputHandler in = input(sign(options(PdfProfile.PADES)));
		// The same handler is read twice, once by build and once by parse. The last four arguments
		// of parse are given as null.
		ParsedTransientDocument parsed = new PadesParserBuilder().build(in).parse(in, null, null, null, null);

		assertTrue(parsed.isSigned());
		assertEquals(1, parsed.getSignerInfos().size());
		SignatureInformation signature = parsed.getSignerInfos().get(0);
		assertEquals(SignatureFormat.PADES, signature.getFormat());
		assertFalse(signature.isCorrupted());
		assertEquals("ETSI.CAdES.detached", signature.getPadesSpecific().getSubFilter());
		assertTrue(signature.getPadesSpecific().isAllRevisionsCovered());
		assertTrue(signature.getSignerName().contains("Mario Rossi"));
		assertNotNull(signature.getSignatureDate());
		assertNotNull(signature.getSignerInfoData().getSignerInfo().getAuthenticatedAttributes());
		assertNotNull(signature.getRefsCertId());
	}

	@Test
	public void validPadesSignatureHasNoError() throws Exception {
		PadesSignatureOptions options = options(PdfProfile.PADES);
		// With the chain included, the assertions below expect the issuer to be the stub's CA
		// certificate and the chain to end there, with no issuer above it.
		options.setIncludeCertificateChain(true);
		ValidatedSigner signer = validate(sign(options), ValidationProfile.DEFAULT);

		assertTrue(signer.isValid());
		assertFalse(signer.hasBeanWarnings());
		assertEquals(MessageLevel.INFO, zalmeno.validator.steps.StepsUtils.retrieveWorstLevel(signer.getMessages()));
		// The whole flattened list must be exactly the single informational code IS0003. Any extra
		// message or note changes the string.
		assertEquals("[IS0003]", codes(signer.getMessages()).toString());
		assertNotNull(signer.getSignatureDate());
		assertNotNull(signer.getVerificationDate().getDate());
		assertEquals(TestSupport.stub().getCaCertificate(), signer.getCert().getIssuer().getCert().getInternalCert());
		assertNull(signer.getCert().getIssuer().getIssuer());
	}

	@Test
	public void basicSignatureIsNotEidasCompliant() throws Exception {
		// A BASIC profile signature still validates, but it must carry warnings, with WS0003 and
		// WS0002 among the codes.
		ValidatedSigner signer = validate(sign(options(PdfProfile.BASIC)), ValidationProfile.DEFAULT);

		assertTrue(signer.isValid());
		assertTrue(signer.hasBeanWarnings());
		List<String> codes = codes(signer.getMessages());
		// The flattened codes are the failure message, so an unexpected set shows in the report.
		assertTrue(codes.toString(), codes.contains("WS0003") && codes.contains("WS0002"));
	}

	@Test
	public void tamperedSignatureIsCorrupted() throws Exception {
		byte[] pdf = sign(options(PdfProfile.PADES));
		// the binary comment of the header is signed but read by no parser
		pdf[10] ^= 0x01;
		// The tampered file still has to parse to a single signer, because validate asserts that.
		// The signer is expected to be invalid with ES0003.
		ValidatedSigner signer = validate(pdf, ValidationProfile.DEFAULT);

		assertFalse(signer.isValid());
		assertTrue(codes(signer.getMessages()).contains("ES0003"));
	}

	@Test
	public void graphometricDataOnlyUnderGraphometricProfile() throws Exception {
		PadesSignatureOptions options = options(PdfProfile.PADES);
		options.setAdditionalDictionaryInfo(new GraphometricInfo(new byte[] { 1, 2, 3 }, new byte[32], new byte[32],
				new byte[64], "notice", new String[] { "Mario Rossi" }));
		byte[] pdf = sign(options);

		// The same bytes are validated twice, so only the profile differs. IS0015 is expected only
		// under GRAPHOMETRIC_SIGNATURE_PROFILE.
		assertTrue(codes(validate(pdf, ValidationProfile.GRAPHOMETRIC_SIGNATURE_PROFILE).getMessages()).contains("IS0015"));
		assertFalse(codes(validate(pdf, ValidationProfile.DEFAULT).getMessages()).contains("IS0015"));
	}

	@Test
	public void signatureTimeStampGivesTheValidationDate() throws Exception {
		PadesSignatureOptions options = options(PdfProfile.PADES);
		// Level T together with time stamp options is expected to add one time stamp to the
		// signer. It should have format TST, be valid and be signed with the stub's TSA
		// certificate.
		options.setSignatureLevel(SignatureLevel.T);
		options.setTimeStampOptions(TestSupport.timeStampOptions());
		ValidatedSigner signer = validate(sign(options), ValidationProfile.DEFAULT);

		assertEquals(1, signer.getTimeStamps().size());
		ValidatedSigner timeStamp = signer.getTimeStamps().get(0);
		assertEquals(SignatureFormat.TST, timeStamp.getFormat());
		assertTrue(timeStamp.isValid());
		assertEquals(TestSupport.stub().getTsaCertificate(), timeStamp.getCert().getCert().getInternalCert());
		// Equal dates mean the signer is checked at the time-stamp's time and not at the moment of
		// validation.
		assertEquals(timeStamp.getSignatureDate(), signer.getVerificationDate().getDate());
	}

	@Test
	public void laterDocumentTimeStampGivesTheValidationDate() throws Exception {
		PadesDtsTimeStampOptions timeStampOptions = new PadesDtsTimeStampOptions(TestSupport.timeStampOptions());
		timeStampOptions.setInput(input(sign(options(PdfProfile.PADES))));
		ByteArrayOutputStream timeStamped = new ByteArrayOutputStream();
		timeStampOptions.setOutput(DataHandlerBuilder.get().setOutputStream(timeStamped).buildOutput());
		// The document time stamp is added to the already signed PDF, and the result goes to a
		// separate buffer, timeStamped.
		new PadesDtsGenerator().generate(timeStampOptions);

		// Profile and language are both passed as null here.
		ValidatedDocument document = new DocumentValidator().validate(input(timeStamped.toByteArray()), "stamped.pdf",
				null, null);
		ValidatedSigner timeStamp = document.getTimeStampsOnly().get(0);
		assertTrue(timeStamp.isValid());
		// A later document time stamp, not only a signature time stamp, must also supply the
		// signer's verification date.
		assertEquals(timeStamp.getSignatureDate(), document.getSignersOnly().get(0).getVerificationDate().getDate());
	}

	@Test(expected = ParsingException.class)
	public void documentOfUnknownFormatIsRefused() throws Exception {
		new DocumentValidator().validate(input("not a pdf".getBytes("US-ASCII")), "text.txt", null, null);
	}
}
