package t3.utils.docsview.tableview;

import org.eclipse.swt.SWT;

import t3.utils.shortcuts.ShortcutTable;

/**
 * The keys of a documents table: Return opens the cell, Ctrl+Return the column below its level,
 * Backspace goes back a level, Ctrl+Home/End to the first and last row, Home/End to the first and
 * last column, Space marks the column, Ctrl+Space collapses it, Ctrl+A selects all rows and
 * Ctrl+Shift+C copies them as CSV with headers.
 */
final class DocsTableShortcuts {

    private DocsTableShortcuts() {
    }

    static ShortcutTable<Void> create(DocsTableView view) {
        return new ShortcutTable<Void>()
                .on(SWT.CR, 0, c -> true, c -> view.expandCell(true))
                .on(SWT.KEYPAD_CR, 0, c -> true, c -> view.expandCell(true))
                .on(SWT.CR, SWT.MOD1, c -> true, c -> view.expandCell(false))
                .on(SWT.BS, 0, c -> view.getData().hasParent(), c -> view.copyValue())
                .on(SWT.HOME, SWT.MOD1, c -> true, c -> view.selectFirst())
                .on(SWT.END, SWT.MOD1, c -> true, c -> view.selectLast())
                .on(SWT.HOME, 0, c -> true, c -> view.selectFirstColumn())
                .on(SWT.END, 0, c -> true, c -> view.selectLastColumn())
                .on(' ', 0, c -> true, c -> view.toggleCurrent())
                .on(' ', SWT.MOD1, c -> true, c -> view.selectCurrentRow())
                .on('a', SWT.MOD1, c -> true, c -> view.selectAll())
                .on('c', SWT.MOD1 | SWT.SHIFT, c -> true, c -> view.copyAsCsv(true));
    }
}
