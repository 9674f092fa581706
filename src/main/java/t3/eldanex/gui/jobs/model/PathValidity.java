/*
 * Holds a valid flag and an optional error message for a script target; ScriptTarget owns one and
 * delegates its validity calls to it, and getErrorMessage yields "" when no message is set.
 */
package t3.eldanex.gui.jobs.model;

import java.util.Optional;

public class PathValidity {
    private volatile boolean valid;
    public Optional errorMessage;

    public static PathValidity createValid() {
        return new PathValidity(true, Optional.empty());
    }

    public PathValidity(Boolean valid, Optional errorMessage) {
        this.valid = valid;
        this.errorMessage = errorMessage;
    }

    public boolean isValid() {
        return valid;
    }

    public void setValid(Boolean valid) {
        this.valid = valid;
    }

    /**
     * A null argument becomes an empty Optional rather than a null field.
     */
    public void setErrorMessage(String errorMessage) {
        this.errorMessage = Optional.ofNullable(errorMessage);
    }

    public String getErrorMessage() {
        return (String) errorMessage.orElse("");
    }

}
