package t3.utils;

import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import org.eclipse.swt.widgets.TreeItem;

import app.utils.document.DocumentNode;

/**
 * Lookups of tree items by the document nodes they show, for drawing between two trees.
 */
public final class TreeItemLookup {

    private TreeItemLookup() {
    }

    public static List<TreeItem> toList(TreeItem[] items) {
        return List.of(items);
    }

    /** The items by their nodes, top level only. */
    public static Map<DocumentNode, TreeItem> mapByNode(TreeItem[] items) {
        Map<DocumentNode, TreeItem> map = new LinkedHashMap<>();
        for (TreeItem item : items) {
            if (item.getData() instanceof DocumentNode node) {
                map.put(node, item);
            }
        }
        return map;
    }

    /** The items by their nodes, in row order, with the items of expanded nodes. */
    public static Map<DocumentNode, TreeItem> mapByNodeIndex(TreeItem[] items) {
        Map<DocumentNode, TreeItem> map = mapByNode(items);
        for (TreeItem item : items) {
            if (item.getExpanded()) {
                map.putAll(mapByNodeIndex(item.getItems()));
            }
        }
        return map;
    }
}
