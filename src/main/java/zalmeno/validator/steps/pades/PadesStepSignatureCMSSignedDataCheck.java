/*
 * Runs the shared CMS SignedData check only when the calculated validation date is strictly after
 * Constants.DPCM_AGID_121_2019. Together with the step that uses before(), each date other than
 * the constant itself goes to exactly one of the two.
 */
package zalmeno.validator.steps.pades;

import zalmeno.validator.bean.PadesSpecific;
import zalmeno.validator.bean.SignatureInformation;
import zalmeno.validator.constants.ValidationType;
import zalmeno.validator.steps.SingleValidationSubStepImpl;
import zalmeno.validator.steps.ValidationContextParameters;

import it.sellatec.ellips.capi.core.msg.ValidatorMessage;
import it.sellatec.vol.utils.Constants;

import java.util.Date;
import java.util.LinkedList;

public class PadesStepSignatureCMSSignedDataCheck extends SingleValidationSubStepImpl{
    public PadesStepSignatureCMSSignedDataCheck() {
		super(ValidationType.SIGNATURE);
	}    
    protected ValidatorMessage innerCheck(LinkedList<ValidatorMessage> messageList, ValidationContextParameters parameters) {
		// A missing signature or PAdES part skips the check and gives null.
		if (parameters != null && parameters.getSignature()!=null && parameters.getSignature().getPadesSpecific()!= null) {
			SignatureInformation information=parameters.getSignature();
			PadesSpecific signature = information.getPadesSpecific();
			//CMSSignedData part
    		Date signingTime=parameters.getCalculatedValidationDate().getDate();
    		// A date equal to the constant is neither after nor before it, so neither date-gated
    		// step runs the shared check for it.
    		if(signingTime.after(Constants.DPCM_AGID_121_2019)){
    			return PadesCMSSignedDataCheck.check(signature, information, parameters);
    		}
		}
		return null;		
	}

}
