package t3.eldanex.mongodb.filter;

import app.utils.document.DocumentNode;

/**
 * A condition of a rule: the field with the value, the upper bound of a range, and the operator.
 */
public class FieldCondition {

    final DocumentNode field;
    final DocumentNode upperField;
    final CriterionOperator operator;

    public FieldCondition(DocumentNode field, CriterionOperator operator) {
        this(field, null, operator);
    }

    public FieldCondition(DocumentNode field, DocumentNode upperField, CriterionOperator operator) {
        this.field = field;
        this.upperField = upperField;
        this.operator = operator;
    }
}
