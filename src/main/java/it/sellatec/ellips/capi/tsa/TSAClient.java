package it.sellatec.ellips.capi.tsa;

import it.sellatec.ellips.capi.core.CapiException;
import it.sellatec.ellips.capi.core.Util;
import it.sellatec.ellips.capi.logging.EllipsLoggerFactory;
import it.sellatec.ellips.capi.signature.DigestAlgorithm;
import it.sellatec.ellips.capi.signature.TimeStampOptions;
import it.sellatec.vol.utils.Constants;

import java.io.IOException;
import java.io.InputStream;
import java.math.BigInteger;
import java.security.SecureRandom;

import org.bouncycastle.asn1.ASN1ObjectIdentifier;
import org.bouncycastle.asn1.cmp.PKIStatus;
import org.bouncycastle.tsp.TSPException;
import org.bouncycastle.tsp.TimeStampRequest;
import org.bouncycastle.tsp.TimeStampRequestGenerator;
import org.bouncycastle.tsp.TimeStampResponse;
import org.slf4j.Logger;

/**
 * RFC 3161 client: sends a timestamp request over HTTP POST to the TSA URL and returns the token
 * of the response, once the response has been checked against the request.
 */
public class TSAClient {

    private static final Logger log = EllipsLoggerFactory.getLogger(Constants.CAPI_LOGGER_NAME);
    private static final SecureRandom random = new SecureRandom();

    private final String url;

    public TSAClient(String url) {
        this.url = url;
    }

    /**
     * Timestamps the content with the digest, policy and certReq of the options.
     *
     * @return the DER encoded timestamp token
     * @throws TSAException when the TSA cannot be reached, answers with an HTTP error or a failure
     *                      status, or the response does not match the request
     */
    public byte[] stampEx(InputStream content, TimeStampOptions options) throws TSAException, IOException {
        DigestAlgorithm digestAlgorithm = options.getTSADigestAlgorithm() != null
                ? options.getTSADigestAlgorithm() : DigestAlgorithm.SHA256;
        byte[] imprint;
        try {
            imprint = Util.digestStreams(digestAlgorithm.getName(), new InputStream[] { content });
        } catch (CapiException e) {
            throw new TSAException("Unsupported TSA digest algorithm " + digestAlgorithm, e);
        }

        TimeStampRequestGenerator generator = new TimeStampRequestGenerator();
        generator.setCertReq(options.isTSACertReq());
        if (!Util.isNullOrEmpty(options.getTSAPolicy()))
            generator.setReqPolicy(new ASN1ObjectIdentifier(options.getTSAPolicy()));
        TimeStampRequest request = generator.generate(new ASN1ObjectIdentifier(digestAlgorithm.getOid()),
                imprint, new BigInteger(64, random));

        byte[] reply;
        try {
            reply = Util.httpRequest(url, "application/timestamp-query", request.getEncoded());
        } catch (IOException | IllegalArgumentException e) {
            throw new TSAException("Unable to reach TSA " + url + ": " + e.getMessage(), e);
        }
        try {
            TimeStampResponse response = new TimeStampResponse(reply);
            if (response.getStatus() != PKIStatus.GRANTED && response.getStatus() != PKIStatus.GRANTED_WITH_MODS)
                throw new TSAException("TSA " + url + " refused the request, status " + response.getStatus()
                        + (response.getStatusString() != null ? " (" + response.getStatusString() + ")" : ""));
            response.validate(request);
            log.debug("[stampEx] timestamp granted by {} at {}", url, response.getTimeStampToken().getTimeStampInfo().getGenTime());
            return response.getTimeStampToken().getEncoded();
        } catch (TSPException | IOException e) {
            throw new TSAException("Invalid response from TSA " + url + ": " + e.getMessage(), e);
        }
    }
}
