/*
 * Unit-tests PAdES validation steps without a PDF. A SignerInfo is built by hand with chosen
 * signed and unsigned attributes and wrapped in SignatureInformation along with sub-filter, reason
 * and multiple-signers values. It is then passed as ValidationContextParameters to
 * PadesCMSSignedDataCheck or to single steps. The tests map attribute sets and a reason to ES0015
 * or ES0016, show which of two steps reports multiple signers for a given validation date, and pin
 * the order of the steps that PadesStepStore gathers.
 */
package zalmeno.validator.steps;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import it.sellatec.ellips.capi.core.msg.LanguagesCode;
import it.sellatec.ellips.capi.core.msg.ValidatorMessage;
import it.sellatec.vol.utils.Constants;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Date;
import java.util.List;

import org.bouncycastle.asn1.ASN1EncodableVector;
import org.bouncycastle.asn1.ASN1ObjectIdentifier;
import org.bouncycastle.asn1.ASN1Set;
import org.bouncycastle.asn1.DERNull;
import org.bouncycastle.asn1.DEROctetString;
import org.bouncycastle.asn1.DERSet;
import org.bouncycastle.asn1.cms.Attribute;
import org.bouncycastle.asn1.cms.CMSAttributes;
import org.bouncycastle.asn1.cms.SignerIdentifier;
import org.bouncycastle.asn1.cms.SignerInfo;
import org.bouncycastle.asn1.nist.NISTObjectIdentifiers;
import org.bouncycastle.asn1.pkcs.PKCSObjectIdentifiers;
import org.bouncycastle.asn1.x509.AlgorithmIdentifier;
import org.junit.Test;

import zalmeno.validator.bean.PadesSpecific;
import zalmeno.validator.bean.SignatureInformation;
import zalmeno.validator.bean.ValidationDate;
import zalmeno.validator.constants.ValidationProfile;
import zalmeno.validator.steps.pades.PadesCMSSignedDataCheck;
import zalmeno.validator.steps.pades.PadesStepSignatureCMSSignedDataCheck;
import zalmeno.validator.steps.pades.PadesStepSignatureDPCM45CMSSignedDataCheck;
import zalmeno.validator.steps.pades.PadesStepStore;

public class ValidationStepsTest {

	private static final ASN1ObjectIdentifier CONTENT_TYPE = CMSAttributes.contentType;
	private static final ASN1ObjectIdentifier MESSAGE_DIGEST = CMSAttributes.messageDigest;
	private static final ASN1ObjectIdentifier SIGNING_CERTIFICATE_V2 = PKCSObjectIdentifiers.id_aa_signingCertificateV2;

	/**
	 * Only the attribute types matter to these tests, since every attribute gets the same NULL
	 * value. Passing no types gives an empty set, which is not the same as passing null.
	 */
	private static ASN1Set attributes(ASN1ObjectIdentifier... types) {
		ASN1EncodableVector vector = new ASN1EncodableVector();
		for (ASN1ObjectIdentifier type : types) {
			vector.add(new Attribute(type, new DERSet(DERNull.INSTANCE)));
		}
		return new DERSet(vector);
	}

	/** Parameters for a PAdES signature (ETSI.CAdES.detached) whose signer info carries the attributes given. */
	private static ValidationContextParameters parameters(ASN1Set signed, ASN1Set unsigned, String reason,
			boolean multipleSigners, Date validationDate) throws Exception {
		// The signer id, the algorithms and the signature bytes are fixed, so only the two
		// attribute sets vary between tests. A null set means the SignerInfo has no such set at
		// all.
		SignerInfo signerInfo = new SignerInfo(new SignerIdentifier(new DEROctetString(new byte[] { 1 })),
				new AlgorithmIdentifier(NISTObjectIdentifiers.id_sha256), signed,
				new AlgorithmIdentifier(PKCSObjectIdentifiers.rsaEncryption), new DEROctetString(new byte[8]), unsigned);
		PadesSpecific pades = new PadesSpecific();
		pades.setSubFilter("ETSI.CAdES.detached");
		pades.setReason(reason);
		pades.setMultipleSigners(multipleSigners);
		SignatureInformation information = new SignatureInformation();
		// The signer info is handed over in DER-encoded form, as the validator receives it.
		information.setSignatureInfo(signerInfo.getEncoded());
		information.setPadesSpecific(pades);
		return new ValidationContextParameters(information, new ValidatorConfig(LanguagesCode.EN),
				ValidationProfile.DEFAULT, new ValidationDate(validationDate));
	}

