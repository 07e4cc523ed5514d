/*
 * Signs PDF documents and upgrades existing PAdES signatures through PDFBox incremental saves,
 * extending the shared SignatureGenerator with PADES options. innerSign, which innerAddSign also
 * uses, buffers the input and cuts off any bytes after the last end marker found by findEofOffset.
 * It then checks the header, parses the document with parseDocument and builds the signature
 * dictionary and optional appearance in prepareSignature. For levels above T, or when a
 * certificate chain is requested, it saves to a temporary file, reparses it and adds a DSS
 * dictionary through upgradeToLt before the final incremental save. innerUpdateSign adds a
 * document timestamp when needsTimeStamp finds none and then, above level T, fills the DSS from
 * the timestamp and signer certificates via addDssDictionary and collectValidationData. The
 * signatureOptions field is created per call and must stay open until the document has been saved.
 */
package it.sellatec.ellips.capi.pades;

import zalmeno.dts.TimeStampToken;
import zalmeno.validator.x509status.ocsp.OCSPResponse;

import it.sellatec.ellips.capi.core.CRL;
import it.sellatec.ellips.capi.core.CRLException;
import it.sellatec.ellips.capi.core.CapiException;
import it.sellatec.ellips.capi.core.Certificate;
import it.sellatec.ellips.capi.core.ProvUtils;
import it.sellatec.ellips.capi.core.Util;
import it.sellatec.ellips.capi.datahandlers.builders.DataHandlerBuilder;
import it.sellatec.ellips.capi.datahandlers.inputs.InputHandler;
import it.sellatec.ellips.capi.datahandlers.outputs.OutputHandler;
import it.sellatec.ellips.capi.datahandlers.outputs.TempFileOutputHandler;
import it.sellatec.ellips.capi.logging.EllipsLoggerFactory;
import it.sellatec.ellips.capi.pades.enums.PadesCertificationLevel;
import it.sellatec.ellips.capi.pades.enums.PdfProfile;
import it.sellatec.ellips.capi.pdf.AutenticaBinding;
import it.sellatec.ellips.capi.pdf.CapiPDFApparence;
import it.sellatec.ellips.capi.pdf.FeaInfo;
import it.sellatec.ellips.capi.pdf.GraphometricInfo;
import it.sellatec.ellips.capi.pdf.PadesSignatureInformation;
import it.sellatec.ellips.capi.pdf.RevisionInformation;
import it.sellatec.ellips.capi.pdf.SignedPDF;
import it.sellatec.ellips.capi.signature.DigestAlgorithm;
import it.sellatec.ellips.capi.signature.LTResource;
import it.sellatec.ellips.capi.signature.LTResourceResolver;
import it.sellatec.ellips.capi.signature.SignatureGenerator;
import it.sellatec.ellips.capi.signature.SignatureLevel;
import it.sellatec.ellips.capi.tsa.TSAException;
import it.sellatec.ellips.util.TmpFileUtils;
import it.sellatec.vol.utils.Constants;

import java.io.ByteArrayInputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.URISyntaxException;
import java.nio.ByteBuffer;
import java.security.KeyManagementException;
import java.security.KeyStoreException;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.security.UnrecoverableKeyException;
import java.security.cert.CertificateEncodingException;
import java.security.cert.CertificateException;
import java.util.Arrays;
import java.util.Calendar;
import java.util.Date;
import java.util.Iterator;
import java.util.LinkedList;
import java.util.List;

import org.apache.pdfbox.cos.COSArray;
import org.apache.pdfbox.cos.COSBase;
import org.apache.pdfbox.cos.COSDictionary;
import org.apache.pdfbox.cos.COSName;
import org.apache.pdfbox.cos.COSString;
import org.apache.pdfbox.io.IOUtils;
import org.apache.pdfbox.io.MemoryUsageSetting;
import org.apache.pdfbox.io.RandomAccessRead;
import org.apache.pdfbox.io.ScratchFile;
import org.apache.pdfbox.pdfparser.PDFParser;
import org.apache.pdfbox.pdmodel.PDDocument;
import org.apache.pdfbox.pdmodel.encryption.AccessPermission;
import org.apache.pdfbox.pdmodel.encryption.InvalidPasswordException;
import org.apache.pdfbox.pdmodel.graphics.color.PDOutputIntent;
import org.apache.pdfbox.pdmodel.interactive.digitalsignature.PDSignature;
import org.apache.pdfbox.pdmodel.interactive.digitalsignature.SignatureOptions;
import org.apache.pdfbox.pdmodel.interactive.form.PDField;
import org.apache.pdfbox.pdmodel.interactive.form.PDSignatureField;
import org.slf4j.Logger;

/**
 * Classe che genera e aggiorna firme PAdES su documenti PDF
 */
public class PadesSignatureGenerator extends SignatureGenerator<PadesSignatureOptions> {

    private static final Logger log =  EllipsLoggerFactory.getLogger(Constants.CAPI_LOGGER_NAME);
    /**
     * Byte sequence searched for by findEofOffset; the next two constants are the same five bytes
     * followed by one or two extra bytes.
     */
    private static final byte[] eofPattern = new byte[]{0x25, 0x25, 0x45, 0x4f, 0x46};
    private static final byte[] eofLfPattern = new byte[]{0x25, 0x25, 0x45, 0x4f, 0x46, 0x0A};
    private static final byte[] eofCrLfPattern = new byte[]{0x25, 0x25, 0x45, 0x4f, 0x46, 0x0D, 0x0A};
    /**
     * One less than the longest pattern, which is seven bytes: each block is extended with the
     * first six bytes of the block after it, so a pattern crossing a block boundary with at least
     * one byte in the current block is still seen whole.
     */
    private static final int eofScanOverlap = 6;

    /**
     * Holds the signature options of the current call; prepareSignature and innerUpdateSign
     * replace it, and innerSign closes it in its finally block only after the incremental save,
     * because PDFBox reads the visual template while saving.
     */
    private SignatureOptions signatureOptions;

