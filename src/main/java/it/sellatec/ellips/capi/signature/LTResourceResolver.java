/*
 * Builds a certificate's chain upward by matching the issuer name and verifying the signature
 * against candidates drawn from the configured key stores. It then walks that chain to attach
 * revocation data for each non-root certificate. Revocation lookup parses the CRL distribution
 * point and AIA extensions into HTTP URLs and downloads every CRL. It queries the OCSP responders
 * one by one until one gives a checked, matching answer. The options and the chain flag are fixed
 * at construction. The static SecureRandom is shared by all instances for OCSP nonces. Every fetch
 * or store failure that is thrown carries code 50040.
 */
package it.sellatec.ellips.capi.signature;

import it.sellatec.ellips.capi.core.CRL;
import it.sellatec.ellips.capi.core.CapiException;
import it.sellatec.ellips.capi.core.Certificate;
import it.sellatec.ellips.capi.core.ProvUtils;
import it.sellatec.ellips.capi.core.Util;
import it.sellatec.ellips.capi.logging.EllipsLoggerFactory;
import it.sellatec.vol.utils.Constants;

import java.io.ByteArrayInputStream;
import java.io.IOException;
import java.security.GeneralSecurityException;
import java.security.KeyStore;
import java.security.KeyStoreException;
import java.security.SecureRandom;
import java.security.cert.X509Certificate;
import java.util.Arrays;
import java.util.Date;
import java.util.Enumeration;
import java.util.LinkedList;
import java.util.List;

import org.bouncycastle.asn1.ASN1IA5String;
import org.bouncycastle.asn1.DEROctetString;
import org.bouncycastle.asn1.ocsp.OCSPObjectIdentifiers;
import org.bouncycastle.asn1.x509.AccessDescription;
import org.bouncycastle.asn1.x509.AuthorityInformationAccess;
import org.bouncycastle.asn1.x509.CRLDistPoint;
import org.bouncycastle.asn1.x509.DistributionPoint;
import org.bouncycastle.asn1.x509.DistributionPointName;
import org.bouncycastle.asn1.x509.Extension;
import org.bouncycastle.asn1.x509.Extensions;
import org.bouncycastle.asn1.x509.GeneralName;
import org.bouncycastle.asn1.x509.GeneralNames;
import org.bouncycastle.cert.CertException;
import org.bouncycastle.cert.X509CertificateHolder;
import org.bouncycastle.cert.jcajce.JcaX509CertificateHolder;
import org.bouncycastle.cert.jcajce.JcaX509ExtensionUtils;
import org.bouncycastle.cert.ocsp.BasicOCSPResp;
import org.bouncycastle.cert.ocsp.CertificateID;
import org.bouncycastle.cert.ocsp.CertificateStatus;
import org.bouncycastle.cert.ocsp.OCSPException;
import org.bouncycastle.cert.ocsp.OCSPReq;
import org.bouncycastle.cert.ocsp.OCSPReqBuilder;
import org.bouncycastle.cert.ocsp.OCSPResp;
import org.bouncycastle.cert.ocsp.SingleResp;
import org.bouncycastle.operator.OperatorCreationException;
import org.bouncycastle.operator.jcajce.JcaContentVerifierProviderBuilder;
import org.bouncycastle.operator.jcajce.JcaDigestCalculatorProviderBuilder;
import org.slf4j.Logger;

import zalmeno.validator.x509status.ocsp.OCSPResponse;

/**
 * Gathers the long-term validation material of a certificate: its issuer chain, built from the
 * certificates of the signer's keystore and of the certdb, and for every certificate of the chain
 * below the root the CRLs of its CRL distribution points and the OCSP response of its AIA
 * responder, both fetched over HTTP. The root itself is returned only when the certificate chain
 * is requested.
 */
public class LTResourceResolver {

    private static final Logger log = EllipsLoggerFactory.getLogger(Constants.CAPI_LOGGER_NAME);
    /**
     * A single generator is shared by all instances; it supplies the random nonce of each OCSP
     * request.
     */
    private static final SecureRandom random = new SecureRandom();

    private final SignatureOptions options;
    private final boolean includeCertificateChain;

    public LTResourceResolver(SignatureOptions options, boolean includeCertificateChain) {
        this.options = options;
        this.includeCertificateChain = includeCertificateChain;
    }

