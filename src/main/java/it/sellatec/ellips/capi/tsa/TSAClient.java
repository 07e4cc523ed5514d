package it.sellatec.ellips.capi.tsa;

import it.sellatec.ellips.capi.core.ProvUtils;
import it.sellatec.ellips.capi.core.Util;
import it.sellatec.ellips.capi.logging.EllipsLoggerFactory;
import it.sellatec.ellips.capi.signature.DigestAlgorithm;
import it.sellatec.ellips.capi.signature.TimeStampOptions;
import it.sellatec.vol.utils.Constants;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.math.BigInteger;
import java.net.HttpURLConnection;
import java.net.URL;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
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
    private static final int TIMEOUT_MILLIS = 30000;
    private static final SecureRandom random = new SecureRandom();

    private final String url;

    public TSAClient(String url) {
        this.url = url;
    }

    public String getUrl() {
        return url;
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
            MessageDigest md = MessageDigest.getInstance(digestAlgorithm.getName(), ProvUtils.bcProvider);
            byte[] buffer = new byte[8192];
            int len;
            while ((len = content.read(buffer)) != -1)
                md.update(buffer, 0, len);
            imprint = md.digest();
        } catch (NoSuchAlgorithmException e) {
            throw new TSAException("Unsupported TSA digest algorithm " + digestAlgorithm, e);
        }

        TimeStampRequestGenerator generator = new TimeStampRequestGenerator();
        generator.setCertReq(options.isTSACertReq());
        if (!Util.isNullOrEmpty(options.getTSAPolicy()))
            generator.setReqPolicy(new ASN1ObjectIdentifier(options.getTSAPolicy()));
        TimeStampRequest request = generator.generate(new ASN1ObjectIdentifier(digestAlgorithm.getOid()),
                imprint, new BigInteger(64, random));

        byte[] reply = post(request.getEncoded());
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

    private byte[] post(byte[] request) throws TSAException {
        HttpURLConnection connection = null;
        try {
            connection = (HttpURLConnection) new URL(url).openConnection();
            connection.setConnectTimeout(TIMEOUT_MILLIS);
            connection.setReadTimeout(TIMEOUT_MILLIS);
            connection.setDoOutput(true);
            connection.setRequestMethod("POST");
            connection.setRequestProperty("Content-Type", "application/timestamp-query");
            connection.setRequestProperty("Accept", "application/timestamp-reply");
            try (OutputStream out = connection.getOutputStream()) {
                out.write(request);
            }
            int code = connection.getResponseCode();
            if (code != HttpURLConnection.HTTP_OK)
                throw new TSAException("TSA " + url + " answered HTTP " + code + " " + connection.getResponseMessage());
            try (InputStream in = connection.getInputStream()) {
                return Util.getBytesFromInputStream(in);
            }
        } catch (IOException | IllegalArgumentException e) {
            throw new TSAException("Unable to reach TSA " + url + ": " + e.getMessage(), e);
        } finally {
            if (connection != null)
                connection.disconnect();
        }
    }
}
