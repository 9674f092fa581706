/*
 * Lists the query bookmarks stored as XML files in a folder under the app settings folder, and
 * saves, duplicates and deletes them for the owning SqlQueryView. Every change writes or removes a
 * file and then calls load, which rereads the whole folder, so the bookmarks field and the list
 * widget are rebuilt together, sorted by name. The owner builds new bookmarks through
 * createBookmark and reports failures through showStatus. Selections in the list go to a
 * ForwardingSelectionAdapter built on this panel.
 */
package t3.eldanex.gui.view;

import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.util.ArrayList;
import java.util.Comparator;
import java.util.List;
import java.util.Map;
import java.util.concurrent.atomic.AtomicBoolean;
import java.util.stream.Stream;

import org.eclipse.jface.dialogs.InputDialog;
import org.eclipse.jface.window.Window;
import org.eclipse.swt.SWT;
import org.eclipse.swt.layout.GridData;
import org.eclipse.swt.layout.GridLayout;
import org.eclipse.swt.widgets.Button;
import org.eclipse.swt.widgets.Composite;
import org.pmw.tinylog.Logger;

import com.thoughtworks.xstream.XStream;

import t3.utils.settings.AppSettings;

/**
 * The bookmarks of SQL queries, each kept in its own file, listed beside the owner's editor:
 * save, duplicate and delete; selecting one opens it in the owner.
 */
class BookmarksPanel extends Composite {

    SqlQueryView owner;
    /**
     * Its items match the bookmarks field index by index; getSelected depends on that.
     */
    final org.eclipse.swt.widgets.List list;
    final List<Bookmark> bookmarks = new ArrayList<>();

    BookmarksPanel(Composite parent, SqlQueryView owner) {
        super(parent, SWT.NONE);
        this.owner = owner;
        // Three equal columns: the list spans all three, and each of the three buttons takes one
        // column below it.
        setLayout(new GridLayout(3, true));
        list = new org.eclipse.swt.widgets.List(this, SWT.BORDER | SWT.SINGLE | SWT.V_SCROLL);
        list.setLayoutData(new GridData(SWT.FILL, SWT.FILL, true, true, 3, 1));
        list.addSelectionListener(new ForwardingSelectionAdapter(this));
        // A cancelled dialog saves nothing.
        button("Save...", () -> {
            InputDialog dialog = new InputDialog(getShell(), "Save Bookmark", "Name:", "", null);
            if (dialog.open() == Window.OK) {
                save(owner.createBookmark(dialog.getValue()));
            }
        });
        button("Duplicate", () -> {
            if (getSelected() != null) {
                // save gives the copy a new file named by its id only when the copy has no path.
                save(getSelected().duplicate());
            }
        });
        button("Delete", () -> {
            if (getSelected() != null) {
                delete(getSelected());
            }
        });
        // Fills the list before the panel is first shown.
        load();
    }

    private void button(String text, Runnable action) {
        Button button = new Button(this, SWT.PUSH);
        button.setText(text);
        button.setLayoutData(new GridData(SWT.FILL, SWT.CENTER, true, false));
        button.addListener(SWT.Selection, e -> action.run());
    }

    static Path folder() {
        return AppSettings.getInstance().getFolder().resolve("sql-bookmarks");
    }

    private static XStream xstream() {
        XStream xstream = new XStream();
        // Bookmarks are stored as maps through toMap and fromMap, so only java.util types need to
        // be permitted when reading.
        xstream.allowTypesByWildcard(new String[] { "java.util.**" });
        return xstream;
    }

    Bookmark getSelected() {
        int index = list.getSelectionIndex();
        // A selection index of -1 means nothing is selected, and the result is null.
        return index < 0 ? null : bookmarks.get(index);
    }

    /** Reads the bookmark files; one stored without an id is written back with the id it got. */
    void load() {
        // Cleared first so that repeated loads do not pile up duplicate entries.
        bookmarks.clear();
        // With no folder the list is simply emptied by the setItems call below.
        if (Files.isDirectory(folder())) {
            try (Stream<Path> files = Files.list(folder())) {
                for (Path file : files.filter(f -> f.toString().endsWith(".xml")).toList()) {
                    try {
                        AtomicBoolean generated = new AtomicBoolean();
                        Bookmark bookmark = Bookmark.fromMap((Map) xstream().fromXML(Files.readString(file)), generated);
                        // The path comes from the file actually read, so later saves and deletes
                        // hit that file.
                        bookmark.setPath(file.toString());
                        if (generated.get()) {
                            write(bookmark);
                        }
                        bookmarks.add(bookmark);
                    } catch (Exception e) {
                        Logger.warn(e, "Could not read the bookmark {}", file);
                    }
                }
            } catch (IOException e) {
                Logger.warn(e, "Could not list the bookmarks");
            }
        }
        // Sorted before the items are set, so list positions match the sorted bookmarks.
        bookmarks.sort(Comparator.comparing(Bookmark::getName));
        list.setItems(bookmarks.stream().map(Bookmark::getName).toArray(String[]::new));
    }

    private static void write(Bookmark bookmark) throws IOException {
        // The folder may not exist before the first save.
        Files.createDirectories(folder());
        Files.writeString(Paths.get(bookmark.getPath()), xstream().toXML(bookmark.toMap()));
    }

    /** Keeps the bookmark in its file (a new one, named by its id, if it has none) and lists it. */
    void save(Bookmark bookmark) {
        if (bookmark.getPath() == null) {
            // A bookmark with id X gets the file X.xml in the bookmarks folder.
            bookmark.setPath(folder().resolve(bookmark.getId() + ".xml").toString());
        }
        try {
            write(bookmark);
        } catch (IOException e) {
            // load still runs, so the list shows what is really on disk.
            owner.showStatus("Could not save the bookmark: " + e.getMessage());
        }
        load();
    }

    void delete(Bookmark bookmark) {
        try {
            // A file that is already gone is not an error; load drops the entry anyway.
            Files.deleteIfExists(Paths.get(bookmark.getPath()));
        } catch (IOException e) {
            owner.showStatus("Could not delete the bookmark: " + e.getMessage());
        }
        load();
    }
}
