package t3.eldanex.gui.jobs.model;

import java.util.Optional;

public class PathValidity {
    /**
     * volatile so a flag set on one thread is seen on others.
     */
    private volatile boolean anR;
    public Optional anQ;

    public static PathValidity createValid() {
        return new PathValidity(true, Optional.empty());
    }

    public PathValidity(Boolean valid, Optional errorMessage) {
        this.anR = valid;
        this.anQ = errorMessage;
    }

    public boolean isValid() {
        return anR;
    }

    public void setValid(Boolean valid) {
        this.anR = valid;
    }

    public void setErrorMessage(String errorMessage) {
        this.anQ = Optional.ofNullable(errorMessage);
    }

    /**
     * A null or absent message reads back as "".
     */
    public String getErrorMessage() {
        return (String) anQ.orElse("");
    }

}
