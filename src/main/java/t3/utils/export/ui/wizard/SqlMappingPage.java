/*
 * Edits how one collection's fields map to SQL tables, in a checkbox tree of FieldMapping nodes
 * under a single CollectionMapping root. When the page is shown for a new source, it loads the
 * mapping saved under database.collection or infers one from the first 100 documents with embedded
 * objects. Each check or cell edit changes the mapping, and changed then rebinds it and redraws
 * the tree. apply stores the drop-tables choice in the mapping, hands the mapping to the output
 * and saves it as JSON.
 */
package t3.utils.export.ui.wizard;

import java.util.List;
import java.util.function.BiConsumer;
import java.util.function.Function;
import java.util.stream.Stream;

import org.bson.Document;
import org.eclipse.jface.viewers.CellEditor;
import org.eclipse.jface.viewers.CheckboxTreeViewer;
import org.eclipse.jface.viewers.ColumnLabelProvider;
import org.eclipse.jface.viewers.ComboBoxCellEditor;
import org.eclipse.jface.viewers.EditingSupport;
import org.eclipse.jface.viewers.ITreeContentProvider;
import org.eclipse.jface.viewers.TextCellEditor;
import org.eclipse.jface.viewers.TreeViewerColumn;
import org.eclipse.jface.wizard.WizardPage;
import org.eclipse.swt.SWT;
import org.eclipse.swt.widgets.Composite;
import org.eclipse.swt.widgets.Tree;

import com.google.common.collect.Iterables;
import com.google.common.collect.Streams;

import t3.sqlnosql.tosql.SqlType;
import t3.utils.bson.DocumentConverter;
import t3.utils.export.source.ExportSource;
import t3.utils.export.ui.wizard.options.ExportFormat;
import t3.utils.settings.SettingsSection;
import t3.utils.settings.SettingsStore;
import t3.utils.sqlexport.mongomappings.CollectionMapping;
import t3.utils.sqlexport.mongomappings.ArrayColumnsMapping;
import t3.utils.sqlexport.mongomappings.ArrayRowsMapping;
import t3.utils.sqlexport.mongomappings.ContainerMapping;
import t3.utils.sqlexport.mongomappings.FieldMapping;
import t3.utils.sqlexport.mongomappings.LinkChildRelationship;
import t3.utils.sqlexport.mongomappings.LinkParentRelationship;
import t3.utils.sqlexport.mongomappings.ObjectFieldMapping;
import t3.utils.sqlexport.mongomappings.ObjectMode;
import t3.utils.sqlexport.mongomappings.ValueMapping;
import t3.utils.swt.GridDataBuilder;
import t3.utils.swt.GridLayoutBuilder;

/**
 * How the fields of the collection go into SQL tables: which fields, objects embedded or linked,
 * arrays as rows (with an index column) or columns (how many), the names of columns and tables,
 * and the column types. The mapping of a collection is saved when the wizard finishes and loaded
 * the next time.
 */
class SqlMappingPage extends WizardPage {
    /**
     * Order matters: setMode takes the ObjectMode constant at the chosen index, and modeOf picks
     * an entry by index.
     */
    static final List<String> OBJECT_MODES = List.of("Embed", "Link on child", "Link on parent");
    /**
     * The second entry is the one setMode and modeOf test for the column layout.
     */
    static final List<String> ARRAY_MODES = List.of("Rows", "Columns");

    private final ExportWizard wizard;
    /**
     * Saved mappings as JSON, keyed by database.collection.
     */
    private final SettingsSection saved = SettingsStore.getInstance().getSection("SqlExport");
    /**
     * The source the current mapping was built for; the mapping is loaded again only when the
     * source changes.
     */
    private ExportSource mapped;
    CollectionMapping mapping;
    CheckboxTreeViewer viewer;

    SqlMappingPage(ExportWizard wizard) {
        super("sql", "SQL Mapping", null);
        setDescription("Check the fields to export and choose their tables and columns.");
        this.wizard = wizard;
    }

