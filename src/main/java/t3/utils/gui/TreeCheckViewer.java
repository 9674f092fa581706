package t3.utils.gui;

import org.eclipse.jface.viewers.CheckboxTreeViewer;
import org.eclipse.swt.widgets.Tree;

/**
 * A checkbox tree viewer on a tree made with SWT.CHECK.
 */
public class TreeCheckViewer extends CheckboxTreeViewer {

    public TreeCheckViewer(Tree tree) {
        super(tree);
    }
}
