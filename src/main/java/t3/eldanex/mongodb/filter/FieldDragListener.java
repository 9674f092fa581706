package t3.eldanex.mongodb.filter;

import java.util.function.Supplier;

import org.eclipse.swt.dnd.DragSourceEvent;
import org.eclipse.swt.dnd.DragSourceListener;

/**
 * Drags a rule, as the text of its part of the filter; the builder moves it where it is dropped.
 */
final class FieldDragListener implements DragSourceListener {

    private final FieldRuleEditor editor;
    private final Supplier<FieldRuleEditor> rule;

    FieldDragListener(FieldRuleEditor editor, Supplier<FieldRuleEditor> rule) {
        this.editor = editor;
        this.rule = rule;
    }

    @Override
    public void dragStart(DragSourceEvent event) {
        editor.owner.getQueryEditor().dragged = rule.get();
    }

    @Override
    public void dragSetData(DragSourceEvent event) {
        event.data = editor.toQueryString();
    }

    @Override
    public void dragFinished(DragSourceEvent event) {
        editor.owner.getQueryEditor().dragged = null;
    }
}
