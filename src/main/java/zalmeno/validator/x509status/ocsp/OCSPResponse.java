package zalmeno.validator.x509status.ocsp;

import java.io.IOException;

import org.bouncycastle.cert.ocsp.BasicOCSPResp;
import org.bouncycastle.cert.ocsp.OCSPException;
import org.bouncycastle.cert.ocsp.OCSPResp;

/**
 * An OCSP response: the full response (as stored in a DSS) and its basic response.
 */
public class OCSPResponse {

    private final OCSPResp response;

    public OCSPResponse(OCSPResp resp) {
        this.response = resp;
    }

    public OCSPResp getFullOcspResponse() {
        return response;
    }

    /**
     * The basic response; null when the response carries none (e.g. an unsuccessful status).
     */
    public BasicOCSPResp getBasicOcspResponse() throws IOException {
        try {
            Object responseObject = response.getResponseObject();
            return responseObject instanceof BasicOCSPResp ? (BasicOCSPResp) responseObject : null;
        } catch (OCSPException e) {
            throw new IOException("Invalid basic OCSP response: " + e.getMessage(), e);
        }
    }
}
