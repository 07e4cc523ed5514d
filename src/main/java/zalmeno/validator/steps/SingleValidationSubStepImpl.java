package zalmeno.validator.steps;

import zalmeno.validator.constants.ValidationType;

import it.sellatec.ellips.capi.core.msg.ValidatorMessage;

import java.util.LinkedList;
import java.util.List;

/**
 * A step giving at most one message. Its sub-steps run first; their messages are the messageList
 * innerCheck reads, and they become notes of the step's message (or are returned as they are when
 * the step has none).
 */
public abstract class SingleValidationSubStepImpl implements ValidationStep {

	protected List<SingleValidationSubStepImpl> subSteps = new LinkedList<SingleValidationSubStepImpl>();

	private final ValidationType type;

	protected SingleValidationSubStepImpl(ValidationType type) {
		this.type = type;
	}

	public ValidationType getType() {
		return type;
	}

	public LinkedList<ValidatorMessage> check(ValidationContextParameters parameters) {
		LinkedList<ValidatorMessage> messageList = new LinkedList<ValidatorMessage>();
		for (SingleValidationSubStepImpl subStep : subSteps) {
			messageList.addAll(subStep.check(parameters));
		}
		ValidatorMessage message = innerCheck(messageList, parameters);
		if (message == null) {
			return messageList;
		}
		for (ValidatorMessage note : messageList) {
			message.addNote(note);
		}
		LinkedList<ValidatorMessage> result = new LinkedList<ValidatorMessage>();
		result.add(message);
		return result;
	}

	/** The step's own message, null when there is nothing to report. */
	protected abstract ValidatorMessage innerCheck(LinkedList<ValidatorMessage> messageList,
			ValidationContextParameters parameters);
}
