/*
 * Builds the key bindings of a document tree: each entry ties a key and modifier mask to a
 * condition on the ContextMenuInfo and to an action on the tree view or its host.
 */
package app.utils.docsview;

import org.eclipse.swt.SWT;

import t3.utils.shortcuts.ShortcutTable;

/**
 * The keyboard shortcuts of a document tree.
 */
final class TreeShortcuts {

    private TreeShortcuts() {
    }

    static ShortcutTable<ContextMenuInfo> create(TreeViewHost host, DocumentTreeView view) {
        // Ctrl+C (SWT.MOD1 is Command on macOS) is bound twice with different conditions: a single
        // value copies as text, several values copy as fields, and Shift copies the field path.
        // Ctrl+F and F5 always apply. Keypad + and * both expand the selection and differ only in
        // the flag they pass. Return is registered as a traversal key, so it expands or collapses
        // the selected node.
        return new ShortcutTable<ContextMenuInfo>()
                .on('f', SWT.MOD1, c -> true, c -> view.showSearch(true, false))
                .on(SWT.F5, 0, c -> true, c -> host.reload())
                .on('c', SWT.MOD1, ContextMenuInfo::hasSingleValue, c -> host.copy(CopyMode.VALUE_AS_TEXT))
                .on('c', SWT.MOD1, ContextMenuInfo::hasMultipleValues, c -> host.copy(CopyMode.FIELD))
                .on('c', SWT.MOD1 | SWT.SHIFT, ContextMenuInfo::hasSingleValue, c -> host.copy(CopyMode.FIELD_PATH))
                .on(SWT.KEYPAD_ADD, 0, ContextMenuInfo::hasContainer, c -> view.expandSelection(false))
                .on(SWT.KEYPAD_MULTIPLY, 0, ContextMenuInfo::hasContainer, c -> view.expandSelection(true))
                .on(SWT.KEYPAD_SUBTRACT, 0, c -> true, c -> view.collapseSelection(false))
                .on(SWT.HOME, SWT.MOD1, ContextMenuInfo::hasItems, c -> view.selectFirst())
                .on(SWT.END, SWT.MOD1, ContextMenuInfo::hasItems, c -> view.selectLast())
                .onTraverse(SWT.CR, 0, ContextMenuInfo::canExpand, c -> view.expandSelection(false))
                .onTraverse(SWT.CR, 0, ContextMenuInfo::canCollapse, c -> view.collapseSelection(false));
    }
}
