/*
 * Reports an INFO message when the validation profile is the graphometric signature profile and
 * the signature carries graphometric information; otherwise it reports nothing. The annotations
 * place it at order 100 and limit it to the PAdES format.
 */
package zalmeno.validator.steps.pades;

import zalmeno.validator.constants.ValidationProfile;
import zalmeno.validator.constants.ValidationSignatureFormats;
import zalmeno.validator.constants.ValidationType;
import zalmeno.validator.steps.SingleValidationSubStepImpl;
import zalmeno.validator.steps.ValidationContextParameters;
import zalmeno.validator.steps.annotations.StepContext;
import zalmeno.validator.steps.annotations.StepOrder;

import it.sellatec.ellips.capi.core.msg.MessageLevel;
import it.sellatec.ellips.capi.core.msg.ValidatorMessage;
import it.sellatec.ellips.capi.core.msg.ValidatorMessageEnum;

import java.util.LinkedList;

@StepOrder(order = 100)
@StepContext(formats = { ValidationSignatureFormats.PADES })
public class PadesStepGraphometricData extends SingleValidationSubStepImpl{
    public PadesStepGraphometricData() {
		super(ValidationType.SIGNATURE);
	}	
	protected ValidatorMessage innerCheck(LinkedList<ValidatorMessage> messageList, ValidationContextParameters parameters) {
		// Under any other profile nothing is reported, even when graphometric information is
		// present.
		if(!parameters.getProfile().equals(ValidationProfile.GRAPHOMETRIC_SIGNATURE_PROFILE)) {
			return null;
		}
		else if(parameters.getSignature().isContainsGraphometricInfo()){
			return new ValidatorMessage(parameters.getConfig().getMessageFactory(),MessageLevel.INFO, ValidatorMessageEnum.IS0015_GRAPHOMETRIC_DATA);
		}else{
			return null;
		}
	}
}
