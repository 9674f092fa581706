/*
 * Edits a reschema pipeline over one collection. The constructor reads up to SAMPLE_SIZE
 * documents, keeps the first as the sample shown in the source panel, and computes field type
 * statistics from all of them. Each step button builds an Operation for the selected target and
 * calls refresh, which replays every step on a copy of the sample through PipelineRunner.apply to
 * show the selected target's document. Steps can be saved and loaded as extended JSON, and run
 * hands copies of them to a PipelineRunner on the task runner while a timer polls its log.
 */
package t3.eldanex.gui.pipeline;

import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.Collections;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import org.bson.Document;
import org.bson.json.JsonMode;
import org.bson.json.JsonWriterSettings;
import org.eclipse.jface.dialogs.InputDialog;
import org.eclipse.jface.dialogs.MessageDialog;
import org.eclipse.jface.window.Window;
import org.eclipse.swt.SWT;
import org.eclipse.swt.custom.CTabFolder;
import org.eclipse.swt.custom.CTabItem;
import org.eclipse.swt.custom.SashForm;
import org.eclipse.swt.widgets.Button;
import org.eclipse.swt.widgets.Composite;
import org.eclipse.swt.widgets.FileDialog;
import org.eclipse.swt.widgets.Label;
import org.eclipse.swt.widgets.Text;

import app.eldanex.gui.MainWindow;
import app.eldanex.gui.TaskRunner;
import app.utils.document.ArrayField;
import app.utils.document.ContainerNode;
import app.utils.document.DocumentNode;
import app.utils.document.DocumentRoot;
import app.utils.document.FieldType;
import t3.eldanex.gui.fieldtype.AddFieldDialog;
import t3.eldanex.gui.fieldtype.ChangeTypeDialog;
import t3.eldanex.gui.fieldtype.CollectionSelectionPanel;
import t3.eldanex.gui.fieldtype.FieldListPanel;
import t3.eldanex.gui.reschema.model.FieldModel;
import t3.eldanex.gui.transform.AddFieldOperation;
import t3.eldanex.gui.transform.ChangeTypeOperation;
import t3.eldanex.gui.transform.ExtractArrayOperation;
import t3.eldanex.gui.transform.InsertRelationshipOperation;
import t3.eldanex.gui.transform.Operation;
import t3.eldanex.gui.transform.UnwindOperation;
import t3.utils.analysis.FieldTypeStats;
import t3.utils.bson.DocumentConverter;
import t3.utils.connman.Connection;
import t3.utils.gui.dialogs.Dialogs;
import t3.utils.operations.OperationItem;
import t3.utils.swt.GridDataBuilder;
import t3.utils.swt.GridLayoutBuilder;
import t3.utils.text.TextRenderer;

/**
 * Reshapes a collection's documents into target collections: the source document's fields, the
 * targets with the selected one's document as the steps make it of the source document, and the
 * steps. A run writes every source document through the steps into the targets.
 */
public class ReschemaTool extends Composite {
    private static final int SAMPLE_SIZE = 100;
    private final Connection connection;
    private final CollectionInfo source;
    /**
     * Kept in execution order; stepList shows one item per entry at the same index, which remove
     * and move rely on.
     */
    final List<Operation> operations = new ArrayList<>();
    final FieldListPanel sourcePanel;
    final FieldListPanel targetPanel;
    final CollectionSelectionPanel targetsPanel;
    final org.eclipse.swt.widgets.List stepList;
    final Text log;
    /**
     * The first sampled document, or an empty root when the collection is empty; previews and
     * AddFieldDialog work on it.
     */
    private final DocumentRoot sample;
    /**
     * Field type counts over the sample, looked up by path in changeType.
     */
    private final ArrayField stats;
    /**
     * The task of the latest run, which the log timer reads.
     */
    OperationItem running;

