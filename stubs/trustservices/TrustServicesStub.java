/*
 * Stand-in for the trust services the library talks to over HTTP: an RFC 3161 time-stamping
 * authority (/tsa), an OCSP responder (/ocsp) and a CRL distribution point (/crl), all backed by
 * its own test CA, listening on 127.0.0.1. It also issues signer keystores whose certificates point
 * at it. For the tests and the README example only: it is not part of the library.
 */
package trustservices;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;
import java.io.Closeable;
import java.io.File;
import java.io.FileOutputStream;
import java.io.OutputStream;
import java.math.BigInteger;
import java.net.InetSocketAddress;
import java.security.KeyPair;
import java.security.KeyPairGenerator;
import java.security.KeyStore;
import java.security.PrivateKey;
import java.security.SecureRandom;
import java.security.cert.Certificate;
import java.security.cert.X509Certificate;
import java.util.Arrays;
import java.util.Date;
import java.util.HashSet;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.atomic.AtomicLong;
import org.bouncycastle.asn1.ASN1ObjectIdentifier;
import org.bouncycastle.asn1.cmp.PKIFailureInfo;
import org.bouncycastle.asn1.cmp.PKIStatus;
import org.bouncycastle.asn1.nist.NISTObjectIdentifiers;
import org.bouncycastle.asn1.ocsp.OCSPObjectIdentifiers;
import org.bouncycastle.asn1.x500.X500Name;
import org.bouncycastle.asn1.x509.AccessDescription;
import org.bouncycastle.asn1.x509.AlgorithmIdentifier;
import org.bouncycastle.asn1.x509.AuthorityInformationAccess;
import org.bouncycastle.asn1.x509.BasicConstraints;
import org.bouncycastle.asn1.x509.CRLDistPoint;
import org.bouncycastle.asn1.x509.CertificatePolicies;
import org.bouncycastle.asn1.x509.PolicyInformation;
import org.bouncycastle.asn1.x509.CRLNumber;
import org.bouncycastle.asn1.x509.CRLReason;
import org.bouncycastle.asn1.x509.DistributionPoint;
import org.bouncycastle.asn1.x509.DistributionPointName;
import org.bouncycastle.asn1.x509.ExtendedKeyUsage;
import org.bouncycastle.asn1.x509.Extension;
import org.bouncycastle.asn1.x509.Extensions;
import org.bouncycastle.asn1.x509.GeneralName;
import org.bouncycastle.asn1.x509.GeneralNames;
import org.bouncycastle.asn1.x509.KeyPurposeId;
import org.bouncycastle.asn1.x509.KeyUsage;
import org.bouncycastle.cert.X509CertificateHolder;
import org.bouncycastle.cert.X509v2CRLBuilder;
import org.bouncycastle.cert.X509v3CertificateBuilder;
import org.bouncycastle.cert.jcajce.JcaCertStore;
import org.bouncycastle.cert.jcajce.JcaX509CertificateConverter;
import org.bouncycastle.cert.jcajce.JcaX509CertificateHolder;
import org.bouncycastle.cert.jcajce.JcaX509ExtensionUtils;
import org.bouncycastle.cert.jcajce.JcaX509v3CertificateBuilder;
import org.bouncycastle.cert.ocsp.BasicOCSPRespBuilder;
import org.bouncycastle.cert.ocsp.CertificateID;
import org.bouncycastle.cert.ocsp.CertificateStatus;
import org.bouncycastle.cert.ocsp.OCSPReq;
import org.bouncycastle.cert.ocsp.OCSPRespBuilder;
import org.bouncycastle.cert.ocsp.Req;
import org.bouncycastle.cert.ocsp.RespID;
import org.bouncycastle.cert.ocsp.RevokedStatus;
import org.bouncycastle.cert.ocsp.UnknownStatus;
import org.bouncycastle.cms.jcajce.JcaSimpleSignerInfoGeneratorBuilder;
import org.bouncycastle.operator.ContentSigner;
import org.bouncycastle.operator.DigestCalculatorProvider;
import org.bouncycastle.operator.jcajce.JcaContentSignerBuilder;
import org.bouncycastle.operator.jcajce.JcaDigestCalculatorProviderBuilder;
import org.bouncycastle.tsp.TSPAlgorithms;
import org.bouncycastle.tsp.TimeStampRequest;
import org.bouncycastle.tsp.TimeStampResponseGenerator;
import org.bouncycastle.tsp.TimeStampTokenGenerator;
import org.bouncycastle.util.io.Streams;

