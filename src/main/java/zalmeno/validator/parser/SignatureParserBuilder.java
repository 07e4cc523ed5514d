package zalmeno.validator.parser;

import it.sellatec.ellips.capi.datahandlers.inputs.InputHandler;

/**
 * Makes the parser of one document format. Builders are tried in their ParserBuilderOrder.
 */
public abstract class SignatureParserBuilder {

	/** A parser for the input, or null when the input is not of this builder's format. */
	public abstract SignatureParser build(InputHandler input);
}
