/*
 * Turns the sub-filter sub-step into an overall eIDAS compliance verdict. The constructor
 * registers that sub-step, and innerCheck reports WS0002 at the worst level found in messageList.
 */
package zalmeno.validator.steps.pades;

import zalmeno.validator.constants.ValidationType;
import zalmeno.validator.steps.SingleValidationSubStepImpl;
import zalmeno.validator.steps.StepsUtils;
import zalmeno.validator.steps.ValidationContextParameters;

import it.sellatec.ellips.capi.core.msg.MessageLevel;
import it.sellatec.ellips.capi.core.msg.ValidatorMessage;
import it.sellatec.ellips.capi.core.msg.ValidatorMessageEnum;

import java.util.LinkedList;

public class PadesStepSignatureEIDASCompliance extends SingleValidationSubStepImpl{
    public PadesStepSignatureEIDASCompliance() {
		super(ValidationType.SIGNATURE);
		subSteps.add(new PadesStepSignatureEIDASSubFilterCheck());
	}	
	protected ValidatorMessage innerCheck(LinkedList<ValidatorMessage> messageList, ValidationContextParameters parameters) {
		// If the worst level is anything but INFO, WS0002 is issued at that same level; a WARNING
		// in the list, for example, gives WS0002 as a WARNING.
		MessageLevel worstLevel = StepsUtils.retrieveWorstLevel(messageList);
		if (worstLevel != MessageLevel.INFO) {
			return new ValidatorMessage(parameters.getConfig().getMessageFactory(), worstLevel, ValidatorMessageEnum.WS0002_NOEIDAS);
		}
		return null;
	}
}
