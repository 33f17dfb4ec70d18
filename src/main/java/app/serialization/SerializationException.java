/*
 * Base unchecked exception for serialization errors, so callers can also catch it as
 * IllegalArgumentException.
 */
package app.serialization;

public class SerializationException extends IllegalArgumentException {
    public SerializationException(String message) {
        super(message);
    }

    public SerializationException(String message, Throwable cause) {
        super(message, cause);
    }
}
