/*
 * Wraps an X.509 certificate, either parsed from DER or taken as given, and answers the questions
 * a display needs: subject and issuer attributes by name, key usage names, policy OIDs, formatted
 * validity dates and the ETSI QC statements. The constructor reads the encoding once into final
 * fields, and each getter works from those fields. QC statements are parsed again from the stored
 * extension on each call, and a malformed extension counts as having none. Parse failures raise
 * code 4000, while a null input or an unknown attribute name raises code 1001. Equality and hash
 * code rest on the encoding alone.
 */
package it.sellatec.ellips.capi.core;

import java.io.ByteArrayInputStream;
import java.math.BigDecimal;
import java.security.cert.CertificateFactory;
import java.security.cert.X509Certificate;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.TimeZone;

import org.bouncycastle.asn1.ASN1Encodable;
import org.bouncycastle.asn1.ASN1Integer;
import org.bouncycastle.asn1.ASN1OctetString;
import org.bouncycastle.asn1.ASN1ObjectIdentifier;
import org.bouncycastle.asn1.ASN1Sequence;
import org.bouncycastle.asn1.ASN1String;
import org.bouncycastle.asn1.x500.AttributeTypeAndValue;
import org.bouncycastle.asn1.x500.RDN;
import org.bouncycastle.asn1.x500.X500Name;
import org.bouncycastle.asn1.x500.style.BCStyle;
import org.bouncycastle.asn1.x500.style.IETFUtils;
import org.bouncycastle.asn1.x509.CertificatePolicies;
import org.bouncycastle.asn1.x509.Extension;
import org.bouncycastle.asn1.x509.PolicyInformation;
import org.bouncycastle.asn1.x509.qualified.MonetaryValue;
import org.bouncycastle.asn1.x509.qualified.QCStatement;
import org.bouncycastle.cert.X509CertificateHolder;

import it.sellatec.ellips.capi.core.qc.PdsLocation;

/**
 * X.509 certificate: the JDK certificate plus its DER, subject and issuer names and the
 * extensions the report shows (key usage, policies, ETSI EN 319 412-5 QC statements). Two
 * certificates are equal when their encodings are.
 */
public class Certificate {

    private static final String QC_COMPLIANCE = "0.4.0.1862.1.1";
    private static final String QC_LIMIT_VALUE = "0.4.0.1862.1.2";
    private static final String QC_RETENTION_PERIOD = "0.4.0.1862.1.3";
    private static final String QC_SSCD = "0.4.0.1862.1.4";
    private static final String QC_PDS = "0.4.0.1862.1.5";
    private static final String QC_TYPE = "0.4.0.1862.1.6";

    /**
     * Index i names bit i of the array that getKeyUsage returns.
     */
    private static final String[] KEY_USAGE_NAMES = { "digitalSignature", "nonRepudiation", "keyEncipherment",
            "dataEncipherment", "keyAgreement", "keyCertSign", "cRLSign", "encipherOnly", "decipherOnly" };

    /** Long attribute names accepted besides the short ones of BCStyle ("cn", "o", "c", ...). */
    private static final Map<String, ASN1ObjectIdentifier> ATTRIBUTE_NAMES = new HashMap<String, ASN1ObjectIdentifier>();

    static {
        // Keys are lower case because attributeOid trims and lower-cases the name before the
        // lookup; two spellings both map to the email OID.
        ATTRIBUTE_NAMES.put("commonname", BCStyle.CN);
        ATTRIBUTE_NAMES.put("organization", BCStyle.O);
        ATTRIBUTE_NAMES.put("organizationalunit", BCStyle.OU);
        ATTRIBUTE_NAMES.put("title", BCStyle.T);
        ATTRIBUTE_NAMES.put("country", BCStyle.C);
        ATTRIBUTE_NAMES.put("locality", BCStyle.L);
        ATTRIBUTE_NAMES.put("state", BCStyle.ST);
        ATTRIBUTE_NAMES.put("email", BCStyle.E);
        ATTRIBUTE_NAMES.put("emailaddress", BCStyle.E);
        ATTRIBUTE_NAMES.put("serialnumber", BCStyle.SERIALNUMBER);
        ATTRIBUTE_NAMES.put("givenname", BCStyle.GIVENNAME);
        ATTRIBUTE_NAMES.put("surname", BCStyle.SURNAME);
        ATTRIBUTE_NAMES.put("dnqualifier", BCStyle.DN_QUALIFIER);
        ATTRIBUTE_NAMES.put("organizationidentifier", BCStyle.ORGANIZATION_IDENTIFIER);
    }