    ReschemaTool(Composite parent, Connection connection, String database, String collection) {
        super(parent, SWT.NONE);
        this.connection = connection;
        source = new CollectionInfo(collection, connection.getDisplayName(), database);
        // Only the first SAMPLE_SIZE documents that find returns are read.
        List<DocumentRoot> documents = connection.getClient().getDatabase(database).getCollection(collection).find().limit(SAMPLE_SIZE)
                .map(DocumentConverter::fromDocument).into(new ArrayList<>());
        sample = documents.isEmpty() ? new DocumentRoot("", "_id") : documents.get(0);
        stats = FieldTypeStats.analyze(collection, documents);
        setLayout(GridLayoutBuilder.create().build());

        SashForm sash = new SashForm(this, SWT.HORIZONTAL);
        sash.setLayoutData(GridDataBuilder.createFill().build());
        sourcePanel = new FieldListPanel(sash, "Source document (" + source + "):");
        sourcePanel.setDocument(sample);
        SashForm targets = new SashForm(sash, SWT.VERTICAL);
        targetsPanel = new CollectionSelectionPanel(targets);
        targetPanel = new FieldListPanel(targets, "Target document:");
        // The target list and the target document share this column in the ratio one to two.
        targets.setWeights(1, 2);
        Composite steps = new Composite(sash, SWT.NONE);
        steps.setLayout(GridLayoutBuilder.create().columns(2).equalWidth(true).margins(0, 0).build());
        new Label(steps, SWT.NONE).setText("Steps:");
        // An empty label fills the second grid column, so the list starts on a new row.
        new Label(steps, SWT.NONE);
        stepList = new org.eclipse.swt.widgets.List(steps, SWT.BORDER | SWT.SINGLE | SWT.V_SCROLL | SWT.H_SCROLL);
        stepList.setLayoutData(GridDataBuilder.createFill().span(2, 1).build());
        button(steps, "Add Field...", this::addField);
        button(steps, "Change Type...", this::changeType);
        button(steps, "Insert Relationship...", this::insertRelationship);
        button(steps, "Extract Array...", this::extractArray);
        button(steps, "Unwind...", this::unwind);
        button(steps, "Remove", this::remove);
        button(steps, "Up", () -> move(-1));
        button(steps, "Down", () -> move(1));
        button(steps, "Save...", () -> file(SWT.SAVE));
        button(steps, "Load...", () -> file(SWT.OPEN));
        button(steps, "Run", this::run);
        // The source, targets and steps columns get equal widths.
        sash.setWeights(2, 2, 2);

        log = new Text(this, SWT.BORDER | SWT.MULTI | SWT.READ_ONLY | SWT.V_SCROLL | SWT.WRAP);
        log.setLayoutData(GridDataBuilder.create().align(SWT.FILL, SWT.FILL).grab(true, false).hint(SWT.DEFAULT, 80).build());
        // Selecting another target re-renders the preview for that target.
        targetsPanel.getViewer().addSelectionChangedListener(e -> refresh());
        // The default target has the same name and connection but lives in the database plus
        // "_reschema"; for example, shop.orders gives shop_reschema.orders. Because it shares the
        // source's name, apply starts it as a copy of the source document.
        targetsPanel.add(new CollectionInfo(collection, source.getSource(), database + "_reschema"));
    }

    /**
     * Opens the tool on the collection in a tab of the main window.
     */
    public static void open(Connection connection, String database, String collection) {
        CTabFolder folder = MainWindow.getInstance().getTabFolder();
        CTabItem tab = new CTabItem(folder, SWT.CLOSE);
        tab.setText("Reschema " + database + "." + collection);
        ReschemaTool tool = new ReschemaTool(folder, connection, database, collection);
        tab.setControl(tool);
        // Disposing the tab disposes the tool with it.
        tab.addDisposeListener(e -> tool.dispose());
        folder.setSelection(tab);
    }

    private static void button(Composite parent, String text, Runnable action) {
        Button button = new Button(parent, SWT.PUSH);
        button.setText(text);
        button.setLayoutData(GridDataBuilder.create().align(SWT.FILL, SWT.CENTER).grab(true, false).build());
        button.addListener(SWT.Selection, e -> action.run());
    }

