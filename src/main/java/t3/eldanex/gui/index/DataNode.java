/*
 * Holds one index entry for a tree view: its index definition, display strings, and child rows
 * built from the definition's keys. populateChildren turns each key of indexInfo into an
 * IndexTarget created with this node, and TreeContentProvider exposes these as the node's
 * children. toMap and fromMap round-trip only the name and the index definition, so values, size,
 * summary, path and note are lost.
 */
package t3.eldanex.gui.index;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.apache.commons.lang3.StringUtils;

import app.utils.document.DocumentNode;
import t3.utils.IdValidator;

public class DataNode {
    private String name;
    private String type;
    @SuppressWarnings("rawtypes")
    private List values = new ArrayList<Object>();
    private Number size;
    private String summary;
    private String path;
    private String note;
    private IndexDefinition indexInfo = new IndexDefinition();
    @SuppressWarnings("rawtypes")
    private List children = new ArrayList();

    public String getName() {
        return name;
    }

    public void setName(String name) {
        this.name = name;
    }

    public String getType() {
        return type;
    }

    public void setType(String type) {
        this.type = type;
    }

    @SuppressWarnings("rawtypes")
    public List getValues() {
        return values;
    }

    @SuppressWarnings("rawtypes")
    public void setValues(List values) {
        this.values = values;
    }

    public Number getSize() {
        return size;
    }

    public void setSize(Number size) {
        this.size = size;
    }

    public String getSummary() {
        return summary;
    }

    public void setSummary(String summary) {
        this.summary = summary;
    }

    public String getPath() {
        return path;
    }

    public void setPath(String path) {
        this.path = path;
    }

    /**
     * Joins values with a comma and a space, e.g. a list of 1 and 2 gives "1, 2".
     */
    public String getValuesAsString() {
        return StringUtils.join(values, ", ");
    }

    public IndexDefinition getIndexInfo() {
        return indexInfo;
    }

    public void setIndexInfo(IndexDefinition indexInfo) {
        this.indexInfo = indexInfo;
    }

    public String getSizeAsString() {
        return IdValidator.formatSize(size);
    }

    public String getNote() {
        return note;
    }

    public void setNote(String note) {
        this.note = note;
    }

    @SuppressWarnings("rawtypes")
    public List getChildren() {
        return children;
    }

    // Adds one child entry per key of the index definition.
    @SuppressWarnings("unchecked")
    public void populateChildren() {
        // With no definition or no keys the children list is left unchanged.
        if ( null == indexInfo ||
         null == indexInfo.getKeys())
            return;
        for( DocumentNode child : indexInfo.getKeys().getChildren() ){
            // A key named a with value 1 becomes the label "{ a: 1 }".
            children.add(new IndexTarget(this,"{ " +child.getName()+": "+child.getValue()+" }"));
        }
    }

    public Map<String, Object> toMap() {
        Map<String, Object> src = new HashMap<String, Object>();
        // The name key is read from the index definition, not from this node's own name field, so
        // a name set with setName is not written.
        src.put("name", indexInfo.getName());
        src.put("indexInfo", indexInfo.toMap());
        return src;
    }

    @SuppressWarnings("unchecked")
    public static DataNode fromMap(Map<String, Object> map) {
        DataNode dataNode = new DataNode();
        dataNode.setName((String) map.get("name"));
        // The indexInfo entry must be a map or the cast throws ClassCastException; children are
        // not rebuilt here, so populateChildren must be called after loading.
        Map<String, Object> indexInfoMap = (Map<String, Object>) map.get("indexInfo");
        dataNode.setIndexInfo(IndexDefinition.fromMap(indexInfoMap));
        return dataNode;
    }

}
