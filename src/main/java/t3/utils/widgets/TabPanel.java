package t3.utils.widgets;

import org.eclipse.swt.SWT;
import org.eclipse.swt.custom.CTabFolder;
import org.eclipse.swt.custom.CTabItem;
import org.eclipse.swt.widgets.Composite;
import org.eclipse.swt.widgets.Control;
import org.eclipse.swt.widgets.Event;

/**
 * Tabs whose pages are its child controls: create a page with the panel as its parent, then add
 * it under a title.
 */
public class TabPanel extends CTabFolder {

    public TabPanel(Composite parent, boolean border) {
        super(parent, border ? SWT.BORDER | SWT.FLAT : SWT.FLAT);
    }

    public CTabItem addTab(String title, Control page) {
        CTabItem item = new CTabItem(this, SWT.NONE);
        item.setText(title);
        item.setControl(page);
        if (getSelectionIndex() < 0) {
            setSelection(item);
        }
        return item;
    }

    /** Selects the page's tab and tells the selection listeners, as a click on the tab does. */
    public void showTab(Control page) {
        for (CTabItem item : getItems()) {
            if (item.getControl() == page) {
                setSelection(item);
                Event event = new Event();
                event.item = item;
                notifyListeners(SWT.Selection, event);
            }
        }
    }
}