    /**
     * Shows the steps, and the selected target's first document as the steps make it of the
     * source document.
     */
    void refresh() {
        // Each line reads as the target's name, a colon, and the step's description.
        stepList.setItems(operations.stream().map(op -> op.getTargetCollection().getName() + ": " + op.getDescription()).toArray(String[]::new));
        // Steps are reset both before and after the preview, so the preview starts from, and
        // leaves behind, the state that a real run also resets to.
        operations.forEach(Operation::reset);
        List<DocumentRoot> produced = PipelineRunner.apply(operations, targetsPanel.getTargets(), source, sample.copyDocument(), message -> {})
                .getEntries().get(targetsPanel.getSelection());
        operations.forEach(Operation::reset);
        // Only the first document produced for the target is shown.
        targetPanel.setDocument(produced == null ? new DocumentRoot("", "_id") : produced.get(0));
    }

    private void add(Operation operation) {
        operations.add(operation);
        refresh();
    }

    /** The text the user enters, or null when cancelled. */
    private String ask(String title, String message, String initial) {
        // The validator blocks OK on blank text, and the result is trimmed.
        InputDialog dialog = new InputDialog(getShell(), title, message, initial, text -> text.isBlank() ? "Enter a name." : null);
        return dialog.open() == Window.OK ? dialog.getValue().trim() : null;
    }

    private DocumentNode selected(FieldListPanel panel, String title) {
        DocumentNode node = panel.getSelectedNode();
        if (node == null) {
            // Tells the user which panel needs a selection; the caller still gets null and
            // returns.
            Dialogs.showInfo(getShell(), title, "Select a field of the " + (panel == sourcePanel ? "source" : "target") + " document first.");
        }
        return node;
    }

    /** Adds a field, blank or a copy of a source field, to the selected object of the target document or to its top. */
    void addField() {
        CollectionInfo target = targetsPanel.getSelection();
        // A selected object or array becomes the parent; otherwise the field goes to the
        // document's top level, whose path is empty.
        DocumentNode parent = targetPanel.getSelectedNode() instanceof ContainerNode node ? node : targetPanel.getDocument();
        String parentPath = parent instanceof DocumentRoot ? "" : parent.getPath();
        AddFieldDialog dialog = new AddFieldDialog(getShell(), sample, parent.getChildren().stream().map(DocumentNode::getName).toList());
        if (dialog.open() != Window.OK) {
            return;
        }
        if (dialog.getSourceNode() == null) {
            add(new AddFieldOperation(target, dialog.getFieldName(), parentPath, dialog.getSelectedType()));
        } else {
            // The copy step and the type change are added without a refresh between them, so the
            // preview is built once with both.
            operations.add(new AddFieldOperation(target, dialog.getFieldName(), parentPath, dialog.getSourceNode().getPath()));
            if (dialog.getSelectedType() != FieldType.UNKNOWN) {
                // The field path joins parent and name; for example, parent "address" and name
                // "zip" give "address.zip", and at the top level just "zip". The new type's
                // default value from TextRenderer serves as the fallback.
                operations.add(new ChangeTypeOperation(target, (parentPath.isEmpty() ? "" : parentPath + ".") + dialog.getFieldName(),
                        dialog.getSelectedType(), new TextRenderer().defaultValue(dialog.getSelectedType())));
            }
            refresh();
        }
    }

    void changeType() {
        DocumentNode node = selected(targetPanel, "Change type");
        if (node == null) {
            return;
        }
        Map<FieldType, Double> counts = new LinkedHashMap<>();
        // A field not found in the sample's statistics leaves counts empty.
        DocumentNode field = stats.resolvePath(node.getPath());
        if (field != null) {
            field.findAttribute(FieldTypeStats.class).ifPresent(s -> s.typeCounts.forEach((type, count) -> counts.put(type, (double) count)));
        }
        ChangeTypeDialog dialog = new ChangeTypeDialog(getShell(), new FieldModel(node, null), node.getPath(), counts);
        // UNKNOWN is treated as no choice, the same as cancelling.
        if (dialog.open() == Window.OK && dialog.getSelectedType() != FieldType.UNKNOWN) {
            add(new ChangeTypeOperation(targetsPanel.getSelection(), node.getPath(), dialog.getSelectedType(), dialog.getFallbackValue()));
        }
    }

