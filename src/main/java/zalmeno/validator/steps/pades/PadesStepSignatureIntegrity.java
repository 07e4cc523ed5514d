/*
 * Always returns a message on the signature's integrity: INFO IS0003 when it is not marked
 * corrupted, and ERROR ES0003 when it is.
 */
package zalmeno.validator.steps.pades;

import zalmeno.validator.constants.ValidationType;
import zalmeno.validator.steps.SingleValidationSubStepImpl;
import zalmeno.validator.steps.ValidationContextParameters;

import it.sellatec.ellips.capi.core.msg.MessageLevel;
import it.sellatec.ellips.capi.core.msg.ValidatorMessage;
import it.sellatec.ellips.capi.core.msg.ValidatorMessageEnum;

import java.util.LinkedList;

public class PadesStepSignatureIntegrity extends SingleValidationSubStepImpl{
	public PadesStepSignatureIntegrity() {
		super(ValidationType.SIGNATURE);
	}	
	protected ValidatorMessage innerCheck(LinkedList<ValidatorMessage> messageList,
			ValidationContextParameters parameters) {	
		// Unlike the other steps here, parameters and the signature are used without a null guard.
		if(!parameters.getSignature().isCorrupted()){
			return new ValidatorMessage(parameters.getConfig().getMessageFactory(),MessageLevel.INFO,	ValidatorMessageEnum.IS0003_SIGN_INTACT);
		}
		else{
			return new ValidatorMessage(parameters.getConfig().getMessageFactory(),MessageLevel.ERROR,	ValidatorMessageEnum.ES0003_SIGN_CORRUPTED);
		}
	}
}
