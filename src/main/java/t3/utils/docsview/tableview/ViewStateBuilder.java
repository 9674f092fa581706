/*
 * Builds a ContextMenuInfo from the level, a column and the selected row keys: flags that need
 * only the keys are set first, and the flags about one cell are set only when exactly one key has
 * a node in the column.
 */
package t3.utils.docsview.tableview;

import java.util.List;
import java.util.Objects;

import app.utils.docsview.ContextMenuInfo;
import app.utils.document.ArrayNode;
import app.utils.document.DocumentNode;
import app.utils.document.DocumentRoot;
import app.utils.document.FieldType;
import t3.utils.text.TextRenderer;

/**
 * What the cells of a column in some rows allow, as the table's menus and shortcuts see it.
 */
class ViewStateBuilder {

    ContextMenuInfo build(TableDataSource source, LevelColumn column, List<ColumnKey> keys, TextRenderer defaults, ArrayNode array) {
        ContextMenuInfo info = new ContextMenuInfo();
        info.setHasItems(!source.getRows().isEmpty());
        // Keys whose row has no node in this column are dropped, so there can be fewer nodes than
        // keys; with no column the list is empty.
        List<DocumentNode> nodes = column == null ? List.of() : keys.stream().map(key -> column.findNode(key).orElse(null)).filter(Objects::nonNull).toList();
        info.setSingleSelection(keys.size() == 1);
        // This counts cells that have nodes, not keys, unlike the single selection above.
        info.setMultipleSelection(nodes.size() > 1);
        info.setCanCopyDocuments(!keys.isEmpty() && keys.stream().allMatch(key -> key.getNode() instanceof DocumentRoot));
        info.setAllowsRead(!nodes.isEmpty());
        info.setAllowsWrite(column != null && column.getKind().isDataColumn() && !keys.isEmpty()
                && keys.stream().allMatch(key -> key.getNode().getDocumentRoot() != null));
        // With zero or several cells the per-cell flags are left unset here.
        if (nodes.size() != 1) {
            return info;
        }
        DocumentNode node = nodes.get(0);
        info.setCanCopyValue(true);
        info.setCanCopyField(true);
        info.setCanCopyPath(true);
        info.setCanViewValue(true);
        info.setFieldSelected(true);
        info.setArraySelected(node == array);
        info.setArrayElementSelected(node.getParent() instanceof ArrayNode);
        info.setNonRootSelected(!(node instanceof DocumentRoot));
        info.setObjectIdSelected(node.getFieldType() == FieldType.OBJECT_ID);
        info.setReferenceSelected(node.getFieldType() == FieldType.OBJECT_ID || node.getFieldType() == FieldType.DBREF);
        info.setBinarySelected(node.getFieldType() == FieldType.BINARY);
        // An array element is editable whatever the renderer's test says about its name and type.
        info.setCanEditValue(defaults.test(node.getName(), node.getFieldType()) || node.getParent() instanceof ArrayNode);
        // Only named fields other than the id field can be renamed or removed; roots and array
        // elements cannot.
        boolean named = node.getParent() != null && !(node.getParent() instanceof ArrayNode) && !defaults.getIdFieldName().equals(node.getName());
        info.setRenamable(named);
        info.setRemovable(named);
        info.setHasContainer(source.isContainer(node));
        info.setCanExpand(source.isContainer(node));
        return info;
    }
}
