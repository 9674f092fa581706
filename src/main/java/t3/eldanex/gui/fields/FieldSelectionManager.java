package t3.eldanex.gui.fields;

import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.function.Consumer;

import org.eclipse.jface.viewers.CheckboxTreeViewer;

import app.utils.document.DocumentNode;
import t3.eldanex.gui.check.CheckState;

/**
 * The check state of every field of a field tree. A checked field stands for all of its
 * descendants; a container is checked when all of its children are, and grayed when some are.
 * Each change hands the consumer the paths of the topmost checked fields.
 */
public class FieldSelectionManager {
    private final CheckboxTreeViewer viewer;
    private final Consumer<List<String>> consumer;
    private final Map<DocumentNode, Boolean> states = Collections.synchronizedMap(new LinkedHashMap<>());
    private Collection<String> selection;

    public FieldSelectionManager(CheckboxTreeViewer viewer, Consumer consumer) {
        this.viewer = viewer;
        this.consumer = consumer;
    }

    /**
     * Registers a field, parents before their children; may be called off the display thread.
     */
    public void addItem(DocumentNode node, boolean checked) {
        states.put(node, checked);
    }

    /**
     * The paths to check once loading is finished, instead of the states the fields were added
     * with.
     */
    public void select(Collection<String> paths) {
        selection = paths;
    }

    public void finishLoading() {
        if (selection != null) {
            states.replaceAll((node, checked) -> false);
            states.keySet().stream().filter(node -> selection.contains(node.getPath())).toList().forEach(node -> setChecked(node, true));
        }
        updateFilterResults();
        consumer.accept(getSelection());
    }

    /**
     * Shows the states on the tree items, which the viewer makes anew on filtering and expanding.
     */
    public void updateFilterResults() {
        states.forEach((node, checked) -> {
            viewer.setChecked(node, checked);
            viewer.setGrayed(node, !checked && node.getDescendants().stream().anyMatch(d -> states.getOrDefault(d, false)));
        });
    }

    public void setFieldChecked(DocumentNode node, boolean checked) {
        setChecked(node, checked);
        updateFilterResults();
        consumer.accept(getSelection());
    }

    public void setCheckState(DocumentNode node, CheckState state) {
        setFieldChecked(node, state == CheckState.CHECKED);
    }

    private void setChecked(DocumentNode node, boolean checked) {
        states.put(node, checked);
        node.getDescendants().forEach(d -> states.put(d, checked));
        for (DocumentNode parent = node.getParent(); states.containsKey(parent); parent = parent.getParent()) {
            states.put(parent, parent.getChildren().stream().allMatch(c -> states.getOrDefault(c, false)));
        }
    }

    /**
     * The paths of the checked fields whose parent is not checked, in document order.
     */
    public List<String> getSelection() {
        List<String> result = new ArrayList<>();
        synchronized (states) {
            states.keySet().stream().filter(node -> !states.containsKey(node.getParent())).forEach(node -> collect(node, result));
        }
        return result;
    }

    private void collect(DocumentNode node, List<String> result) {
        if (states.getOrDefault(node, false)) {
            result.add(node.getPath());
        } else {
            node.getChildren().forEach(c -> collect(c, result));
        }
    }
}