    /** Adds a counter to the selected target's documents that relates them to another target. */
    void insertRelationship() {
        CollectionInfo target = targetsPanel.getSelection();
        // A target is never related to itself.
        List<CollectionInfo> others = targetsPanel.getTargets().stream().filter(t -> !t.equals(target)).toList();
        if (others.isEmpty()) {
            Dialogs.showInfo(getShell(), "Insert relationship", "There is no other target collection to relate " + target.getName() + " with.");
            return;
        }
        List<String> labels = new ArrayList<>(others.stream().map(CollectionInfo::getName).toList());
        // Cancel is the last button, so its index equals others.size().
        labels.add("Cancel");
        int choice = Dialogs.askChoice(getShell(), "Insert relationship", "Relate " + target.getName() + " with:", MessageDialog.QUESTION,
                labels.toArray(String[]::new), 0);
        // Any index outside others, such as Cancel or a closed dialog, gives null and adds
        // nothing. The suggested name is the other target's name plus "_key", for example
        // "customers_key".
        String name = choice >= 0 && choice < others.size() ? ask("Insert relationship", "Name of the counter field:", others.get(choice).getName() + "_key") : null;
        if (name != null) {
            add(new InsertRelationshipOperation(name, target, others.get(choice)));
        }
    }

    /** Moves the selected field of the target document into documents of another collection. */
    void extractArray() {
        CollectionInfo target = targetsPanel.getSelection();
        DocumentNode node = selected(targetPanel, "Extract array");
        // The default collection name joins the target and the field; for example, orders and
        // items give orders_items.
        String name = node == null ? null : ask("Extract array", "Collection to extract " + node.getPath() + " into:", target.getName() + "_" + node.getName());
        if (name == null) {
            return;
        }
        int keys = Dialogs.askChoice(getShell(), "Extract array", "Where do the keys of the extracted documents go?", MessageDialog.QUESTION,
                new String[] { "In place of each element", "One field in the document", "Cancel" }, 0);
        // Button 0 puts each key in place of its element, and button 1 puts the keys in one field;
        // button 2 or a closed dialog cancels.
        if (keys == 0 || keys == 1) {
            // The new collection lives on the same connection and in the same database as the
            // target.
            CollectionInfo foreign = new CollectionInfo(name, target.getSource(), target.getLocation());
            operations.add(new ExtractArrayOperation(target, foreign, node.getPath(), keys == 0));
            // The new collection joins the targets, so its documents can be previewed and are
            // written on a run.
            targetsPanel.add(foreign);
            refresh();
        }
    }

    /** Makes a document of a new collection per element of the selected source array or object. */
    void unwind() {
        DocumentNode node = selected(sourcePanel, "Unwind");
        CollectionInfo parent = targetsPanel.getSelection();
        // Only an array or object can be unwound; a plain field or no selection ends here without
        // adding a step.
        String name = node == null || !node.isComplex() ? null : ask("Unwind", "Collection to unwind " + node.getPath() + " into:", node.getName());
        if (name == null) {
            return;
        }
        CollectionInfo target = new CollectionInfo(name, parent.getSource(), parent.getLocation());
        List<Operation> steps = new ArrayList<>();
        // The shape of the first element decides which fields are copied for every element.
        DocumentNode element = node.getChildren().get(0);
        for (DocumentNode field : element instanceof ArrayField ? element.getChildren() : List.of(element)) {
            // When the element is an ArrayField, each of its children is copied as a top-level
            // field of the same name. Otherwise a single field named after the unwound node takes
            // the element itself, from the empty path.
            AddFieldOperation add = new AddFieldOperation(target, field == element ? node.getName() : field.getName(), "", field == element ? "" : field.getName());
            add.setIncluded(true);
            steps.add(add);
        }
        // Each new document also gets a field named after the parent plus "_key", such as
        // orders_key, that relates it back to the parent target.
        steps.add(new InsertRelationshipOperation(parent.getName() + "_key", target, parent, false));
        operations.add(new UnwindOperation(target, node.getPath(), steps));
        targetsPanel.add(target);
        refresh();
    }

