/*
 * Edits a script job's ordered list of units. The rows list mirrors job.getUnits() one to one and
 * in the same order, and every add, remove or move changes both lists before renumber gives each
 * row and its unit their 1-based position. Each row owns a tab that holds the unit's target file
 * and script text; edits there update the unit at once, and selecting a row brings its tab
 * forward. save first writes each valid unit's output file, then writes the job as XML through
 * XStream, which load reads back into a ScriptJob.
 */
package t3.eldanex.gui.jobs.ui;

import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.InvalidPathException;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.function.Supplier;

import org.eclipse.jface.dialogs.MessageDialog;
import org.eclipse.swt.SWT;
import org.eclipse.swt.custom.CTabFolder;
import org.eclipse.swt.custom.CTabItem;
import org.eclipse.swt.custom.SashForm;
import org.eclipse.swt.events.SelectionListener;
import org.eclipse.swt.widgets.Composite;
import org.eclipse.swt.widgets.Label;
import org.eclipse.swt.widgets.Text;
import org.eclipse.swt.widgets.ToolBar;
import org.eclipse.swt.widgets.ToolItem;

import com.thoughtworks.xstream.XStream;

import app.utils.document.ArrayField;
import t3.eldanex.gui.jobs.model.IndexedUnit;
import t3.eldanex.gui.jobs.model.ScriptJob;
import t3.eldanex.gui.jobs.model.ScriptTarget;
import t3.eldanex.gui.jobs.model.ScriptUnit;
import t3.utils.export.source.ExportSource;
import t3.utils.swt.GridDataBuilder;
import t3.utils.swt.GridLayoutBuilder;

/**
 * A script job's editor: the units table under its toolbar, and below it each unit's target file
 * and script in a tab of its own.
 */
public class UnitsEditor extends Composite {

    private final ScriptJob job;
    /** The collection selected in the connection tree, or null. */
    private final Supplier<ExportSource> selection;
    /**
     * Parallel to job.getUnits(): index i here is unit i there.
     */
    private final List<IndexedUnit> rows = new ArrayList<>();
    final Toolbar toolbar;
    private final CTabFolder unitTabs;

    public UnitsEditor(Composite parent, ScriptJob job, Supplier<ExportSource> selection) {
        super(parent, SWT.NONE);
        this.job = job;
        this.selection = selection;
        setLayout(GridLayoutBuilder.fillDefaults().build());
        // Built before the sash, so its toolbar sits above the sash in the grid layout; its
        // unitsTable is filled in just below.
        toolbar = new Toolbar();
        SashForm sash = new SashForm(this, SWT.VERTICAL);
        sash.setLayoutData(GridDataBuilder.createFill().build());
        toolbar.unitsTable = new UnitsTable(sash);
        toolbar.unitsTable.setInput(rows);
        unitTabs = new CTabFolder(sash, SWT.BORDER);
        toolbar.unitsTable.addSelectionChangedListener(e -> {
            IndexedUnit row = selected();
            if (row != null) {
                unitTabs.setSelection(row.getTabItem());
            }
        });
        // Existing units get rows and tabs in job order, and renumber then makes their numbers
        // match those positions.
        for (Object unit : job.getUnits()) {
            addRow((ScriptUnit) unit);
        }
        renumber();
    }

    public ScriptJob getJob() {
        return job;
    }

    /**
     * Prepares the output path of each unit with a valid target, then writes the job's map to the
     * file.
     */
    public void save(Path file) throws IOException {
        for (IndexedUnit row : rows) {
            ScriptUnit unit = row.getUnit();
            // Units with an invalid target are skipped. An IOException from any unit's write stops
            // the save before the job file is written.
            if (unit.getTarget().isValid()) {
                unit.write(Path.of(unit.getTargetFilePath()).toAbsolutePath());
            }
        }
        Files.writeString(file, xstream().toXML(job.toMap()));
    }

    public static ScriptJob load(Path file) throws IOException {
        return new ScriptJob((Map) xstream().fromXML(Files.readString(file)));
    }

    private static XStream xstream() {
        XStream xstream = new XStream();
        ScriptJob.registerConverters(xstream);
        // XStream refuses to read types it has not been allowed, so these package wildcards let
        // load rebuild the job's classes.
        xstream.allowTypesByWildcard(new String[] { "t3.eldanex.gui.jobs.**", "app.utils.document.**", "app.utils.export.**", "t3.utils.export.**" });
        return xstream;
    }

    /**
     * Sets a target for the path; a blank path, one the platform refuses or a folder makes it
     * invalid, with the reason as its message.
     */
    static void setTarget(ScriptUnit unit, String path) {
        ScriptTarget target = new ScriptTarget(new ArrayField(path));
        String error = null;
        try {
            // The blank check comes first, so Path.of is never called on a blank path. For
            // example, "  " gives "No target file", and an existing folder gives "<path> is a
            // folder".
            if (path.isBlank()) {
                error = "No target file";
            } else if (Files.isDirectory(Path.of(path))) {
                error = path + " is a folder";
            }
        } catch (InvalidPathException e) {
            error = e.getMessage();
        }
        // Only a failing path marks the target invalid; any other path leaves the new ScriptTarget
        // as constructed.
        if (error != null) {
            target.setValid(false);
            target.setErrorMessage(error);
        }
        unit.setTarget(target);
    }

