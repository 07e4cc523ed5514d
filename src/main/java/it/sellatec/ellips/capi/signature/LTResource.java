package it.sellatec.ellips.capi.signature;

import it.sellatec.ellips.capi.core.CRL;
import it.sellatec.ellips.capi.core.Certificate;

import java.util.LinkedList;
import java.util.List;

import zalmeno.validator.x509status.ocsp.OCSPResponse;

/**
 * Long-term validation material of one certificate: its issuer chain and the OCSP responses and
 * CRLs of the chain's certificates.
 */
public class LTResource {

    private final List<Certificate> certs = new LinkedList<Certificate>();
    private final List<OCSPResponse> ocsps = new LinkedList<OCSPResponse>();
    private final List<CRL> crls = new LinkedList<CRL>();

    public List<Certificate> getCerts() {
        return certs;
    }

    public List<OCSPResponse> getOcsps() {
        return ocsps;
    }

    public List<CRL> getCrls() {
        return crls;
    }
}
