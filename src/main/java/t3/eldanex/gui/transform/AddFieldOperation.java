/*
 * Adds one field to a document, either as a fresh empty node of a chosen type or as a copy of a
 * node found by path. apply finds the parent by parentPath and asks resolveSource for the new
 * node. It attaches the node to an object parent by name or appends it to an array parent by
 * index, then returns the document under the target collection. When UnwindOperation sets a
 * context document, source paths resolve against that node instead of the original document. toMap
 * and fromMap carry the settings through a plain map, but the context document is not stored.
 */
package t3.eldanex.gui.transform;

import java.util.Map;

import t3.eldanex.gui.pipeline.CollectionInfo;
import t3.eldanex.gui.pipeline.OperationLogger;
import app.utils.document.ArrayField;
import app.utils.document.ArrayNode;
import app.utils.document.DocumentNode;
import app.utils.document.DocumentRoot;
import app.utils.document.FieldType;

/**
 * Operation which adds a field to a document. If no source path is present
 * the fieldType is used, otherwise duplicates the source.
 */
public class AddFieldOperation extends Operation {
    String name;
    String parentPath;
    FieldType fieldType;
    /**
     * When present, the new field is created as a copy of the field at this path
     */
    String sourcePath;
    /**
     * Node set by UnwindOperation for included adds; while it is non-null, resolveSource looks up
     * sourcePath in it rather than in the original document. Nothing in this class clears it once
     * set.
     */
    DocumentNode contextDocument = null;
    /**
     * Marks an add as included in an unwind, which makes UnwindOperation hand it the element being
     * unwound as context.
     */
    boolean included = false;

    public AddFieldOperation(CollectionInfo targetCollection, String name, String parentPath, FieldType fieldType) {
        super(OperationType.ADD, targetCollection);
        this.name = name;
        this.parentPath = parentPath;
        this.fieldType = fieldType;
        this.sourcePath = null;
    }

    /**
     * Copy-mode constructor: fieldType stays null, so sourcePath must be non-null for apply and
     * getDescription to take the copy branch.
     */
    public AddFieldOperation(CollectionInfo targetCollection, String name, String parentPath, String sourcePath) {
        super(OperationType.ADD, targetCollection);
        this.name = name;
        this.parentPath = parentPath;
        this.fieldType = null;
        this.sourcePath = sourcePath;
    }

    /**
     * Full-state constructor used by duplicate and fromMap, where fieldType and sourcePath are
     * each either set or null as stored.
     */
    private AddFieldOperation(CollectionInfo targetCollection, String name, String parentPath, FieldType fieldType, String sourcePath) {
        super(OperationType.ADD, targetCollection);
        this.name = name;
        this.parentPath = parentPath;
        this.fieldType = fieldType;
        this.sourcePath = sourcePath;
    }

    /**
     * Keeps the same settings, included flag and target collection reference; contextDocument is
     * not carried over, so the duplicate reads sources from the original document until a context
     * is set.
     */
    public AddFieldOperation duplicate() {
        AddFieldOperation operation = new AddFieldOperation(getTargetCollection(), this.name, this.parentPath, this.fieldType, this.sourcePath);
        operation.setIncluded(this.included);
        return operation;
    }

    @Override
    public String getDescription() {
        // An empty parentPath means the root, so the collection name is shown instead, e.g. adding
        // age at the root of users ends with "to users".
        if (sourcePath == null) {
            return "Added new field " + name + " (" +
                    fieldType.getDescription() + ") to " +
                    (parentPath.isEmpty() ? this.getTargetCollection().getName() : parentPath);
        } else {
            return "Added field " + name + " (" +
                    this.sourcePath + ") to " +
                    (parentPath.isEmpty() ? this.getTargetCollection().getName() : parentPath);
        }
    }

    public void setParentPath(String parentPath) {
        this.parentPath = parentPath;
    }

    public void setSourcePath(String sourcePath) {
        this.sourcePath = sourcePath;
    }

    public void setContextDocument(DocumentNode contextDocument) {
        this.contextDocument = contextDocument;
    }

    public boolean isIncluded() {
        return included;
    }

    public void setIncluded(boolean included) {
        this.included = included;
    }

