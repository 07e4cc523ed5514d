/*
 * Checks that a PAdES signature names a sub-filter and that it is one of the three accepted
 * values. Both failures give the same ES0010 error, so the message does not say which case
 * occurred.
 */
package zalmeno.validator.steps.pades;

import zalmeno.validator.bean.PadesSpecific;
import zalmeno.validator.bean.SignatureInformation;
import zalmeno.validator.constants.ValidationType;
import zalmeno.validator.steps.SingleValidationSubStepImpl;
import zalmeno.validator.steps.ValidationContextParameters;

import it.sellatec.ellips.capi.core.msg.MessageLevel;
import it.sellatec.ellips.capi.core.msg.ValidatorMessage;
import it.sellatec.ellips.capi.core.msg.ValidatorMessageEnum;

import java.util.LinkedList;

public class PadesStepSignatureSubFilterCheck extends SingleValidationSubStepImpl{
	public PadesStepSignatureSubFilterCheck() {
		super(ValidationType.SIGNATURE);
	}    
    protected ValidatorMessage innerCheck(LinkedList<ValidatorMessage> messageList, ValidationContextParameters parameters) {
		if (parameters != null && parameters.getSignature()!=null) {
			SignatureInformation s = parameters.getSignature();
			PadesSpecific pades = s.getPadesSpecific();
			if (pades != null) {
				// A null sub-filter is caught here first, so the equalsIgnoreCase calls below
				// never run on null.
				if(pades.getSubFilter()==null){
					return new ValidatorMessage(parameters.getConfig().getMessageFactory(), MessageLevel.ERROR, 
							ValidatorMessageEnum.ES0010_FORMAT_PADES_NOTVALID_SUBFILTER);  
				}
				else if(!pades.getSubFilter().equalsIgnoreCase("adbe.pkcs7.detached") && 
						!pades.getSubFilter().equalsIgnoreCase("adbe.pkcs7.sha1") &&
						!pades.getSubFilter().equalsIgnoreCase("ETSI.CAdES.detached")){
					return new ValidatorMessage(parameters.getConfig().getMessageFactory(), MessageLevel.ERROR, 
							ValidatorMessageEnum.ES0010_FORMAT_PADES_NOTVALID_SUBFILTER);     			
				}
			}
		}
		// A missing signature or missing PAdES part gives null, not an error.
		return null;		
	}
}
