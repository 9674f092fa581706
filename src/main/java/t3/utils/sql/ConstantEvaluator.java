package t3.utils.sql;

import org.antlr.v4.runtime.tree.ParseTree;

/** Reads an expression that must be a constant, such as the numbers of LIMIT and OFFSET. */
class ConstantEvaluator extends ExpressionBuilder {
    ConstantEvaluator(String sql) {
        super(sql);
    }

    @Override
    public Object visit(ParseTree tree) {
        Object value = super.visit(tree);
        if (!Expression.isConstant((Expression) value)) {
            throw new IllegalArgumentException(tree.getText() + " is not a constant");
        }
        return value;
    }
}
