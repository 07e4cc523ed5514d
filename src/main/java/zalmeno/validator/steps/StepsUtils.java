package zalmeno.validator.steps;

import it.sellatec.ellips.capi.core.msg.MessageLevel;
import it.sellatec.ellips.capi.core.msg.ValidatorMessage;

import java.util.List;

/**
 * Helpers of the validation steps.
 */
public final class StepsUtils {

	private StepsUtils() {
	}

	/** The worst level of the messages and their notes (ERROR, then WARNING); INFO when none. */
	public static MessageLevel retrieveWorstLevel(List<ValidatorMessage> messages) {
		MessageLevel worst = MessageLevel.INFO;
		for (ValidatorMessage message : messages) {
			MessageLevel notesLevel = retrieveWorstLevel(message.getNotes());
			if (message.getLevel() == MessageLevel.ERROR || notesLevel == MessageLevel.ERROR) {
				return MessageLevel.ERROR;
			}
			if (message.getLevel() == MessageLevel.WARNING || notesLevel == MessageLevel.WARNING) {
				worst = MessageLevel.WARNING;
			}
		}
		return worst;
	}
}
