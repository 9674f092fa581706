/*
 * Shows a titled pane with a single-selection tree of a connection's databases, where one database
 * can be opened on its collection names. create builds the title line and lays the pane out.
 * refresh must run before expandTo, because expandTo reads the connection that refresh stores and
 * can only find database items that refresh added. Both lists stop at a limit and end with an item
 * counting the names left out.
 */
package app.eldanex.gui;

import java.util.List;
import java.util.Optional;
import java.util.function.Function;

import org.eclipse.swt.SWT;
import org.eclipse.swt.widgets.Composite;
import org.eclipse.swt.widgets.Label;
import org.eclipse.swt.widgets.Tree;
import org.eclipse.swt.widgets.TreeItem;

import t3.utils.connman.Connection;
import t3.utils.swt.GridDataBuilder;
import t3.utils.swt.GridLayoutBuilder;

/**
 * Where a new object goes: a line naming it, and the connection's databases with the target
 * database opened on the objects it already has.
 */
public class NamespacePane extends Composite {

    private final Tree tree;
    /**
     * Stored by refresh and read by expandTo to fetch the chosen database's collection names.
     */
    private Connection connection;

    private NamespacePane(Composite parent, String title) {
        super(parent, SWT.NONE);
        setLayout(GridLayoutBuilder.fillDefaults().build());
        new Label(this, SWT.NONE).setText(title);
        tree = new Tree(this, SWT.BORDER | SWT.SINGLE);
        // The tree fills the width but keeps a height hint of 90 pixels and does not grab vertical
        // space.
        tree.setLayoutData(GridDataBuilder.createFill().grab(true, false).hint(SWT.DEFAULT, 90).build());
    }

    public static NamespacePane create(Composite parent, Connection connection, String database, String name,
            ObjectKind kind, Optional<String> source) {
        // Example: database "shop" with name "orders" gives target "shop.orders"; a null or empty
        // name gives just "shop".
        String target = name == null || name.isEmpty() ? database : database + "." + name;
        NamespacePane pane = new NamespacePane(parent, "New " + kind + " in " + connection.getDisplayName() + " / "
                + target + source.map(s -> " (from " + s + ")").orElse(""));
        pane.setLayoutData(GridDataBuilder.createFill().grab(true, false).build());
        return pane;
    }

    /** Lists the connection's databases, the first limit of them. */
    public void refresh(Connection connection, int limit) {
        this.connection = connection;
        // Clears the earlier items so a repeated refresh does not add the databases twice.
        tree.removeAll();
        addItems(connection.getDatabases(), limit, name -> new TreeItem(tree, SWT.NONE));
    }

    /** Opens the database's item on its collections, the first limit of them, and selects it. */
    public void expandTo(String database, int limit) {
        for (TreeItem item : tree.getItems()) {
            if (item.getText().equals(database)) {
                // Drops earlier children so opening the same database again does not duplicate its
                // collections.
                item.removeAll();
                addItems(connection.getCollectionNames(database), limit, name -> new TreeItem(item, SWT.NONE));
                item.setExpanded(true);
                tree.setSelection(item);
                tree.showItem(item);
            }
        }
    }

    private static void addItems(List<String> names, int limit, Function<String, TreeItem> create) {
        // A negative limit makes Stream.limit throw IllegalArgumentException.
        names.stream().limit(limit).forEach(name -> create.apply(name).setText(name));
        if (names.size() > limit) {
            // Example: 12 names with limit 10 give 10 items and a last "… 2 more"; exactly 10
            // names give no extra item. The create lambdas here ignore their argument, so null is
            // passed.
            create.apply(null).setText("\u2026 " + (names.size() - limit) + " more");
        }
    }
}
