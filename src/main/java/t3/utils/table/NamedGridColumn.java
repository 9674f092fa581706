package t3.utils.table;

/**
 * A column of a {@link DataTable} with its name as header text until another text is set.
 */
public class NamedGridColumn extends DataColumn {

    public NamedGridColumn(String name) {
        super(name);
    }
}