    /**
     * @param cert the certificate to resolve
     * @param date the time the material must cover (the timestamp time), null for now; the
     *             issuer valid at that time is preferred
     * @throws CapiException 50040 when a certificate announces revocation sources and none of
     *                       them answers
     */
    public LTResource resolve(Certificate cert, Date date) throws CapiException {
        // A null certificate, or one without its X.509 form, is rejected with code 1001.
        if (cert == null || cert.getInternalCert() == null)
            throw new CapiException("Invalid certificate NULL", 1001);
        // A null date means the current time. It is used only to prefer an issuer that is valid at
        // that moment.
        Date at = date != null ? date : new Date();
        List<X509Certificate> candidates = candidates();
        List<X509Certificate> chain = new LinkedList<X509Certificate>();
        X509Certificate current = cert.getInternalCert();
        chain.add(current);
        // The loop ends at a self-signed certificate, at a missing issuer, or at a cycle. In the
        // last two cases the chain stays partial and its last element is not a root.
        while (!isSelfSigned(current)) {
            X509Certificate issuer = findIssuer(current, candidates, at);
            // The contains check stops cross-signed loops: if A's issuer is B and B's issuer
            // resolves back to A, the walk ends instead of repeating.
            if (issuer == null || chain.contains(issuer)) {
                log.warn("[resolve] issuer of {} not found", current.getSubjectX500Principal());
                break;
            }
            chain.add(issuer);
            current = issuer;
        }

        LTResource resource = new LTResource();
        // For a chain [leaf, intermediate, root], certs receives the intermediate, plus the root
        // only when the chain flag is set. Revocation data is fetched for the leaf (issuer:
        // intermediate) and for the intermediate (issuer: root).
        for (int i = 0; i < chain.size(); i++) {
            X509Certificate c = chain.get(i);
            boolean root = isSelfSigned(c);
            // Index 0 is the certificate being resolved, so it is never added to certs.
            if (i > 0 && (!root || includeCertificateChain))
                resource.getCerts().add(new Certificate(c));
            if (!root)
                addRevocationData(c, i + 1 < chain.size() ? chain.get(i + 1) : null, resource);
        }
        return resource;
    }

    /**
     * Certificates of every entry of the signer's keystore (its chain included) and of the certdb.
     */
    private List<X509Certificate> candidates() throws CapiException {
        List<X509Certificate> candidates = new LinkedList<X509Certificate>();
        // Without options there are no candidates. The chain then holds only the certificate
        // itself, and no issuer is found unless it is self-signed.
        if (options == null)
            return candidates;
        try {
            // The keystore is scanned before the certdb, and that order decides which candidate
            // findIssuer falls back to when none is valid at the date.
            for (KeyStore store : Arrays.asList(options.getKeyStore(), options.getCertdb())) {
                if (store == null)
                    continue;
                for (Enumeration<String> aliases = store.aliases(); aliases.hasMoreElements(); ) {
                    String alias = aliases.nextElement();
                    java.security.cert.Certificate[] entries = store.getCertificateChain(alias);
                    // Trusted-certificate entries have no chain, so the single certificate of the
                    // alias is used instead.
                    if (entries == null)
                        entries = new java.security.cert.Certificate[]{store.getCertificate(alias)};
                    for (java.security.cert.Certificate entry : entries) {
                        // Duplicates are dropped by X509Certificate equality, and non-X.509 or
                        // null entries fail the instanceof test.
                        if (entry instanceof X509Certificate && !candidates.contains(entry))
                            candidates.add((X509Certificate) entry);
                    }
                }
            }
        } catch (KeyStoreException e) {
            // Reading aliases from a keystore that has not been loaded fails here and becomes code
            // 50040.
            throw new CapiException("Unable to read the certificate store: " + e.getMessage(), 50040, e);
        }
        return candidates;
    }

    private static X509Certificate findIssuer(X509Certificate cert, List<X509Certificate> candidates, Date at) {
        X509Certificate found = null;
        for (X509Certificate candidate : candidates) {
            // A candidate qualifies only if its subject equals the certificate's issuer name and
            // its key verifies the certificate's signature. A name match alone is not enough.
            if (!candidate.getSubjectX500Principal().equals(cert.getIssuerX500Principal()) || !signedBy(cert, candidate))
                continue;
            // Both validity bounds are inclusive. The first qualifying candidate valid at the date
            // wins immediately.
            if (!at.before(candidate.getNotBefore()) && !at.after(candidate.getNotAfter()))
                return candidate;
            // If no qualifying candidate is valid at the date, the first qualifying one in
            // candidate order is used anyway.
            if (found == null)
                found = candidate;
        }
        return found;
    }