	/**
	 * Runs the static check directly with multiple signers off and the current date. It returns
	 * the message code, or null when the check reports nothing.
	 */
	private static String check(ASN1Set signed, ASN1Set unsigned, String reason) throws Exception {
		ValidationContextParameters parameters = parameters(signed, unsigned, reason, false, new Date());
		ValidatorMessage message = PadesCMSSignedDataCheck.check(parameters.getSignature().getPadesSpecific(),
				parameters.getSignature(), parameters);
		return message == null ? null : message.getMessageCode();
	}

	@Test
	public void requiredSignedAttributesPass() throws Exception {
		// Two accepted sets, each with content type and message digest. The first adds
		// signing-certificate-v2 and signing time; the second adds the older signing-certificate
		// and commitment type.
		assertNull(check(attributes(CONTENT_TYPE, MESSAGE_DIGEST, SIGNING_CERTIFICATE_V2, CMSAttributes.signingTime), null, null));
		assertNull(check(attributes(CONTENT_TYPE, MESSAGE_DIGEST, PKCSObjectIdentifiers.id_aa_signingCertificate,
				PKCSObjectIdentifiers.id_aa_ets_commitmentType), null, null));
	}

	@Test
	public void missingSignedAttributesGiveES0015() throws Exception {
		// The second case has no signed attributes at all. A signature time stamp among the
		// unsigned ones does not help, and the result is still ES0015.
		assertEquals("ES0015", check(attributes(CONTENT_TYPE, MESSAGE_DIGEST), null, null));
		assertEquals("ES0015", check(null, attributes(PKCSObjectIdentifiers.id_aa_signatureTimeStampToken), null));
	}

	@Test
	public void unexpectedSignedAttributesGiveES0016() throws Exception {
		// Content hint among the signed attributes is expected to give ES0016. Below, commitment
		// type plus a reason from the signature dictionary also gives ES0016, while commitment
		// type without a reason passed above.
		assertEquals("ES0016", check(attributes(CONTENT_TYPE, MESSAGE_DIGEST, SIGNING_CERTIFICATE_V2,
				PKCSObjectIdentifiers.id_aa_contentHint), null, null));
		assertEquals("ES0016", check(attributes(CONTENT_TYPE, MESSAGE_DIGEST, SIGNING_CERTIFICATE_V2,
				PKCSObjectIdentifiers.id_aa_ets_commitmentType), null, "approval"));
	}

	@Test
	public void multipleSignersGiveES0013OnlyThroughTheStepOfTheValidationDate() throws Exception {
		// One second before the DPCM_AGID_121_2019 constant. The second context uses the current
		// date, which the test expects to lie after it.
		Date before = new Date(Constants.DPCM_AGID_121_2019.getTime() - 1000L);
		ValidationContextParameters old = parameters(null, null, null, true, before);
		ValidationContextParameters recent = parameters(null, null, null, true, new Date());

		// For each date exactly one of the two steps reports ES0013, and the other returns an
		// empty list. The DPCM45 step handles the earlier date and the other step the current one.
		assertEquals("ES0013", new PadesStepSignatureDPCM45CMSSignedDataCheck().check(old).get(0).getMessageCode());
		assertTrue(new PadesStepSignatureCMSSignedDataCheck().check(old).isEmpty());
		assertEquals("ES0013", new PadesStepSignatureCMSSignedDataCheck().check(recent).get(0).getMessageCode());
		assertTrue(new PadesStepSignatureDPCM45CMSSignedDataCheck().check(recent).isEmpty());
	}

	@Test
	public void padesStoreGathersTheTopLevelStepsInOrder() {
		List<String> names = new ArrayList<String>();
		// Adding, removing or renaming a step, or changing the store's ordering, breaks the list
		// below. PadesStepGraphometricData is last even though its name sorts first.
		for (ValidationStep step : new PadesStepStore().getSteps()) {
			names.add(step.getClass().getSimpleName());
		}
		// sorted by name, then the one with a StepOrder; the eIDAS sub-filter check is a sub-step
		assertEquals(Arrays.asList("PadesStepSignatureAllRevisionsCoveredCheck", "PadesStepSignatureCMSSignedDataCheck",
				"PadesStepSignatureCertInDictionatyCheck", "PadesStepSignatureDPCM45CMSSignedDataCheck",
				"PadesStepSignatureEIDASCompliance", "PadesStepSignatureIntegrity", "PadesStepSignatureSubFilterCheck",
				"PadesStepGraphometricData"), names);
	}
}
