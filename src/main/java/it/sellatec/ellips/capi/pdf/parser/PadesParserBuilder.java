/*
 * Creates a PadesParser only for input that PadesParserUtils recognises as PDF and returns null
 * otherwise, with its place among parser builders set by the order annotation.
 */
package it.sellatec.ellips.capi.pdf.parser;

import zalmeno.validator.parser.SignatureParserBuilder;
import zalmeno.validator.parser.annotations.ParserBuilderOrder;
import zalmeno.validator.parser.utils.PadesParserUtils;

import it.sellatec.ellips.capi.datahandlers.inputs.InputHandler;

@ParserBuilderOrder(order = 4)
public class PadesParserBuilder extends SignatureParserBuilder {

	@Override
	public PadesParser build(InputHandler inputHandler) {
		if (PadesParserUtils.isPDF(inputHandler)) {
			return new PadesParser(this);
		}

		return null;
	}

}