public final class TrustServicesStub implements Closeable {

    private static final long DAY = 24L * 60 * 60 * 1000;
    private static final ASN1ObjectIdentifier DEFAULT_TSA_POLICY = new ASN1ObjectIdentifier("1.2.3.4.1");
    private static final ASN1ObjectIdentifier CERTIFICATE_POLICY = new ASN1ObjectIdentifier("1.2.3.4.2");

    private interface Service {
        byte[] answer(byte[] body) throws Exception;
    }

    private final SecureRandom random = new SecureRandom();
    private final AtomicLong tsaSerial = new AtomicLong();
    private final AtomicLong crlNumber = new AtomicLong();
    private final Map<BigInteger, Date> revoked = new ConcurrentHashMap<BigInteger, Date>();
    private final DigestCalculatorProvider digests;
    private final HttpServer server;
    private final ExecutorService executor;
    private final String baseUrl;
    private final KeyPair caKeys;
    private final X509Certificate caCertificate;
    private final X509Certificate tsaCertificate;
    private final TimeStampResponseGenerator tsaResponses;
    private volatile boolean tsaFailing;

    private TrustServicesStub(int port) throws Exception {
        digests = new JcaDigestCalculatorProviderBuilder().build();
        server = HttpServer.create(new InetSocketAddress("127.0.0.1", port), 0);
        baseUrl = "http://127.0.0.1:" + server.getAddress().getPort();
        caKeys = newKeyPair();
        X500Name caName = new X500Name("CN=Test CA (stand-in),O=Test Trust Services,C=IT");
        JcaX509v3CertificateBuilder ca = builder(caName, caKeys, caName, caKeys, new Date(System.currentTimeMillis() - DAY),
                new Date(System.currentTimeMillis() + 3650 * DAY));
        ca.addExtension(Extension.basicConstraints, true, new BasicConstraints(true));
        ca.addExtension(Extension.keyUsage, true, new KeyUsage(KeyUsage.keyCertSign | KeyUsage.cRLSign));
        caCertificate = sign(ca);

        KeyPair tsaKeys = newKeyPair();
        JcaX509v3CertificateBuilder tsa = builder(new X500Name("CN=Test TSA (stand-in),O=Test Trust Services,C=IT"), tsaKeys,
                caName, caKeys, new Date(System.currentTimeMillis() - DAY), new Date(System.currentTimeMillis() + 1825 * DAY));
        tsa.addExtension(Extension.keyUsage, true, new KeyUsage(KeyUsage.digitalSignature | KeyUsage.nonRepudiation));
        tsa.addExtension(Extension.extendedKeyUsage, true, new ExtendedKeyUsage(KeyPurposeId.id_kp_timeStamping));
        addEndEntityExtensions(tsa);
        tsaCertificate = sign(tsa);

        TimeStampTokenGenerator tokens = new TimeStampTokenGenerator(
                new JcaSimpleSignerInfoGeneratorBuilder().build("SHA256withRSA", tsaKeys.getPrivate(), tsaCertificate),
                digests.get(new AlgorithmIdentifier(NISTObjectIdentifiers.id_sha256)), DEFAULT_TSA_POLICY);
        tokens.addCertificates(new JcaCertStore(Arrays.asList(tsaCertificate, caCertificate)));
        Set<ASN1ObjectIdentifier> algorithms = new HashSet<ASN1ObjectIdentifier>(
                Arrays.asList(TSPAlgorithms.SHA1, TSPAlgorithms.SHA256, TSPAlgorithms.SHA384, TSPAlgorithms.SHA512));
        tsaResponses = new TimeStampResponseGenerator(tokens, algorithms);

        server.createContext("/tsa", exchange -> serve(exchange, "application/timestamp-reply", this::timeStamp));
        server.createContext("/ocsp", exchange -> serve(exchange, "application/ocsp-response", this::ocsp));
        server.createContext("/crl", exchange -> serve(exchange, "application/pkix-crl", body -> crl()));
        executor = Executors.newCachedThreadPool(task -> {
            Thread thread = new Thread(task, "trust-services-stub");
            thread.setDaemon(true);
            return thread;
        });
        server.setExecutor(executor);
        server.start();
    }

    public static TrustServicesStub start(int port) throws Exception {
        return new TrustServicesStub(port);
    }

    public String getTsaUrl() {
        return baseUrl + "/tsa";
    }

    public String getOcspUrl() {
        return baseUrl + "/ocsp";
    }

    public String getCrlUrl() {
        return baseUrl + "/crl";
    }