    private IndexedUnit selected() {
        return (IndexedUnit) toolbar.unitsTable.getStructuredSelection().getFirstElement();
    }

    private void addUnit() {
        ExportSource source = selection.get();
        // With no collection selected in the tree, nothing is added and the user is told why.
        if (source == null) {
            MessageDialog.openInformation(getShell(), "Add Unit", "Select a collection in the connection tree.");
            return;
        }
        ScriptUnit unit = ScriptUnit.create(null, source);
        unit.setScript("");
        // The default target lies in the user's home folder and is named by the source's text
        // followed by the unit's file extension.
        setTarget(unit, Path.of(System.getProperty("user.home"), source + unit.getFileExtension()).toString());
        job.getUnits().add(unit);
        addRow(unit);
        renumber();
    }

    private void removeUnit() {
        IndexedUnit row = selected();
        if (row != null) {
            rows.remove(row);
            // The row, the unit and the tab are dropped together, so the two lists stay parallel.
            job.getUnits().remove(row.getUnit());
            row.getTabItem().dispose();
            renumber();
        }
    }

    private void move(int by) {
        IndexedUnit row = selected();
        int from = rows.indexOf(row);
        // indexOf gives -1 for no selection, and the null check rejects that case. The bounds keep
        // the first row from moving up and the last from moving down; for example, with 3 rows,
        // from 2 and by 1 give 3, which is refused.
        if (row != null && from + by >= 0 && from + by < rows.size()) {
            Collections.swap(rows, from, from + by);
            // The same swap on the job's units keeps them in row order, which is the order save
            // writes.
            Collections.swap(job.getUnits(), from, from + by);
            renumber();
        }
    }

    private void renumber() {
        for (int i = 0; i < rows.size(); i++) {
            // Both the row's displayed index and the unit's stored number are 1-based positions.
            rows.get(i).setIndex(i + 1);
            rows.get(i).getUnit().setUnitNumber(i + 1);
        }
        toolbar.unitsTable.refresh();
    }

    /** The unit's row, and its tab with the target file and the script. */
    private void addRow(ScriptUnit unit) {
        // rows.size() + 1 is a provisional index; renumber sets the final one.
        IndexedUnit row = new IndexedUnit(rows.size() + 1, unit);
        rows.add(row);
        CTabItem item = new CTabItem(unitTabs, SWT.NONE);
        item.setText(row.getTitle());
        item.setToolTipText(row.getTooltip());
        Composite panel = new Composite(unitTabs, SWT.NONE);
        panel.setLayout(GridLayoutBuilder.create().columns(2).build());
        new Label(panel, SWT.NONE).setText("Target file:");
        Text target = new Text(panel, SWT.BORDER);
        target.setLayoutData(GridDataBuilder.createBar().build());
        Label message = new Label(panel, SWT.NONE);
        message.setLayoutData(GridDataBuilder.createBar().span(2, 1).build());
        Text script = new Text(panel, SWT.BORDER | SWT.MULTI | SWT.V_SCROLL | SWT.H_SCROLL);
        script.setLayoutData(GridDataBuilder.createFill().span(2, 1).build());
        // The fields are filled before the listeners are attached, so loading a unit does not call
        // setTarget again.
        target.setText(Objects.toString(unit.getTargetFilePath(), ""));
        script.setText(Objects.toString(unit.getScript(), ""));
        message.setText(unit.getTarget().getErrorMessage());
        target.addModifyListener(e -> {
            // Each edit builds a fresh target, so the message and the row's Target cell follow the
            // text as it is typed.
            setTarget(unit, target.getText());
            message.setText(unit.getTarget().getErrorMessage());
            toolbar.unitsTable.update(row, null);
        });
        script.addModifyListener(e -> unit.setScript(script.getText()));
        unit.addListener(path -> {
            // Only a differing path is written back, because setText fires the modify listener
            // above, which calls setTarget. The disposed check covers a tab that has already been
            // removed.
            if (!target.isDisposed() && !target.getText().equals(path)) {
                target.setText((String) path);
            }
        });
        item.setControl(panel);
        row.setTabItem(item);
        unitTabs.setSelection(item);
    }

    /** Add, remove, move and refresh; unitsTable is set once the table exists. */
    final class Toolbar {
        UnitsTable unitsTable;
        final ToolBar bar;

        Toolbar() {
            bar = new ToolBar(UnitsEditor.this, SWT.FLAT | SWT.RIGHT);
            item("Add Unit", SelectionListener.widgetSelectedAdapter(e -> addUnit()));
            item("Remove", SelectionListener.widgetSelectedAdapter(e -> removeUnit()));
            item("Move Up", SelectionListener.widgetSelectedAdapter(e -> move(-1)));
            item("Move Down", SelectionListener.widgetSelectedAdapter(e -> move(1)));
            item("Refresh", new RefreshSelectionListener(this));
        }

        private void item(String text, SelectionListener listener) {
            ToolItem item = new ToolItem(bar, SWT.PUSH);
            item.setText(text);
            item.addSelectionListener(listener);
        }
    }
}
