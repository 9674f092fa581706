/*
 * Adapts an ExportSource to HierarchicalLabel: root, parent and leaf names map to the source's
 * root, database and collection names, and the two format strings come from the source too. Both
 * descriptions join the names with " > ".
 */
package t3.eldanex.gui.jobs.model;

import org.apache.commons.lang3.StringUtils;
import org.eclipse.jface.viewers.StyledString;

import app.eldanex.gui.TextStyles;
import app.utils.export.HierarchicalLabel;
import t3.utils.export.source.ExportSource;

public class TargetLabel implements HierarchicalLabel {
    private final ExportSource source;

    public TargetLabel(ExportSource source) {
        this.source = source;
    }

    @Override
    public String getDescription() {
        StringBuilder sb = new StringBuilder(this.getRootName());
        if (StringUtils.isNotBlank(this.getParentName())) {
            sb.append(" > ").append(this.getParentName());
            if (StringUtils.isNotBlank(this.getLeafName())) {
                sb.append(" > ").append(this.getLeafName());
            }
        }
        return sb.toString();
    }

    @Override
    public StyledString getStyledDescription() {
        StyledString styledString = new StyledString(this.getRootName());
        if (StringUtils.isNotBlank(this.getParentName())) {
            styledString.append(" > ").append(TextStyles.styled(this.getParentName(), this.getParentFormat()));
            if (StringUtils.isNotBlank(this.getLeafName())) {
                styledString.append(" > ").append(TextStyles.styled(this.getLeafName(), this.getLeafFormat()));
            }
        }
        return styledString;
    }

    @Override
    public String getParentName() {
        return this.source.getDatabaseName();
    }

    @Override
    public String getLeafName() {
        return this.source.getCollectionName();
    }

    @Override
    public String getParentFormat() {
        return this.source.getParentFormat();
    }

    @Override
    public String getLeafFormat() {
        return this.source.getLeafFormat();
    }

    @Override
    public String getRootName() {
        return this.source.getRootName();
    }
}
