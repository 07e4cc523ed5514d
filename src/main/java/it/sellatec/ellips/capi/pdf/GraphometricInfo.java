/*
 * Carries a blob, digests, a notice and personal data to be written into a PDF as one dictionary.
 * The constructors check the mandatory values. The range-taking getDictionary turns them into PDF
 * entries: byte arrays as Base64 text, the blob split into chunks and the personal data as an
 * array. It adds a byte_range entry when a two-element range is passed. getDictionary writes from
 * its argument, not from the stored byte_range field.
 */
package it.sellatec.ellips.capi.pdf;

import it.sellatec.ellips.capi.core.CapiException;
import it.sellatec.ellips.capi.core.Util;

import org.apache.pdfbox.cos.COSArray;
import org.apache.pdfbox.cos.COSDictionary;
import org.apache.pdfbox.cos.COSInteger;
import org.apache.pdfbox.cos.COSName;
import org.apache.pdfbox.cos.COSString;
import org.bouncycastle.util.encoders.Base64;

public class GraphometricInfo implements AdditionalDictionaryInfo{
    
    private byte[] G_blob;
    private byte[] Impronta_1=null;
    private byte[] Impronta_2=null;
    private byte[] Impr_signed=null;
    private String user_notice;
    private String[] personal_data;  
    private long[] byte_range = null;
    
    public GraphometricInfo(byte[] G_blob, byte[] Impronta_1, byte[] Impronta_2, byte[] Impr_signed, String user_notice, String[] personal_data) throws CapiException {
        // Delegates with a null byte_range, which setByteRange can fill later.
        this(G_blob, Impronta_1, Impronta_2, Impr_signed, user_notice, personal_data, null);
    }

    public GraphometricInfo(byte[] G_blob, byte[] Impronta_1, byte[] Impronta_2, byte[] Impr_signed, String user_notice, String[] personal_data, long[] byte_range) throws CapiException {
        this.G_blob = G_blob;
        this.Impronta_1 = Impronta_1;
        this.Impronta_2 = Impronta_2;
        this.Impr_signed = Impr_signed;
        this.user_notice = user_notice;
        this.personal_data = personal_data;
        this.byte_range = byte_range;
        // Fields are assigned before validation. A null G_blob, Impronta_1, Impr_signed,
        // user_notice or personal_data fails with code 1001, checked in that order, while
        // Impronta_2 may be null.
        if(G_blob == null)
            throw new CapiException("Null G_blob", 1001);
        if(Impronta_1 == null)
            throw new CapiException("Null Impronta_1", 1001);
        if(Impr_signed == null)
            throw new CapiException("Null Impr_signed", 1001);
        if(user_notice == null)
            throw new CapiException("Null user_notice", 1001);
        if(personal_data == null)
            throw new CapiException("Null personal_data", 1001);
    }

    @Override
    public COSDictionary getDictionary(long[] byteRanges) {
        
        COSDictionary dictionaryRevision = new COSDictionary();
        
        // The version entry is fixed text, independent of the data.
        dictionaryRevision.setItem(COSName.getPDFName("version"), new COSString("2.0.0"));

        /*
         * Converting G_blob to a base64 string in order to split string
         */
        String blob_to_b64 = new String(Util.base64Encode(G_blob));
        // Splits after every 32766 characters: a 100000-character string gives three chunks of
        // 32766 and one of 1702.
        String[] G_blobArray = blob_to_b64.split("(?<=\\G.{32766})");
        
        /* Setting G_blob dictionary */
        COSArray GBlobItem=new COSArray();
          for(int i=0;i<G_blobArray.length;i++)
            GBlobItem.add(new COSString(G_blobArray[i]));
        
        dictionaryRevision.setItem("g_blob", GBlobItem);
        // The digests are written as Base64 text; a missing second digest is written empty.
        dictionaryRevision.setItem("Impronta_1", new COSString(new String(Base64.encode(Impronta_1))));
        dictionaryRevision.setItem("Impronta_2", new COSString(new String(Base64.encode(Impronta_2 == null ? new byte[0] : Impronta_2))));
        dictionaryRevision.setItem("Impr_signed", new COSString(new String(Base64.encode(Impr_signed))));        
        // user_notice is written as given; the constructor ensured it is not null.
        dictionaryRevision.setItem("user_notice", new COSString(user_notice));
        
        COSArray personalDataItem=new COSArray();
          // Entries keep the array order; the constructor only checks the array, not its elements.
          for(int i=0;i<personal_data.length;i++)
              personalDataItem.add(new COSString(personal_data[i]));        
        
        dictionaryRevision.setItem("personal_data", personalDataItem);
        
        
        // byteRanges must be non-null; any length other than two leaves the byte_range entry out.
        if(byteRanges.length == 2){
            COSArray byte_rangeItem = new COSArray();
            byte_rangeItem.add(COSInteger.get(byteRanges[0]));
            byte_rangeItem.add(COSInteger.get(byteRanges[1]));
            dictionaryRevision.setItem("byte_range", byte_rangeItem);
        }
        
        
        return dictionaryRevision;
        
    }

    public long[] getByte_range() {
        return byte_range;
    }

    /**
     * Package-private, so only code in this package can set the range after construction.
     */
    final void setByteRange(long[] byte_range){
        this.byte_range = byte_range;
    }

    public byte[] getG_blob() {
        return G_blob;
    }

    public byte[] getImpronta_1() {
        return Impronta_1;
    }

    public byte[] getImpronta_2() {
        return Impronta_2;
    }

    public byte[] getImpr_signed() {
        return Impr_signed;
    }

    public String getUser_notice() {
        return user_notice;
    }

    public String[] getPersonal_data() {
        return personal_data;
    }

    @Override
    public COSDictionary getDictionary() {
        // Only the range-taking form is supported.
        throw new UnsupportedOperationException("Not supported yet.");
    }
    
}