    private final X509Certificate internalCert;
    private final byte[] encoded;
    private final X500Name subject;
    private final X500Name issuer;
    private final Extension qcStatementsExtension;

    /**
     * The bytes are parsed first, then the same checks run as in the constructor that takes a JDK
     * certificate.
     */
    public Certificate(byte[] der) throws CapiException {
        this(parse(der));
    }

    public Certificate(X509Certificate cert) throws CapiException {
        if (cert == null)
            throw new CapiException("Null certificate", 1001);
        try {
            // The encoding is read again by BouncyCastle to get the subject and issuer as X500Name
            // and the raw QC statements extension, which is null when the certificate has none.
            this.internalCert = cert;
            this.encoded = cert.getEncoded();
            X509CertificateHolder holder = new X509CertificateHolder(encoded);
            this.subject = holder.getSubject();
            this.issuer = holder.getIssuer();
            this.qcStatementsExtension = holder.getExtension(Extension.qCStatements);
        } catch (Exception e) {
            throw new CapiException("Invalid certificate: " + e.getMessage(), 4000, e);
        }
    }

    private static X509Certificate parse(byte[] der) throws CapiException {
        if (der == null)
            throw new CapiException("Null certificate", 1001);
        try {
            // The BouncyCastle provider does the parsing; a null result is reported apart from a
            // parse error, and that CapiException is rethrown so it is not wrapped again.
            CertificateFactory factory = CertificateFactory.getInstance("X.509", ProvUtils.bcProvider);
            X509Certificate cert = (X509Certificate) factory.generateCertificate(new ByteArrayInputStream(der));
            if (cert == null)
                throw new CapiException("No certificate in the data", 4000);
            return cert;
        } catch (CapiException e) {
            throw e;
        } catch (Exception e) {
            throw new CapiException("Unable to parse certificate: " + e.getMessage(), 4000, e);
        }
    }

    public X509Certificate getInternalCert() {
        return internalCert;
    }

    public byte[] getDerEncoded() {
        // A copy is handed out because equals and hashCode depend on these bytes; changing them
        // would break lookups in hash sets and maps.
        return encoded.clone();
    }

    /** Display name: the subject common name, else the whole subject DN. */
    public String getName() {
        // Only the first CN counts when the subject has several; with no CN the whole subject DN
        // string is returned, such as O=Example,C=IT.
        String cn = getSubjectCommonName();
        return cn != null ? cn : subject.toString();
    }

    public String getIssuerDN() {
        return issuer.toString();
    }

    /** Values of a subject DN attribute given by name ("organization", "title", "cn", ...); empty when absent. */
    public String[] getSubjectDNAttribute(String attributeName) throws CapiException {
        return attributeValues(subject, attributeOid(attributeName));
    }

    /** Values of an issuer DN attribute given by name ("commonname", ...); empty when absent. */
    public String[] getIssuerDNAttribute(String attributeName) throws CapiException {
        return attributeValues(issuer, attributeOid(attributeName));
    }

    public String getSubjectCommonName() {
        String[] values = attributeValues(subject, BCStyle.CN);
        return values.length > 0 ? values[0] : null;
    }

    public String[] getSubjectOrganization() {
        return attributeValues(subject, BCStyle.O);
    }

    public String[] getSubjectCountry() {
        return attributeValues(subject, BCStyle.C);
    }

    public String[] getSubjectSerialNumber() {
        return attributeValues(subject, BCStyle.SERIALNUMBER);
    }

    private static ASN1ObjectIdentifier attributeOid(String attributeName) throws CapiException {
        if (attributeName == null)
            throw new CapiException("Null DN attribute name", 1001);
        // The lookup ignores case and surrounding blanks, so " Organization " maps to O. Names not
        // in the table go to BCStyle, which knows its own short names such as cn and throws
        // IllegalArgumentException for others, reported as code 1001.
        String name = attributeName.trim().toLowerCase(Locale.ROOT);
        ASN1ObjectIdentifier oid = ATTRIBUTE_NAMES.get(name);
        if (oid != null)
            return oid;
        try {
            return BCStyle.INSTANCE.attrNameToOID(name);
        } catch (IllegalArgumentException e) {
            throw new CapiException("Unknown DN attribute " + attributeName, 1001, e);
        }
    }