    /**
     * Parses the buffered input, passing the owner password only when one is set. It rejects the
     * document when its access permissions allow neither content nor annotation changes, closing
     * it before throwing so its resources are released.
     */
    private static PDDocument parseDocument(PadesSignatureOptions options, ScratchFile scratchFile, RandomAccessRead input) throws IOException, CapiException {
        PDDocument document;
        final String pwd;

        // Only the log messages differ between the branches; pwd ends up equal to the option
        // either way.
        if (options.getOwnerPassword() == null) {
            log.debug("[initialize] decrypting password is null...");
            pwd = null;
        } else {
            log.debug("[initialize] decrypting password is not null...");
            pwd = options.getOwnerPassword();
        }

        // The password constructor is given no keystore and no alias, so only password-based
        // decryption is attempted.
        if (pwd != null)
            { PDFParser p = new PDFParser(input, pwd, null, null, scratchFile); p.parse(); document = p.getPDDocument(); }
        else
            { PDFParser p = new PDFParser(input, scratchFile); p.parse(); document = p.getPDDocument(); }

        if (document.getCurrentAccessPermission() != null) {
            final AccessPermission accessPermission = document.getCurrentAccessPermission();
            if (!accessPermission.canModify() && !accessPermission.canModifyAnnotations()) {
                document.close();
                // The same code 50004 is used by innerSign when PDFBox reports an invalid
                // password.
                throw new CapiException("Cannot decrypt PDF, the password is incorrect", 50004);
            }
        }

        return document;
    }

