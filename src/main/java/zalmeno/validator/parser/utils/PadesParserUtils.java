package zalmeno.validator.parser.utils;

import it.sellatec.ellips.capi.datahandlers.inputs.InputHandler;

import java.io.InputStream;
import java.nio.charset.StandardCharsets;

/**
 * Helpers of the PAdES parser.
 */
public final class PadesParserUtils {

	/** PDF readers accept the header anywhere in the first 1024 bytes. */
	private static final int HEADER_WINDOW = 1024;

	private PadesParserUtils() {
	}

	/** True when the input starts (within its first 1024 bytes) with a %PDF- header. */
	public static boolean isPDF(InputHandler in) {
		if (in == null) {
			return false;
		}
		try (InputStream stream = in.getInputAsNewStream()) {
			byte[] head = new byte[HEADER_WINDOW];
			int length = 0;
			int read;
			while (length < head.length && (read = stream.read(head, length, head.length - length)) != -1) {
				length += read;
			}
			return new String(head, 0, length, StandardCharsets.ISO_8859_1).contains("%PDF-");
		} catch (Exception e) {
			return false;
		}
	}
}