    private static String[] attributeValues(X500Name name, ASN1ObjectIdentifier oid) {
        List<String> values = new ArrayList<String>();
        // Every RDN is searched, multi-valued ones included, and values come back in DN order; a
        // missing attribute gives an empty array, never null.
        for (RDN rdn : name.getRDNs()) {
            for (AttributeTypeAndValue atv : rdn.getTypesAndValues()) {
                if (oid.equals(atv.getType())) {
                    ASN1Encodable value = atv.getValue();
                    // String values are returned as their text, and any other ASN.1 value is
                    // rendered by IETFUtils.
                    values.add(value instanceof ASN1String ? ((ASN1String) value).getString()
                            : IETFUtils.valueToString(value));
                }
            }
        }
        return values.toArray(new String[0]);
    }

    /** Key usage bits (RFC 5280 order), null when the certificate has no key usage extension. */
    public boolean[] getKeyUsage() {
        return internalCert.getKeyUsage();
    }

    /** Names of the bits set, separated by ", "; empty when none. */
    public String keyUsageToString(boolean[] keyUsage) {
        StringBuilder text = new StringBuilder();
        if (keyUsage != null) {
            // The loop stops at the shorter array, so bits beyond the nine named ones are ignored:
            // {true, false, true} gives "digitalSignature, keyEncipherment", and a null array
            // gives an empty string.
            for (int i = 0; i < keyUsage.length && i < KEY_USAGE_NAMES.length; i++) {
                if (keyUsage[i]) {
                    if (text.length() > 0)
                        text.append(", ");
                    text.append(KEY_USAGE_NAMES[i]);
                }
            }
        }
        return text.toString();
    }

    /**
     * Certificate policy OIDs; every element but the last ends with the separator, so that the
     * elements can be concatenated as they are.
     */
    public List<String> getPolicies(char separator) throws CapiException {
        List<String> policies = new ArrayList<String>();
        // The JDK returns the extension value still wrapped in an OCTET STRING, so it is unwrapped
        // before CertificatePolicies parses it; a certificate with no extension gets an empty
        // list.
        byte[] value = internalCert.getExtensionValue(Extension.certificatePolicies.getId());
        if (value == null)
            return policies;
        try {
            CertificatePolicies certificatePolicies = CertificatePolicies.getInstance(
                    ASN1OctetString.getInstance(value).getOctets());
            PolicyInformation[] infos = certificatePolicies.getPolicyInformation();
            for (int i = 0; i < infos.length; i++)
                policies.add(infos[i].getPolicyIdentifier().getId() + (i < infos.length - 1 ? String.valueOf(separator) : ""));
        } catch (Exception e) {
            // A malformed extension fails the whole call with code 4000 rather than returning part
            // of the list.
            throw new CapiException("Invalid certificate policies: " + e.getMessage(), 4000, e);
        }
        return policies;
    }

    public String getValidityNotBefore(String datePattern, String timeZoneId) {
        return format(internalCert.getNotBefore(), datePattern, timeZoneId);
    }

    public String getValidityNotAfter(String datePattern, String timeZoneId) {
        return format(internalCert.getNotAfter(), datePattern, timeZoneId);
    }

    private static String format(Date date, String datePattern, String timeZoneId) {
        // A new formatter is made on each call because SimpleDateFormat keeps state and is not
        // thread-safe; month and day names are in English.
        SimpleDateFormat dateFormat = new SimpleDateFormat(datePattern, Locale.ENGLISH);
        // TimeZone.getTimeZone falls back to GMT for an unknown zone id, so a mistyped id formats
        // in GMT without any error.
        dateFormat.setTimeZone(TimeZone.getTimeZone(timeZoneId));
        return dateFormat.format(date);
    }

    /** True when the certificate states EU qualified compliance (QC statement 0.4.0.1862.1.1). */
    public boolean isCompliant() {
        return qcStatement(QC_COMPLIANCE) != null;
    }

    /** True when the private key is in a QSCD/SSCD (QC statement 0.4.0.1862.1.4). */
    public boolean isSSCD() {
        return qcStatement(QC_SSCD) != null;
    }

