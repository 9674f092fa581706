package t3.utils.gui;

import org.eclipse.swt.SWT;
import org.eclipse.swt.layout.FillLayout;
import org.eclipse.swt.widgets.Composite;
import org.eclipse.swt.widgets.Text;

/**
 * A search field with a hint shown while it is empty.
 */
public class FilterText extends Composite {
    private final Text text;

    /**
     * @param style extra styles of the text field, e.g. SWT.SEARCH | SWT.ICON_SEARCH
     */
    public FilterText(Composite parent, String message, int style) {
        super(parent, SWT.NONE);
        setLayout(new FillLayout());
        text = new Text(this, SWT.SINGLE | SWT.BORDER | style);
        text.setMessage(message);
    }

    public Text getTextField() {
        return text;
    }

    /**
     * Runs the action whenever the text changes.
     */
    public void onChange(Runnable action) {
        text.addModifyListener(e -> action.run());
    }

    @Override
    public void setToolTipText(String tip) {
        text.setToolTipText(tip);
    }
}
