package app.utils.docsview;

import java.util.List;

import org.eclipse.swt.SWT;
import org.eclipse.swt.custom.StackLayout;
import org.eclipse.swt.events.FocusListener;
import org.eclipse.swt.events.MenuListener;
import org.eclipse.swt.graphics.Color;
import org.eclipse.swt.widgets.Composite;
import org.eclipse.swt.widgets.Control;
import org.eclipse.swt.widgets.MenuItem;
import org.eclipse.swt.widgets.Text;

import app.utils.document.DocumentModel;
import app.utils.document.DocumentNode;
import app.utils.document.FieldType;
import t3.core.edit.StyleProvider;
import t3.utils.columns.ColumnOptions;
import t3.utils.format.FormatterFactory;
import t3.utils.settings.view.ViewType;

/**
 * The results part of a documents view: the documents as a tree, as a table or as JSON text, with
 * the view's context menu. The table edits through the view.
 */
public class DocumentsPanel extends Composite implements DocumentEditor {

    /** The text selected in the JSON text. */
    record TextSelection(Text text) {
        TextSelection getSelection() {
            return this;
        }

        boolean canCopy() {
            return text.getSelectionCount() > 0;
        }

        String getText() {
            return text.getSelectionText();
        }
    }

    private final DocumentsViewBase view;
    private final StackLayout stack = new StackLayout();
    private final DocumentTreeView treeView;
    private DocsViewPanel tablePanel;
    private Text jsonText;
    private ViewType mode = ViewType.TREE_VIEW;
    private ColumnOptions columnOptions = ColumnOptions.create().build();
    private boolean showDetails = true;
    private boolean linesVisible = true;
    private List<String> columns = List.of();
    private FocusListener tableFocusListener;

    DocumentsPanel(Composite parent, ViewMode viewMode, DocumentsViewBase view, ViewOptions options) {
        super(parent, SWT.NONE);
        this.view = view;
        setLayout(stack);
        treeView = new DocumentTreeView(this, viewMode, view, view.labelSource, options.editable(), false, false);
        treeView.addMenuListener(MenuListener.menuShownAdapter(e -> {
            for (MenuItem item : treeView.getContextMenu().getItems()) {
                item.dispose();
            }
            view.populateContextMenu(treeView.getContextMenu(), treeView.buildShortcutContext());
        }));
        stack.topControl = treeView;
    }

    /** How the table shows its details and lines, the mode to show, and how the table sizes its columns. */
    void configure(boolean showDetails, boolean linesVisible, boolean jsonMode, ViewType displayMode, ColumnOptions columnOptions) {
        this.showDetails = showDetails;
        this.linesVisible = linesVisible;
        this.columnOptions = columnOptions;
        setMode(jsonMode ? ViewType.JSON_VIEW : displayMode);
    }

    /** Columns the table shows whether or not the documents have the fields. */
    void setColumns(List<String> columns) {
        this.columns = columns;
        if (tablePanel != null) {
            tablePanel.setColumns(columns);
        }
    }

    /** Shows the documents as a tree, a table or JSON text. */
    void setMode(ViewType mode) {
        this.mode = mode;
        Control top = switch (mode) {
            case TABLE_VIEW -> tablePanel();
            case JSON_VIEW -> getJsonText();
            default -> treeView;
        };
        stack.topControl = top;
        layout(true, true);
        showDocuments();
    }

    private DocsViewPanel tablePanel() {
        if (tablePanel == null) {
            tablePanel = new DocsViewPanel(this, view, this, columnOptions, showDetails, linesVisible);
            tablePanel.setColumns(columns);
            tablePanel.setFocusListener(tableFocusListener);
        }
        return tablePanel;
    }

    /** Told when the table gets the focus. */
    void setTableFocusListener(FocusListener listener) {
        tableFocusListener = listener;
        if (tablePanel != null) {
            tablePanel.setFocusListener(listener);
        }
    }

    private Text getJsonText() {
        if (jsonText == null) {
            jsonText = new Text(this, SWT.MULTI | SWT.READ_ONLY | SWT.H_SCROLL | SWT.V_SCROLL);
        }
        return jsonText;
    }

    /** Shows the documents of the tree in the other mode. */
    private void showDocuments() {
        DocumentModel model = treeView.getDocument();
        if (model == null) {
            return;
        }
        if (mode == ViewType.TABLE_VIEW) {
            tablePanel().setDocuments(model.getDocuments());
        } else if (mode == ViewType.JSON_VIEW) {
            getJsonText().setText(String.join("\n", model.getDocuments().stream().map(FormatterFactory.createDefault()::render).toList()));
        }
    }

    public boolean isTreeMode() {
        return mode == ViewType.TREE_VIEW;
    }

    public boolean isTableMode() {
        return mode == ViewType.TABLE_VIEW;
    }

    public DocumentTreeView getTreeView() {
        return treeView;
    }

    /** The table, once table mode was shown. */
    public DocsViewPanel getTablePanel() {
        return tablePanel;
    }

    void setDocuments(DocumentModel documents) {
        treeView.setDocument(documents);
        showDocuments();
    }

    /** Shows the documents again after some of them changed. */
    void documentsChanged() {
        showDocuments();
    }

    boolean hasTextSelection() {
        return mode == ViewType.JSON_VIEW && !getJsonText().getText().isEmpty();
    }

    TextSelection getTextSelection() {
        return new TextSelection(getJsonText());
    }

    /** The node the user works on: the selected one in the tree, the focused cell in the table. */
    DocumentNode getSelectedNode() {
        return isTableMode() ? tablePanel.getSelectedNode() : treeView.getSelectedNode();
    }

    List getSelectedNodes() {
        return isTableMode() ? tablePanel.getSelectedNodes() : treeView.getSelectedNodes();
    }

    /** The documents of the selected nodes or rows, each once. */
    public List getSelectedDocuments() {
        return isTableMode() ? tablePanel.getSelectedDocuments() : treeView.getSelectedDocuments();
    }

    void showSearch() {
        if (isTableMode()) {
            tablePanel.showSearch(true, false);
        } else {
            treeView.showSearch(true, false);
        }
    }

    void refresh() {
        treeView.refresh();
        if (isTableMode()) {
            tablePanel.getTableView().refreshTable();
        }
    }

    // DocumentEditor: the table edits through the view

    @Override
    public boolean isReadOnly() {
        return view.isReadOnly();
    }

    @Override
    public boolean isEditingEnabled() {
        return !view.isReadOnly() && !view.isLocked();
    }

    @Override
    public void setValue(DocumentNode node, FieldType type, Object value, StyleProvider styleProvider) {
        view.editNodeValue(node, type, value, view.getEditHandler());
    }

    @Override
    public void apply(RefreshEvent event, StyleProvider styleProvider) {
        view.setValue(DocumentsViewBase.keyOf(event.document()), event.document());
    }

    @Override
    public void refreshState() {
        view.onSelect();
    }

    /** Fields in a compared document take the colour of their difference. */
    @Override
    public StyleProvider getStyleProvider() {
        return element -> element instanceof DocumentNode node && node.getDiffState() != null ? node.getDiffState().getSyncColour() : (Color) null;
    }
}
