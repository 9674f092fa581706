package t3.utils.gui;

import org.eclipse.jface.action.Action;
import org.eclipse.swt.widgets.Menu;
import org.eclipse.swt.widgets.MenuItem;

/**
 * A menu item whose label shows the key its command is bound to after the text. The key is
 * only shown; the view that owns the menu handles it.
 */
public class TextMenuItem extends MenuItem {

    private String label = "";

    private int keyBinding;

    public TextMenuItem(Menu parent, int style) {
        super(parent, style);
    }

    @Override
    public void setText(String text) {
        label = text;
        updateLabel();
    }

    public void setKeyBinding(int keyBinding) {
        this.keyBinding = keyBinding;
        updateLabel();
    }

    /** Writes the text and the key binding into the label. */
    public void updateLabel() {
        super.setText(keyBinding == 0 ? label : label + "\t" + Action.convertAccelerator(keyBinding));
    }

    @Override
    protected void checkSubclass() {
    }
}
