/*
 * Lets SWT tests drive code that blocks in the event loop: onDialog sets a timer on the default
 * Display that finds a shown dialog through its shell's data, waitUntil keeps that loop running
 * until a condition holds, and widgets searches a widget tree.
 */
package testsupport;

import java.util.ArrayList;
import java.util.List;
import java.util.function.BooleanSupplier;
import java.util.function.Consumer;

import org.eclipse.swt.widgets.Composite;
import org.eclipse.swt.widgets.Control;
import org.eclipse.swt.widgets.Display;
import org.eclipse.swt.widgets.Shell;
import org.junit.jupiter.api.Assertions;

/** Helpers that the SWT tests share. */
public final class SwtTestSupport {

    private SwtTestSupport() {
    }

    /** Once a dialog of the type is open, hands it to the action. */
    public static <T> void onDialog(Class<T> type, Consumer<T> action) {
        Display display = Display.getDefault();
        // Polls every 20 ms on the UI thread and stops after 500 tries, about 10 s, without
        // failing, so a dialog that never opens shows up only as a wait that times out elsewhere.
        display.timerExec(20, new Runnable() {
            int tries;

            @Override
            public void run() {
                for (Shell shell : display.getShells()) {
                    // The dialog object is found through the shell's data, and only once the shell
                    // is visible, so the action never runs on a shell that is still being built.
                    if (type.isInstance(shell.getData()) && shell.isVisible()) {
                        action.accept(type.cast(shell.getData()));
                        return;
                    }
                }
                if (++tries < 500) {
                    display.timerExec(20, this);
                }
            }
        });
    }

    /** Runs the event loop until the condition holds; fails after 10 s. */
    public static void waitUntil(BooleanSupplier condition) {
        waitUntil(condition, 10_000);
    }

    public static void waitUntil(BooleanSupplier condition, long timeoutMillis) {
        Display display = Display.getDefault();
        long end = System.currentTimeMillis() + timeoutMillis;
        while (!condition.getAsBoolean()) {
            // Dispatches every pending event before the condition is checked again; the timeout is
            // tested only after that, so a condition that becomes true during dispatch still
            // passes.
            while (display.readAndDispatch()) {
            }
            Assertions.assertTrue(System.currentTimeMillis() < end, "timed out");
            try {
                Thread.sleep(5);
            } catch (InterruptedException e) {
                throw new IllegalStateException(e);
            }
        }
    }

    /**
     * Searches depth first in child order; the parent itself is never tested, and a matching
     * Composite's own descendants are searched too.
     */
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
