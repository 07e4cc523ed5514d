/*
 * Warns that a PAdES signature does not meet eIDAS when its sub-filter is one of the adbe PKCS#7
 * values. A null sub-filter, any other value or a missing PAdES part returns null, since the
 * format check in PadesStepSignatureSubFilterCheck handles a null sub-filter.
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

public class PadesStepSignatureEIDASSubFilterCheck extends SingleValidationSubStepImpl{
    public PadesStepSignatureEIDASSubFilterCheck() {
		super(ValidationType.SIGNATURE);
	}    
    protected ValidatorMessage innerCheck(LinkedList<ValidatorMessage> messageList, ValidationContextParameters parameters) {
		if (parameters != null && parameters.getSignature()!=null) {
			SignatureInformation s = parameters.getSignature();
			PadesSpecific pades = s.getPadesSpecific();
			
			//##PADES REQUISITO EIDAS !="adbe.pkcs7.detached",  !="adbe.pkcs7.sha1"
			if (pades != null && pades.getSubFilter() != null) {
				// The comparison ignores case, so "ADBE.PKCS7.DETACHED" also warns.
				// ETSI.CAdES.detached passes here.
				if(pades.getSubFilter().equalsIgnoreCase("adbe.pkcs7.detached") || 
						pades.getSubFilter().equalsIgnoreCase("adbe.pkcs7.sha1")){
					return new ValidatorMessage(parameters.getConfig().getMessageFactory(), MessageLevel.WARNING, 
							ValidatorMessageEnum.WS0003_PADES_NOTEIDAS_SUBFILTER);     			
				}
			}
		}
		return null;		
	}

}
