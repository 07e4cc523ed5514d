/*
 * Adds a PAdES document timestamp to a PDF as an incremental update. doGenerate buffers the input
 * in a scratch file, checks its header and parses it, using the owner password when one is set. It
 * refuses certified documents that allow no changes, then registers a signature whose content
 * TimeStampSigner gets from the configured TSA client while saveIncremental writes the output. IO
 * failures are mapped to CapiException codes, and a TSA or Capi exception that the signer wrapped
 * as the cause is rethrown as is. validateOptions rejects options that lack an input, an output or
 * a TSA client.
 */
package it.sellatec.ellips.capi.pades;

import it.sellatec.ellips.capi.core.CapiException;
import it.sellatec.ellips.capi.core.Util;
import it.sellatec.ellips.capi.logging.EllipsLoggerFactory;
import it.sellatec.ellips.capi.signature.BaseGenerator;
import it.sellatec.ellips.capi.signature.TimeStampOptions;
import it.sellatec.ellips.capi.tsa.TSAException;
import it.sellatec.vol.utils.Constants;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.LinkedList;

import org.apache.pdfbox.cos.COSName;
import org.apache.pdfbox.io.IOUtils;
import org.apache.pdfbox.io.MemoryUsageSetting;
import org.apache.pdfbox.io.RandomAccess;
import org.apache.pdfbox.io.RandomAccessRead;
import org.apache.pdfbox.io.ScratchFile;
import org.apache.pdfbox.pdfparser.PDFParser;
import org.apache.pdfbox.pdmodel.PDDocument;
import org.apache.pdfbox.pdmodel.encryption.InvalidPasswordException;
import org.apache.pdfbox.pdmodel.interactive.digitalsignature.PDSignature;
import org.apache.pdfbox.pdmodel.interactive.digitalsignature.SignatureInterface;
import org.apache.pdfbox.pdmodel.interactive.digitalsignature.SignatureOptions;
import org.apache.pdfbox.pdmodel.interactive.form.PDField;
import org.slf4j.Logger;

public class PadesDtsGenerator extends BaseGenerator<PadesDtsTimeStampOptions>{

    private static final Logger logger = EllipsLoggerFactory
			.getLogger(Constants.CAPI_LOGGER_NAME);
    
    private SignatureOptions signatureOptions;
    
	@Override
	protected void doGenerate() throws CapiException {
		ScratchFile scratchFile = null;
		PDDocument pdfDocument = null;
		try {
			// Up to 10,000,000 bytes are kept in main memory; larger inputs go to temporary files.
			scratchFile=new ScratchFile(MemoryUsageSetting.setupMixed(10000000L));
			
			InputStream fin = options.getInput().getInputAsNewStream();
			options.getInput().getTotalSize();
			OutputStream out=options.getOutput().getAsOutputStream();
			
			// Copies the whole input into the scratch buffer, so the source stream can be closed
			// at once.
			final RandomAccess in=scratchFile.createBuffer(fin);
			Util.closeQuietly(fin);
			RandomAccessRead input=in;
			boolean isPdfOrFdf = false;
			byte [] headerBytes=new byte[5];
			// Only files starting with %PDF- or %FDF- are accepted; the read moves the position,
			// so it is set back to 0 before parsing.
			input.read(headerBytes, 0, 5);
			String firstBytes=new String(headerBytes);
			if(firstBytes.startsWith("%FDF-") || firstBytes.startsWith("%PDF-")){
				isPdfOrFdf = true;
			}
			input.seek(0);

			if(!isPdfOrFdf){
				throw new IOException("Il file che stato sottoposto alla firma non \u00e8 di tipo PDF");
			}

			pdfDocument=initialize(options,in,scratchFile);
			
			LinkedList<PDField> empty_fields=new LinkedList<PDField>();
			if(pdfDocument.getDocumentCatalog().getAcroForm() != null) {
				
				// A certified document that allows no changes fails with code 50026 before
				// anything is modified.
				if(PadesUtils.isBlockedPdf(pdfDocument)) {
					if (logger.isDebugEnabled())
						logger.debug("Document certified and no changes allowed");
					throw new CapiException("Document is certified and no changes are allowed.", 50026);
				}
				for(PDField field:pdfDocument.getDocumentCatalog().getAcroForm().getFields()) {
					empty_fields.addAll(PadesUtils.parseEmptyField(field));
				}
			}
			LinkedList<?> signatures=PadesUtils.retrieveNotEmptySignatures(pdfDocument);
			// NeedAppearances is cleared only when the document has no filled signature yet; a
			// null result leaves it untouched.
			if(signatures!=null && signatures.size()==0) {
				if( pdfDocument.getDocumentCatalog().getAcroForm()!=null &&
					pdfDocument.getDocumentCatalog().getAcroForm().getNeedAppearances()) {
						pdfDocument.getDocumentCatalog().getAcroForm().getCOSObject().removeItem(COSName.NEED_APPEARANCES);
				}
			}
			
            PDSignature pdSignature = new PDSignature();

            // Filter Adobe.PPKLite with subfilter ETSI.RFC3161 marks the signature as a document
            // timestamp.
            pdSignature.setFilter(PDSignature.FILTER_ADOBE_PPKLITE);
            pdSignature.setSubFilter(COSName.getPDFName("ETSI.RFC3161"));
            signatureOptions = new SignatureOptions();
            // register signature dictionary and sign interface
            pdfDocument.addSignature(pdSignature, new TimeStampSigner(options), signatureOptions);


            pdfDocument.saveIncremental(out);
            out.flush();
		} catch (InvalidPasswordException e) {
			throw new CapiException(e.getMessage(), 50004, e);
		} catch (IOException e) {
			// sign can only report failure as an IOException, so the TSA or Capi exception carried
			// as its cause is rethrown; any other IOException becomes code 50040.
			if (e.getCause() != null && e.getCause() instanceof TSAException)
				throw (TSAException) e.getCause();
			if (e.getCause() != null && e.getCause() instanceof CapiException)
				throw (CapiException) e.getCause();
			throw new CapiException("Pades generation IOException: "+e.getMessage(),50040);
		}finally {
			// Runs on both success and failure, and each close ignores errors.
			Util.closeQuietly(scratchFile);
			Util.closeQuietly(pdfDocument);
			IOUtils.closeQuietly(signatureOptions);
		}
	}

