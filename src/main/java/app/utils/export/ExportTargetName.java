package app.utils.export;

import com.google.common.base.Strings;

import java.nio.file.Path;

import t3.utils.Tristate;

/**
 * An export target with fixed primary and secondary names, editable copies of both, an optional
 * path and a tri-state enabled flag. The edited names start equal to the originals and can be
 * changed independently.
 */
public class ExportTargetName {
    private final String primaryName;
    private final String secondaryName;
    protected final Path path;

    /**
     * New targets start enabled. setEnabled converts a Boolean through Tristate.fromBoolean.
     */
    private Tristate enabledState = Tristate.TRUE;

    private String editedSecondaryName;
    private String editedPrimaryName;

    public ExportTargetName(String primaryName, String secondaryName, Path path) {
        this.primaryName = primaryName;
        this.secondaryName = secondaryName;
        this.path = path;
        this.editedPrimaryName = primaryName;
        this.editedSecondaryName = secondaryName;
    }

    public Tristate getEnabledState() {
        return this.enabledState;
    }

    public void setEnabled(Boolean enabled) {
        this.enabledState = Tristate.fromBoolean(enabled);
    }

    public void setEnabledState(Tristate enabledState) {
        this.enabledState = enabledState;
    }

    public boolean usesPrimaryName() {
        // The primary name is used only when the secondary name is null or empty and the primary
        // name is not.
        return !hasSecondaryName() && !Strings.isNullOrEmpty(getPrimaryName());
    }

    public boolean hasSecondaryName() {
        return !Strings.isNullOrEmpty(getSecondaryName());
    }

    public boolean isReadOnly() {
        return false;
    }

    public Path getPath() {
        return path;
    }

    public String getEditedSecondaryName() {
        return editedSecondaryName;
    }

    public String getEditedPrimaryName() {
        return editedPrimaryName;
    }

    public void setEditedPrimaryName(String name) {
        // A null primary name becomes "", while setEditedSecondaryName keeps null as given.
        this.editedPrimaryName = Strings.nullToEmpty(name);
    }

    public void setEditedSecondaryName(String editedSecondaryName) {
        this.editedSecondaryName = editedSecondaryName;
    }

    @Override
    public String toString() {
        // For example, primary "db" with secondary "coll" gives "coll", and primary "db" with an
        // empty secondary gives "db". When both are empty, the secondary value is returned as it
        // is.
        return usesPrimaryName() ? getPrimaryName() : getSecondaryName();
    }

    public boolean isLocked() {
        return false;
    }

    public String getPrimaryName() {
        return primaryName;
    }

    public String getSecondaryName() {
        return secondaryName;
    }
}
