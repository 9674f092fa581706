/*
 * Shows values in a read-only combo by the text the label function gives each, and maps the
 * combo's selection index back to the value at the same position in a private copy of the list, so
 * callers deal only in values.
 */
package t3.utils.gui;

import java.util.ArrayList;
import java.util.List;
import java.util.function.Consumer;
import java.util.function.Function;

import org.eclipse.swt.SWT;
import org.eclipse.swt.events.SelectionListener;
import org.eclipse.swt.layout.FillLayout;
import org.eclipse.swt.widgets.Combo;
import org.eclipse.swt.widgets.Composite;

/**
 * A read-only combo of values shown by their labels; it answers the chosen value, not its label.
 */
public class LabeledCombo extends Composite {
    private final List<Object> values;
    private final Combo combo;

    public <T> LabeledCombo(Composite parent, List<T> values, Function<T, String> label) {
        // An empty list gives null, which select cannot find, so the combo starts with nothing
        // chosen.
        this(parent, values, values.isEmpty() ? null : values.get(0), label);
    }

    public <T> LabeledCombo(Composite parent, List<T> values, T selected, Function<T, String> label) {
        super(parent, SWT.NONE);
        setLayout(new FillLayout());
        // The copy keeps indices aligned with the combo's items even if the caller's list changes
        // later.
        this.values = new ArrayList<>(values);
        combo = new Combo(this, SWT.READ_ONLY | SWT.DROP_DOWN);
        values.forEach(value -> combo.add(label.apply(value)));
        select(selected);
    }

    /** The chosen value, or null. */
    public Object getSelection() {
        int index = combo.getSelectionIndex();
        return index < 0 ? null : values.get(index);
    }

    public void select(Object value) {
        // indexOf compares with equals, so with duplicate values the first is chosen; a value not
        // in the list leaves the current selection unchanged.
        int index = values.indexOf(value);
        if (index >= 0) {
            combo.select(index);
        }
    }

    /** Runs the action with the new value whenever the user chooses one. */
    @SuppressWarnings("unchecked")
    public <T> void onChange(Consumer<T> action) {
        // The cast is unchecked: T must be the list's element type, or the consumer gets a
        // ClassCastException when it uses the value.
        combo.addSelectionListener(SelectionListener.widgetSelectedAdapter(e -> action.accept((T) getSelection())));
    }

    @Override
    public void setEnabled(boolean enabled) {
        super.setEnabled(enabled);
        combo.setEnabled(enabled);
    }
}
