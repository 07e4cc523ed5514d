/*
 * Reports an ES0011 error when a PAdES signature's data says that not all document revisions are
 * covered; otherwise it returns null.
 */
package zalmeno.validator.steps.pades;

import zalmeno.validator.bean.SignatureInformation;
import zalmeno.validator.constants.ValidationType;
import zalmeno.validator.steps.SingleValidationSubStepImpl;
import zalmeno.validator.steps.ValidationContextParameters;

import it.sellatec.ellips.capi.core.msg.MessageLevel;
import it.sellatec.ellips.capi.core.msg.ValidatorMessage;
import it.sellatec.ellips.capi.core.msg.ValidatorMessageEnum;

import java.util.LinkedList;

public class PadesStepSignatureAllRevisionsCoveredCheck extends SingleValidationSubStepImpl {
    public PadesStepSignatureAllRevisionsCoveredCheck() {
        super(ValidationType.SIGNATURE);
    }

    protected ValidatorMessage innerCheck(LinkedList<ValidatorMessage> messageList, ValidationContextParameters parameters) {
    	SignatureInformation s;
    	// The chain short-circuits, so a null parameters object, a null signature or a missing
    	// PAdES part yields null rather than an error. The signature is stored in s inside the
    	// condition so that the later terms can reuse it.
    	if (parameters != null && parameters.getSignature() != null && (s = parameters.getSignature()).getPadesSpecific() != null && !s.getPadesSpecific().isAllRevisionsCovered()) {
    		return new ValidatorMessage(parameters.getConfig().getMessageFactory(), MessageLevel.ERROR, ValidatorMessageEnum.ES0011_FORMAT_PADES_NOTVALID_NOBYTERANGE);
    	}
    	return null;
    }
}
