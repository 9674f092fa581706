/*
 * Marker subclass of OperationNode that adds no members; LogicalExpr extends it.
 */
package t3.utils.sql;

public class UnsupportedExpr extends OperationNode
{
}
