/*
 * Describes a file to bind into a PDF as a dictionary. The file constructor reads the file once to
 * record its name, a digest of its bytes and a range covering the whole file. The no-argument
 * getDictionary then writes those values as PDF entries. The package-private constructor takes the
 * same values ready-made. Only the no-argument getDictionary is supported; the range-taking
 * variant throws.
 */
package it.sellatec.ellips.capi.pdf;

import it.sellatec.ellips.capi.core.CapiException;
import it.sellatec.ellips.capi.core.Util;
import it.sellatec.ellips.capi.logging.EllipsLoggerFactory;
import it.sellatec.vol.utils.Constants;

import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;

import org.apache.pdfbox.cos.COSArray;
import org.apache.pdfbox.cos.COSDictionary;
import org.apache.pdfbox.cos.COSInteger;
import org.apache.pdfbox.cos.COSName;
import org.apache.pdfbox.cos.COSString;
import org.bouncycastle.util.encoders.Base64;
import org.slf4j.Logger;

public class AutenticaBinding implements AdditionalDictionaryInfo{
    
    private String SP_signed;
    private byte[] Imprt_SP;
    private String versione;
    private long[] byte_range = null;
        
    private static final Logger logger = EllipsLoggerFactory.getLogger(Constants.CAPI_LOGGER_NAME);
    
    
    /**
     *  Imprt_SP è il digest del file spostato SP_signed è il nome dle file spostato di SP_signed
     * 
     * @param fileName
     * @throws CapiException 
     */
    public AutenticaBinding(String fileName) throws CapiException{
        
        File realFile = new File(fileName);

        // Does the file exist
        if(realFile.exists()) {
                
                FileInputStream fis = null;
            try {
                    fis = new FileInputStream(realFile);

                    // The recorded range always starts at 0 and ends at the file length, so a
                    // 5000-byte file gives [0, 5000].
                    long length = realFile.length();
                    byte_range = new long[2];
                    byte_range[0] = 0;
                    byte_range[1] = length;

                    // The digest reads the whole stream with the algorithm named by
                    // Constants.SHA256.
                    Imprt_SP = Util.digestStreams(Constants.SHA256, new InputStream[]{fis});

                    // Only the last path element is kept, so the directory part never reaches the
                    // dictionary.
                    SP_signed = realFile.getName();
            } catch (IOException ioe) {
                    // Read failures become code 4000; the IOException is not passed on as the
                    // cause.
                    throw new CapiException("Impossibile leggere il file", 4000);
            } finally {
                    // Closing happens on success and failure alike; a close error is only logged,
                    // so it cannot replace the outcome above.
                    if (fis != null){
                            try{
                                    fis.close();
                            }catch(IOException ioe){
                                    logger.error(ioe.getMessage(), ioe);
                            }
                    }       
            }
                
        } else {
                throw new CapiException("File not Found", 1002);
        }       
        
    }

    /**
     * Values are stored as given, with no null checks; versione is only set through this
     * constructor.
     */
    AutenticaBinding(String SP_signed, byte[] Imprt_SP, String versione, long[] byte_range) {
        this.SP_signed = SP_signed;
        this.Imprt_SP = Imprt_SP;
        this.versione = versione;
        this.byte_range = byte_range;
    }
    
    public String getSP_signed() {
        return SP_signed;
    }
    
    public byte[] getImprt_SP() {
        return Imprt_SP;
    }
    
    public String getVersione() {
        return versione;
    }
    
    public long[] getByte_range() {
        return byte_range;
    }

    final void setByteRange(long[] byte_range){
        this.byte_range = byte_range;
    }

    @Override
    public COSDictionary getDictionary(long[] byteRanges) {
        throw new UnsupportedOperationException("Not supported yet.");
    }

    @Override
    public COSDictionary getDictionary() {
        
        COSDictionary dictionaryRevision = new COSDictionary();
        
        // The version entry is the fixed text 1.0.0, not the versione field.
        dictionaryRevision.setItem(COSName.getPDFName("version"), new COSString("1.0.0"));

        dictionaryRevision.setString("SP_signed", SP_signed);
        dictionaryRevision.setString("Imprt_SP", new String(Base64.encode(Imprt_SP)));

        // Only a two-element range is written; any other length leaves the byte_range entry out.
        if(byte_range.length == 2){
            COSArray byte_rangeItem = new COSArray();
            byte_rangeItem.add(COSInteger.get(byte_range[0]));
            byte_rangeItem.add(COSInteger.get(byte_range[1]));
            dictionaryRevision.setItem("byte_range", byte_rangeItem);
        }
        
        
        return dictionaryRevision;
        
    }
    
}
