/*
 * A container document node whose value is an ArrayList of child nodes kept in insertion order. A
 * name-sorted array of the same children is cached in sortedFields and rebuilt on demand. Each
 * insert, replace or remove clears that cache, so getFieldArray and getNextSortedField re-sort on
 * their next call. Inserted children take this node as parent and inherit its root and container
 * links. shallowCopy and fromMap build new trees from copies of the children, and
 * registerConverters sets up the XStream aliases for this class.
 */
package app.utils.document;

import com.thoughtworks.xstream.XStream;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Map;
import java.util.Optional;

import org.pmw.tinylog.Logger;

public class ArrayField extends ContainerNode {
    /**
     * Cached sorted view of the children; null means it must be rebuilt by sortFields before use.
     */
    protected DocumentNode[] sortedFields = null;

    /**
     * Ordering used by sortFields to build the sorted view.
     */
    protected NameComparator fieldComparator = new NameComparator();

    public ArrayField(String name) {
        super(name, FieldType.OBJECT);

        value = new ArrayList<DocumentNode>();
    }

    public ArrayField(DocumentNode parent, String name) {
        super(parent, name, FieldType.OBJECT);
        value = new ArrayList<DocumentNode>();
    }

    public ArrayField(DocumentNode parent, String name, FieldType type) {
        super(parent, name, type);
        value = new ArrayList<DocumentNode>();
    }

    public void addField(DocumentNode node) {
        // Appending is an insert at the current size, so it gets the same link setup and cache
        // reset.
        insertField(((List<DocumentNode>) value).size(), node);
    }

    public void insertField(int i, DocumentNode node) {
        // The child's container is this node's container, not this node itself. These links are
        // set before the child becomes visible in the list.
        node.parent = this;
        node.root = root;
        node.container = container;

        ((List<DocumentNode>) value).add(i, node);
        sortedFields = null;
    }

    /**
     * Matches by identity and replaces only the first hit, at the same position. Returns false,
     * leaving the list and cache untouched, when oldNode is not a child.
     */
    public boolean replaceField(DocumentNode oldNode, DocumentNode newNode) {
        List<DocumentNode> l = (List<DocumentNode>) value;
        int cnt = l.size();
        for (int i = 0; i < cnt; i++) {
            if (l.get(i) == oldNode) {
                newNode.parent = this;
                newNode.root = root;
                newNode.container = container;
                sortedFields = null;
                l.set(i, newNode);

                return true;
            }
        }

        return false;
    }

    /**
     * List.remove(Object) matches with equals and removes the first such child. The cache is
     * cleared even when nothing is removed.
     */
    public boolean removeField(DocumentNode node) {
        sortedFields = null;
        return ((List<DocumentNode>) value).remove(node);
    }

    /**
     * Only the first child with this name is removed. Any later duplicates stay.
     */
    public boolean removeFieldByName(String name) {
        List<DocumentNode> l = (List<DocumentNode>) value;
        int cnt = l.size();

        for (int i = 0; i < cnt; i++) {
            DocumentNode node = l.get(i);
            if (node.getName().equals(name)) {
                l.remove(i);
                sortedFields = null;
                return true;
            }
        }

        return false;
    }

    public Object getFieldValue(String name) {
        DocumentNode node = getChild(name);
        return (node == null ? null : node.getValue());
    }

    /**
     * Returns empty both when the child is missing and when its value is null.
     */
    public Optional getOptionalValue(String name) {
        DocumentNode node = getChild(name);
        return (node == null ? Optional.empty() : Optional.ofNullable(node.getValue()));
    }

    public Optional getOptionalString(String name) {
        DocumentNode node = getChild(name);
        // Expects the child's value to be a non-null String: a null value makes Optional.of throw,
        // and any other type fails the cast.
        return (node == null ? Optional.empty() : Optional.of(String.class.cast(node.getValue())));
    }

    @Override
    public void add(DocumentNode n) {
        addField(n);
    }

    @Override
    public List<DocumentNode> getChildren() {
        // Returns the backing list itself, not a copy, so edits made through it do not clear
        // sortedFields.
        return (List) value;
    }

    public List<DocumentNode> children() {
        return getChildren();
    }

    /**
     * Sorts lazily: the first call after any change pays for the sort, and later calls reuse the
     * array.
     */
    public DocumentNode[] getFieldArray() {
        if (sortedFields == null) {
            sortFields();
        }

        return sortedFields;
    }

