/*
 * Signals an unrecognized field during decoding, identified either by its index or by a custom
 * message.
 */
package app.serialization;


public class UnknownFieldException extends SerializationException {
    public UnknownFieldException(int index) {
        super("An unknown field for index " + index);
    }

    public UnknownFieldException(String message) {
        super(message);
    }
}
