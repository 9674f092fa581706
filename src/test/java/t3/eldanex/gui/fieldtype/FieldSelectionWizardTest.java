/*
 * Opens the field-selection wizard on settings whose defaults come from a nested sample document,
 * and drives its check tree and toolbar by firing SWT events directly. The test waits for the
 * wizard to become finishable before touching the tree. It then unchecks a nested field to see its
 * parent turn gray and the selection narrow to the remaining field paths, and finally clears every
 * field with a toolbar item and checks that the wizard can no longer finish.
 */
package t3.eldanex.gui.fieldtype;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.util.List;
import java.util.stream.Stream;

import org.bson.Document;
import org.eclipse.swt.SWT;
import org.eclipse.swt.widgets.Composite;
import org.eclipse.swt.widgets.Control;
import org.eclipse.swt.widgets.Display;
import org.eclipse.swt.widgets.Event;
import org.eclipse.swt.widgets.Shell;
import org.eclipse.swt.widgets.ToolBar;
import org.eclipse.swt.widgets.Tree;
import org.eclipse.swt.widgets.TreeItem;
import org.junit.jupiter.api.Test;

import t3.eldanex.gui.fields.FieldSelectionSettings;
import t3.utils.bson.DocumentConverter;
import t3.utils.gui.wizard.AppWizardDialog;

class FieldSelectionWizardTest {

    /**
     * Depth first, each composite before its children, so findFirst picks the outermost match.
     */
    static Stream<Control> controls(Control control) {
        return control instanceof Composite c ? Stream.concat(Stream.of(control), Stream.of(c.getChildren()).flatMap(FieldSelectionWizardTest::controls)) : Stream.of(control);
    }

    /**
     * A detail of SWT.CHECK marks the event as a check-box toggle, as SWT sends for a click on the
     * box.
     */
    static void notify(Tree tree, int type, TreeItem item, int detail) {
        Event event = new Event();
        event.item = item;
        event.detail = detail;
        tree.notifyListeners(type, event);
    }

    @Test
    void checkedFieldsStandForTheirSubtrees() {
        FieldSelectionSettings settings = new FieldSelectionSettings();
        settings.setDefaults(DocumentConverter.fromDocument(Document.parse("{_id: 1, status: 'a', customer: {name: 'n', address: {city: 'c'}}}")));
        Shell shell = new Shell(Display.getDefault());
        FieldSelectionWizard wizard = new FieldSelectionWizard("Fields", true, false, false, settings);
        AppWizardDialog dialog = new AppWizardDialog(shell, wizard);
        dialog.setBlockOnOpen(false);
        dialog.open();
        try {
            // Spins the event loop until the wizard can finish; if it never can, the test hangs
            // here.
            while (!wizard.canFinish()) {
                Display.getDefault().readAndDispatch();
            }
            Tree tree = (Tree) controls(dialog.getShell()).filter(Tree.class::isInstance).findFirst().orElseThrow();
            TreeItem customer = tree.getItem(1);
            // setExpanded does not send SWT.Expand, so the event is fired first for the tree's
            // expand listeners.
            notify(tree, SWT.Expand, customer, 0);
            customer.setExpanded(true);
            TreeItem address = customer.getItem(1);
            // setChecked sends no event, hence the Selection with CHECK detail below.
            address.setChecked(false);
            notify(tree, SWT.Selection, address, SWT.CHECK);
            assertTrue(customer.getGrayed());
            // With address off, only customer.name is left under customer, so customer is grayed
            // and the list names that leaf while _id and status stay whole.
            assertEquals(List.of("_id", "status", "customer.name"), wizard.getSettings().getSelected());

            ToolBar toolBar = (ToolBar) controls(dialog.getShell()).filter(ToolBar.class::isInstance).findFirst().orElseThrow();
            // Item 1 of the toolbar unchecks every field: the list becomes empty and the wizard
            // can no longer finish.
            toolBar.getItem(1).notifyListeners(SWT.Selection, new Event());
            assertEquals(List.of(), wizard.getSettings().getSelected());
            assertFalse(wizard.canFinish());
            // The settings passed to the constructor still report no selection, while the wizard's
            // getSettings() reports the edits.
            assertNull(settings.getSelected());
        } finally {
            // Runs even when an assertion fails, so no dialog or shell is left open.
            dialog.close();
            shell.dispose();
        }
    }
}
