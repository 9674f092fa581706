/*
 * Each constant groups the copy modes offered in one situation with the mode preselected there.
 */
package app.utils.export;

import com.google.common.collect.Lists;

import java.util.Collections;
import java.util.List;

import org.apache.commons.lang3.Validate;

public enum CopyModeSet {
    DEFAULT(Lists.newArrayList(CopyMode.APPEND, CopyMode.REPLACE_TARGET, CopyMode.CREATE_NEW_TARGET)),
    REPLACE_ONLY(Lists.newArrayList(CopyMode.REPLACE_TARGET)),
    COPY_INTO_SELF(Lists.newArrayList(CopyMode.APPEND, CopyMode.CREATE_NEW_TARGET), CopyMode.CREATE_NEW_TARGET),
    DUPLICATE(Lists.newArrayList(CopyMode.CREATE_NEW_TARGET));

    final List offeredCopyModes;
    final CopyMode defaultCopyMode;

    CopyModeSet(List modes) {
        // When no default is given, the first mode is used, so DEFAULT preselects APPEND.
        this(modes, (CopyMode) modes.get(0));
    }

    CopyModeSet(List modes, CopyMode defaultCopyMode) {
        // Fails enum initialisation with IllegalArgumentException if the default is not among the
        // offered modes.
        Validate.isTrue(modes.contains(defaultCopyMode));
        // Copies the list and wraps it, so changes to the caller's list cannot reach the offered
        // modes.
        this.offeredCopyModes = Collections.unmodifiableList(Lists.newArrayList(modes));
        this.defaultCopyMode = defaultCopyMode;
    }
}
