package app.serialization;

import app.work.Strings;

public class UnknownFieldException extends SerializationException {
    /**
     * The message carries only the numeric index, not a field name.
     */
    public UnknownFieldException(int index) {
        super(Strings.concat("An unknown field for index ", index));
    }

    public UnknownFieldException(String message) {
        super(message);
    }
}
