/*
 * Supplies a JFace tree with its top items: the documents of a DocumentModel, or the items of a
 * plain List input. It also gives the fields of ArrayField nodes and the elements of ArrayNode
 * nodes, and passes each list through an optional predicate. An array's children are cut to the
 * visible count of its own DocumentPageWindow, which is added as a last child while elements
 * remain and names the array as its parent. Windows are dropped whenever the input changes.
 */
package app.utils.docsview;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.IdentityHashMap;
import java.util.List;
import java.util.Map;
import java.util.function.Predicate;

import org.eclipse.jface.viewers.ITreeContentProvider;

import app.utils.document.ArrayField;
import app.utils.document.ArrayNode;
import app.utils.document.DocumentModel;
import app.utils.document.DocumentNode;
import app.utils.document.DocumentRoot;

/**
 * Tree content of a document model: its documents, the fields of objects and the elements of
 * arrays. A long array shows a page of its elements followed by a {@link DocumentPageWindow} row.
 */
class DocumentTreeContentProvider implements ITreeContentProvider {

    /** One window per array, kept while the input stays, so a grown page stays grown. */
    private final Map<DocumentNode, DocumentPageWindow> windows = new IdentityHashMap<>();

    /**
     * When true, ArrayField children come from getFieldArray instead of getChildren.
     */
    private boolean sortAlphabetically;

    /**
     * Null shows everything; it applies to every child list, including the page window row, so a
     * predicate that rejects the window also hides the way to the rest of the array.
     */
    private Predicate filter;

    void setSortAlphabetically(boolean sortAlphabetically) {
        this.sortAlphabetically = sortAlphabetically;
    }

    void setFilter(Predicate filter) {
        this.filter = filter;
    }

    @Override
    public void inputChanged(org.eclipse.jface.viewers.Viewer viewer, Object oldInput, Object newInput) {
        // A new input brings new nodes, and windows keyed by the identity of the old nodes would
        // never match again.
        windows.clear();
    }

    @Override
    public Object[] getElements(Object input) {
        if (input instanceof DocumentModel) {
            return filter(((DocumentModel) input).getDocuments());
        }
        return input instanceof List ? ((List<?>) input).toArray() : new Object[0];
    }

    @Override
    public Object[] getChildren(Object parent) {
        if (parent instanceof DocumentModel) {
            return getElements(parent);
        }
        if (parent instanceof ArrayNode) {
            ArrayNode array = (ArrayNode) parent;
            // Keyed by identity, so two arrays that are equal by equals still get separate
            // windows.
            DocumentPageWindow window = windows.computeIfAbsent(array, DocumentPageWindow::new);
            List<DocumentNode> elements = array.getElements();
            // For example, 250 elements with a visible count of 100 give elements 0 to 99, then
            // the window row, whose selected node becomes element 100.
            List<Object> children = new ArrayList<>(elements.subList(0, window.getVisibleCount()));
            if (window.getRemaining() > 0) {
                // the first hidden element is selected once the page grows
                window.setSelected(elements.get(window.getVisibleCount()));
                children.add(window);
            }
            return filter(children);
        }
        if (parent instanceof ArrayField) {
            ArrayField object = (ArrayField) parent;
            return filter(sortAlphabetically ? Arrays.asList(object.getFieldArray()) : object.getChildren());
        }
        return new Object[0];
    }

    private Object[] filter(List<?> children) {
        return filter == null ? children.toArray() : children.stream().filter(filter).toArray();
    }

    @Override
    public Object getParent(Object element) {
        if (element instanceof DocumentPageWindow) {
            return ((DocumentPageWindow) element).getSource();
        }
        // Roots answer null because the model is the input, not an item of the tree.
        if (element instanceof DocumentNode && !(element instanceof DocumentRoot)) {
            return ((DocumentNode) element).getParent();
        }
        return null;
    }

    @Override
    public boolean hasChildren(Object element) {
        if (element instanceof DocumentModel) {
            return !((DocumentModel) element).isEmpty();
        }
        // True only for a non-empty array or object node, or a non-empty model; every other
        // element reports no children.
        return (element instanceof ArrayField || element instanceof ArrayNode) && ((DocumentNode) element).getSize() > 0;
    }
}
