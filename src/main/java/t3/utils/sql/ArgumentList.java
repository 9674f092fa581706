/*
 * Holds an ordered, mutable list of expressions as the value of a single Expression node, so the
 * list can be passed around, grown and iterated as one node.
 */
package t3.utils.sql;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;
import java.util.stream.Stream;

/** The arguments of an operation, the selected columns, or the GROUP BY keys. */
public class ArgumentList extends Expression implements Iterable<Expression> {
    public ArgumentList() {
        this(new ArrayList<>());
    }

    public ArgumentList(List<Expression> expressions) {
        // Copies the given list, so later additions here do not change the caller's list, and an
        // immutable list such as List.of can be passed in.
        super(new ArrayList<>(expressions));
    }

    @SuppressWarnings("unchecked")
    private List<Expression> expressions() {
        return (List<Expression>) getValue();
    }

    public int size() {
        return expressions().size();
    }

    public Expression getExpression(int index) {
        return expressions().get(index);
    }

    public void addExpression(Expression expression) {
        expressions().add(expression);
    }

    @Override
    public Iterator<Expression> iterator() {
        return expressions().iterator();
    }

    public Stream<Expression> stream() {
        return expressions().stream();
    }

    @Override
    public String toString() {
        return expressions().toString();
    }
}
