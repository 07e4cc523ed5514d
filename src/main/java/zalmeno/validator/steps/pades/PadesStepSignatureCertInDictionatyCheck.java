/*
 * Warns when a signature with the ETSI.CAdES.detached sub-filter has its certificate flagged as
 * present in the signature dictionary. Other sub-filters, a missing signature or no PAdES part
 * give null.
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

public class PadesStepSignatureCertInDictionatyCheck extends SingleValidationSubStepImpl{
    public PadesStepSignatureCertInDictionatyCheck() {
		super(ValidationType.SIGNATURE);
	}   
    
    protected ValidatorMessage innerCheck(LinkedList<ValidatorMessage> messageList, ValidationContextParameters parameters) {
		if (parameters != null && parameters.getSignature()!=null) {
			SignatureInformation s = parameters.getSignature();
			PadesSpecific pades = s.getPadesSpecific();
			// The sub-filter is compared without regard to case, and the certificate flag is read
			// only for this sub-filter.
			if (pades != null && pades.getSubFilter().equalsIgnoreCase("ETSI.CAdES.detached")) {
				if(pades.isCertInDictionary()) {
					// The level is WARNING, not ERROR, so this finding reports the certificate
					// placement without failing the signature.
					return new ValidatorMessage(parameters.getConfig().getMessageFactory(), MessageLevel.WARNING, ValidatorMessageEnum.WS0021_FORMAT_PADES_NOTVALID_CERTINDICTIONARY);
				}
			}
		}
		return null;		
	}

}
