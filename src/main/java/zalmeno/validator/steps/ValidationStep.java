package zalmeno.validator.steps;

import it.sellatec.ellips.capi.core.msg.ValidatorMessage;

import java.util.LinkedList;

/**
 * One check of a signature.
 */
public interface ValidationStep {

	/** The messages of this check (none when there is nothing to report). */
	LinkedList<ValidatorMessage> check(ValidationContextParameters parameters);
}