    /**
     * Inner Sign, richiamato dalle classi padre. Firma il PDF in input e scrive il risultato sull'output.
     * @throws CapiException
     */
    @Override
    protected void innerSign(PadesSignatureOptions options) throws CapiException {
        // Resources created along the way are tracked here so the finally block can close them and
        // delete the temporary file, whatever path the method takes.
        File tmpFile = null;
        ScratchFile scratchFile = null;
        PDDocument toUpdate = null;
        InputHandler toUpdateHandler = null;
        OutputHandler tmpUpdatedPdf = null;
        try {
            // Mixed memory setting: PDFBox keeps up to 10000000 bytes of buffered data in memory
            // and spills the rest to scratch files; the same setting is used each time the buffer
            // is rebuilt.
            scratchFile = new ScratchFile(MemoryUsageSetting.setupMixed(10000000L));
            RandomAccessRead input;
            final InputStream inputStream = options.getInput().getInputAsNewStream();
            // May be null when the handler cannot report a size; then the buffered length is used
            // instead.
            Long fileLenght = options.getInput().getTotalSize();

            final OutputStream output = options.getOutput().getAsOutputStream();
            // The stream is copied fully into the scratch buffer, so it can be closed right away
            // and the buffer read at random, which the backward scan in findEofOffset needs.
            input = scratchFile.createBuffer(inputStream);
            Util.closeQuietly(inputStream);
            if (fileLenght == null)
                fileLenght = input.length();

            // findEofOffset returns the offset just past the last end marker, or -1 when none is
            // found or reading fails; -1, or an offset equal to the length, leaves the input
            // untouched. Example: a 12000-byte file whose last marker ends at 11500 is cut to
            // 11500 bytes.
            final long eofOffset = findEofOffset(input);
            if (eofOffset != -1 && eofOffset != fileLenght) {
                // i dati oltre l'ultimo %%EOF vengono scartati
                File tmp = TmpFileUtils.createTempFile("toSign", ".pdf");
                // The original stream is read again rather than the buffer, and copying stops once
                // eofOffset bytes are written.
                try (FileOutputStream fos = new FileOutputStream(tmp);
                     InputStream fis = options.getInput().getInputAsNewStream()) {
                    byte[] buff = new byte[8192];
                    int len;
                    long toRead = eofOffset;
                    // toRead counts the bytes still wanted, and on the chunk that overshoots, the
                    // negative remainder trims len. Example with eofOffset 10000 and full
                    // 8192-byte reads: the first chunk writes 8192 (toRead 1808), the second
                    // drives toRead to -6384 so only 1808 bytes are written, and the next test
                    // ends the loop.
                    while ((len = fis.read(buff)) > 0 && toRead > 0) {
                        toRead -= len;
                        if (toRead < 0) {
                            len += toRead;
                        }
                        fos.write(buff, 0, len);
                    }
                }


                // The old buffer is closed and a new scratch buffer is built from the truncated
                // copy; the temp file can be deleted afterwards because its contents now live in
                // that buffer.
                Util.closeQuietly(scratchFile);
                scratchFile = new ScratchFile(MemoryUsageSetting.setupMixed(10000000L));
                try (FileInputStream fis = new FileInputStream(tmp)) {
                    input = scratchFile.createBuffer(fis);
                }
                tmp.delete();
                // From here on fileLenght is the truncated length, which prepareSignature uses as
                // the end of the byte range for graphometric and FEA dictionaries.
                fileLenght = eofOffset;
            }

            //check if file start with %FDF- or %PDF- bytes
            boolean isCorrect = false;
            // Only the first five bytes are compared. An empty input makes read return -1, and a
            // shorter file leaves the rest of the array zero and fails the prefix test. The
            // position is reset to zero afterwards so the parser starts at the header.
            byte[] toCheck = new byte[5];
            if (input.read(toCheck, 0, 5) != -1) {
                String header = new String(toCheck);
                if (header.startsWith("%FDF-") || header.startsWith("%PDF-"))
                    isCorrect = true;
            }
            input.seek(0);
            if (!isCorrect) {
                throw new IOException("Il file che stato sottoposto alla firma non \u00e8 di tipo PDF");
            }
            toUpdate = parseDocument(options, scratchFile, input);

            boolean pdfa_grayscale = false;

            // With PDF/A preservation, output intents are examined until one whose info mentions
            // Dot Gain is found, which turns on grayscale appearance. Any earlier intent whose
            // info names neither Dot Gain nor sRGB aborts with 50023, and intents without info are
            // skipped.
            if (options.isPreservePdfA()) {
                List<PDOutputIntent> outputIntents = toUpdate.getDocumentCatalog().getOutputIntents();
                boolean foundSupportedProfile = false;
                for (Iterator it = outputIntents.iterator(); it.hasNext() && !foundSupportedProfile; ) {
                    PDOutputIntent oi = (PDOutputIntent) it.next();
                    if (oi.getInfo() != null) {
                        if (oi.getInfo().contains("Dot Gain")) {
                            log.debug("OutputIntent{}", oi.getInfo());
                            foundSupportedProfile = true;
                            pdfa_grayscale = true;
                        } else if (!oi.getInfo().contains("sRGB"))
                            throw new CapiException("PDFA OutputIntent not supported.", 50023);
                    }
                }
            }
            /**
             * Get Signature Fields
             */
            List<PDSignatureField> emptySignatures = new LinkedList<>();
            // Certification is checked only when the document has a form. Empty signature fields
            // are collected from each field returned by getFields, through
            // PadesUtils.parseEmptyField, so prepareSignature can fill one by name.
            if (toUpdate.getDocumentCatalog().getAcroForm() != null) {
                checkNotCertified(toUpdate);
                for (PDField f : toUpdate.getDocumentCatalog().getAcroForm().getFields()) {
                    emptySignatures.addAll(PadesUtils.parseEmptyField(f));
                }
            }
            // Registers the signature; the actual signing by PadesSigner happens later, when
            // PDFBox calls it during saveIncremental.
            prepareSignature(toUpdate, options, fileLenght, emptySignatures, pdfa_grayscale);
            // Levels declared after T, or a requested certificate chain, need a DSS dictionary,
            // which can only be built once the new signature bytes exist, so the document is first
            // saved to a temporary file and parsed again.
            if (options.getSignatureLevel().compareTo(SignatureLevel.T) > 0
                    || options.isIncludeCertificateChain()) {

                // Delete-on-close is turned off so the file outlives the handler and can be
                // reopened as input; the finally block deletes it instead.
                tmpUpdatedPdf = DataHandlerBuilder.get().setTemp("PDF_UPDATE", ".tmp").buildOutput();
                ((TempFileOutputHandler) tmpUpdatedPdf).setDeleteOnClose(false);
                toUpdate.saveIncremental(tmpUpdatedPdf.getAsOutputStream());
                // The first document and its scratch buffer are closed before the reparse, and a
                // fresh scratch buffer backs the reopened copy.
                Util.closeQuietly(scratchFile);
                Util.closeQuietly(toUpdate);
                tmpFile = ((TempFileOutputHandler) tmpUpdatedPdf).getFile();
                toUpdateHandler = DataHandlerBuilder.get()
                        .setFile(tmpFile)
                        .buildInput();
                scratchFile = new ScratchFile(MemoryUsageSetting.setupMixed(10000000L));
                RandomAccessRead toUpdateInput = scratchFile.createBuffer(toUpdateHandler.getInputAsNewStream());
                toUpdate = parseDocument(options, scratchFile, toUpdateInput);
                // The new signature is the last non-empty one, so its index is passed to
                // upgradeToLt through signaturePath, which is cleared again afterwards so the
                // options no longer point at it.
                List<PadesSignatureInformation> signatures = PadesUtils.retrieveNotEmptySignatures(toUpdate);
                int lastSignIdx = signatures.size() - 1;
                options.setSignaturePath(lastSignIdx + "");
                upgradeToLt(toUpdate, toUpdateHandler, options);
                options.setSignaturePath("");
            }

            // In the plain case this save triggers the signing; in the DSS case it writes the
            // reparsed file's bytes plus the DSS increment.
            toUpdate.saveIncremental(output);
            output.flush();
        } catch (InvalidPasswordException e) {
            throw new CapiException(e.getMessage(), 50004, e);
        } catch (IOException e) {

            // Errors raised during the save can arrive as the cause of an IOException; timestamp
            // and library errors are unwrapped and rethrown with their own codes, and any other
            // IOException becomes code 50040.
            if (e.getCause() != null && e.getCause() instanceof TSAException) {
                throw (TSAException) e.getCause();
            }
            if (e.getCause() != null && e.getCause() instanceof CapiException) {
                throw (CapiException) e.getCause();
            }
            throw new CapiException("Pades generation IOException: " + e.getMessage(), 50040);
        } catch (URISyntaxException e) {
            throw new CapiException("Pades generation URISyntaxException: " + e.getMessage(), 50040);
        } catch (KeyStoreException e) {
            throw new CapiException("Pades generation KeyStoreException: " + e.getMessage(), 50040);
        } catch (NoSuchAlgorithmException e) {
            throw new CapiException("Pades generation NoSuchAlgorithmException: " + e.getMessage(), 50040);
        } catch (UnrecoverableKeyException e) {
            throw new CapiException("Pades generation UnrecoverableKeyException: " + e.getMessage(), 50040);
        } catch (KeyManagementException e) {
            throw new CapiException("Pades generation KeyManagementException: " + e.getMessage(), 50040);
        } finally {

            // The temporary file from the DSS branch is deleted explicitly because its handler was
            // told not to remove it on close; the signature options are closed last, once the save
            // is over.
            Util.closeQuietly(scratchFile);
            Util.closeQuietly(toUpdate);
            Util.closeQuietly(toUpdateHandler);
            Util.closeQuietly(tmpUpdatedPdf);
            if (tmpFile != null && tmpFile.exists())
                tmpFile.delete();
            IOUtils.closeQuietly(signatureOptions);
        }
    }

