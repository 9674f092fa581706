package t3.utils;

import java.util.ArrayList;
import java.util.List;

import org.eclipse.swt.widgets.TreeItem;

/**
 * Helpers for the items of an SWT tree.
 */
public final class TreeItemUtil {

    private TreeItemUtil() {
    }

    /**
     * The items and all their descendants that exist, parents before their children.
     */
    public static List<TreeItem> flatten(TreeItem[] items) {
        List<TreeItem> result = new ArrayList<>();
        for (TreeItem item : items) {
            result.add(item);
            result.addAll(flatten(item.getItems()));
        }
        return result;
    }
}
