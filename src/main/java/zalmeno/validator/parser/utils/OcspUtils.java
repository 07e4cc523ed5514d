package zalmeno.validator.parser.utils;

import it.sellatec.ellips.capi.logging.EllipsLoggerFactory;
import it.sellatec.vol.utils.Constants;

import org.bouncycastle.asn1.ocsp.BasicOCSPResponse;
import org.bouncycastle.cert.ocsp.BasicOCSPResp;
import org.bouncycastle.cert.ocsp.OCSPResp;
import org.slf4j.Logger;

/**
 * Parsing of OCSP data found in PDFs.
 */
public final class OcspUtils {
    private static final Logger logger = EllipsLoggerFactory.getLogger(Constants.CAPI_LOGGER_NAME);

    private OcspUtils() {
    }

    /**
     * Reads an OCSPResponse (or a bare BasicOCSPResponse) and returns its basic response; null when
     * the bytes are neither.
     */
    public static BasicOCSPResp getInstaceByBytes(byte[] der) {
        try {
            Object responseObject = new OCSPResp(der).getResponseObject();
            if (responseObject instanceof BasicOCSPResp)
                return (BasicOCSPResp) responseObject;
        } catch (Exception e) {
            try {
                return new BasicOCSPResp(BasicOCSPResponse.getInstance(der));
            } catch (RuntimeException e2) {
                logger.debug("not an OCSP response: {}", e.getMessage());
            }
        }
        return null;
    }
}
