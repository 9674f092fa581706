package t3.utils.docsview.tableview;

import java.util.List;
import java.util.Optional;

import app.utils.docsview.FieldDescriptor;
import app.utils.docsview.NodePath;
import app.utils.document.DocumentNode;

/**
 * A column that shows a field of the rows: the node at its path below each row's node.
 */
class ColumnWrapper extends LevelColumn {

    final NodePath path;
    /** The steps of the path that lead to the level's rows. */
    private final int levelSteps;

    ColumnWrapper(String name, NodePath path, int levelSteps) {
        super(SortColumn.FIELD, name, path.getTargetType());
        this.path = path;
        this.levelSteps = levelSteps;
    }

    /** The node below the given one at the steps, by name; null when one is missing. */
    static DocumentNode resolve(DocumentNode node, List<FieldDescriptor> steps) {
        for (FieldDescriptor step : steps) {
            node = node == null ? null : node.getChild(step.getName());
        }
        return node;
    }

    @Override
    public NodePath getColumnPath() {
        return path;
    }

    @Override
    public NodePath getFieldPath() {
        return NodePath.take(path, levelSteps);
    }

    @Override
    public Optional<DocumentNode> findNode(Object key) {
        return key instanceof ColumnKey row ? Optional.ofNullable(resolve(row.getNode(), path.steps())) : Optional.empty();
    }
}