	/**
	 * Parses the buffered input, decrypting it with the owner password when one is set. A document
	 * whose permissions allow neither content nor annotation changes is closed and reported as a
	 * wrong password, with code 50004.
	 */
	private PDDocument initialize(PadesDtsTimeStampOptions tsOptions,RandomAccess in,ScratchFile scratchFile) throws IOException, CapiException {
		String password=null;
		if(tsOptions.getOwnerPassword()==null) {
			logger.debug("[initialize] decrypting password is null...");
		}else {
			logger.debug("[initialize] decrypting password is not null...");
			password=tsOptions.getOwnerPassword();
		}
		PDFParser parser;
		if(password!=null) {
			parser=new PDFParser(in,password,null,null,scratchFile);
		}else {
			parser=new PDFParser(in,scratchFile);
		}
		parser.parse(); PDDocument document=parser.getPDDocument();
		if(document.getCurrentAccessPermission()!=null
				&& !document.getCurrentAccessPermission().canModify()
				&& !document.getCurrentAccessPermission().canModifyAnnotations()) {
			document.close();
			throw new CapiException("Cannot decrypt PDF, the password is incorrect",50004);
		}
		return document;
	}

	@Override
	public void validateOptions(PadesDtsTimeStampOptions options) throws CapiException {
		if(options==null) {
			throw new CapiException("Invalid Signature Options",1001);
		}
		
		if(options.getInput()==null) {
			throw new CapiException("Invalid Input NULL",1001);
		}
		
		if(options.getOutput()==null) {
			throw new CapiException("Invalid Output NULL",1001);
		}
		if(options.getTSAClient() == null){
			throw new CapiException("Invalid TSA Client",1001);
		}
	}
	
	
    /**
     * Bridges PDFBox's signing callback to the TSA client taken from the options.
     */
    private final class TimeStampSigner implements SignatureInterface {
    	
    	private TimeStampOptions options;
    	
    	public TimeStampSigner(PadesDtsTimeStampOptions options)
        {
            this.options=options;
        }
        // sign the byte content
        @Override
        public final byte[] sign(InputStream content) throws IOException
        {
            try{
            	// Whatever stampEx returns is embedded by PDFBox as the signature Contents.
            	return options.getTSAClient().stampEx(content, options);
            } catch (TSAException e) {
            	logger.debug("Unable save envelope! Got an exception "+e.getMessage());
                // Keeps the TSAException as the cause so that doGenerate can unwrap and rethrow
                // it.
                throw new IOException("Unable save envelope! Got an exception "+e.getMessage(), e);
            }
        }

    }

}