    /**
     * Crea il dizionario di firma, imposta l'eventuale apparenza e aggiunge la firma al documento.
     */
    private void prepareSignature(PDDocument document, PadesSignatureOptions options, Long fileLenght, List<PDSignatureField> emptySignatures, boolean pdfa_grayscale)
            throws CapiException, IOException {
        // Existing non-empty signatures decide whether NeedAppearances is dropped: it is removed
        // only when the document has no signatures yet or an appearance was supplied, and only
        // when the form sets the flag.
        List<PadesSignatureInformation> signatures = PadesUtils.retrieveNotEmptySignatures(document);

        // se non esistono firme (o l'apparenza \u00e8 stata specificata)
        // si elimina NeedAppearances
        if (
                (
                        (signatures != null && signatures.isEmpty()) || options.getApparence() != null
                ) && document.getDocumentCatalog().getAcroForm() != null
                        && document.getDocumentCatalog().getAcroForm().getNeedAppearances()) {
            document.getDocumentCatalog().getAcroForm().getCOSObject()
                    .removeItem(COSName.NEED_APPEARANCES);
        }

        /*
         * Creo l'oggetto signature
         */
        final PDSignature signature = new PDSignature();
        // Default filter with the PKCS#7 detached subfilter; the PADES profile below replaces the
        // subfilter with the CAdES detached one.
        signature.setFilter(PDSignature.FILTER_ADOBE_PPKLITE);
        signature.setSubFilter(PDSignature.SUBFILTER_ADBE_PKCS7_DETACHED);
        // The signer certificate supplies the signature's Name and the default appearance text;
        // without it, signing stops with code 1003.
        Certificate signCert = retrieveCertCapi(options);
        if (signCert == null)
            throw new CapiException("Internal error: unable to get signer X509 certificate", 1003);

        // The dictionary gets the name in its original case; only the copy used for the appearance
        // is upper-cased. Organization takes the first subject value upper-cased, and title takes
        // the first value unchanged.
        String name = signCert.getName();
        signature.setName(name);
        if (name != null)
            name = name.toUpperCase();
        String organization = null;
        String[] organizations = signCert.getSubjectDNAttribute("organization");
        if (organizations != null && organizations.length > 0)
            organization = organizations[0].toUpperCase();

        String title = null;
        String[] titles = signCert.getSubjectDNAttribute("title");
        if (titles != null && titles.length > 0) title = titles[0];

        // aggiungo attributi facoltativi
        if (options.getReason() != null) signature.setReason(options.getReason());
        if (options.getLocation() != null) signature.setLocation(options.getLocation());

        // PADES
        if (options.getProfile() == PdfProfile.PADES)
            signature.setSubFilter(PDSignature.SUBFILTER_ETSI_CADES_DETACHED);

        // Sign date is the requested signing time or, when none is set, the current time; the same
        // Calendar goes to the appearance so both show the same moment.
        final Calendar cal = Calendar.getInstance();
        if (options.getSigningTime() != null)
            cal.setTime(options.getSigningTime());
        signature.setSignDate(cal);

        // Additional dictionaries are stored by type. Graphometric and FEA data get a byte range
        // from 0 to the possibly truncated input length, for example {0, 11500}, and go under
        // their own keys. A binding goes under binding_dictionary. Any other kind has its entries
        // copied straight into the signature dictionary, overwriting keys of the same name.
        if (options.getAdditionalDictionaryInfo() != null) {
            if (options.getAdditionalDictionaryInfo() instanceof GraphometricInfo) {
                long[] byteRange = new long[]{0, fileLenght};
                COSDictionary dict = options.getAdditionalDictionaryInfo().getDictionary(byteRange);
                signature.getCOSObject().setItem("biometric_data", dict);
            } else if (options.getAdditionalDictionaryInfo() instanceof AutenticaBinding) {
                signature.getCOSObject().setItem("binding_dictionary", options.getAdditionalDictionaryInfo().getDictionary());
            } else if (options.getAdditionalDictionaryInfo() instanceof FeaInfo) {
                long[] byteRange = new long[]{0, fileLenght};
                COSDictionary dict = options.getAdditionalDictionaryInfo().getDictionary(byteRange);
                signature.getCOSObject().setItem("fea_dictionary", dict);
            } else {
                for (COSName cName : options.getAdditionalDictionaryInfo().getDictionary().keySet()) {
                    COSBase item = options.getAdditionalDictionaryInfo().getDictionary().getItem(cName);
                    signature.getCOSObject().setItem(cName, item);
                }
            }
        }
        // Any level other than NOT_CERTIFIED makes this a certification signature: a DocMDP
        // reference whose P entry carries the level's numeric value. The dictionaries and the
        // array are marked direct so they are written inline inside the signature dictionary.
        if (options.getAssignedCertificationLevel() != PadesCertificationLevel.NOT_CERTIFIED) {
            PadesCertificationLevel livCertificazione = options.getAssignedCertificationLevel();

            //Creo il Reference
            COSDictionary sigValidation = new COSDictionary();
            sigValidation.setItem(COSName.getPDFName("Type"), COSName.getPDFName("SigRef"));
            sigValidation.setItem(COSName.getPDFName("TransformMethod"), COSName.getPDFName("DocMDP"));
            COSDictionary transformParams = new COSDictionary();
            transformParams.setItem(COSName.getPDFName("Type"), COSName.getPDFName("TransformParams"));
            transformParams.setItem(COSName.getPDFName("V"), COSName.getPDFName("1.2"));
            transformParams.setInt("P", livCertificazione.getLiv());
            transformParams.setDirect(true);
            sigValidation.setItem(COSName.getPDFName("TransformParams"), transformParams);
            sigValidation.setDirect(true);
            COSArray reference = new COSArray();
            reference.add(sigValidation);
            reference.setDirect(true);

            //Setto il reference in firma
            signature.getCOSObject().setItem(COSName.getPDFName("Reference"), reference);
        }

        CapiPDFApparence apparence = options.getApparence();
        /*
         * GESTIONE VISUALIZZAZIONE APPEARANCE
         */
        if (apparence != null && apparence.getPageToSign() != null) {
            // FIRST and LAST map to page 1 and to the page count, so LAST on a 5-page document
            // gives 5; any other value keeps the page already set on the appearance.
            String pageToSign = apparence.getPageToSign();
            int pageCount = document.getPages().getCount();
            if (pageToSign.equals("FIRST"))
                apparence.setPage(1);
            else if (pageToSign.equals("LAST"))
                apparence.setPage(pageCount);
        }

        /*
         * se il fieldName indicato corrisponde a un campo firma vuoto, la firma
         * viene inserita in quel campo; se il campo \u00e8 visibile la sua
         * posizione diventa l'apparenza di questa firma.
         */
        if (options.getFieldName() != null) {
            // The first empty field whose T matches fieldName, ignoring case, is filled and the
            // loop stops; a field without T compares as the empty string.
            for (int f = 0; f < emptySignatures.size(); f++) {
                PDSignatureField signatureField = emptySignatures.get(f);
                COSString cosFieldName = (COSString) signatureField.getCOSObject().getDictionaryObject(COSName.T);
                String strFieldName = "";
                if (cosFieldName != null && cosFieldName.getString() != null)
                    strFieldName = cosFieldName.getString();
                if (options.getFieldName().equalsIgnoreCase(strFieldName)) {
                    log.debug("[addSigner] found emptySignatureFields to fill ");
                    try {
                        // Marks the field for the incremental save so its changed entries are
                        // written out.
                        signatureField.getCOSObject().setNeedToBeUpdated(true);
                        // A field with no widgets, no rectangle or a zero-by-zero rectangle just
                        // takes the signature as its value and stays invisible; a field with a
                        // real rectangle gets V set directly and an appearance built from that
                        // rectangle.
                        if (signatureField.getWidgets().size() > 0) {
                            if (signatureField.getWidgets().get(0).getRectangle() == null) {
                                signatureField.setValue(signature);
                                break;
                            } else if (signatureField.getWidgets().get(0).getRectangle().getWidth() == 0
                                    && signatureField.getWidgets().get(0).getRectangle().getHeight() == 0) {
                                // This is an invisible Widget field, no visible signature later.
                                signatureField.setValue(signature);
                                break;
                            } else {
                                // This is a visible Widget, we have to set an apparience
                                signatureField.getCOSObject().setItem(COSName.V, signature);
                                if (apparence == null)
                                {
                                    //default apparence
                                    apparence = new CapiPDFApparence();
                                    apparence.setFontSize(8);
                                }
                                // prendiamo position da layout esistente
                                apparence.setPosX(signatureField.getWidgets().get(0).getRectangle().getLowerLeftX());
                                apparence.setPosY(signatureField.getWidgets().get(0).getRectangle().getUpperRightY());
                                apparence.setWidth(signatureField.getWidgets().get(0).getRectangle().getWidth());
                                apparence.setHeight(signatureField.getWidgets().get(0).getRectangle().getHeight());
                                apparence.setPage(document.getPages().indexOf(signatureField.getWidgets().get(0).getPage()) +1);
                                options.setApparence(apparence);
                                break;
                            }
                        } else {
                            signatureField.setValue(signature);
                            break;
                        }

                    } catch (IOException e) {
                        throw e;
                    }
                }
            }
        }


        // Certificate values fill name, organization and title only when the caller gave no name,
        // so a custom name also keeps the caller's organization and title.
        if (apparence != null) {
            if (Util.isNullOrEmpty(apparence.getName())) {
                apparence.setName(name);
                apparence.setOrganization(organization);
                apparence.setTitle(title);
            }
            // Page numbers here are 1-based; zero or negative means no valid page was chosen.
            if (apparence.getPage() <= 0)
                throw new CapiException("Invalid page index", 1006);
            apparence.setFieldName(options.getFieldName());
            apparence.setPDFASignature(options.isPreservePdfA());
            apparence.setGray(pdfa_grayscale);
            apparence.setSigningTimeCal(cal);
            apparence.setLocation(options.getLocation());
            apparence.setReason(options.getReason());
            apparence.setPdDocument(document);
            options.setApparence(apparence);
        }
        //Prepara SignatureOption
        this.signatureOptions = new SignatureOptions();
        if (apparence != null) {
            log.debug("Adding visible Signature ....");
            try {
                signatureOptions.setVisualSignature(PadesUtils.createVisualSignature(apparence));
                signatureOptions.setPage(apparence.getPage() - 1);
            } catch (IOException e) {
                log.error(e.getMessage(), e);
            }
        }

        // Documents without an id get one derived from the signing time before the signature is
        // registered.
        if (document.getDocumentId() == null) assignDocumentId(document, options);

        // PadesSigner is the callback PDFBox invokes during the later save to produce the
        // signature bytes.
        document.addSignature(signature, new PadesSigner(options), signatureOptions);
    }