    /** Transaction limit as "amount currency" (e.g. "1000 EUR"), null when absent. */
    public String getQcStatementLimitValue() {
        QCStatement statement = qcStatement(QC_LIMIT_VALUE);
        if (statement == null || statement.getStatementInfo() == null)
            return null;
        try {
            MonetaryValue value = MonetaryValue.getInstance(statement.getStatementInfo());
            // The amount is scaled by ten to the exponent: amount 5 with exponent 3 gives 5000,
            // which toPlainString prints without exponent notation.
            BigDecimal amount = new BigDecimal(value.getAmount()).scaleByPowerOfTen(value.getExponent().intValue());
            // An alphabetic currency code is used as it is, and a numeric one is printed as its
            // digits.
            String currency = value.getCurrency().isAlphabetic() ? value.getCurrency().getAlphabetic()
                    : String.valueOf(value.getCurrency().getNumeric());
            return amount.toPlainString() + " " + currency;
        } catch (RuntimeException e) {
            return null;
        }
    }

    /** Retention period in years, null when absent. */
    public Integer getQcStatementRetention() {
        QCStatement statement = qcStatement(QC_RETENTION_PERIOD);
        if (statement == null || statement.getStatementInfo() == null)
            return null;
        try {
            // intValueExact throws when the value does not fit in an int, and that case also gives
            // null.
            return Integer.valueOf(ASN1Integer.getInstance(statement.getStatementInfo()).intValueExact());
        } catch (RuntimeException e) {
            return null;
        }
    }

    /** QC type OIDs (0.4.0.1862.1.6.x), null when absent. */
    public List<String> getQcStatementType() {
        QCStatement statement = qcStatement(QC_TYPE);
        // An absent statement gives null, but a present one without info gives an empty list, so
        // callers can tell the two cases apart.
        if (statement == null)
            return null;
        List<String> types = new ArrayList<String>();
        try {
            if (statement.getStatementInfo() != null)
                for (ASN1Encodable type : ASN1Sequence.getInstance(statement.getStatementInfo()))
                    types.add(ASN1ObjectIdentifier.getInstance(type).getId());
        } catch (RuntimeException e) {
            // malformed statement: the types read so far are kept
        }
        return types;
    }

    /** PKI disclosure statement locations, null when absent. */
    public List<PdsLocation> getQcPdsLocation() {
        QCStatement statement = qcStatement(QC_PDS);
        if (statement == null)
            return null;
        List<PdsLocation> locations = new ArrayList<PdsLocation>();
        try {
            if (statement.getStatementInfo() != null) {
                for (ASN1Encodable element : ASN1Sequence.getInstance(statement.getStatementInfo())) {
                    ASN1Sequence location = ASN1Sequence.getInstance(element);
                    // Each location is a sequence whose first two elements must be ASN.1 strings;
                    // a failed cast ends the loop and keeps the locations already built.
                    locations.add(new PdsLocation(((ASN1String) location.getObjectAt(0)).getString(),
                            ((ASN1String) location.getObjectAt(1)).getString()));
                }
            }
        } catch (RuntimeException e) {
            // malformed statement: the locations read so far are kept
        }
        return locations;
    }

    private List<QCStatement> qcStatements() {
        // The extension is parsed again on every call, and nothing is cached between calls.
        if (qcStatementsExtension == null)
            return Collections.emptyList();
        List<QCStatement> statements = new ArrayList<QCStatement>();
        try {
            // If any element is malformed, the whole extension counts as empty, so every QC getter
            // then reports the statement as absent.
            for (ASN1Encodable element : ASN1Sequence.getInstance(qcStatementsExtension.getParsedValue()))
                statements.add(QCStatement.getInstance(element));
        } catch (IllegalArgumentException e) {
            // malformed extension: no statement is trusted
            return Collections.emptyList();
        }
        return statements;
    }

    private QCStatement qcStatement(String oid) {
        // When several statements share the OID, the first one wins.
        for (QCStatement statement : qcStatements())
            if (oid.equals(statement.getStatementId().getId()))
                return statement;
        return null;
    }

    @Override
    public boolean equals(Object obj) {
        // Compares the DER bytes, which keeps it consistent with hashCode below.
        return obj instanceof Certificate && Arrays.equals(encoded, ((Certificate) obj).encoded);
    }

    @Override
    public int hashCode() {
        return Arrays.hashCode(encoded);
    }

    @Override
    public String toString() {
        // The serial number is shown in hexadecimal, so serial 255 prints as ff.
        return "Certificate[" + subject + ", serial " + internalCert.getSerialNumber().toString(16) + "]";
    }
}