    public X509Certificate getCaCertificate() {
        return caCertificate;
    }

    public X509Certificate getTsaCertificate() {
        return tsaCertificate;
    }

    public KeyStore issueSigner(String commonName, String password) throws Exception {
        long now = System.currentTimeMillis();
        return issueSigner(commonName, password, new Date(now - DAY), new Date(now + 365 * DAY));
    }

    public KeyStore issueSigner(String commonName, String password, Date notBefore, Date notAfter) throws Exception {
        KeyPair keys = newKeyPair();
        JcaX509v3CertificateBuilder signer = builder(new X500Name("CN=" + commonName + ",O=Test Trust Services,C=IT"), keys,
                new JcaX509CertificateHolder(caCertificate).getSubject(), caKeys, notBefore, notAfter);
        signer.addExtension(Extension.keyUsage, true, new KeyUsage(KeyUsage.digitalSignature | KeyUsage.nonRepudiation));
        addEndEntityExtensions(signer);
        KeyStore keyStore = KeyStore.getInstance("PKCS12");
        keyStore.load(null, null);
        keyStore.setKeyEntry("signer", keys.getPrivate(), password.toCharArray(),
                new Certificate[] {sign(signer), caCertificate});
        return keyStore;
    }

    public KeyStore trustStore() throws Exception {
        KeyStore keyStore = KeyStore.getInstance("PKCS12");
        keyStore.load(null, null);
        keyStore.setCertificateEntry("ca", caCertificate);
        return keyStore;
    }

    /**
     * The revocation date is the time of the first call. Both the OCSP and CRL answers give every
     * revoked serial the reason keyCompromise, whereas a real CA reports the reason recorded for
     * each revocation.
     */
    public void revoke(X509Certificate cert) {
        revoked.putIfAbsent(cert.getSerialNumber(), new Date());
    }

    public void setTsaFailing(boolean failing) {
        tsaFailing = failing;
    }

    @Override
    public void close() {
        server.stop(0);
        executor.shutdownNow();
    }

    private byte[] timeStamp(byte[] body) throws Exception {
        // While the flag is set, every request is rejected with systemFailure, even a well-formed
        // one.
        if (tsaFailing) {
            return tsaResponses.generateFailResponse(PKIStatus.REJECTION, PKIFailureInfo.systemFailure,
                    "time-stamping service unavailable").getEncoded();
        }
        TimeStampRequest request = new TimeStampRequest(body);
        synchronized (tsaResponses) {
            // the token generator takes the request's policy when one is given, DEFAULT_TSA_POLICY otherwise
            return tsaResponses.generate(request, BigInteger.valueOf(tsaSerial.incrementAndGet()), new Date()).getEncoded();
        }
    }

    private byte[] ocsp(byte[] body) throws Exception {
        OCSPReq request;
        try {
            request = new OCSPReq(body);
        } catch (Exception e) {
            return new OCSPRespBuilder().build(OCSPRespBuilder.MALFORMED_REQUEST, null).getEncoded();
        }
        X509CertificateHolder ca = new JcaX509CertificateHolder(caCertificate);
        BasicOCSPRespBuilder builder = new BasicOCSPRespBuilder(new RespID(ca.getSubject()));
        Date now = new Date();
        for (Req single : request.getRequestList()) {
            CertificateID id = single.getCertID();
            Date revocation = revoked.get(id.getSerialNumber());
            CertificateStatus status = !id.matchesIssuer(ca, digests) ? new UnknownStatus()
                    : revocation != null ? new RevokedStatus(revocation, CRLReason.keyCompromise) : CertificateStatus.GOOD;
            builder.addResponse(id, status, now, new Date(now.getTime() + DAY));
        }
        Extension nonce = request.getExtension(OCSPObjectIdentifiers.id_pkix_ocsp_nonce);
        if (nonce != null) {
            builder.setResponseExtensions(new Extensions(nonce));
        }
        return new OCSPRespBuilder().build(OCSPRespBuilder.SUCCESSFUL,
                builder.build(signer(caKeys.getPrivate()), new X509CertificateHolder[] {ca}, now)).getEncoded();
    }

