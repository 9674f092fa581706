package app.utils.docsview;

/**
 * The entry of a tree view's state in the settings cache.
 */
class TreeNode extends Node {

    private TreeNode(String name) {
        super(name);
    }

    static TreeNode createNode(String name) {
        return new TreeNode(name);
    }
}