    /**
     * Returns the node to attach, named nodeName, or null when a source path cannot be resolved,
     * in which case the logger gets a message.
     */
    private DocumentNode resolveSource(DocumentRoot original, String nodeName, OperationLogger logger) {
        if (sourcePath == null) {
            DocumentNode node;
            // Objects are modelled as ArrayField and arrays as ArrayNode, so container types get
            // an empty container rather than a typed leaf.
            if (fieldType.equals(FieldType.OBJECT)) {
                node = new ArrayField(nodeName);
            } else if (fieldType.equals(FieldType.ARRAY))  {
                node = new ArrayNode(nodeName);
            } else {
                node = new DocumentNode(nodeName, fieldType);
            }

            return node;
        } else {
            DocumentNode node;
            // Without context, the path is resolved in the original, unmodified document, so
            // values reflect the input before earlier operations changed it.
            if (contextDocument == null) {
                node = original.resolvePath(sourcePath);
            } else {
                // An empty source path refers to the context node itself, e.g. the element
                // currently being unwound.
                if (this.sourcePath.isEmpty()) {
                    node = this.contextDocument;
                } else {
                    node = contextDocument.resolvePath(sourcePath);
                }
            }
            if (node != null) {
                DocumentNode copy;
                // Container sources yield an empty container of the same kind with the new name,
                // and their children are not copied; leaf nodes are shallow-copied and renamed.
                if (node instanceof ArrayField) {
                    copy = new ArrayField(nodeName);
                } else if (node instanceof ArrayNode) {
                    copy = new ArrayNode(nodeName);
                } else {
                    copy = node.shallowCopy();
                    copy.setName(nodeName);
                }
                return copy;
            }
            // The _id value identifies the failing document in the log; if the document has no
            // _id, a placeholder text is logged instead.
            DocumentNode idNode = original.resolvePath("_id");
            logger.log("Failed to find source field " + sourcePath + " in document with id: " + (idNode==null?"_id not found":idNode.getValue()) );
            return null;
        }
    }

    @Override
    public DocumentsByCollection apply(DocumentRoot document, DocumentRoot original, OperationLogger logger) {
        DocumentsByCollection result = new DocumentsByCollection();
        DocumentNode parent;
        // An empty parentPath targets the document root.
        if (parentPath.isEmpty()) {
            parent = document;
        } else {
            parent = document.resolvePath(parentPath);
        }

        // An object parent only gets the field if no child already has that name, so applying the
        // operation twice does not add a second one.
        if (parent instanceof ArrayField && parent.getChild(name) == null) {
            DocumentNode child = resolveSource(original, name, logger);
            if (child != null) {
                ((ArrayField) parent).addField(child);
            }
        }
        if (parent instanceof ArrayNode) {
            // Array elements are named by index: a parent of size 3 gets a new element named 3,
            // appended at the end.
            DocumentNode child = resolveSource(original, Integer.toString(parent.getSize()), logger);
            if (child != null) {
                ((ArrayNode) parent).append(child);
            }
        }
        // The document is returned under the target collection even when the parent was not found
        // or was not a container and nothing was added.
        result.addDocument(getTargetCollection(), document);
        return result;
    }

    /**
     * Rebuilds the operation from a map written by toMap. A missing fieldType gives null, while an
     * unknown name makes FieldType.valueOf throw. included is true only when the stored value is
     * Boolean.TRUE, so a missing key reads as false.
     */
    public static AddFieldOperation fromMap(CollectionInfo targetCollection, Map map) {
        String name = (String)map.get("name");
        String path = (String)map.get("parentPath");
        String typeName = (String)map.get("fieldType");
        FieldType type = typeName == null ? null : FieldType.valueOf(typeName);
        String sourcePath = (String)map.get("sourcePath");

        AddFieldOperation operation = new AddFieldOperation(targetCollection, name, path, type, sourcePath);
        operation.setIncluded(Boolean.TRUE.equals(map.get("included")));
        return operation;
    }

    /**
     * Extends the base map with this operation's settings; fieldType is stored by enum name so
     * fromMap can restore it with valueOf.
     */
    @Override
    public Map toMap() {
        Map map = super.toMap();
        map.put("name", this.name);
        map.put("parentPath", this.parentPath);
        map.put("fieldType", fieldType == null ? null : fieldType.name());
        map.put("sourcePath", this.sourcePath);
        map.put("included", this.included);
        return map;
    }

    @Override
    public String toString() {
        return super.toString() + name + " " + parentPath + " " + fieldType;
    }

    /**
     * Delegates to duplicate, so copies keep the included flag but not the context document.
     */
    @Override
    public Operation copy() {
        return duplicate();
    }
}
