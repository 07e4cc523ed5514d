/*
 * Wraps the SignedData decoded from an envelope's ContentInfo and answers structural questions at
 * the ASN.1 level: how many SignerInfo entries the set holds, and the DER bytes of one of them.
 */
package it.sellatec.ellips.capi.pkcs7;

import it.sellatec.ellips.capi.core.CapiException;

import java.io.IOException;

import org.bouncycastle.asn1.ASN1Encoding;
import org.bouncycastle.asn1.ASN1Set;
import org.bouncycastle.asn1.cms.ContentInfo;
import org.bouncycastle.asn1.cms.SignedData;
import org.bouncycastle.asn1.cms.SignerInfo;

/**
 * Low-level view of the SignedData structure of an envelope.
 */
public class SignedDataProxy {

    private final SignedData signedData;

    public SignedDataProxy(ContentInfo contentInfo) {
        // Decoding happens once, here. A ContentInfo whose content is not a SignedData fails in
        // the constructor rather than in the later calls.
        this.signedData = SignedData.getInstance(contentInfo.getContent());
    }

    public int getNumberOfSigners() {
        return signedData.getSignerInfos().size();
    }

    /**
     * DER encoding of the SignerInfo of the signer at signerIndex.
     */
    public byte[] getRawSignature(int signerIndex) throws CapiException {
        ASN1Set signerInfos = signedData.getSignerInfos();
        // The bounds rule is the same as the one in BaseSignedEnvelope.signer: an index outside 0
        // to size-1 gives code 1001.
        if (signerIndex < 0 || signerIndex >= signerInfos.size())
            throw new CapiException("Signer index out of range: " + signerIndex, 1001);
        try {
            // The entry is re-encoded as DER, whatever encoding it had inside the envelope. An
            // encoding failure is raised as code 4000.
            return SignerInfo.getInstance(signerInfos.getObjectAt(signerIndex)).getEncoded(ASN1Encoding.DER);
        } catch (IOException e) {
            throw new CapiException("Unable to encode SignerInfo: " + e.getMessage(), 4000, e);
        }
    }
}
