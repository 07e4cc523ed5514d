/*
 * Adapts the library's timestamp generator to PDFBox's SignatureInterface: PDFBox hands over the
 * content to sign, and the options fixed at construction decide how the timestamp token is
 * produced and returned as bytes.
 */
package it.sellatec.ellips.capi.pades;

import it.sellatec.ellips.capi.core.CapiException;
import it.sellatec.ellips.capi.signature.TimeStampGenerator;
import it.sellatec.ellips.capi.signature.TimeStampOptions;

import java.io.IOException;
import java.io.InputStream;

import org.apache.pdfbox.pdmodel.interactive.digitalsignature.SignatureInterface;

final class TimeStampSigner implements SignatureInterface {

	private TimeStampOptions timeStampOptions;

	/**
	 * Provide an implementation of SignatureInterface in order to generate a
	 * Timestamp.
	 * 
	 */
	public TimeStampSigner(TimeStampOptions timeStampOptions) {
        this.timeStampOptions = timeStampOptions;
	}

	public final byte[] sign(InputStream content) throws IOException {

		try {
			return TimeStampGenerator.timestamp(timeStampOptions, content);
		} catch (CapiException ex) {
			// SignatureInterface.sign may only throw IOException, so library failures are
			// rewrapped with the cause kept.
			throw new IOException("Unable to generate Time Stamp " + ex.getMessage(), ex);
		}
	}
}
