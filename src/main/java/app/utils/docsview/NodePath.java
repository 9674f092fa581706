package app.utils.docsview;

import java.util.ArrayList;
import java.util.List;
import java.util.stream.Collectors;

import app.utils.document.FieldType;

/**
 * A path of field names below the rows of a table level, with the type the path leads to.
 */
public record NodePath(List<FieldDescriptor> steps, FieldType getTargetType) {

    private static final NodePath EMPTY = new NodePath(List.of(), null);

    public static NodePath empty() {
        return EMPTY;
    }

    public static NodePath extend(NodePath path, String name, FieldType type) {
        List<FieldDescriptor> steps = new ArrayList<>(path.steps);
        steps.add(new FieldDescriptor(name, type));
        return new NodePath(List.copyOf(steps), type);
    }

    /** The steps after the first count of them, with the same target type. */
    public static NodePath take(NodePath path, int count) {
        return new NodePath(path.steps.subList(Math.min(count, path.steps.size()), path.steps.size()), path.getTargetType);
    }

    public NodePath withFieldType(FieldType type) {
        return new NodePath(steps, type);
    }

    public int size() {
        return steps.size();
    }

    public boolean isEmpty() {
        return steps.isEmpty();
    }

    public boolean hasSteps() {
        return !steps.isEmpty();
    }

    /** A copy of the steps, which the caller may change. */
    public List<FieldDescriptor> getSteps() {
        return new ArrayList<>(steps);
    }

    public FieldDescriptor getStep(int index) {
        return steps.get(index);
    }

    /** True when the other path starts with the field names of this one. */
    public boolean covers(NodePath other) {
        return other.size() >= size() && other.names().subList(0, size()).equals(names());
    }

    private List<String> names() {
        return steps.stream().map(FieldDescriptor::getName).toList();
    }

    /** The names joined by dots, after the root's name when one is given. */
    public String asString(String rootName) {
        String path = steps.stream().map(FieldDescriptor::getName).collect(Collectors.joining("."));
        return rootName == null ? path : path.isEmpty() ? rootName : rootName + "." + path;
    }
}
