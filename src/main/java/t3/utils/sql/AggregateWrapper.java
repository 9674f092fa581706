/*
 * Wraps one aggregate as an Operation so that visitors can reach it together with an extra
 * argument; equality, hashing and both text forms all come from the wrapped aggregate.
 */
package t3.utils.sql;

import java.util.Objects;

public class AggregateWrapper extends Operation {
    private AggregateFunction aggregate;

    public AggregateWrapper(AggregateFunction aggregate) {
        this.aggregate = aggregate;
    }

    @Override
    public boolean equals(Object o) {
        if (this == o)
            return true;
        if (o == null || getClass() != o.getClass())
            return false;
        AggregateWrapper that = (AggregateWrapper) o;
        return Objects.equals(aggregate, that.aggregate);
    }

    @Override
    public int hashCode() {
        // Consistent with equals: two wrappers around equal aggregates get the same hash.
        return Objects.hash(aggregate);
    }

    @Override
    public String toString() {
        return aggregate.toString();
    }

    public String describe() {
        return aggregate.describe();
    }

    public AggregateFunction getAggregate() {
        return aggregate;
    }

    @Override
    void accept(ExpressionVisitor visitor, Expression argument) {
        visitor.visit(this, argument);
    }
}
