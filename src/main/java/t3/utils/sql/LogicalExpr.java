package t3.utils.sql;

import java.util.List;
import java.util.Objects;
import java.util.stream.Collectors;

public class LogicalExpr extends UnsupportedExpr
{
    String operator;
    ArgumentList operands;

    public LogicalExpr(String operator, ArgumentList values)
    {
        this.operator = operator;
        // Operands are flattened before setOperation sees them.
        this.operands = flatten(values);
        setOperation(Operation.fromOperator(operator), this.operands);
    }

    // Merges nested expressions with the same operator, e.g. ((a && b) && c) -> (a && b && c)
    public ArgumentList flatten(ArgumentList values)
    {
        ArgumentList result = new ArgumentList();

        // One level is enough, because every LogicalExpr flattened its own operands when it was
        // built. E.g. AND(AND(a, b), OR(c, d)) becomes AND(a, b, OR(c, d)).
        for (Expression expr : values) {
            if (expr instanceof LogicalExpr) {
                LogicalExpr subexpr = (LogicalExpr) expr;

                if (Objects.equals(subexpr.operator, operator)) {
                    for (Expression oper : subexpr.operands) {
                        result.addExpression(oper);
                    }
                }
                else {
                    // If the logical operator does not match, do no flattening
                    result.addExpression(expr);
                }
            }
            else {
                result.addExpression(expr);
            }
        }

        return result;
    }

    /**
     * Each operand is cast to OperationNode, so an operand of any other type fails here with
     * ClassCastException.
     */
    public List getOperands() {
        return (List) operands.stream().map(OperationNode.class::cast).collect(Collectors.toList());
    }
}
