/*
 * Offers the view's current items for dragging as text; the supplier is called again at each
 * event, so every event sees the items as they are at that moment.
 */
package t3.utils.docsview.tableview;

import java.util.List;
import java.util.function.Supplier;
import java.util.stream.Collectors;

import org.eclipse.swt.dnd.DragSourceAdapter;
import org.eclipse.swt.dnd.DragSourceEvent;

/**
 * Drags the values of the items as text in shell syntax, one per line.
 */
class TextDragSource extends DragSourceAdapter {

    private final DocsTableView view;
    private final Supplier<List> items;

    TextDragSource(DocsTableView view, Supplier<List> items) {
        this.view = view;
        this.items = items;
    }

    @Override
    public void dragStart(DragSourceEvent event) {
        // A drag starts only if the view allows editing and there is at least one item.
        event.doit = view.canEdit() && !items.get().isEmpty();
    }

    @Override
    public void dragSetData(DragSourceEvent event) {
        // Two items become two rendered lines joined by one newline, with none after the last.
        event.data = ((List<Object>) items.get()).stream().map(LevelColumn.renderer::render).collect(Collectors.joining("\n"));
    }
}