    /**
     * Derives the id from a SHA-256 digest, using the provider in ProvUtils.bcProvider, of the
     * signing time's Date.toString() text. It sets signingTime to now when missing, which also
     * changes the options the caller sees. The first eight digest bytes are read as a big-endian
     * long, so two signings whose times print the same, down to the second, get the same id.
     */
    private void assignDocumentId(PDDocument document, PadesSignatureOptions options) throws IOException {
        try {
            MessageDigest md = MessageDigest.getInstance("SHA-256", ProvUtils.bcProvider);

            int length;
            byte[] bytes = new byte[4096];
            if(options.getSigningTime() == null)
                options.setSigningTime(new Date());

            InputStream inputStream = new ByteArrayInputStream(options.getSigningTime().toString().getBytes());

            while ((length = inputStream.read(bytes)) >= 0) {
                md.update(bytes, 0, length);
            }


            byte[] digest = md.digest();
            ByteBuffer bbuff = ByteBuffer.allocate(8);
            bbuff.put(digest, 0, 8);
            bbuff.flip();
            long docId = bbuff.getLong();
            document.setDocumentId(docId);
        } catch (NoSuchAlgorithmException e) {
            log.error(e.getMessage(), e);
        }
    }

    /**
     * Inner addSign richiamato dalla classe chiamante. Aggiunge una firma al documento esistente tramite innerSign.
     * @throws CapiException
     */
    @Override
    protected void innerAddSign(PadesSignatureOptions options) throws CapiException {
        // Adding a signature takes the same path as a first signature, since the incremental save
        // keeps earlier revisions and innerSign collects existing signatures itself.
        innerSign(options);
    }

    /**
     * Rejects documents that PadesUtils.isBlockedPdf reports as locked, with code 50026; both the
     * sign and update paths call it only when the document has a form.
     */
    private static void checkNotCertified(PDDocument toUpdate) throws CapiException {
        if (PadesUtils.isBlockedPdf(toUpdate))
        {
            if (log.isDebugEnabled())
                log.debug("Document certified and no changes allowed");
            throw new CapiException("Document is certified and no changes are allowed.", 50026);
        }
    }

