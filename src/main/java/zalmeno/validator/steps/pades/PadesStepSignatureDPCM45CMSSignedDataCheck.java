/*
 * Runs the shared CMS SignedData check only when the calculated validation date is strictly before
 * Constants.DPCM_AGID_121_2019. This mirrors the step that uses after(): the same rules apply,
 * split by the date.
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

public class PadesStepSignatureDPCM45CMSSignedDataCheck extends SingleValidationSubStepImpl{
	public PadesStepSignatureDPCM45CMSSignedDataCheck() {
		super(ValidationType.SIGNATURE);
	}    
    protected ValidatorMessage innerCheck(LinkedList<ValidatorMessage> messageList, ValidationContextParameters parameters) {
		// Any missing link (parameters, signature or its PAdES part) ends in null, with no date
		// comparison.
		if (parameters != null && parameters.getSignature()!=null && parameters.getSignature().getPadesSpecific()!= null) {
			SignatureInformation information=parameters.getSignature();
			PadesSpecific signature = information.getPadesSpecific();
			//CMSSignedData part
    		Date signingTime=parameters.getCalculatedValidationDate().getDate();
    		// before() is strict, so a validation date equal to the constant is not checked here.
    		if(signingTime.before(Constants.DPCM_AGID_121_2019)){
    			return PadesCMSSignedDataCheck.check(signature, information, parameters);    			
    		}
		}
		return null;		
	}

}
