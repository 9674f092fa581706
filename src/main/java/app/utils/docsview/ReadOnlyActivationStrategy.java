package app.utils.docsview;

import org.eclipse.jface.viewers.ColumnViewer;
import org.eclipse.jface.viewers.ColumnViewerEditorActivationEvent;
import org.eclipse.jface.viewers.ColumnViewerEditorActivationStrategy;

/**
 * Cell editing of a tree built without editing: only code may start it, and only while the view
 * is writable.
 */
class ReadOnlyActivationStrategy extends ColumnViewerEditorActivationStrategy {

    final DocumentTreeView view;

    ReadOnlyActivationStrategy(DocumentTreeView view, ColumnViewer viewer) {
        super(viewer);
        this.view = view;
    }

    @Override
    protected boolean isEditorActivationEvent(ColumnViewerEditorActivationEvent event) {
        return event.eventType == ColumnViewerEditorActivationEvent.PROGRAMMATIC && !view.isReadOnly() && !view.isLocked();
    }
}