    /**
     * <p>
     * Esegue gli aggiornamenti associati alla firma indicata da signaturePath.
     * </p>
     * <div>
     * In particolare vengono applicati <br>
     * l'aggiunta della marca temporale al documento se la firma non ne ha una (PADES-BES -> PADES-T)<br>
     * per livelli superiori a T, l'aggiunta al DSS dei certificati, CRL e OCSP relativi al certificato
     * della TSA e al certificato del firmatario<br>
     * </div>
     * @throws CapiException
     */
    @Override
    protected void innerUpdateSign(PadesSignatureOptions options) throws CapiException {
        OutputHandler output = null;
        InputHandler input = null;
        SignedPDF pdf = null;
        try {
            // The owner password is passed as bytes only when non-empty, so an empty string is
            // treated like no password.
            byte[] pwd = null;
            if (options.getOwnerPassword() != null && !options.getOwnerPassword().isEmpty()) {
                pwd = options.getOwnerPassword().getBytes();
            }
            pdf = new SignedPDF(options.getInput().getInputAsNewStream(), pwd);
            PDDocument toUpdate = pdf.getDocument();
            if (toUpdate.getDocumentCatalog().getAcroForm() != null) {
                checkNotCertified(toUpdate);
            }
            // signaturePath holds a plain index into the signatures that SignedPDF reports.
            int signatureIdx = Integer.parseInt(options.getSignaturePath());
            PadesSignatureInformation signature = pdf.getSignature(signatureIdx);
            if (signature == null)
                throw new CRLException("Pades Signature index invalid", 50040);
            // A timestamp is added only when the signature carries none and no later revision has
            // a document timestamp; the new entry is a DocTimeStamp, signed by TimeStampSigner
            // during the save.
            if (needsTimeStamp(signature)) {

                PDSignature signatureTS = new PDSignature();

                signatureTS.setType(COSName.DOC_TIME_STAMP);
                signatureTS.setFilter(PDSignature.FILTER_ADOBE_PPKLITE);
                // subfilter for PAdES Part 4 timestamp-signatures
                signatureTS.setSubFilter(COSName.getPDFName("ETSI.RFC3161"));

                // Replaces the field for this call; no visual signature is set, so the timestamp
                // is invisible.
                signatureOptions = new SignatureOptions();


                if (toUpdate.getDocumentId() == null) assignDocumentId(toUpdate, options);
                toUpdate.addSignature(signatureTS, new TimeStampSigner(options.getTimeStampOptions()), signatureOptions);
                // For level T the timestamped document is the result, so it is saved straight to
                // the output and nothing else runs.
                if (SignatureLevel.T.equals(options.getSignatureLevel())) {

                    toUpdate.saveIncremental(options.getOutput().getAsOutputStream());
                    return;
                } else {
                    // The file is kept on disk so the next step can reopen it as input. The
                    // finally block deletes it.
                    output = DataHandlerBuilder.get()
                            .setTemp("PDF_UPDATE", ".tmp")
                            .buildOutput();
                    ((TempFileOutputHandler) output).setDeleteOnClose(false);
                    // The saved temporary file is reopened below as the input for the DSS step.
                    File pdfToUpdate = ((TempFileOutputHandler) output).getFile();
                    toUpdate.saveIncremental(output.getAsOutputStream());

                    input = DataHandlerBuilder.get()
                            .setFile(pdfToUpdate)
                            .buildInput();

                }
            } else {
                // No timestamp was added, so the caller's input is used as it is; the finally
                // block closes it as well.
                input = options.getInput();
            }
            // This is reached for level T only when a timestamp already existed, so the input is
            // copied unchanged.
            if (SignatureLevel.T.equals(options.getSignatureLevel())) {
                try (InputStream unchanged = input.getInputAsNewStream()) { IOUtils.copy(unchanged, options.getOutput().getAsOutputStream()); }
                return;
            }
            // The first SignedPDF is closed and the document is reopened from input, so the DSS
            // step sees the timestamp revision when one was just added; the signature is looked up
            // again by the same index.
            pdf.close();

            pdf = new SignedPDF(input.getInputAsNewStream(), pwd);
            PDDocument document = pdf.getDocument();
            PadesSignatureInformation ltaSigInfo = pdf.getSignature(signatureIdx);
            if (ltaSigInfo == null)
                throw new CRLException("Pades Signature index invalid", 50040);
            upgradeToLt(pdf, ltaSigInfo, options);

            // Modifica il Root per indicare l'estensione
            COSDictionary trailer = document.getDocument().getTrailer();
            COSDictionary dictionaryObject = (COSDictionary) trailer.getDictionaryObject(COSName.ROOT);
            // Nuova extension dictionary
            COSDictionary extension = new COSDictionary();
            COSDictionary adbe = new COSDictionary();
            extension.setItem("ADBE", adbe);
            dictionaryObject.setItem("Extensions", extension);
            adbe.setName("BaseVersion", "1.7");
            adbe.setInt("ExtensionLevel", 5);

            document.saveIncremental(options.getOutput().getAsOutputStream());
        } catch (IOException e) {
            if (e.getCause() != null && e.getCause() instanceof TSAException) {
                throw (TSAException) e.getCause();
            }
            if (e.getCause() != null && e.getCause() instanceof CapiException) {
                throw (CapiException) e.getCause();
            }
            throw new CapiException("Pades generation Exception :" + e.getMessage(), 50040);
        } catch (URISyntaxException e) {
            throw new CapiException("Pades generation URISyntaxException: " + e.getMessage(), 50040);
        } catch (KeyStoreException e) {
            throw new CapiException("Pades generation KeyStoreException: " + e.getMessage(), 50040);
        } catch (NoSuchAlgorithmException e) {
            throw new CapiException("Pades generation NoSuchAlgorithmException: " + e.getMessage(), 50040);
        } catch (UnrecoverableKeyException e) {
            throw new CapiException("Pades generation UnrecoverableKeyException: " + e.getMessage(), 50040);
        } catch (KeyManagementException e) {
            throw new CapiException("Pades generation KeyManagementException: " + e.getMessage(), 50040);
        } finally {
            // The temporary file exists only when a timestamp was added above level T; it is
            // deleted after the handlers are closed.
            Util.closeQuietly(output);
            Util.closeQuietly(input);
            if (pdf != null)
                pdf.close();
            if (output != null)
                ((TempFileOutputHandler) output).getFile().delete();
        }
    }

