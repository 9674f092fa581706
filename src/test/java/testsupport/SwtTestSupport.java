package testsupport;

import java.util.ArrayList;
import java.util.List;

import org.eclipse.swt.widgets.Composite;
import org.eclipse.swt.widgets.Control;

/** Helpers that the SWT tests share. */
public final class SwtTestSupport {

    private SwtTestSupport() {
    }

    public static <W extends Control> List<W> widgets(Composite parent, Class<W> type) {
        List<W> result = new ArrayList<>();
        for (Control child : parent.getChildren()) {
            if (type.isInstance(child)) {
                result.add(type.cast(child));
            }
            if (child instanceof Composite c) {
                result.addAll(widgets(c, type));
            }
        }
        return result;
    }
}
