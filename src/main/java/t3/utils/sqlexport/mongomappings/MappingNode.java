package t3.utils.sqlexport.mongomappings;

/**
 * A node of a mapping tree.
 */
public interface MappingNode {
    MappingNode getParentNode();

    MappingNode copyTreeNode();
}