    void remove() {
        // The indices of stepList and operations match, because refresh rebuilds the list from
        // operations.
        if (stepList.getSelectionIndex() >= 0) {
            operations.remove(stepList.getSelectionIndex());
            refresh();
        }
    }

    void move(int by) {
        int from = stepList.getSelectionIndex(), to = from + by;
        if (from >= 0 && to >= 0 && to < operations.size()) {
            Collections.swap(operations, from, to);
            refresh();
            // setItems in refresh clears the list's selection, so the moved step is selected again
            // at its new place.
            stepList.select(to);
        }
    }

    private void file(int style) {
        FileDialog dialog = new FileDialog(getShell(), style);
        dialog.setFilterExtensions(new String[] { "*.json", "*" });
        String path = dialog.open();
        try {
            // A cancelled dialog returns null, and nothing happens.
            if (path != null && style == SWT.SAVE) {
                save(Path.of(path));
            } else if (path != null) {
                load(Path.of(path));
            }
        } catch (IOException | RuntimeException e) {
            // Parse failures and I/O failures are both reported in one dialog.
            Dialogs.showError(getShell(), "Reschema steps", "The steps could not be " + (style == SWT.SAVE ? "saved" : "loaded") + ": " + e.getMessage());
        }
    }

    void save(Path path) throws IOException {
        // Each step is stored as its map in a list under the single key operations.
        Document steps = new Document("operations", operations.stream().map(Operation::toMap).toList());
        Files.writeString(path, steps.toJson(JsonWriterSettings.builder().outputMode(JsonMode.EXTENDED).indent(true).build()));
    }

    /** Replaces the steps by the saved ones, and adds the collections they write to the targets. */
    void load(Path path) throws IOException {
        List<Operation> loaded = new ArrayList<>();
        // All steps are parsed before the current ones are cleared, so a file that fails to parse
        // leaves the steps as they were.
        for (Object map : Document.parse(Files.readString(path)).getList("operations", Object.class)) {
            loaded.add(Operation.fromMap((Map) map));
        }
        operations.clear();
        operations.addAll(loaded);
        for (Operation operation : loaded) {
            // Each step's target, and any related collection, is added to the targets so the
            // preview and the run see them.
            targetsPanel.add(operation.getTargetCollection());
            if (operation.hasRelatedCollection()) {
                targetsPanel.add(operation.getRelatedCollection());
            }
        }
        refresh();
    }

    /** Writes the source collection through copies of the steps into the targets, replacing them. */
    void run() {
        // Takes a snapshot of the targets and copies of the steps, so edits made while the run is
        // in progress do not reach the task.
        List<CollectionInfo> targets = new ArrayList<>(targetsPanel.getTargets());
        // Collections that already exist on the connection are listed for confirmation, since the
        // run drops them.
        List<String> existing = targets.stream().filter(t -> connection.getCollectionNames(t.getLocation()).contains(t.getName())).map(CollectionInfo::toString).toList();
        if (!existing.isEmpty() && !Dialogs.confirm(getShell(), "Run reschema", "These collections will be replaced:\n" + String.join("\n", existing), "Replace")) {
            return;
        }
        running = TaskRunner.submit(new PipelineRunner(connection, source, targets, operations.stream().map(Operation::copy).toList()));
        // Every 200 ms the log text is replaced by the task's whole log, until the task finishes
        // or the log widget is disposed.
        getDisplay().timerExec(200, new Runnable() {
            @Override
            public void run() {
                if (!log.isDisposed()) {
                    log.setText(running.getLog());
                    if (!running.isFinished()) {
                        getDisplay().timerExec(200, this);
                    }
                }
            }
        });
    }
}
