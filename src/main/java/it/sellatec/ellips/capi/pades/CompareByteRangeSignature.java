/*
 * Orders PAdES signatures by the second ByteRange entry of each signature dictionary, which is the
 * length of the first signed segment, so sorting puts earlier signatures first.
 */
package it.sellatec.ellips.capi.pades;

import it.sellatec.ellips.capi.logging.EllipsLoggerFactory;
import it.sellatec.ellips.capi.pdf.PadesSignatureInformation;
import it.sellatec.vol.utils.Constants;

import java.util.Comparator;

import org.apache.pdfbox.cos.COSDictionary;
import org.apache.pdfbox.pdmodel.interactive.digitalsignature.PDSignature;
import org.slf4j.Logger;

public class CompareByteRangeSignature implements Comparator<PadesSignatureInformation>{
	private static final Logger logger=EllipsLoggerFactory.getLogger(Constants.CAPI_LOGGER_NAME);
	
	@Override
	public int compare(PadesSignatureInformation signature1,PadesSignatureInformation signature2) {
		COSDictionary sigDict=signature1.getSignatureDictionary();
		// PDSignature only wraps the dictionary here, to read its ByteRange.
		PDSignature sigdic=new PDSignature(sigDict);
		int []byteRange1=sigdic.getByteRange();
		// A missing or short range compares as less than a usable one, and two such entries compare
		// as equal.
		if (byteRange1==null || byteRange1.length<2) {
			if(logger.isDebugEnabled())
				logger.debug("byteRange1==null || byteRange1.size()<2 ");
			int []other=new PDSignature(signature2.getSignatureDictionary()).getByteRange();
			return other==null || other.length<2 ? 0 : -1;
		}
		sigDict=signature2.getSignatureDictionary();
		sigdic=new PDSignature(sigDict);
		int []byteRange2=sigdic.getByteRange();
		if (byteRange2==null || byteRange2.length<2) {
			if(logger.isDebugEnabled())
				logger.debug("byteRange2==null || byteRange2.size()<2 ");
			
			return 1;
		}
		// ByteRange is [offset1 length1 offset2 length2], and with offset1 at 0, length1 is where
		// the signature value starts; for example, [0 1200 9400 300] sorts before [0 5000 ...].
		if(byteRange1[1]<byteRange2[1]) {
			if(logger.isDebugEnabled())
				logger.debug("byteRange1[1] "+byteRange1[1]+" less than byteRange2[1] "+byteRange2[1]);
			
			return -1;
		}
		if(byteRange1[1]==byteRange2[1]) {
			if(logger.isDebugEnabled())
				logger.debug("byteRange1[1] "+byteRange1[1]+" equal to byteRange2[1] "+byteRange2[1]);
			
			return 0;
		}
		if(logger.isDebugEnabled())
			logger.debug("byteRange1[1] "+byteRange1[1]+" more than byteRange2[1] "+byteRange2[1]);
		
		return 1;
	}

}
