package app.utils.docsview;

import org.eclipse.jface.viewers.ColumnLabelProvider;

/**
 * Column labels of a tree.
 */
public abstract class StyledLabelProvider extends ColumnLabelProvider {
}
