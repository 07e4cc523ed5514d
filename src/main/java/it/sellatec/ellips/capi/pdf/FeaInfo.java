/*
 * Wraps a blob as a PDF dictionary. The range-taking getDictionary writes the blob as Base64 text
 * split into chunks, plus an optional two-element byte range. The no-argument form throws.
 */
package it.sellatec.ellips.capi.pdf;

import it.sellatec.ellips.capi.core.CapiException;
import it.sellatec.ellips.capi.core.Util;

import org.apache.pdfbox.cos.COSArray;
import org.apache.pdfbox.cos.COSDictionary;
import org.apache.pdfbox.cos.COSInteger;
import org.apache.pdfbox.cos.COSName;
import org.apache.pdfbox.cos.COSString;

public class FeaInfo implements AdditionalDictionaryInfo{
    
    private byte[] G_blob;
    long[] byte_range = null;
    
    public FeaInfo(byte[] G_blob) throws CapiException {
        this.G_blob = G_blob;
        // The field is assigned before the check, but a null blob still fails construction with
        // code 1001.
        if(G_blob == null)
            throw new CapiException("Null G_blob", 1001);
    }
    
    @Override
    public COSDictionary getDictionary(long[] byteRanges) {
   
        COSDictionary dictionaryGstFea = new COSDictionary();
        
        dictionaryGstFea.setItem(COSName.getPDFName("version"), new COSString("2.0.0"));
        
        String blob_to_b64 = new String(Util.base64Encode(G_blob));
        // The lookbehind splits after every 32766 characters, so a 70000-character Base64 string
        // yields chunks of 32766, 32766 and 4468; a string at or under the limit stays whole.
        String[] G_blobArray = blob_to_b64.split("(?<=\\G.{32766})");
        
        /* Setting fea_blob entry */
        COSArray GBlobItem=new COSArray();
          for(int i=0;i<G_blobArray.length;i++)
        	  GBlobItem.add(new COSString(G_blobArray[i]));
        
        dictionaryGstFea.setItem("fea_blob", GBlobItem);
        
        // byteRanges must be non-null; only a two-element array adds the byte_range entry.
        if(byteRanges.length == 2){
            COSArray byte_rangeItem = new COSArray();
            byte_rangeItem.add(COSInteger.get(byteRanges[0]));
            byte_rangeItem.add(COSInteger.get(byteRanges[1]));
            dictionaryGstFea.setItem("byte_range", byte_rangeItem);
        }
        
        return dictionaryGstFea;
        
    }

    @Override
    public COSDictionary getDictionary() {
        throw new UnsupportedOperationException("Not supported yet.");
    }

    public long[] getByte_range() {
        return byte_range;
    }

    public byte[] getFEA_blob() {
        return G_blob;
    }
	
}
