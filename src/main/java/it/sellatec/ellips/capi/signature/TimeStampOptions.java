package it.sellatec.ellips.capi.signature;

import it.sellatec.ellips.capi.tsa.TSAClient;

/**
 * Settings of an RFC 3161 timestamp request: whether the TSA certificate is requested in the
 * token, the digest of the message imprint, the requested policy (an OID, null for the TSA's
 * default) and the client that talks to the TSA.
 */
public class TimeStampOptions {

    private boolean tsaCertReq = true;
    private DigestAlgorithm tsaDigestAlgorithm = DigestAlgorithm.SHA256;
    private String tsaPolicy;
    private TSAClient tsaClient;

    public TimeStampOptions() {
    }

    public boolean isTSACertReq() {
        return tsaCertReq;
    }

    public void setTSACertReq(boolean tsaCertReq) {
        this.tsaCertReq = tsaCertReq;
    }

    public DigestAlgorithm getTSADigestAlgorithm() {
        return tsaDigestAlgorithm;
    }

    public void setTSADigestAlgorithm(DigestAlgorithm tsaDigestAlgorithm) {
        this.tsaDigestAlgorithm = tsaDigestAlgorithm;
    }

    public String getTSAPolicy() {
        return tsaPolicy;
    }

    public void setTSAPolicy(String tsaPolicy) {
        this.tsaPolicy = tsaPolicy;
    }

    public TSAClient getTSAClient() {
        return tsaClient;
    }

    public void setTSAClient(TSAClient tsaClient) {
        this.tsaClient = tsaClient;
    }
}
