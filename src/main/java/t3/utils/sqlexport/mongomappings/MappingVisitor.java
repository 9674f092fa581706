/*
 * Callback interface whose single method receives a mapping node.
 */
package t3.utils.sqlexport.mongomappings;

public interface MappingVisitor {
    void visit(MappingNode mapping);
}
