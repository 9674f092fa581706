/*
 * Exercises OperationsPanel as a table of the tasks submitted to TaskRunner, showing each task's
 * name, progress and state. The toolbar buttons, found by the ids stored as their data, cancel,
 * show the log or remove rows, enabled according to the selected task's state. Tasks keep running
 * while the test thread goes on, so waitFor pumps the display until the table reflects them.
 * Before each test the shared operations list is emptied with removeIf, since otherwise rows from
 * earlier tests would stay. The last part checks TaskRegistry directly: two futures share a key,
 * and finishing the earlier one must leave the later one cancellable.
 */
package app.eldanex.gui;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.nio.file.Path;
import java.util.concurrent.CompletableFuture;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;
import java.util.function.BooleanSupplier;

import org.eclipse.swt.SWT;
import org.eclipse.swt.layout.FillLayout;
import org.eclipse.swt.widgets.Display;
import org.eclipse.swt.widgets.Event;
import org.eclipse.swt.widgets.Shell;
import org.eclipse.swt.widgets.TableItem;
import org.eclipse.swt.widgets.ToolItem;
import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

import app.utils.concurrent.TaskRegistry;
import app.utils.docsview.TaskKey;
import t3.utils.operations.OperationItem;
import t3.utils.operations.toolbar.OperationsToolbar;
import t3.utils.settings.AppSettings;

class OperationsPanelTest {

    @TempDir
    static Path home;
    Shell shell;
    OperationsPanel panel;

    @BeforeAll
    static void settings() {
        System.setProperty(AppSettings.HOME_PROPERTY, home.toString());
        AppSettings.reload();
    }

    @BeforeEach
    void open() {
        // The list is reached statically and outlives each panel, so it is cleared before every
        // new panel is built.
        OperationsPanel.removeIf(o -> true);
        shell = new Shell(Display.getDefault());
        shell.setLayout(new FillLayout());
        panel = new OperationsPanel(shell);
        shell.open();
    }

    @AfterEach
    void close() {
        shell.dispose();
    }

    /**
     * Task body that may throw checked exceptions, so lambdas such as the sleeping task need no
     * try blocks.
     */
    interface Body {
        void run(OperationItem operation) throws Exception;
    }

    static TaskRunner.Task task(String name, Body body) {
        // Adapts a name and a body into the Task that TaskRunner.submit accepts.
        return new TaskRunner.Task() {
            public String getName() {
                return name;
            }

            public void run(OperationItem operation) throws Exception {
                body.run(operation);
            }
        };
    }

    void waitFor(BooleanSupplier condition) {
        // The deadline is 10 seconds, checked on each pass, so a condition that never holds fails
        // the test instead of hanging it.
        long end = System.currentTimeMillis() + 10000;
        while (!condition.getAsBoolean()) {
            assertTrue(System.currentTimeMillis() < end, "timed out");
            if (!shell.getDisplay().readAndDispatch()) {
                // With no event pending, a 20 ms timer makes sleep return even if nothing else
                // posts an event, so the condition is checked again.
                shell.getDisplay().timerExec(20, () -> { });
                shell.getDisplay().sleep();
            }
        }
    }

    ToolItem button(String id) {
        // The toolbar is the panel's first child.
        ToolItem[] items = ((org.eclipse.swt.widgets.ToolBar) panel.getChildren()[0]).getItems();
        return java.util.Arrays.stream(items).filter(i -> id.equals(i.getData())).findFirst().orElseThrow();
    }

    void select(int index) {
        panel.table.setSelection(index);
        // A programmatic setSelection does not fire SWT.Selection, so it is sent by hand to let
        // the panel update its buttons.
        panel.table.notifyListeners(SWT.Selection, new Event());
    }

    void click(String id) {
        button(id).notifyListeners(SWT.Selection, new Event());
    }

    static String[] row(TableItem item) {
        return new String[] { item.getText(0), item.getText(1), item.getText(2) };
    }