    private static boolean isSelfSigned(X509Certificate cert) {
        // Self-signed means the issuer equals the subject and the certificate verifies under its
        // own key. The name check runs first, so most certificates skip the signature check.
        return cert.getSubjectX500Principal().equals(cert.getIssuerX500Principal()) && signedBy(cert, cert);
    }

    private static boolean signedBy(X509Certificate cert, X509Certificate issuer) {
        try {
            // Every verify failure, whether a wrong key, bad signature or unknown algorithm, is a
            // GeneralSecurityException and reads as false.
            cert.verify(issuer.getPublicKey(), ProvUtils.bcProvider);
            return true;
        } catch (GeneralSecurityException e) {
            return false;
        }
    }

    private void addRevocationData(X509Certificate cert, X509Certificate issuer, LTResource resource) throws CapiException {
        // sources counts the URLs tried and found counts the successes. Together they decide
        // whether this certificate's revocation lookup failed as a whole.
        int sources = 0;
        int found = 0;
        Exception lastError = null;
        try {
            // Every CRL URL is tried, and each successful download is added, so one certificate
            // can contribute several CRLs.
            for (String url : crlUrls(cert)) {
                sources++;
                try {
                    resource.getCrls().add(new CRL(new ByteArrayInputStream(Util.httpRequest(url, null, null))));
                    found++;
                } catch (IOException | CapiException e) {
                    log.warn("[resolve] CRL {} not available: {}", url, e.getMessage());
                    lastError = e;
                }
            }
            // An OCSP request needs the issuer to build the CertificateID, so with no issuer only
            // the CRLs count.
            if (issuer != null) {
                for (String url : ocspUrls(cert)) {
                    sources++;
                    try {
                        resource.getOcsps().add(new OCSPResponse(ocsp(url, cert, issuer)));
                        found++;
                        // The first valid OCSP response ends the OCSP loop, so responders after it
                        // are not queried or counted.
                        break;
                    } catch (IOException | OCSPException | CapiException e) {
                        log.warn("[resolve] OCSP {} not available: {}", url, e.getMessage());
                        lastError = e;
                    }
                }
            }
        } catch (IOException e) {
            throw new CapiException("Unable to read the extensions of " + cert.getSubjectX500Principal(), 50040, e);
        }
        // With one failing CRL URL and one working OCSP URL, sources is 2 and found is 1, so
        // nothing is thrown. A certificate without either extension has sources 0 and also passes.
        // When sources is above 0 and found is 0, every attempt failed, so lastError is set.
        if (sources > 0 && found == 0)
            throw new CapiException("Unable to retrieve revocation data of " + cert.getSubjectX500Principal()
                    + ": " + lastError.getMessage(), 50040, lastError);
    }

    private static List<String> crlUrls(X509Certificate cert) throws IOException {
        List<String> urls = new LinkedList<String>();
        byte[] value = cert.getExtensionValue(Extension.cRLDistributionPoints.getId());
        if (value == null)
            return urls;
        // Only full-name distribution points are read; points given as a name relative to the CRL
        // issuer are skipped.
        for (DistributionPoint point : CRLDistPoint.getInstance(JcaX509ExtensionUtils.parseExtensionValue(value)).getDistributionPoints()) {
            DistributionPointName name = point.getDistributionPoint();
            if (name != null && name.getType() == DistributionPointName.FULL_NAME) {
                for (GeneralName generalName : GeneralNames.getInstance(name.getName()).getNames())
                    addHttpUrl(generalName, urls);
            }
        }
        return urls;
    }

    private static List<String> ocspUrls(X509Certificate cert) throws IOException {
        List<String> urls = new LinkedList<String>();
        byte[] value = cert.getExtensionValue(Extension.authorityInfoAccess.getId());
        if (value == null)
            return urls;
        for (AccessDescription description : AuthorityInformationAccess.getInstance(JcaX509ExtensionUtils.parseExtensionValue(value)).getAccessDescriptions()) {
            if (AccessDescription.id_ad_ocsp.equals(description.getAccessMethod()))
                addHttpUrl(description.getAccessLocation(), urls);
        }
        return urls;
    }

    private static void addHttpUrl(GeneralName name, List<String> urls) {
        if (name.getTagNo() == GeneralName.uniformResourceIdentifier) {
            // A URI general name is encoded as an IA5String.
            String url = ASN1IA5String.getInstance(name.getName()).getString();
            // The case-insensitive prefix test accepts both http and https. Other schemes, such as
            // ldap, are dropped.
            if (url.toLowerCase().startsWith("http"))
                urls.add(url);
        }
    }

