package it.sellatec.ellips.capi.core.msg;

import java.util.ArrayList;
import java.util.List;

/**
 * One validation message: level, code, localized text and nested notes.
 */
public class ValidatorMessage {

    private final MessageLevel level;
    private final ValidatorMessageEnum code;
    private final String message;
    private final List<ValidatorMessage> notes = new ArrayList<ValidatorMessage>();

    public ValidatorMessage(MessageFactory factory, MessageLevel level, ValidatorMessageEnum code) {
        this.level = level;
        this.code = code;
        this.message = factory != null ? factory.getMessage(code) : code.name();
    }

    public ValidatorMessageEnum getCode() {
        return code;
    }

    /** The code of the message, e.g. "ES0003". */
    public String getMessageCode() {
        return code.getCode();
    }

    public MessageLevel getLevel() {
        return level;
    }

    public String getMessage() {
        return message;
    }

    public List<ValidatorMessage> getNotes() {
        return notes;
    }

    public void addNote(ValidatorMessage note) {
        if (note != null)
            notes.add(note);
    }

    @Override
    public String toString() {
        return level + " " + getMessageCode() + ": " + message;
    }
}