    @Test
    void submittedTasksAreListedUntilFinishedAndRemoved() {
        OperationItem done = TaskRunner.submit(task("Export orders", op -> op.setProgress(40)));
        OperationItem failed = TaskRunner.submit(task("Import users", op -> {
            throw new IllegalStateException("no file");
        }));
        // The wait also covers the Failed text, because the table may be updated after isFinished
        // already reports true.
        waitFor(() -> done.isFinished() && failed.isFinished() && panel.table.getItem(1).getText(2).equals("Failed"));
        assertEquals(2, panel.table.getItemCount());
        // A finished task shows 100 % even though its body last reported 40.
        assertEquals("Export orders|100 %|Done", String.join("|", row(panel.table.getItem(0))));
        assertTrue(failed.getLog().contains("no file"));

        select(1);
        // A failed task cannot be cancelled but can show its log and be removed.
        assertFalse(button(OperationsToolbar.CANCEL_BUTTON).getEnabled());
        assertTrue(button(OperationsToolbar.SHOW_STATUS_LOG_BUTTON).getEnabled());
        assertTrue(button(OperationsToolbar.REMOVE_ONE_BUTTON).getEnabled());
        click(OperationsToolbar.REMOVE_ONE_BUTTON);
        // Removing row 1, the failed task, leaves Export orders as the only row.
        assertEquals("Export orders", panel.table.getItem(0).getText(0));
        click(OperationsToolbar.REMOVE_ALL_BUTTON);
        assertEquals(0, panel.table.getItemCount());
    }

    @Test
    void cancelOfTheToolbarStopsTheRunningTask() throws Exception {
        CountDownLatch started = new CountDownLatch(1);
        CountDownLatch stopped = new CountDownLatch(1);
        OperationItem running = TaskRunner.submit(task("Copy collection", op -> {
            started.countDown();
            try {
                // The body ends only once the panel's cancel sets the flag; stopped counts down in
                // finally on every way out.
                while (!op.isCancelled()) {
                    Thread.sleep(10);
                }
            } finally {
                stopped.countDown();
            }
        }));
        // Waits for the body to start, so the buttons are checked against a task that is actually
        // running.
        assertTrue(started.await(10, TimeUnit.SECONDS));
        waitFor(() -> panel.table.getItem(0).getText(2).equals("Running"));
        select(0);
        assertTrue(button(OperationsToolbar.CANCEL_BUTTON).getEnabled());
        // A running task cannot be removed, and Remove all passes over it, leaving its row.
        assertFalse(button(OperationsToolbar.REMOVE_ONE_BUTTON).getEnabled());
        click(OperationsToolbar.REMOVE_ALL_BUTTON);
        assertEquals(1, panel.table.getItemCount());

        click(OperationsToolbar.CANCEL_BUTTON);
        assertTrue(stopped.await(10, TimeUnit.SECONDS));
        // The row reaches the Cancelled state, after which cancel is disabled and removal allowed.
        waitFor(() -> panel.table.getItem(0).getText(2).equals("Cancelled"));
        assertEquals(OperationItem.State.CANCELLED, running.getState());
        assertFalse(button(OperationsToolbar.CANCEL_BUTTON).getEnabled());
        assertTrue(button(OperationsToolbar.REMOVE_ONE_BUTTON).getEnabled());

        // a task registered again under its key stays cancellable once the earlier one has ended
        TaskKey key = new TaskKey("Copy collection", 0);
        // Two futures registered under the key built just above; the earlier one completes while
        // the later one is still running.
        CompletableFuture<Void> earlier = new CompletableFuture<>();
        CompletableFuture<Void> later = new CompletableFuture<>();
        TaskRegistry.register(key, earlier, null);
        TaskRegistry.register(key, later, null);
        earlier.complete(null);
        // Leaves time for any handling that runs when the earlier future completes, before cancel
        // is checked.
        Thread.sleep(300);
        assertTrue(TaskRegistry.cancel(key));
        // Cancelling by key reached the later future, so the earlier one's completion did not
        // remove it from the registry.
        assertTrue(later.isCancelled());
    }
}
