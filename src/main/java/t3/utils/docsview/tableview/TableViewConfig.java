package t3.utils.docsview.tableview;

import java.util.Collection;
import java.util.List;
import java.util.Optional;
import java.util.Set;
import java.util.function.Predicate;

import org.eclipse.swt.SWT;

import app.utils.docsview.DocsTableViewState;
import app.utils.document.DocumentNode;
import app.utils.document.DocumentRoot;
import t3.utils.text.TextRenderer;

/**
 * How a table level shows its rows: the columns the user added (as the fields of a template
 * document), which rows it hides, their order, the title column and the last layout.
 */
class TableViewConfig {

    private final DocumentRoot documentRoot;
    private final Predicate<ColumnKey> rootFilter;
    private final SortColumn sortKind;
    private final String sortField;
    private final SortOrder sortOrder;
    private boolean singleRow;
    private TableLayout layout;

    TableViewConfig() {
        this(new DocumentRoot(), key -> true, SortColumn.KEY, null, SortOrder.NONE);
    }

    private TableViewConfig(DocumentRoot documentRoot, Predicate<ColumnKey> rootFilter, SortColumn sortKind, String sortField, SortOrder sortOrder) {
        this.documentRoot = documentRoot;
        this.rootFilter = rootFilter;
        this.sortKind = sortKind;
        this.sortField = sortField;
        this.sortOrder = sortOrder;
    }

    /** The template whose fields are the added columns. */
    DocumentRoot getDocumentRoot() {
        return documentRoot;
    }

    Predicate<ColumnKey> getRootFilter() {
        return rootFilter;
    }

    /** The layout a level with this config last had, which a rebuilt level starts from. */
    Optional<TableLayout> getLayout() {
        return Optional.ofNullable(layout);
    }

    void replaceDiffState(TableLayout layout) {
        this.layout = layout;
    }

    /** The name of the title column: the id field. */
    String getRootName() {
        return getDefaults().getIdFieldName();
    }

    /** The font style of the title column's cells. */
    int getTitleMode() {
        return SWT.BOLD;
    }

    /** What decides whether a value may be edited as text. */
    TextRenderer getDefaults() {
        return LevelColumn.renderer;
    }

    Collection<ColumnSpec> getAddedColumns() {
        return documentRoot.getChildren().stream().map(field -> new ColumnSpec(field.getName(), field.getType())).toList();
    }

    TableViewConfig withColumns(Set<ColumnSpec> columns) {
        DocumentRoot template = new DocumentRoot();
        columns.forEach(column -> template.addField(new DocumentNode(column.name(), column.type())));
        return copy(template, rootFilter, sortKind, sortField, sortOrder);
    }

    /** A config for a level below this one: the same added columns, all rows, as given. */
    TableViewConfig getBuilder() {
        return copy(documentRoot, key -> true, SortColumn.KEY, null, SortOrder.NONE);
    }

    TableViewConfig build() {
        return this;
    }

    /** Marks the rows as the elements of one array given on its own. */
    TableViewConfig setFlag(boolean singleRow) {
        this.singleRow = singleRow;
        return this;
    }

    boolean isSingleRow() {
        return singleRow;
    }

    /** Rows in the order of the column of this kind, or of this name when one is given. */
    TableViewConfig sorted(SortColumn kind, String field, SortOrder order) {
        return copy(documentRoot, rootFilter, kind, field, order);
    }

    SortColumn getSortKind() {
        return sortKind;
    }

    String getSortField() {
        return sortField;
    }

    SortOrder getSortOrder() {
        return sortOrder;
    }

    /** Rows in the order the view's state keeps. */
    TableViewConfig applyViewState(DocsTableViewState state) {
        return state.getRowSortField() == null ? this : sorted(SortColumn.FIELD, state.getRowSortField(), state.getRowSortOrder());
    }

    /** The rows without the ones with these labels. */
    TableViewConfig select(Set<String> labels) {
        return copy(documentRoot, key -> rootFilter.test(key) && !labels.contains(key.getLabel()), sortKind, sortField, sortOrder);
    }

    private TableViewConfig copy(DocumentRoot template, Predicate<ColumnKey> filter, SortColumn kind, String field, SortOrder order) {
        return new TableViewConfig(template, filter, kind, field, order).setFlag(singleRow);
    }

    List<ColumnKey> filter(Collection<ColumnKey> keys) {
        return keys.stream().filter(rootFilter).toList();
    }
}
