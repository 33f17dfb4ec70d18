/*
 * UpdateState carrying an error message; equality and hash use the message alone.
 */
package app.update;

/** Update error with a message. */
public final class UpdateError extends UpdateState {
    public final String message;

    public UpdateError(String message) {
        this.message = message;
    }

    public boolean equals(Object o) {
        if (this != o) {
            if (!(o instanceof UpdateError)) {
                return false;
            }
            UpdateError updateError = (UpdateError) o;
            // A null message would make equals and hashCode throw NullPointerException.
            if (!this.message.equals(updateError.message)) {
                return false;
            }
            return true;
        }
        return true;
    }

    public int hashCode() {
        return this.message.hashCode();
    }

    public String toString() {
        // Prints "Error(" rather than the class name.
        return "Error(message=" + this.message + ")";
    }
}
