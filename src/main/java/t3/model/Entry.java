package t3.model;

import java.util.Objects;
import java.util.UUID;

/**
 * Something the program keeps by id. Two entries of the same class with the same id are equal.
 */
public abstract class Entry {

    public abstract UUID getId();

    @Override
    public boolean equals(Object obj) {
        return this == obj || obj != null && getClass() == obj.getClass()
                && Objects.equals(getId(), ((Entry) obj).getId());
    }

    @Override
    public int hashCode() {
        return Objects.hashCode(getId());
    }
}
