package t3.utils.swt;

import java.util.function.BiFunction;

import org.eclipse.swt.SWT;
import org.eclipse.swt.layout.GridData;
import org.eclipse.swt.layout.GridLayout;
import org.eclipse.swt.widgets.Combo;
import org.eclipse.swt.widgets.Composite;
import org.eclipse.swt.widgets.Control;
import org.eclipse.swt.widgets.Table;
import org.eclipse.swt.widgets.Text;
import org.eclipse.swt.widgets.ToolBar;
import org.eclipse.swt.widgets.Tree;

/**
 * Creates the common controls with their usual styles.
 */
public enum ControlFactory {
    TEXT(Text::new, SWT.BORDER | SWT.SINGLE),
    /** An editable combo. */
    COMBO(Combo::new, SWT.BORDER | SWT.DROP_DOWN),
    /** A combo that only offers its items. */
    DROP_DOWN(Combo::new, SWT.DROP_DOWN | SWT.READ_ONLY),
    TABLE(Table::new, SWT.BORDER | SWT.FULL_SELECTION | SWT.MULTI | SWT.V_SCROLL | SWT.H_SCROLL),
    /** A single-selection tree. */
    DEFAULT(Tree::new, SWT.BORDER | SWT.FULL_SELECTION | SWT.V_SCROLL | SWT.H_SCROLL),
    /** A tree with check boxes, for a CheckboxTreeViewer. */
    TREE(Tree::new, SWT.BORDER | SWT.FULL_SELECTION | SWT.CHECK | SWT.V_SCROLL | SWT.H_SCROLL),
    /** A multi-selection tree selecting whole rows. */
    STANDARD(Tree::new, SWT.BORDER | SWT.FULL_SELECTION | SWT.MULTI | SWT.V_SCROLL | SWT.H_SCROLL),
    /** A multi-selection tree whose rows select only the cell. */
    LIGHTWEIGHT(Tree::new, SWT.BORDER | SWT.MULTI | SWT.V_SCROLL | SWT.H_SCROLL),
    VIRTUAL(Tree::new, STANDARD.style | SWT.VIRTUAL),
    VIRTUAL_LIGHTWEIGHT(Tree::new, LIGHTWEIGHT.style | SWT.VIRTUAL),
    TOOL_BAR(ToolBar::new, SWT.FLAT | SWT.RIGHT);

    private final BiFunction<Composite, Integer, ? extends Control> constructor;
    private final int style;

    ControlFactory(BiFunction<Composite, Integer, ? extends Control> constructor, int style) {
        this.constructor = constructor;
        this.style = style;
    }

    /**
     * A tree or table made in a grid fills its cell and grabs the spare space until the caller
     * gives it other layout data.
     */
    @SuppressWarnings("unchecked")
    public <T extends Control> T create(Composite parent) {
        Control control = constructor.apply(parent, style);
        if ((control instanceof Tree || control instanceof Table) && parent.getLayout() instanceof GridLayout) {
            control.setLayoutData(new GridData(SWT.FILL, SWT.FILL, true, true));
        }
        return (T) control;
    }
}