    /**
     * Returns false when the signature has its own timestamp token, or when its revision or any
     * later one holds a signature with the ETSI.RFC3161 subfilter. A failure reading the token is
     * logged and treated as no token, so the revision walk still decides.
     */
    private static boolean needsTimeStamp(PadesSignatureInformation siginfo) {
        try {
            byte[] currentTS = siginfo.getSignatureTimeStampToken();
            if (currentTS != null)
                return false;
        } catch (CapiException ex) {
            log.error(ex.getMessage(), ex);
        }

        RevisionInformation revision = siginfo.getRevision();
        while (revision != null) {
            for (PadesSignatureInformation sig : revision.getSignatures()) {
                if ("ETSI.RFC3161".equals(sig.getSubFilter())) {
                    return false;
                }
            }
            revision = revision.getNextRevision();
        }
        return true;
    }

    /**
     * Used by innerSign on the reparsed temporary copy: picks the signature at signaturePath,
     * verifies it against that copy's bytes and adds DSS data. A missing timestamp token is
     * allowed only at level BES, where the DSS is still written when a chain was requested, and
     * the resolver then gets a null date.
     */
    private void upgradeToLt(PDDocument document, InputHandler input, PadesSignatureOptions options) throws CapiException {
        List<PadesSignatureInformation> signatures = PadesUtils.retrieveNotEmptySignatures(document);
        try {
            int signatureIdx = Integer.parseInt(options.getSignaturePath());
            if (signatureIdx >= signatures.size())
                throw new CRLException("Pades Signature index invalid", 50040);
            PadesSignatureInformation ltaSigInfo = signatures.get(signatureIdx);
            ltaSigInfo.verify(input);
            LTResourceResolver ltaResolver = getLTResourceResolver(options, options.isIncludeCertificateChain());
            if (ltaResolver == null) {
                throw new CRLException("Ubable to upgrade Bes Signature", 50040);
            }
            if (ltaSigInfo.getSignatureTimeStampToken() == null
                    && options.getSignatureLevel().compareTo(SignatureLevel.BES) > 0) {
                throw new CapiException("Unable Update to LT LTA signature without mark", 50040);
            }
            if (ltaSigInfo.getSignatureTimeStampToken() != null || options.isIncludeCertificateChain()) {
                addDssDictionary(document, ltaSigInfo, ltaSigInfo.getSignatureTimeStampToken(), ltaResolver);

                if (SignatureLevel.LTA.equals(options.getSignatureLevel())) {


                    return;
                }
            }

        } catch (NumberFormatException e) {
            // A non-numeric signaturePath ends up here; certificate, CRL and DSS-writing failures
            // map to the same code 50040 with different messages.
            throw new CapiException("Pades Signature index invalid", 50040, e);
        } catch (CertificateEncodingException e) {
            throw new CapiException("Unable To parse Cert", 50040, e);
        } catch (IOException e) {
            throw new CapiException("Unable To generate Dss", 50040, e);
        } catch (java.security.cert.CRLException e) {
            throw new CapiException("Unable To parse CRL", 50040, e);
        } catch (CertificateException e) {
            throw new CapiException("Unable To parse Cert", 50040, e);
        }
    }

    /**
     * Used by innerUpdateSign: takes the timestamp from the signature or from a later document
     * timestamp, requires one, then fills the DSS of the reopened document. The resolver is
     * checked before the timestamp, so a missing resolver is reported first.
     */
    private void upgradeToLt(SignedPDF pdf, PadesSignatureInformation ltaSigInfo, PadesSignatureOptions options) throws CapiException {
        byte[] timeStampSignature = findTimeStampSignature(ltaSigInfo);
        try {
            LTResourceResolver ltaResolver = getLTResourceResolver(options, options.isIncludeCertificateChain());
            if (ltaResolver == null) {
                throw new CRLException("Ubable to upgrade Bes Signature", 50040);
            }
            if (timeStampSignature == null) {
                throw new CapiException("Unable Update to LT LTA signature without mark", 50040);
            }
            addDssDictionary(pdf.getDocument(), ltaSigInfo, timeStampSignature, ltaResolver);

            if (SignatureLevel.LTA.equals(options.getSignatureLevel())) {


                return;
            }

        } catch (NumberFormatException e) {
            throw new CapiException("Pades Signature index invalid", 50040, e);
        } catch (CertificateEncodingException e) {
            throw new CapiException("Unable To parse Cert", 50040, e);
        } catch (IOException e) {
            throw new CapiException("Unable To generate Dss", 50040, e);
        } catch (java.security.cert.CRLException e) {
            throw new CapiException("Unable To parse CRL", 50040, e);
        } catch (CertificateException e) {
            throw new CapiException("Unable To parse Cert", 50040, e);
        }
    }

    /**
     * Resolves the chain, OCSP responses and CRLs for one certificate at the given date.
     * Certificates go into the shared list once each, compared with contains. Revocation data is
     * stored in the DSS right away under certVri, which is null for the TSA certificate and the
     * signature's getVri value for the signer.
     */
    private static void collectValidationData(Certificate certificate, Date date, LinkedList<Certificate> certs, LTResourceResolver resolver, PadesDssInfo padesDssInfo, String certVri) throws CapiException, CertificateException, IOException, java.security.cert.CRLException {
        LTResource ltr = resolver.resolve(certificate, date);
        if (!certs.contains(certificate))
            certs.add(certificate);
        for (Certificate c : ltr.getCerts()) {
            if (!certs.contains(c))
                certs.add(c);

        }
        for (OCSPResponse ocsp : ltr.getOcsps()) {
            padesDssInfo.addOcsp(ocsp, certVri);
        }
        for (CRL crl : ltr.getCrls()) {
            padesDssInfo.addCrl(crl, certVri);
        }
    }

