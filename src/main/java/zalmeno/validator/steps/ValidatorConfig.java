package zalmeno.validator.steps;

import it.sellatec.ellips.capi.core.msg.LanguagesCode;
import it.sellatec.ellips.capi.core.msg.MessageFactory;
import it.sellatec.vol.exception.VolException;

/**
 * Settings shared by the steps: the factory of the validator message texts.
 */
public class ValidatorConfig {

	public static final String VALIDATOR_DICTIONARY = "validatorDictionary";

	private final MessageFactory messageFactory;

	/** Reads the validator dictionary in the given language (IT when null). */
	public ValidatorConfig(LanguagesCode language) throws VolException {
		this.messageFactory = new MessageFactory(language == null ? LanguagesCode.IT : language, VALIDATOR_DICTIONARY);
	}

	public MessageFactory getMessageFactory() {
		return messageFactory;
	}
}
