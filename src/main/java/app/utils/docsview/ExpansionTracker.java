package app.utils.docsview;

import java.util.ArrayList;
import java.util.Comparator;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Objects;
import java.util.Set;

import org.eclipse.jface.viewers.TreeViewer;

import app.utils.document.ContainerNode;
import app.utils.document.DocumentModel;
import app.utils.document.DocumentNode;
import app.utils.document.DocumentRoot;

/**
 * The expanded nodes of a tree as paths that outlive the nodes: the document's key value
 * followed by the names down to the node. Reloaded documents are expanded again by them.
 */
class ExpansionTracker {

    private Set<List<Object>> expandedPaths = new LinkedHashSet<>();

    void markExpanded(DocumentNode node) {
        expandedPaths.add(pathOf(node));
    }

    /**
     * Expanding marks the node and every container below it; collapsing forgets the node and
     * everything below it.
     */
    void setExpanded(DocumentNode node, boolean expanded) {
        List<Object> path = pathOf(node);
        if (expanded) {
            expandedPaths.add(path);
            for (DocumentNode descendant : node.getDescendants()) {
                if (descendant instanceof ContainerNode) {
                    expandedPaths.add(pathOf(descendant));
                }
            }
        } else {
            expandedPaths.removeIf(p -> p.size() >= path.size() && p.subList(0, path.size()).equals(path));
        }
    }

    Set<List<Object>> getExpandedPaths() {
        return new LinkedHashSet<>(expandedPaths);
    }

    void setExpandedPaths(Set<List<Object>> paths) {
        expandedPaths = paths == null ? new LinkedHashSet<>() : new LinkedHashSet<>(paths);
    }

    /**
     * Expands the nodes of the document model that the paths name, outer ones first. Paths
     * whose document or node is gone are skipped.
     */
    void restore(TreeViewer viewer, DocumentModel document) {
        List<List<Object>> paths = new ArrayList<>(expandedPaths);
        paths.sort(Comparator.comparingInt(List::size));
        for (List<Object> path : paths) {
            for (DocumentRoot root : document.getDocuments()) {
                if (Objects.equals(root.getKeyedValue(), path.get(0))) {
                    DocumentNode node = root;
                    for (Object name : path.subList(1, path.size())) {
                        node = node == null ? null : node.getChild((String) name);
                    }
                    if (node != null) {
                        viewer.setExpandedState(node, true);
                    }
                }
            }
        }
    }

    private static List<Object> pathOf(DocumentNode node) {
        List<Object> path = new ArrayList<>();
        DocumentRoot root = node.getDocumentRoot();
        path.add(root == null ? null : root.getKeyedValue());
        if (!(node instanceof DocumentRoot)) {
            path.addAll(node.getPathSegments());
        }
        return path;
    }
}
