/*
 * Reports required fields that were absent during deserialization and keeps their names for
 * callers.
 */
package app.serialization;

import java.util.ArrayList;
import java.util.List;

public final class MissingFieldsException extends SerializationException {
    public final List fieldNames;

    public MissingFieldsException(List fieldNames, String message, MissingFieldsException cause) {
        super(message, cause);
        this.fieldNames = fieldNames;
    }

    public MissingFieldsException(ArrayList missingFields, String serialName) {
        // With one name the message quotes it alone, e.g. Field 'id'; with more it prints the
        // whole list, e.g. Fields [id, name].
        super(missingFields.size() == 1 ? "Field '" + missingFields.get(0) + "' is required for type with serial name '" + serialName + "', but it was missing" :
                "Fields " + missingFields + " are required for type with serial name '" + serialName + "', but they were missing", null);
        this.fieldNames = missingFields;
    }
}
