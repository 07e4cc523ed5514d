/*
 * Adds validation material (certificates, CRLs and OCSP responses) to a PDF's DSS dictionary. Each
 * add method encodes the item into a new Flate-compressed indirect stream. It appends that stream
 * to the DSS-wide array unless the matching list already holds the item, and, when a key is given,
 * also to that key's entry under VRI. Arrays and dictionaries are created on first use, and each
 * one touched is flagged for update so that an incremental save writes it. The add methods do not
 * fill the lists; the lists hold what the caller sets through the setters.
 */
package it.sellatec.ellips.capi.pades;

import zalmeno.validator.x509status.ocsp.OCSPResponse;

import it.sellatec.ellips.capi.core.CRL;
import it.sellatec.ellips.capi.core.CapiException;
import it.sellatec.ellips.capi.core.Certificate;

import java.io.IOException;
import java.io.OutputStream;
import java.security.cert.CRLException;
import java.util.LinkedList;

import org.apache.pdfbox.cos.COSArray;
import org.apache.pdfbox.cos.COSDictionary;
import org.apache.pdfbox.cos.COSName;
import org.apache.pdfbox.cos.COSStream;
import org.apache.pdfbox.pdmodel.PDDocument;
import org.bouncycastle.cert.ocsp.BasicOCSPResp;

public class PadesDssInfo {
    /**
     * Owns the streams that the add methods create.
     */
    private PDDocument document = null;
    private COSDictionary dssDictionary = null;
    /**
     * Used for duplicate checks against the DSS-wide Certs array; contains decides equality
     * through Certificate.equals.
     */
    private LinkedList<Certificate> certs = new LinkedList<Certificate>();
    /**
     * Holds basic responses, so addOcsp compares only the basic part of a response against it.
     */
    private LinkedList<BasicOCSPResp> ocsps = new LinkedList<BasicOCSPResp>();
    private LinkedList<CRL> crls = new LinkedList<CRL>();

    public PadesDssInfo(PDDocument document,COSDictionary dicDss){
        super();
        this.document = document;
        this.dssDictionary = dicDss;
    }
    public COSDictionary getDicDSS() {
        return this.dssDictionary;
    }
    public void setDicDSS(COSDictionary dic) {
        this.dssDictionary = dic;
    }
    public LinkedList<Certificate> getCerts() {
        return this.certs;
    }
    public void setCerts(LinkedList<Certificate> list) {
        this.certs = list;
    }
    public LinkedList<BasicOCSPResp> getOcsps() {
        return this.ocsps;
    }
    public void setOcsps(LinkedList<BasicOCSPResp> list) {
        this.ocsps = list;
    }
    public LinkedList<CRL> getCrls() {
        return this.crls;
    }
    public void setCrls(LinkedList<CRL> list) {
        this.crls = list;
    }
    
    public void addCertificate(Certificate cert,String key) throws CapiException, IOException {
    	// The stream is built before the duplicate check, so a duplicate still gets a new stream,
    	// which the VRI entry below then references.
    	COSStream strm=createStream(this.document,false,cert.getDerEncoded());
    	
    	this.dssDictionary.setNeedToBeUpdated(true);
    	if(!this.certs.contains(cert)) {
    		COSArray array= getOrCreateArray(this.dssDictionary,"Certs");
            array.add(strm);
    	}
    	
    	// With a null key, the item goes only into the DSS-wide array.
    	if(key!=null) {
    		COSDictionary vri = getOrCreateVriEntry(key);
    		// VRI arrays use singular names (Cert, CRL, OCSP), unlike the DSS-wide Certs, CRLs and
    		// OCSPs.
    		COSArray array= getOrCreateArray(vri,"Cert");
    		
    		array.add(strm);
    	}
        
    }
    public void addCrl(CRL crl,String key) throws IOException, CRLException {
    	COSStream strm=createStream(this.document,false,crl.getInternalCRL().getEncoded());
    	this.dssDictionary.setNeedToBeUpdated(true);
    	if(!this.crls.contains(crl)) {
    		COSArray array=getOrCreateArray(this.dssDictionary,"CRLs");
            array.add(strm);
    	}
    	
    	if(key!=null) {
    		COSDictionary vri = getOrCreateVriEntry(key);
    		COSArray array= getOrCreateArray(vri,"CRL");
    		
    		array.add(strm);
    	}
    }
    
    public void addOcsp(OCSPResponse ocsp,String key) throws IOException {
    	// The full OCSP response is stored, but the duplicate check below uses only its basic
    	// response.
    	COSStream strm=createStream(this.document,false,ocsp.getFullOcspResponse().getEncoded());
        this.dssDictionary.setNeedToBeUpdated(true);
        
        if(!this.ocsps.contains(ocsp.getBasicOcspResponse())) {
        	COSArray array= getOrCreateArray(this.dssDictionary,"OCSPs");
            array.add(strm);
        }
        
        if(key!=null) {
    		COSDictionary vri = getOrCreateVriEntry(key);
    		COSArray array= getOrCreateArray(vri,"OCSP");
    		array.add(strm);
    	}
        
    }
    /**
     * Returns the per-key dictionary under DSS/VRI, creating VRI and then the key entry when
     * absent. For example, a first call with key K leaves the DSS holding VRI << K << >> >>.
     */
    private COSDictionary getOrCreateVriEntry(String key) {

    	COSDictionary vriEntry = (COSDictionary)this.dssDictionary.getDictionaryObject("VRI");
        if (vriEntry == null) {
            // if not present, a new dictionary will be created
        	vriEntry = new COSDictionary();
            this.dssDictionary.setItem("VRI", vriEntry);
        } else {
            // set the flag for update
        	vriEntry.setNeedToBeUpdated(true);
        }
        
        COSDictionary keyDic = (COSDictionary) vriEntry.getDictionaryObject(key);
        if (keyDic == null) {
            // if not present, a new dictionary will be created
        	keyDic = new COSDictionary();
        	vriEntry.setItem(key, keyDic);
        } else {
            // set the flag for update
        	keyDic.setNeedToBeUpdated(true);
        }
        
        return keyDic;
    }
    
    /**
     * Looks the array up through PadesUtils.parseArray; a missing array is created and stored
     * under the key, and an existing one is flagged for update.
     */
    private static COSArray getOrCreateArray(COSDictionary dic, String key) {
        COSArray arr = PadesUtils.parseArray(dic, key);
        if (arr == null) {
            // if not present, a new array will be created
            arr = new COSArray();
            dic.setItem(key, arr);
        } else {
            // set the flag for update
            arr.setNeedToBeUpdated(true);
        }
        return arr;
    }
    
    /**
     * Writes the data through a FlateDecode filter into a new stream of the document; the stream
     * is indirect, so the DSS and VRI arrays can both reference the same object.
     */
    private static COSStream createStream(PDDocument doc,boolean isDirect,byte[] data) throws IOException {
    	COSArray filters=new COSArray();
    	COSStream strm=doc.getDocument().createCOSStream();
        strm.setDirect(false);
        filters.add(COSName.FLATE_DECODE);
        
    	OutputStream osFilter = strm.createOutputStream(filters);
        osFilter.write(data);
        // Closing finishes the compression; until then the stream content is incomplete.
        osFilter.close();
    	
    	return strm;
    }
}
