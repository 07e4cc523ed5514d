package it.sellatec.ellips.capi.pades;

import it.sellatec.ellips.capi.cms.CadesSignatureGenerator;
import it.sellatec.ellips.capi.cms.CadesSignatureOptions;
import it.sellatec.ellips.capi.core.CapiException;
import it.sellatec.ellips.capi.datahandlers.builders.DataHandlerBuilder;
import it.sellatec.ellips.capi.datahandlers.outputs.OutputHandler;
import it.sellatec.ellips.capi.logging.EllipsLoggerFactory;
import it.sellatec.ellips.capi.pades.enums.PdfProfile;
import it.sellatec.ellips.capi.signature.SignatureLevel;
import it.sellatec.ellips.capi.signature.SignatureMode;
import it.sellatec.vol.utils.Constants;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;

import org.apache.pdfbox.pdmodel.interactive.digitalsignature.SignatureInterface;
import org.slf4j.Logger;

/**
 * This class provides a SignatureInterface implementation to be used with
 * <b>PDFBox</b>.
 * 
 */
final class PadesSigner implements SignatureInterface {

    private static final Logger logger = EllipsLoggerFactory.getLogger(Constants.CAPI_LOGGER_NAME);

    /**
     * To hold the options provided by user for DER generator
     */
    private CadesSignatureOptions cadesOptions = new CadesSignatureOptions();

    /**
     * Provide an implementation of SignatureInterface in order to provide
     * signature creation.
     * 
     * @param padesOptions
     *            the PAdES options used to build the CAdES options
     */
    public PadesSigner(PadesSignatureOptions padesOptions) {

        // Key material and digest come from the PAdES options. These CAdES options are built once
        // and reused by every sign call.
        cadesOptions.setKeyStore(padesOptions.getKeyStore());
        cadesOptions.setKeyStorePassword(padesOptions.getKeyStorePassword());
        cadesOptions.setAlias(padesOptions.getAlias());
        cadesOptions.setDigestAlgorithm(padesOptions.getDigestAlgorithm());

        // These options won't change
        cadesOptions.setDerEncoded(true);
        // PDFBox embeds the returned bytes in the signature field and signs the PDF bytes itself,
        // so the envelope must be DER and detached.
        cadesOptions.setSignatureMode(SignatureMode.DETACHED);
        
        // Every level other than BES maps to T with the given timestamp options, so no level
        // beyond T is produced here.
        if (padesOptions.getSignatureLevel() != SignatureLevel.BES) {
            // this will give us T-TIMESTAMP
            cadesOptions.setSignatureLevel(SignatureLevel.T);
            cadesOptions.setTimeStampOptions(padesOptions.getTimeStampOptions());
        } else {
            cadesOptions.setSignatureLevel(SignatureLevel.BES);
        }

        // Only the BASIC profile keeps the signing-time attribute. PADES leaves it out.
        if (padesOptions.getProfile() == PdfProfile.BASIC) {
            // this will include the signing-time attribute
            cadesOptions.setIncludeSigningTime(true);
        } else {
            // this will not include the signing-time attribute
            cadesOptions.setIncludeSigningTime(false);
        }

        cadesOptions.setIncludeCertificateChain(padesOptions.isIncludeCertificateChain());
        // Only the certificates already available are used; chain resources are not looked up.
        cadesOptions.setResolveCertificateChainResources(false);

        // A null certdb leaves whatever default the CAdES options already hold.
        if (padesOptions.getCertdb() != null) {
            cadesOptions.setCertdb(padesOptions.getCertdb());
        }

        cadesOptions.setSignWithExpiredCertificate(padesOptions.isSignWithExpiredCertificate());
    }

    /**
     * This is the main method to sign.
     * <p>
     * It gets called by PDFBox
     * <p>
     * It instantiate the Capi CadesSignatureGenerator with the provided options
     * and call its sign method with the input InputStream to be signed
     * 
     * @see SignatureInterface#sign
     * @param content
     *            input stream
     * 
     * @return signature
     * @throws IOException
     *             if any failure occurs while signing the stream
     */
    public final byte[] sign(InputStream content) throws IOException {

        ByteArrayOutputStream baos = new ByteArrayOutputStream();

        // The handler is closed when this block ends, before baos is read at the return.
        try (OutputHandler outputHandler = DataHandlerBuilder.get().setOutputStream(baos).buildOutput()) {

            // Each call replaces the input and output on the shared options, so each sign call
            // signs only the stream passed to it.
            cadesOptions.setInput(DataHandlerBuilder.get().setInputStream(content).buildInput());
            cadesOptions.setOutput(outputHandler);

            // do the real signature
            CadesSignatureGenerator ds = new CadesSignatureGenerator();
            ds.sign(cadesOptions);
        } catch (CapiException ex) {
            // SignatureInterface.sign may only throw IOException, so every failure is reported as
            // one.
            logger.debug("Unable save envelope! Got an exception " + ex.getMessage());
            throw new IOException("Unable save envelope! Got an exception " + ex.getMessage(), ex);

        } catch (Exception ex) {
            logger.debug("Unable save envelope! Got an exception " + ex.getMessage());
            throw new IOException("Unable save envelope! Got an exception " + ex.getMessage());
        }
        return baos.toByteArray();
    }
}
