package zalmeno.validator.parser;

import zalmeno.validator.bean.ParsedTransientDocument;
import zalmeno.validator.parser.utils.EventHandlerSelector;

import it.sellatec.ellips.capi.datahandlers.inputs.InputHandler;
import it.sellatec.ellips.capi.http.arubautils.NetworkConfig;
import it.sellatec.vol.exception.ParsingException;

import java.io.File;
import java.util.TimeZone;

/**
 * Reads the signatures of one document format; made by its SignatureParserBuilder.
 */
public abstract class SignatureParser {

	private final SignatureParserBuilder builder;

	protected SignatureParser(SignatureParserBuilder builder) {
		this.builder = builder;
	}

	/**
	 * Parses the document. logTimeZone (optional) is the zone dates are written in; selector,
	 * networkConfig and parsedFileOutputDir are optional too.
	 */
	public abstract ParsedTransientDocument parse(InputHandler inputHandler, EventHandlerSelector selector,
			NetworkConfig networkConfig, TimeZone logTimeZone, File parsedFileOutputDir) throws ParsingException;
}