    private byte[] crl() throws Exception {
        Date now = new Date();
        // A new CRL is built on every fetch, with thisUpdate set to now and the CRL number
        // incremented. A published CRL keeps the same number and thisUpdate until the CA issues
        // the next one.
        X509v2CRLBuilder builder = new X509v2CRLBuilder(new JcaX509CertificateHolder(caCertificate).getSubject(), now);
        builder.setNextUpdate(new Date(now.getTime() + 7 * DAY));
        for (Map.Entry<BigInteger, Date> entry : revoked.entrySet()) {
            builder.addCRLEntry(entry.getKey(), entry.getValue(), CRLReason.keyCompromise);
        }
        builder.addExtension(Extension.cRLNumber, false, new CRLNumber(BigInteger.valueOf(crlNumber.incrementAndGet())));
        builder.addExtension(Extension.authorityKeyIdentifier, false,
                new JcaX509ExtensionUtils().createAuthorityKeyIdentifier(caCertificate));
        return builder.build(signer(caKeys.getPrivate())).getEncoded();
    }

    private void serve(HttpExchange exchange, String contentType, Service service) {
        try {
            byte[] answer;
            int code = 200;
            try {
                answer = service.answer(Streams.readAll(exchange.getRequestBody()));
            } catch (Exception e) {
                answer = String.valueOf(e).getBytes("UTF-8");
                contentType = "text/plain";
                code = 400;
            }
            exchange.getResponseHeaders().set("Content-Type", contentType);
            exchange.sendResponseHeaders(code, answer.length);
            OutputStream out = exchange.getResponseBody();
            out.write(answer);
            out.close();
        } catch (Exception e) {
            // the caller went away: nothing to answer
        } finally {
            exchange.close();
        }
    }

    private void addEndEntityExtensions(X509v3CertificateBuilder builder) throws Exception {
        GeneralName crl = new GeneralName(GeneralName.uniformResourceIdentifier, getCrlUrl());
        builder.addExtension(Extension.cRLDistributionPoints, false, new CRLDistPoint(new DistributionPoint[] {
                new DistributionPoint(new DistributionPointName(new GeneralNames(crl)), null, null)}));
        builder.addExtension(Extension.authorityInfoAccess, false, new AuthorityInformationAccess(new AccessDescription(
                AccessDescription.id_ad_ocsp, new GeneralName(GeneralName.uniformResourceIdentifier, getOcspUrl()))));
        builder.addExtension(Extension.certificatePolicies, false, new CertificatePolicies(new PolicyInformation(CERTIFICATE_POLICY)));
    }

    private JcaX509v3CertificateBuilder builder(X500Name subject, KeyPair subjectKeys, X500Name issuer, KeyPair issuerKeys,
            Date notBefore, Date notAfter) throws Exception {
        JcaX509v3CertificateBuilder builder = new JcaX509v3CertificateBuilder(issuer, new BigInteger(64, random).add(BigInteger.ONE),
                notBefore, notAfter, subject, subjectKeys.getPublic());
        JcaX509ExtensionUtils utils = new JcaX509ExtensionUtils();
        builder.addExtension(Extension.subjectKeyIdentifier, false, utils.createSubjectKeyIdentifier(subjectKeys.getPublic()));
        builder.addExtension(Extension.authorityKeyIdentifier, false, utils.createAuthorityKeyIdentifier(issuerKeys.getPublic()));
        return builder;
    }

    private X509Certificate sign(X509v3CertificateBuilder builder) throws Exception {
        return new JcaX509CertificateConverter().getCertificate(builder.build(signer(caKeys.getPrivate())));
    }

    private static ContentSigner signer(PrivateKey key) throws Exception {
        return new JcaContentSignerBuilder("SHA256withRSA").build(key);
    }

    private static KeyPair newKeyPair() throws Exception {
        KeyPairGenerator generator = KeyPairGenerator.getInstance("RSA");
        generator.initialize(2048);
        return generator.generateKeyPair();
    }

    public static void main(String[] args) throws Exception {
        int port = args.length > 0 ? Integer.parseInt(args[0]) : 0;
        File folder = new File(args.length > 1 ? args[1] : ".");
        folder.mkdirs();
        final TrustServicesStub stub = start(port);
        try (OutputStream out = new FileOutputStream(new File(folder, "signer.p12"))) {
            stub.issueSigner("Mario Rossi", "password").store(out, "password".toCharArray());
        }
        try (OutputStream out = new FileOutputStream(new File(folder, "ca.cer"))) {
            out.write(stub.getCaCertificate().getEncoded());
        }
        System.out.println("TSA:  " + stub.getTsaUrl());
        System.out.println("OCSP: " + stub.getOcspUrl());
        System.out.println("CRL:  " + stub.getCrlUrl());
        Runtime.getRuntime().addShutdownHook(new Thread(stub::close));
        new CountDownLatch(1).await();
    }
}