    @Override
    public void createControl(Composite parent) {
        Composite panel = new Composite(parent, SWT.NONE);
        panel.setLayout(GridLayoutBuilder.create().build());
        Tree tree = new Tree(panel, SWT.BORDER | SWT.CHECK | SWT.FULL_SELECTION | SWT.V_SCROLL | SWT.H_SCROLL);
        tree.setHeaderVisible(true);
        tree.setLayoutData(GridDataBuilder.createFill().hint(600, 300).build());
        viewer = new CheckboxTreeViewer(tree);
        viewer.setContentProvider(new ITreeContentProvider() {
            @Override
            public Object[] getElements(Object input) {
                // The input is the one-element array set in setVisible, so the root mapping is the
                // only top element.
                return (Object[]) input;
            }

            @Override
            public Object[] getChildren(Object element) {
                return element instanceof ContainerMapping c ? c.getChildren().toArray() : new Object[0];
            }

            @Override
            public Object getParent(Object element) {
                // The root's parent is null, which the columns also use to tell the root apart.
                return ((FieldMapping) element).getParent();
            }

            @Override
            public boolean hasChildren(Object element) {
                return getChildren(element).length > 0;
            }
        });
        viewer.setCheckStateProvider(new org.eclipse.jface.viewers.ICheckStateProvider() {
            @Override
            public boolean isChecked(Object element) {
                // Checked means the field is exported; unchecking marks it ignored.
                return !((FieldMapping) element).isIgnored();
            }

            @Override
            public boolean isGrayed(Object element) {
                return false;
            }
        });
        viewer.addCheckStateListener(e -> {
            ((FieldMapping) e.getElement()).setIgnored(!e.getChecked());
            // Rebinds and redraws after each check, just as after a cell edit.
            changed();
        });
        // Choices of null make the field name read-only.
        column("Field", 160, m -> m.getColumn().getName(), m -> null, null);
        // The root gets no choices, so its mode cannot be edited. Object fields offer the object
        // modes, arrays the array modes, and values nothing.
        column("Mapping", 110, SqlMappingPage::modeOf, m -> m.getParent() == null ? null : m instanceof ObjectFieldMapping ? OBJECT_MODES
                : m instanceof ArrayRowsMapping || m instanceof ArrayColumnsMapping ? ARRAY_MODES : null, this::setMode);
        // An empty choice list means free-text editing.
        column("Table / column", 140, m -> m instanceof ValueMapping v ? v.getColumnName() : m.getSqlTableName(), m -> List.of(), (m, name) -> {
            if (m instanceof ValueMapping v) {
                // A blank name is stored as null, not as an empty name.
                v.getBinding().name = name.isBlank() ? null : name;
            } else {
                m.getRelationship().setTableName(name.isBlank() ? null : name);
            }
        });
        // For row arrays this cell holds the index column name; for column arrays it shows the
        // number of children, the columns the array spreads into.
        column("Index / count", 90, m -> m instanceof ArrayRowsMapping r ? r.getRequestedIndexColumnName()
                : m instanceof ArrayColumnsMapping c ? String.valueOf(c.getChildren().size()) : "",
                m -> m instanceof ArrayRowsMapping || m instanceof ArrayColumnsMapping ? List.of() : null, (m, value) -> {
            // Row arrays take the text as the index column name. Otherwise only text that is all
            // digits after trimming rebuilds the array; " 3 " builds a new ArrayColumnsMapping
            // with 3, and other text is ignored.
            if (m instanceof ArrayRowsMapping r) {
                r.setRequestedIndexColumnName(value);
            } else if (value.trim().matches("\\d+")) {
                ((ContainerMapping) m.getParent()).replaceChild(m, new ArrayColumnsMapping(m.getColumn(), Integer.parseInt(value.trim())));
            }
        });
        // Only value mappings with type info show a type. The choices are the SqlType names, so
        // valueOf gets a valid name.
        column("SQL type", 110, m -> m instanceof ValueMapping v && v.getTypeInfo() != null ? v.getTypeInfo().type.name() : "",
                m -> m instanceof ValueMapping ? Stream.of(SqlType.values()).map(Enum::name).toList() : null,
                (m, type) -> ((ValueMapping) m).getBinding().type = SqlType.valueOf(type));
        setControl(panel);
    }

    @Override
    public void setVisible(boolean visible) {
        // Uses the first source; the format page offers SQL only for a single-collection scope.
        ExportSource source = wizard.getSelectedItems().get(0);
        // Showing the page again for the same source keeps the edits made so far.
        if (visible && source != mapped) {
            mapped = source;
            String map = saved.get(key(source));
            // A saved mapping is restored as it was saved; otherwise one is inferred from up to
            // 100 documents with embedded objects.
            mapping = map != null ? (CollectionMapping) FieldMapping.createFromMap(null, Document.parse(map))
                    : CollectionMapping.create(source.getCollectionName(), Streams.stream(Iterables.limit(source.documents(), 100)).map(DocumentConverter::fromDocument).toList(), ObjectMode.EMBED_OBJECTS);
            // Bound before display, as after every edit.
            mapping.bind();
            viewer.setInput(new Object[] {mapping});
        }
        super.setVisible(visible);
        // Expanded on every showing so that nested fields are visible.
        viewer.expandAll();
    }

