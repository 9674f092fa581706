package t3.utils.docsview.tableview;

/**
 * Puts a level's title column (the field of the root name) first among its field columns.
 */
final class TitleColumnOrder {

    private TitleColumnOrder() {
    }

    static void configure(TableLayoutBuilder builder, String rootName) {
        builder.columns.stream().filter(column -> column.getKind().isDataColumn() && column.getName().equals(rootName)).findFirst()
                .ifPresent(title -> {
                    builder.columns.remove(title);
                    builder.columns.add((int) builder.columns.stream().filter(column -> !column.getKind().isDataColumn()).count(), title);
                });
    }
}
