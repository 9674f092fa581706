/*
 * Adds a Script Job cascade to the shell's menu bar whose items create, load or save script jobs,
 * each shown as a UnitsEditor in its own closable tab of the given folder. Open and Save As go
 * through one XML file dialog and report any failure in an error box. Save As is re-enabled each
 * time the menu shows, and only when the selected tab holds a UnitsEditor. A new unit in an editor
 * takes as its source the collection selected in the connection tree when Add Unit is pressed.
 */
package t3.eldanex.gui.jobs.ui;

import java.io.IOException;
import java.nio.file.Path;
import java.util.UUID;

import org.eclipse.jface.dialogs.MessageDialog;
import org.eclipse.jface.viewers.TreeViewer;
import org.eclipse.swt.SWT;
import org.eclipse.swt.custom.CTabFolder;
import org.eclipse.swt.custom.CTabItem;
import org.eclipse.swt.widgets.FileDialog;
import org.eclipse.swt.widgets.Menu;
import org.eclipse.swt.widgets.MenuItem;
import org.eclipse.swt.widgets.Shell;

import app.eldanex.gui.ConnectionNode;
import t3.eldanex.gui.jobs.model.ScriptJob;
import t3.utils.export.source.ExportSource;
import t3.utils.export.sources.CollectionSource;

/**
 * The main window's Script Job menu: a new job, a saved job opened, the current job saved, each
 * job in a tab of its own.
 */
public final class ScriptJobMenu {

    private ScriptJobMenu() {
    }

    public static void install(Shell shell, TreeViewer tree, CTabFolder tabs) {
        // Reuses the shell's menu bar when it has one, so the cascade is appended to that bar
        // rather than replacing it.
        Menu bar = shell.getMenuBar();
        if (bar == null) {
            bar = new Menu(shell, SWT.BAR);
            shell.setMenuBar(bar);
        }
        MenuItem header = new MenuItem(bar, SWT.CASCADE);
        header.setText("&Script Job");
        Menu menu = new Menu(shell, SWT.DROP_DOWN);
        header.setMenu(menu);
        item(menu, "&New", () -> open(tabs, tree, new ScriptJob(UUID.randomUUID()), "Script Job"));
        item(menu, "&Open...", () -> {
            String file = fileDialog(shell, SWT.OPEN);
            try {
                if (file != null) {
                    // The tab is titled by the file name alone; for example,
                    // /home/u/jobs/daily.xml gives the title daily.xml.
                    open(tabs, tree, UnitsEditor.load(Path.of(file)), Path.of(file).getFileName().toString());
                }
            } catch (IOException | RuntimeException e) {
                MessageDialog.openError(shell, "Open Script Job", "Cannot open " + file + ": " + e.getMessage());
            }
        });
        MenuItem saveAs = item(menu, "Save &As...", () -> {
            CTabItem item = tabs.getSelection();
            String file = fileDialog(shell, SWT.SAVE);
            try {
                if (file != null) {
                    ((UnitsEditor) item.getControl()).save(Path.of(file));
                    // After a successful save, the tab takes the file's name.
                    item.setText(Path.of(file).getFileName().toString());
                }
            } catch (IOException | RuntimeException e) {
                MessageDialog.openError(shell, "Save Script Job", "Cannot save " + file + ": " + e.getMessage());
            }
        });
        // The state is recomputed on every show, because the selected tab can change between
        // openings of the menu.
        menu.addListener(SWT.Show, e -> saveAs.setEnabled(tabs.getSelection() != null
                && tabs.getSelection().getControl() instanceof UnitsEditor));
    }

    /** A tab with the job's editor; its Add Unit takes the collection selected in the tree. */
    static UnitsEditor open(CTabFolder tabs, TreeViewer tree, ScriptJob job, String title) {
        CTabItem item = new CTabItem(tabs, SWT.CLOSE);
        item.setText(title);
        // The supplier is read lazily, so the editor sees the tree's selection at the moment a
        // unit is added.
        UnitsEditor editor = new UnitsEditor(tabs, job, () -> selectedCollection(tree));
        item.setControl(editor);
        tabs.setSelection(item);
        return editor;
    }

    private static ExportSource selectedCollection(TreeViewer tree) {
        // Only a collection node yields a source; any other selection, or none, gives null, which
        // the editor reports to the user.
        return tree.getStructuredSelection().getFirstElement() instanceof ConnectionNode.Collection collection
                ? new CollectionSource(collection.owner().getConnection(), collection.database().name(), collection.name())
                : null;
    }

    private static String fileDialog(Shell shell, int style) {
        FileDialog dialog = new FileDialog(shell, style);
        dialog.setFilterExtensions(new String[] { "*.xml", "*" });
        // In a save dialog this asks for confirmation before an existing file is replaced.
        dialog.setOverwrite(true);
        return dialog.open();
    }

    private static MenuItem item(Menu menu, String text, Runnable action) {
        MenuItem item = new MenuItem(menu, SWT.PUSH);
        item.setText(text);
        item.addListener(SWT.Selection, e -> action.run());
        return item;
    }
}
