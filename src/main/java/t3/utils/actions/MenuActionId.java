/*
 * Lists the menu commands, each holding an accelerator made by OR-ing SWT modifier masks with a
 * character; getAccelerator returns it, and 0 marks a command with no key.
 */
package t3.utils.actions;

import org.eclipse.swt.SWT;

/**
 * The commands of the menus, with the key each is bound to (0 for none).
 */
public enum MenuActionId {
    MAIN_MENU_EDIT_COPY_VALUE_AS_TEXT(SWT.MOD1 | 'C'),
    MAIN_MENU_EDIT_COPY_VALUE(0),
    MAIN_MENU_EDIT_COPY_FIELD(0),
    MAIN_MENU_EDIT_COPY_PATH(SWT.MOD1 | SWT.SHIFT | 'C'),
    MAIN_MENU_EDIT_COPY_OBJECT_ID_DATE(0),
    MAIN_MENU_COLLECTION_COPY(0),
    MAIN_MENU_COLLECTION_CLEAR(0),
    MAIN_MENU_COLLECTION_DROP(0),
    MAIN_MENU_DATABASE_PASTE_COLLECTIONS(0),
    MAIN_MENU_EDIT_COPY_DOCUMENT(0),
    /**
     * CODE_EDITORS_COPY and MAIN_MENU_EDIT_COPY_VALUE_AS_TEXT carry the same accelerator, SWT.MOD1
     * | 'C'.
     */
    CODE_EDITORS_COPY(SWT.MOD1 | 'C');

    private final int accelerator;

    MenuActionId(int accelerator) {
        this.accelerator = accelerator;
    }

    public int getAccelerator() {
        return accelerator;
    }
}
