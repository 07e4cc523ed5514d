package it.sellatec.ellips.capi.pkcs7;

import it.sellatec.ellips.capi.core.CapiException;

import org.bouncycastle.cms.CMSException;
import org.bouncycastle.cms.CMSSignedData;

/**
 * CMS SignedData read from its encoding, with the content either inside the envelope (attached, as
 * adbe.pkcs7.sha1 carries the SHA-1 of the byte ranges) or absent. Bytes after the envelope, such
 * as the zero padding of a PDF /Contents, are ignored.
 */
public class SignedEnvelope extends BaseSignedEnvelope {

    private final CMSSignedData signedData;

    /**
     * @param pkcs7 the encoded envelope
     * @param encapsulated true when the content must be inside the envelope
     */
    public SignedEnvelope(byte[] pkcs7, boolean encapsulated) throws CapiException {
        try {
            signedData = new CMSSignedData(pkcs7);
        } catch (CMSException | RuntimeException e) {
            throw new CapiException("Invalid PKCS#7 envelope: " + e.getMessage(), 4000, e);
        }
        if (encapsulated && signedData.getSignedContent() == null)
            throw new CapiException("The envelope does not contain its content", 4000);
        init(signedData.toASN1Structure(), signedData.getCertificates(), signedData.getSignerInfos());
    }

    /**
     * The encapsulated content; null for a detached envelope.
     */
    public byte[] getData() {
        return signedData.getSignedContent() == null ? null : (byte[]) signedData.getSignedContent().getContent();
    }
}
