/*
 * Tree viewer that tells a DocumentEventHandler and the hosting DocumentTreeView when document
 * roots, array fields and array nodes expand or collapse. Each handler first notifies them and
 * then lets TreeViewer do its normal work. On Windows, when the host is enabled and has a
 * setInputState method, the handler reads the modifier keys through that method by reflection.
 * Holding Alt then expands or collapses the whole subtree. The host's tree, viewer, enabled flag
 * and reflective method are read straight from its fields.
 */
package app.utils.docsview;

import java.lang.reflect.InvocationTargetException;

import org.eclipse.jface.viewers.TreeViewer;
import org.eclipse.swt.SWT;
import org.eclipse.swt.events.TreeEvent;
import org.eclipse.swt.widgets.Event;
import org.eclipse.swt.widgets.Tree;
import org.eclipse.swt.widgets.TreeItem;
import org.pmw.tinylog.Logger;

import app.utils.document.ArrayField;
import app.utils.document.ArrayNode;
import app.utils.document.DocumentNode;

class ExpandableTreeViewer extends TreeViewer {

    final DocumentTreeView host;

    final DocumentEventHandler eventHandler;

    ExpandableTreeViewer(DocumentTreeView host, Tree tree, DocumentEventHandler eventHandler) {
        super(tree);
        this.host = host;
        this.eventHandler = eventHandler;
    }

    @Override
    protected void handleTreeExpand(TreeEvent event) {

        // Only these three node kinds are reported; items holding other data go straight to the
        // default handling.
        if (event.item instanceof TreeItem) {
            TreeItem item = (TreeItem) event.item;
            // The event handler sees the expansion before the host's expandNode is called.
            if (item.getData() instanceof app.utils.document.DocumentRoot) {
                eventHandler.onExpand((app.utils.document.DocumentRoot) item.getData(), this);
                host.expandNode((DocumentNode) item.getData());
            } else if (item.getData() instanceof ArrayField) {
                eventHandler.onExpand((app.utils.document.ArrayField) item.getData(), this);
                host.expandNode((DocumentNode) item.getData());
            } else if (item.getData() instanceof ArrayNode) {
                eventHandler.onExpand((ArrayNode) item.getData(), this);
                host.expandNode((DocumentNode) item.getData());
            }

        }
        // TreeViewer's own expansion runs after the notifications for every item, including those
        // holding other data.
        super.handleTreeExpand(event);

        if (t3.utils.PlatformUtil.isWindows() && host.enabled && null != host.setInputStateMethod) {
            try {

                // reads the current modifier keys; with Alt held the whole subtree is expanded
                Event swtEvent = new Event();
                host.setInputStateMethod.invoke(host.tree, swtEvent, -1);

                if ((swtEvent.stateMask & SWT.ALT) != 0) {
                    // A level of -1 is JFace's ALL_LEVELS, so every descendant is expanded.
                    host.viewer.expandToLevel(event.item.getData(), -1);
                    host.expandNode((DocumentNode) event.item.getData());
                }
            } catch (IllegalArgumentException | IllegalAccessException | InvocationTargetException e) {
                Logger.error(e, "Failed to call setInputState on a Widget to expand all tree items");
            }
        }

    }

    @Override
    protected void handleTreeCollapse(TreeEvent event) {
        if (event.item instanceof TreeItem) {

            TreeItem item = (TreeItem) event.item;
            if (item.getData() instanceof app.utils.document.DocumentRoot) {
                eventHandler.onCollapse((app.utils.document.DocumentRoot) item.getData(), this);

                // The host is told of the collapse only for nodes that have a root source, while
                // the event handler is told in every case.
                if (((app.utils.document.DocumentRoot) item.getData()).getRootSource() != null) {

                    host.setNodeExpanded((DocumentNode) item.getData(), false);
                }
            } else if (item.getData() instanceof ArrayField) {
                eventHandler.onCollapse((ArrayField) item.getData(), this);

                if (((ArrayField) item.getData()).getRootSource() != null) {
                    host.setNodeExpanded((DocumentNode) item.getData(), false);
                }
            } else if (item.getData() instanceof ArrayNode) {
                eventHandler.onCollapse((ArrayNode) item.getData(), this);
                if (((ArrayNode) item.getData()).getRootSource() != null) {
                    host.setNodeExpanded((DocumentNode) item.getData(), false);
                }
            }

        }
        // The default collapse runs after the notifications, whatever the item holds.
        super.handleTreeCollapse(event);

        if (t3.utils.PlatformUtil.isWindows() && host.enabled && null != host.setInputStateMethod) {
            try {

                // reads the current modifier keys; with Alt held the whole subtree is collapsed
                Event swtEvent = new Event();
                host.setInputStateMethod.invoke(host.tree, swtEvent, -1);

                if ((swtEvent.stateMask & SWT.ALT) != 0) {
                    // Collapses every descendant, but the host is told only of the top item's new
                    // state.
                    host.viewer.collapseToLevel(event.item.getData(), -1);
                    host.setNodeExpanded((DocumentNode) event.item.getData(), false);
                }
            } catch (IllegalArgumentException | IllegalAccessException | InvocationTargetException e) {
                // Logged like the expand failure; the collapse itself has already run.
                Logger.error(e, "Failed to call setInputState on a Widget to expand all tree items");
            }
        }

    }

}