    /**
     * Returns the signature's own timestamp token, or else the signature bytes of the first
     * ETSI.RFC3161 signature found walking this and later revisions. Returns null when neither
     * exists or reading the token fails, which upgradeToLt reports as a missing mark.
     */
    private static byte[] findTimeStampSignature(PadesSignatureInformation ltaSigInfo) {
        try {
            byte[] timeStampSignature;
            if ((timeStampSignature = ltaSigInfo.getSignatureTimeStampToken()) != null) {
                return timeStampSignature;
            } else {
                RevisionInformation revision = ltaSigInfo.getRevision();
                while (revision != null) {
                    for (PadesSignatureInformation sig : revision.getSignatures()) {
                        if ("ETSI.RFC3161".equals(sig.getSubFilter())) {
                            return sig.getSignature();
                        }
                    }
                    revision = revision.getNextRevision();
                }
            }
        } catch (CapiException e) {
            log.error(e.getMessage(), e);
        }
        return null;
    }

    /**
     * Reuses the DSS attached to the signature or, when there is none, creates a dictionary,
     * stores it in the Root under DSS and wraps it. Certificates already in the DSS seed the list,
     * so collectValidationData does not add them again; every list entry is then passed to
     * addCertificate. The TSA is processed first, and its timestamp date is also used for the
     * signer; without a timestamp the date stays null.
     */
    private void addDssDictionary(PDDocument document, PadesSignatureInformation ltaSigInfo, byte[] timeStampSignature, LTResourceResolver ltaResolver) throws CapiException, CertificateException, IOException, java.security.cert.CRLException {
        COSDictionary trailer = document.getDocument().getTrailer();
        if (trailer == null)
            throw new CapiException("no trailer", 50040);
        COSDictionary root = (COSDictionary) trailer.getDictionaryObject(COSName.ROOT);
        if (root == null)
            throw new CapiException("no root", 50040);
        PadesDssInfo padesDssInfo = ltaSigInfo.getPadesDssInfo();
        LinkedList<Certificate> certs = new LinkedList<>();
        if (padesDssInfo == null) {
            COSDictionary dictionary = new COSDictionary();
            root.setItem(COSName.getPDFName("DSS"), dictionary);
            padesDssInfo = new PadesDssInfo(document, dictionary);
        }
        certs.addAll(padesDssInfo.getCerts());
        // Marking the Root makes the incremental save write it, carrying the DSS entry and, in
        // innerUpdateSign, the Extensions entry.
        root.setNeedToBeUpdated(true);
        Date timeStamp = null;
        if (timeStampSignature != null) {
            TimeStampToken tst = new TimeStampToken(timeStampSignature);
            Certificate tsaCertificate = tst.getTSACert();
            timeStamp = tst.getDate();
            collectValidationData(tsaCertificate, timeStamp, certs, ltaResolver, padesDssInfo, null);
        }

        Certificate signerCertificate = ltaSigInfo.getSignerCertificate();
        collectValidationData(signerCertificate, timeStamp, certs, ltaResolver, padesDssInfo, ltaSigInfo.getVri());

        for (Certificate c : certs) {
            padesDssInfo.addCertificate(c, null);
        }

    }


    /**
     * Scans the buffer backwards in blocks of 8192 bytes and returns the file offset just past the
     * last end marker, including the trailing bytes of the longer variants, or -1. Example: a
     * 10000-byte input is read as the block from 1808 to 10000 and then the block from 0 to 1808.
     */
    private long findEofOffset(final RandomAccessRead source) {
        try {
            // scansione a ritroso in blocchi di 8192 byte alla ricerca dell'ultimo %%EOF
            long length = source.length();
            long matchEndOffset = length;
            source.seek(length);
            byte[] carryOver = null;
            // Each pass moves back by readBytes, reads the block forward and moves back again, so
            // the position walks toward 0 and ends there after the last block.
            for (int i = 0; i * 8192 < length; i++) {
                int readBytes = length - (i * 8192) < 8192 ? (int) length - (i * 8192) : 8192;
                source.rewind(readBytes);
                final byte[] readBuf = new byte[readBytes + eofScanOverlap];
                source.read(readBuf, 0, readBytes);
                // The first six bytes of the later block are appended so matches across the
                // boundary are seen; on the first block that tail stays zero.
                if (carryOver != null) {
                    System.arraycopy(carryOver, 0, readBuf, readBytes, carryOver.length);
                }
                // After this addition matchEndOffset equals the file offset of readBuf index loc,
                // counting the appended carry-over bytes, and it stays so as loc decreases.
                matchEndOffset = matchEndOffset + eofScanOverlap;
                // Candidate end positions are tried from the highest down, so the last marker in
                // the file wins. A longer variant ends later than its bare marker, and the bare
                // pattern cannot match at that end position, so the variant is found first and its
                // trailing bytes are kept.
                for (int loc = readBuf.length; loc > 0; loc--) {
                    if (loc >= eofPattern.length && Arrays.equals(Arrays.copyOfRange(readBuf, loc - eofPattern.length, loc), eofPattern)) {
                        source.seek(0);
                        return matchEndOffset;
                    }
                    if (loc >= eofLfPattern.length && Arrays.equals(Arrays.copyOfRange(readBuf, loc - eofLfPattern.length, loc), eofLfPattern)) {
                        source.seek(0);
                        return matchEndOffset;
                    }
                    if (loc >= eofCrLfPattern.length && Arrays.equals(Arrays.copyOfRange(readBuf, loc - eofCrLfPattern.length, loc), eofCrLfPattern)) {
                        source.seek(0);
                        return matchEndOffset;
                    }
                    matchEndOffset = matchEndOffset - 1;
                }
                carryOver = Arrays.copyOfRange(readBuf, 0, eofScanOverlap);
                source.rewind(readBytes);
            }
        } catch (IOException e) {
            // Read errors are logged and reported as -1, which makes innerSign keep the input
            // whole.
            log.error(e.getMessage(), e);
        }
        return -1;
    }

    @Override
    protected void parameterValidation(PadesSignatureOptions options) throws CapiException {
        // After the shared checks, SHA3 digests are rejected with code 3011.
        super.parameterValidation(options);
        if (options.getDigestAlgorithm() == DigestAlgorithm.SHA3_224 ||
                options.getDigestAlgorithm() == DigestAlgorithm.SHA3_256 ||
                options.getDigestAlgorithm() == DigestAlgorithm.SHA3_384 ||
                options.getDigestAlgorithm() == DigestAlgorithm.SHA3_512
        )
            throw new CapiException("Unsupported Digest Algorithm", 3011);

    }
}
