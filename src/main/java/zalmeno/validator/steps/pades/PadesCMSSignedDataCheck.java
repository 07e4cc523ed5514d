/*
 * Checks the CMS SignedData content of a PAdES signature and returns an error message for the
 * first rule that fails, or null when none does. It rejects signatures with more than one signer.
 * For the ETSI.CAdES.detached sub-filter it then scans the signer's signed attributes by type
 * identifier: content type, message digest and a signing certificate (either version) are
 * required, and several other attributes are refused. The two date-gated steps in this package
 * call the static check, one for validation dates after Constants.DPCM_AGID_121_2019 and one for
 * dates before it.
 */
package zalmeno.validator.steps.pades;

import zalmeno.validator.bean.PadesSpecific;
import zalmeno.validator.bean.SignatureInformation;
import zalmeno.validator.steps.ValidationContextParameters;

import it.sellatec.ellips.capi.core.msg.MessageLevel;
import it.sellatec.ellips.capi.core.msg.ValidatorMessage;
import it.sellatec.ellips.capi.core.msg.ValidatorMessageEnum;

import org.bouncycastle.asn1.ASN1Set;
import org.bouncycastle.asn1.DERSequence;
import org.bouncycastle.asn1.DLSequence;
import org.bouncycastle.asn1.cms.CMSAttributes;
import org.bouncycastle.asn1.pkcs.SignedData;

public class PadesCMSSignedDataCheck {
	public static ValidatorMessage check(PadesSpecific signature, SignatureInformation information, ValidationContextParameters parameter){
		//CMSSignedData part
    	if(signature.isMultipleSigners()){
    		// A multi-signer container fails here at once, so none of the attribute checks below
    		// run for it.
    		return new ValidatorMessage(parameter.getConfig().getMessageFactory(), MessageLevel.ERROR, ValidatorMessageEnum.ES0013_FORMAT_PADES_NOTVALID_CMSMULTISIGNERS);
    	}
    	else{
    		// The attribute rules apply only to this sub-filter, compared without regard to case;
    		// the adbe sub-filters reach the final return null with no attribute check.
    		if(information.getPadesSpecific().getSubFilter().equalsIgnoreCase("ETSI.CAdES.detached")){
    			//##UNSIGNED ATT
    			ASN1Set unsignedAtt = information.getSignerInfoData().getSignerInfo().getUnauthenticatedAttributes();
    			//##SIGNED ATT
    			ASN1Set signedAtt = information.getSignerInfoData().getSignerInfo().getAuthenticatedAttributes();
    			// Unsigned attributes with no signed ones count as missing signed attributes; when
    			// both sets are null, neither branch matches and the result is null.
    			if(unsignedAtt!=null && signedAtt == null){
    				return new ValidatorMessage(parameter.getConfig().getMessageFactory(), MessageLevel.ERROR, ValidatorMessageEnum.ES0015_FORMAT_PADES_NOTVALID_MISSINGSIGNEDATTRS);
    			}
    			else if(signedAtt!=null){
//						•	Allora, gli unici attributi ammessi sono:
//							o	Message Digest id_messageDigest (1.2.840.113549.1.9.4)
//							o	Tipo del contenuto id_contentType (1.2.840.113549.1.9.3)
//							o	Signing time id_signingTime (1.2.840.113549.1.9.5)
//							o	id_aa_signingCertificate (1.2.840.113549.1.9.16.2.12) oppure id_aa_signingCertificateV2 (1.2.840.113549.1.9.16.2.47)
//
//						•	Se quindi ci sono il Content-type, Message digest e id_aa_signingCertificate oppure id_aa_signingCertificateV2, allora si può ritenere il file conforme come SignedData.

    				boolean isMessageDigest=false;
    				boolean isContentType=false;
    				boolean isSigningCertificate=false;
    				boolean isSigningCertificateV2=false;
    				boolean isCounterSignature=false;
    				boolean isContentReference=false;
    				boolean isContentIdentifier=false;
    				boolean isContentHint=false;
    				boolean isCommitmentType =false;
    				boolean isSignerLocation =false;
    				String type;
    				// Each attribute is a SEQUENCE whose first element is its type identifier;
    				// toString gives the dotted form compared with each getId() below. Types that
    				// match no branch are ignored and set no flag.
    				for(int i = 0; i < signedAtt.size(); i++){
    					if(signedAtt.getObjectAt(i) instanceof DERSequence){
    						type = ((DERSequence)signedAtt.getObjectAt(i)).getObjectAt(0).toString();
    					}
    					else{
    						type = ((DLSequence)signedAtt.getObjectAt(i)).getObjectAt(0).toString();
    					}
    					if(type.equals(CMSAttributes.messageDigest.getId())){
    						isMessageDigest=true;
    					}
    					else if(type.equals(CMSAttributes.contentType.getId())){
    						isContentType=true;
    					}
    					else if(type.equals(CMSAttributes.signingTime.getId())){
    						// signing time is allowed, nothing to record
    					}
    					else if(type.equals(SignedData.id_aa_signingCertificate.getId())){
    						isSigningCertificate=true;
    					}
    					else if(type.equals(SignedData.id_aa_signingCertificateV2.getId())){
    						isSigningCertificateV2=true;
    					}
    					else if(type.equals(SignedData.pkcs_9_at_counterSignature.getId())){
    						isCounterSignature=true;
    					}
    					else if(type.equals(SignedData.id_aa_contentReference.getId())){
    						isContentReference=true;
    					}
    					else if(type.equals(SignedData.id_aa_contentIdentifier.getId())){
    						isContentIdentifier=true;
    					}
    					else if(type.equals(SignedData.id_aa_contentHint.getId())){
    						isContentHint=true;
    					}
    					else if(type.equals(SignedData.id_aa_ets_commitmentType .getId())){
    						isCommitmentType =true;
    					}
    					else if(type.equals(SignedData.id_aa_ets_signerLocation .getId())){
    						isSignerLocation =true;
    					}
    				}
    				// Presence is required, and this test runs before the unexpected-attribute
    				// test, so a set that misses one attribute and also holds a forbidden one
    				// reports ES0015. Example: content type, message digest and
    				// signingCertificateV2 pass; content type and signingCertificate without
    				// message digest fail.
    				if(!isContentType||!isMessageDigest||(!isSigningCertificate&&!isSigningCertificateV2)){    					
    					return new ValidatorMessage(parameter.getConfig().getMessageFactory(), MessageLevel.ERROR, ValidatorMessageEnum.ES0015_FORMAT_PADES_NOTVALID_MISSINGSIGNEDATTRS);
    				}
    				else if(isCounterSignature||isContentReference||isContentIdentifier||isContentHint||(parameter.getSignature().getPadesSpecific().getReason()!=null?isCommitmentType:false )||isSignerLocation){
    					return new ValidatorMessage(parameter.getConfig().getMessageFactory(), MessageLevel.ERROR, ValidatorMessageEnum.ES0016_FORMAT_PADES_NOTVALID_UNESPECTEDSIGNEDATTRS);
    				}
    			}
    		}
    	}
    	// Null means no finding for this check.
    	return null;
	}
}
