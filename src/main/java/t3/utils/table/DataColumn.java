package t3.utils.table;

import java.util.function.Consumer;
import java.util.function.Supplier;

import org.eclipse.swt.SWT;
import org.eclipse.swt.events.ControlListener;
import org.eclipse.swt.events.SelectionListener;
import org.eclipse.swt.widgets.Menu;
import org.eclipse.swt.widgets.TableColumn;

/**
 * A column of a {@link DataTable}. Its user data, when it is a {@link Cells}, gives the text of its
 * cells; the SWT column exists once the column is attached to a table.
 */
public abstract class DataColumn {

    /** The text a column shows for each row of its table. */
    public interface Cells {
        String textOf(Object row);
    }

    private final String name;
    private String text;
    private int width = 100;
    private Object userData;
    private Supplier<String> detailsProvider;
    private Consumer<Menu> menuHandler;
    TableColumn column;

    protected DataColumn(String name) {
        this.name = name;
        this.text = name;
    }

    public String getName() {
        return name;
    }

    public void setText(String text) {
        this.text = text;
        if (column != null) {
            column.setText(text);
        }
    }

    public int getWidth() {
        return column != null ? column.getWidth() : width;
    }

    public void setWidth(int width) {
        this.width = width;
        if (column != null) {
            column.setWidth(width);
        }
    }

    public void setUserData(Object userData) {
        this.userData = userData;
    }

    public <T> T getUserData(Class<T> type) {
        return type.isInstance(userData) ? type.cast(userData) : null;
    }

    /** Gives the tool tip of the column's header. */
    public void setDetailsProvider(Supplier<String> detailsProvider) {
        this.detailsProvider = detailsProvider;
    }

    /** Adds the column at the end of the table's columns. */
    public void attach(DataTable table) {
        column = new TableColumn(table.table, SWT.LEFT);
        column.setData(this);
        column.setText(text);
        column.setWidth(width);
        column.setMoveable(true);
        if (detailsProvider != null) {
            column.setToolTipText(detailsProvider.get());
        }
    }

    /** Told when the user resizes or moves the column. */
    public void addResizeHandler(ControlListener handler) {
        column.addControlListener(handler);
    }

    /** Told when the user clicks the column's header. */
    public void addClickHandler(SelectionListener handler) {
        column.addSelectionListener(handler);
    }

    /** Fills the menu of the column's header. */
    public void addMenuHandler(Consumer<Menu> handler) {
        menuHandler = handler;
    }

    Consumer<Menu> getMenuHandler() {
        return menuHandler;
    }

    String textOf(Object row) {
        Cells cells = getUserData(Cells.class);
        return cells == null ? "" : cells.textOf(row);
    }
}
