package t3.utils.table;

/**
 * Told when the user selects other cells of a {@link DataTable}.
 */
@FunctionalInterface
public interface TableListener {

    void selectionChanged(CellSelection selection);
}
