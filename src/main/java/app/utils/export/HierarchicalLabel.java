package app.utils.export;

import org.eclipse.jface.viewers.StyledString;

/**
 * A label of the form root > parent > leaf, e.g. connection > database > collection, whose parent
 * and leaf are shown in formats of their own.
 */
public interface HierarchicalLabel {

    String getDescription();

    StyledString getStyledDescription();

    String getRootName();

    String getParentName();

    String getLeafName();

    String getParentFormat();

    String getLeafFormat();
}
