/*
 * Carries, in final fields, everything a validation step needs for one signature: the signature
 * itself, the shared configuration, the validation profile and a validation date computed
 * beforehand. The constructor stores the references as given, without null checks, and each getter
 * returns its field unchanged.
 */
package zalmeno.validator.steps;

import zalmeno.validator.bean.SignatureInformation;
import zalmeno.validator.bean.ValidationDate;
import zalmeno.validator.constants.ValidationProfile;

/**
 * What the steps validate one signature with.
 */
public class ValidationContextParameters {

	private final SignatureInformation signature;
	private final ValidatorConfig config;
	private final ValidationProfile profile;
	private final ValidationDate calculatedValidationDate;

	public ValidationContextParameters(SignatureInformation signature, ValidatorConfig config,
			ValidationProfile profile, ValidationDate calculatedValidationDate) {
		this.signature = signature;
		this.config = config;
		this.profile = profile;
		this.calculatedValidationDate = calculatedValidationDate;
	}

	public SignatureInformation getSignature() {
		return signature;
	}

	public ValidatorConfig getConfig() {
		return config;
	}

	public ValidationProfile getProfile() {
		return profile;
	}

	public ValidationDate getCalculatedValidationDate() {
		return calculatedValidationDate;
	}
}
