package t3.utils.sqlexport.mongomappings;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;

import app.utils.document.DocumentNode;
import t3.utils.sqlexport.tables.SqlTable;
import t3.utils.sqlexport.tables.SqlResult;

/**
 * How a mapping's values reach the tables: into the parent's row, or into rows of a table of
 * their own that are linked to the parent's. Relationships attached to it add columns of their
 * own to the mapping's table.
 */
public abstract class Relationship {
    protected FieldMapping owner;
    private final List<Relationship> attached = new ArrayList<>();
    private String tableName;

    public Relationship copy() {
        return RelationshipFactory.create(null, toMap());
    }

    public void setOwner(MappingNode owner) {
        this.owner = (FieldMapping) owner;
        attached.forEach(r -> r.setOwner(owner));
    }

    /**
     * The other end of a link; null for values in the parent's row.
     */
    public RelationshipEndpoint getEndpoint() {
        return null;
    }

    public void attach(Relationship relationship) {
        relationship.setOwner(owner);
        attached.add(relationship);
    }

    /**
     * Resolves the table and the link columns, before the owner's own columns.
     */
    public abstract void collectColumns(List modified);

    /**
     * Resolves the columns of the attached relationships, after the owner's own columns.
     */
    public void collectFields(List modified) {
        attached.forEach(r -> r.collectColumns(modified));
    }

    /**
     * The table that the owner's values go into.
     */
    public abstract SqlTable getSqlTable();

    /**
     * The cells that the relationship adds to the owner's values.
     */
    public SqlResult convert(SqlRecordSession session, DocumentNode node) {
        SqlResult result = SqlResult.empty();
        attached.forEach(r -> result.merge(r.convert(session, node)));
        return result;
    }

    /**
     * The name that the user gave the table of a link; null to name it after the path.
     */
    public String getTableName() {
        return tableName;
    }

    public void setTableName(String tableName) {
        this.tableName = tableName;
    }

    public Map toMap() {
        Map result = new HashMap();
        result.put("type", getClass().getSimpleName());
        result.put("tableName", tableName);
        List list = new ArrayList();
        attached.forEach(r -> list.add(r.toMap()));
        result.put("attached", list);
        return result;
    }

    void loadFromMap(Map source) {
        tableName = (String) source.get("tableName");
        for (Map map : (List<Map>) source.get("attached")) {
            attached.add(RelationshipFactory.create(owner, map));
        }
    }

    /**
     * The names from the mapping up to the one whose table it is in, joined by "_"; mappings of
     * array elements lend no name to their fields.
     */
    static String pathInTable(FieldMapping mapping) {
        LinkedList<String> names = new LinkedList<>();
        for (FieldMapping m = mapping; m.getParent() != null; m = m.getParent()) {
            if (m == mapping || !m.getParent().isRepeating()) {
                names.addFirst(m.getColumn().getName());
            }
            if (!(m.getParent().getRelationship() instanceof EmbedRelationship)) {
                break;
            }
        }
        return String.join("_", names);
    }
}