    protected void sortFields() {
        sortedFields = new DocumentNode[0];
        // toArray with a zero-length array allocates a new array of exactly the list's size.
        sortedFields = ((ArrayList<DocumentNode>) value).toArray(sortedFields);
        // Arrays.sort on objects is stable, so children with equal names keep their insertion
        // order.
        Arrays.sort(sortedFields, fieldComparator);
    }

    @Override
    public boolean isComplex() { return !((ArrayList<DocumentNode>) value).isEmpty(); }

    @Override
    public int getSize() {
        return ((ArrayList<DocumentNode>) value).size();
    }

    /**
     * Returns the first child with the name, or null. This backs hasField, getFieldValue and the
     * Optional getters.
     */
    @Override
    public DocumentNode getChild(String name) {
        // Have to do linear scan for unsorted
        for (DocumentNode f : (ArrayList<DocumentNode>) value) {
            if (f.name.equals(name)) {
                return f;
            }
        }

        return null;
    }

    /**
     * Returns the child after current. For children [a, b, c]: b gives c; c, the last, gives b; a
     * current that is absent gives c; and with [a] and current a, the result is this node.
     */
    public DocumentNode getNextField(DocumentNode current) {
        DocumentNode prev = this;
        boolean foundCurrent = false;
        for (DocumentNode f : (ArrayList<DocumentNode>) value) {
            if (foundCurrent) {
                return f;
            }
            if (f == current) {
                foundCurrent = true;
                continue;
            }
            prev = f;
        }
        return prev;
    }

    /**
     * The same walk as getNextField, but over the sorted array, which is rebuilt first if it is
     * stale.
     */
    public DocumentNode getNextSortedField(DocumentNode current) {
        if (sortedFields == null) {
            sortFields();
        }
        DocumentNode prev = this;
        boolean foundCurrent = false;

        for (DocumentNode f : sortedFields) {
            if (foundCurrent) {
                return f;
            }
            if (f == current) {
                foundCurrent = true;
                continue;
            }
            prev = f;
        }

        return prev;
    }

    public boolean hasField(String name) {
        return getChild(name) != null;
    }

    @Override
    public void replaceDiffState(DiffState state) {
        super.replaceDiffState(state);
        // Pushes the same diff state down through the whole subtree recursively.
        for (DocumentNode f : (List<DocumentNode>) value) {
            f.replaceDiffState(state);
        }
    }

    @Override
    public String toString() {
        int cnt = 0;

        // Counts only children whose getExpanded is false. For three children with one expanded,
        // the result is "{ 2 fields }".
        for (DocumentNode f : (List<DocumentNode>) value) {
            if (!f.getExpanded()) {
                cnt++;
            }
        }
        return "{ " + cnt + " fields }";
    }

    @Override
    public DocumentNode shallowCopy() {
        // The copy has no parent, and its children are shallow copies attached to it through
        // addField.
        ArrayField copy = new ArrayField(this.name);
        copy.setType(this.getType());
        for (DocumentNode child : this.getChildren())
            copy.addField(child.shallowCopy());
        return copy;
    }

    /**
     * The inverse of toMap for a container, whose value there is the list of its child nodes;
     * the result holds copies of them.
     */
    public static ArrayField fromMap(Map input) {
        ArrayField result = new ArrayField((String) input.get("name"));
        result.setType(FieldType.fromString((String) input.get("type")));
        // input's "value" must be a List of DocumentNode; anything else fails the cast.
        for (DocumentNode child : (List<DocumentNode>) input.get("value")) {
            result.addField(child.shallowCopy());
        }
        return result;
    }

    /**
     * getDeclaredField fails fast if a field is renamed, and the catch logs it instead of
     * throwing. Each field gets three alias names.
     */
    public static void registerConverters(XStream x) {
        x.alias("t3.utils.document.t", ArrayField.class);
        try {
            x.aliasField("bgC", ArrayField.class, ArrayField.class.getDeclaredField("sortedFields").getName());
            x.aliasField("bgD", ArrayField.class, ArrayField.class.getDeclaredField("fieldComparator").getName());
            x.aliasField("bhE", ArrayField.class, ArrayField.class.getDeclaredField("sortedFields").getName());
            x.aliasField("bhF", ArrayField.class, ArrayField.class.getDeclaredField("fieldComparator").getName());
            x.aliasField("big", ArrayField.class, ArrayField.class.getDeclaredField("sortedFields").getName());
            x.aliasField("bih", ArrayField.class, ArrayField.class.getDeclaredField("fieldComparator").getName());
        } catch (NoSuchFieldException ex) {
            Logger.error(ex, "Field not found");
        }
    }
}