    /**
     * Asks the responder for the status of cert and checks that the answer is successful, signed
     * by the issuer or by a responder the issuer certified, and about cert.
     */
    private static OCSPResp ocsp(String url, X509Certificate cert, X509Certificate issuer) throws IOException, OCSPException, CapiException {
        try {
            // The CertificateID identifies the certificate by SHA-1 hashes of the issuer name and
            // key plus its serial number. The same id is later matched against the SingleResp
            // entries.
            CertificateID id = new CertificateID(new JcaDigestCalculatorProviderBuilder().build().get(CertificateID.HASH_SHA1),
                    new JcaX509CertificateHolder(issuer), cert.getSerialNumber());
            // A fresh 16-byte random nonce is generated for each request.
            byte[] nonce = new byte[16];
            random.nextBytes(nonce);
            OCSPReqBuilder builder = new OCSPReqBuilder();
            builder.addRequest(id);
            Extension requestNonce = Extension.create(OCSPObjectIdentifiers.id_pkix_ocsp_nonce, false, new DEROctetString(nonce));
            builder.setRequestExtensions(new Extensions(requestNonce));
            OCSPReq request = builder.build();

            // The encoded request is sent with the OCSP request media type, and the raw reply is
            // parsed as an OCSPResp.
            OCSPResp response = new OCSPResp(Util.httpRequest(url, "application/ocsp-request", request.getEncoded()));
            // Any responder status other than successful, for example tryLater, is an error for
            // this URL.
            if (response.getStatus() != OCSPResp.SUCCESSFUL)
                throw new CapiException("OCSP responder " + url + " answered status " + response.getStatus(), 50040);
            BasicOCSPResp basic = (BasicOCSPResp) response.getResponseObject();
            Extension responseNonce = basic.getExtension(OCSPObjectIdentifiers.id_pkix_ocsp_nonce);
            // A mismatched nonce is rejected. A response that carries no nonce extension passes
            // this check.
            if (responseNonce != null && !requestNonce.getExtnValue().equals(responseNonce.getExtnValue()))
                throw new CapiException("OCSP responder " + url + " answered with another nonce", 50040);
            // The response signature is checked before its content is trusted to pick the
            // SingleResp.
            if (!signedByIssuer(basic, issuer))
                throw new CapiException("OCSP response of " + url + " not signed by the issuer", 50040);
            for (SingleResp single : basic.getResponses()) {
                // CertificateID equality compares the hash algorithm, the issuer hashes and the
                // serial, so entries about other certificates are skipped.
                if (id.equals(single.getCertID())) {
                    // A revoked or unknown status is only logged. The response is still returned
                    // and stored as validation material.
                    if (single.getCertStatus() != CertificateStatus.GOOD)
                        log.warn("[resolve] {} is not good for {}", cert.getSubjectX500Principal(), url);
                    return response;
                }
            }
            // A signed, successful response that has no entry for this certificate counts as a
            // failure for this URL.
            throw new CapiException("OCSP response of " + url + " does not cover " + cert.getSubjectX500Principal(), 50040);
        } catch (OperatorCreationException | GeneralSecurityException e) {
            // Provider and key errors are rewrapped as OCSPException so that the caller's catch
            // handles them like any other failure of this URL.
            throw new OCSPException(e.getMessage(), e);
        }
    }

    private static boolean signedByIssuer(BasicOCSPResp basic, X509Certificate issuer) throws OperatorCreationException, OCSPException, GeneralSecurityException {
        JcaContentVerifierProviderBuilder verifiers = new JcaContentVerifierProviderBuilder().setProvider(ProvUtils.bcProvider);
        // The first case is a response signed directly with the issuer's key.
        if (basic.isSignatureValid(verifiers.build(issuer.getPublicKey())))
            return true;
        // The second case is a delegated responder: its certificate, taken from the response, must
        // verify under the issuer's key, and the response must verify under the responder's key.
        for (X509CertificateHolder responder : basic.getCerts()) {
            try {
                if (responder.isSignatureValid(verifiers.build(issuer.getPublicKey()))
                        && basic.isSignatureValid(verifiers.build(responder)))
                    return true;
            } catch (CertException e) {
                log.debug("[resolve] OCSP responder certificate not valid: {}", e.getMessage());
            }
        }
        return false;
    }
}
