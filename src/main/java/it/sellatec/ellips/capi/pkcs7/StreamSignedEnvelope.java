/*
 * Builds a detached envelope from two streams. The encoded CMS is read fully into memory and
 * parsed twice: once as a ContentInfo for the structural proxy, and once by a streaming parser
 * that hashes the separate content. The certificates and signer infos are then passed to init.
 */
package it.sellatec.ellips.capi.pkcs7;

import it.sellatec.ellips.capi.core.CapiException;
import it.sellatec.ellips.capi.core.Util;

import java.io.IOException;
import java.io.InputStream;

import org.bouncycastle.asn1.ASN1InputStream;
import org.bouncycastle.asn1.cms.ContentInfo;
import org.bouncycastle.cms.CMSException;
import org.bouncycastle.cms.CMSSignedDataParser;
import org.bouncycastle.cms.CMSTypedStream;

/**
 * Detached CMS SignedData over a content stream (adbe.pkcs7.detached, ETSI.CAdES.detached). The
 * content is read once, while the envelope is parsed, and its digests are kept for verify.
 */
public class StreamSignedEnvelope extends BaseSignedEnvelope {

    public StreamSignedEnvelope(InputStream pkcs7, InputStream detachedContent) throws CapiException, IOException {
        // The whole envelope is buffered so that the same bytes can feed both the ContentInfo
        // decoder and the parser.
        byte[] encoded = Util.getBytesFromInputStream(pkcs7);
        try {
            ContentInfo contentInfo;
            try (ASN1InputStream in = new ASN1InputStream(encoded)) {
                contentInfo = ContentInfo.getInstance(in.readObject());
            }
            // The digest provider comes from the base class, and its setup failure surfaces as
            // code 3011.
            CMSSignedDataParser parser = new CMSSignedDataParser(digestProvider(),
                    new CMSTypedStream(detachedContent), encoded);
            // The content must be read to the end before getSignerInfos, because the digests used
            // later by verify are computed while the content passes through. IOException from the
            // content stream is not wrapped and propagates unchanged.
            parser.getSignedContent().drain();
            // CMSException and runtime parse errors from any of these steps become code 4000.
            init(contentInfo, parser.getCertificates(), parser.getSignerInfos());
        } catch (CMSException | RuntimeException e) {
            throw new CapiException("Invalid PKCS#7 envelope: " + e.getMessage(), 4000, e);
        }
    }
}
