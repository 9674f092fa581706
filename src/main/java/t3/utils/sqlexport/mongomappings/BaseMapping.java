package t3.utils.sqlexport.mongomappings;

import java.util.List;
import java.util.Map;

import app.utils.document.DocumentNode;
import t3.utils.sqlexport.tables.SqlResult;

/**
 * A node of a mapping tree, which maps values of documents to SQL rows.
 */
public abstract class BaseMapping implements MappingNode {
    private BaseMapping parent;

    public BaseMapping() {
    }

    /**
     * A copy knows the source's parent but is not among its children.
     */
    public BaseMapping(BaseMapping source) {
        this.parent = source.parent;
    }

    public void setParent(BaseMapping parent) {
        this.parent = parent;
    }

    @Override
    public MappingNode getParentNode() {
        return parent;
    }

    public abstract boolean isBound();

    protected abstract void clearBindings();

    public abstract BaseMapping getRoot();

    /**
     * Resolves the tables and columns that the mapping writes to, adding the mappings whose columns
     * changed to the list.
     */
    public abstract void collectColumns(List modified);

    public abstract SqlResult processSession(SqlRecordSession session, DocumentNode node);

    protected abstract Map toMap();

    protected abstract void loadFromMap(Map source);
}
