/*
 * Supplies the drag data of the document tree. A drag may start only while the host is unlocked
 * and at least one row is selected; the data is filled in only when the drop asks for plain text.
 */
package app.utils.docsview;

import java.util.List;
import java.util.function.Supplier;
import java.util.stream.Collectors;

import org.eclipse.swt.dnd.DragSourceAdapter;
import org.eclipse.swt.dnd.DragSourceEvent;
import org.eclipse.swt.dnd.TextTransfer;

import t3.utils.format.FormatterFactory;
import t3.utils.text.TextRenderer;

/**
 * Drags the selected nodes as their shell text, one per line.
 */
class NodeDragListener extends DragSourceAdapter {

    final DocumentTreeView view;
    final Supplier<List> nodes;
    final TreeViewHost host;

    NodeDragListener(DocumentTreeView view, Supplier<List> nodes, TreeViewHost host) {
        this.view = view;
        this.nodes = nodes;
        this.host = host;
    }

    @Override
    public void dragStart(DragSourceEvent event) {
        event.doit = !host.isLocked() && view.getSelectionCount() > 0;
    }

    @Override
    public void dragSetData(DragSourceEvent event) {
        if (TextTransfer.getInstance().isSupportedType(event.dataType)) {
            TextRenderer renderer = FormatterFactory.createDefault();
            // The node list is read from the supplier when the data is asked for, not at drag
            // start. Each node is rendered by a fresh default renderer, and the results are joined
            // by newlines: two nodes give two lines with no trailing newline.
            event.data = ((List<?>) nodes.get()).stream().map(renderer::render).collect(Collectors.joining("\n"));
        }
    }
}