    private static String key(ExportSource source) {
        return source.getDatabaseName() + "." + source.getCollectionName();
    }

    static String modeOf(FieldMapping m) {
        // The relationship picks the label: a parent link gives "Link on parent", a child link
        // "Link on child", and anything else "Embed". The root is excluded, so it shows no mode.
        if (m.getParent() != null && m instanceof ObjectFieldMapping) {
            return OBJECT_MODES.get(m.getRelationship() instanceof LinkParentRelationship ? 2 : m.getRelationship() instanceof LinkChildRelationship ? 1 : 0);
        }
        // Plain values and the root show empty text.
        return m instanceof ArrayRowsMapping ? ARRAY_MODES.get(0) : m instanceof ArrayColumnsMapping ? ARRAY_MODES.get(1) : "";
    }

    private void setMode(FieldMapping m, String mode) {
        if (m instanceof ObjectFieldMapping) {
            // Depends on ObjectMode listing its constants in the same order as OBJECT_MODES.
            FieldMapping.applyObjectMode(m, ObjectMode.values()[OBJECT_MODES.indexOf(mode)]);
        } else if (!mode.equals(modeOf(m))) {
            // Picking the current array mode again changes nothing. Switching builds a new array
            // mapping: a column layout starts with 1, and a row layout builds its children with
            // embedded objects.
            ContainerMapping replacement = mode.equals(ARRAY_MODES.get(1)) ? new ArrayColumnsMapping(m.getColumn(), 1) : new ArrayRowsMapping(m.getColumn());
            if (replacement instanceof ArrayRowsMapping) {
                replacement.buildChildren(ObjectMode.EMBED_OBJECTS);
            }
            ((ContainerMapping) m.getParent()).replaceChild(m, replacement);
        }
    }

    /**
     * Runs after each check and each cell edit; refresh and expandAll redraw the tree, since
     * replaced mappings are new elements.
     */
    private void changed() {
        mapping.bind();
        viewer.refresh();
        viewer.expandAll();
    }

    /**
     * A column showing text of each mapping, edited as free text (no choices) or by choosing, where
     * choices gives non-null.
     */
    private void column(String title, int width, Function<FieldMapping, String> text, Function<FieldMapping, List<String>> choices, BiConsumer<FieldMapping, String> apply) {
        TreeViewerColumn column = new TreeViewerColumn(viewer, SWT.LEFT);
        column.getColumn().setText(title);
        column.getColumn().setWidth(width);
        column.setLabelProvider(new ColumnLabelProvider() {
            @Override
            public String getText(Object element) {
                // Null text shows as an empty cell.
                String result = text.apply((FieldMapping) element);
                return result == null ? "" : result;
            }
        });
        column.setEditingSupport(new EditingSupport(viewer) {
            @Override
            protected boolean canEdit(Object element) {
                // Non-null choices are what make a cell editable.
                return choices.apply((FieldMapping) element) != null;
            }

            @Override
            protected CellEditor getCellEditor(Object element) {
                List<String> items = choices.apply((FieldMapping) element);
                // An empty list gives a text editor; otherwise a read-only combo offers the
                // choices.
                return items.isEmpty() ? new TextCellEditor(viewer.getTree()) : new ComboBoxCellEditor(viewer.getTree(), items.toArray(new String[0]), SWT.READ_ONLY);
            }

            @Override
            protected Object getValue(Object element) {
                List<String> items = choices.apply((FieldMapping) element);
                String value = text.apply((FieldMapping) element);
                // The combo takes the index of the current text, so "Columns" gives 1 and text
                // that is not a choice gives -1.
                return items.isEmpty() ? (value == null ? "" : value) : (Object) items.indexOf(value);
            }

            @Override
            protected void setValue(Object element, Object value) {
                List<String> items = choices.apply((FieldMapping) element);
                // A negative index, as the combo gives when nothing is picked, applies nothing,
                // but the tree is still redrawn.
                if (value instanceof Integer i && i >= 0) {
                    apply.accept((FieldMapping) element, items.get(i));
                } else if (value instanceof String s) {
                    apply.accept((FieldMapping) element, s);
                }
                changed();
            }
        });
    }

    /**
     * Gives the output the mapping, the drop choice kept with it, and saves it.
     */
    void apply(ExportFormat output) {
        // Put in the mapping's root properties, so the choice is saved along with the mapping.
        mapping.getRootProperties().put("dropTables", output.dropTables);
        output.mapping = mapping;
        // Saved under the mapped source's key, replacing any earlier mapping for that collection.
        saved.set(key(mapped), new Document(mapping.toMap()).toJson());
    }
}
