/*
 * Fills a context menu with copy and export items that forward to a DocumentEventHandler or a
 * DocumentsViewListener. populateContextMenu chooses items from the selection described by
 * ContextMenuInfo and returns whether a later group needs a separator. Callers can therefore chain
 * groups by passing the returned flag into the next call. Each copy item is bound to its command's
 * key binding and runs its lambda through a ConsumerSelectionListener.
 */
package app.utils.docsview;

import java.util.function.Consumer;

import org.eclipse.swt.SWT;
import org.eclipse.swt.widgets.Menu;
import org.eclipse.swt.widgets.MenuItem;

import t3.utils.keys.KeyBindings;
import t3.utils.actions.MenuActionId;
import t3.utils.gui.TextMenuItem;
import t3.utils.gui.icons.IconType;
import t3.utils.gui.icons.ImageLoader;

public class DocumentMenuBuilder {

    /**
     * A single value is checked before multiple values. Returns true once any item is added;
     * otherwise needSeparator passes through unchanged, so a following group still knows whether a
     * separator is pending.
     */
    public static boolean populateContextMenu(DocumentEventHandler eventHandler, Menu menu,
        ContextMenuInfo menuInfo, boolean needSeparator) {
        if (menuInfo.hasSingleValue()) {
            addSeparator(menu, needSeparator);
            addMenuItem((new MenuItemSpec(menu, MenuActionId.MAIN_MENU_EDIT_COPY_VALUE_AS_TEXT)),
                (event) -> eventHandler.copy(CopyMode.VALUE_AS_TEXT),
                "Copy Value As Text");

            addMenuItem((new MenuItemSpec(menu, MenuActionId.MAIN_MENU_EDIT_COPY_VALUE)),
                (event) -> eventHandler.copy(CopyMode.VALUE), "Copy Value");

            addMenuItem((new MenuItemSpec(menu, MenuActionId.MAIN_MENU_EDIT_COPY_FIELD)),
                (event) -> eventHandler.copy(CopyMode.FIELD), "Copy Field");

            addMenuItem((new MenuItemSpec(menu, MenuActionId.MAIN_MENU_EDIT_COPY_PATH)),
                (event) -> eventHandler.copy(CopyMode.FIELD_PATH),
                "Copy Field Path");

            // The ObjectId date item is added only when the single selected value is an ObjectId.
            if (menuInfo.isObjectIdValue()) {
                addMenuItem((new MenuItemSpec(menu, MenuActionId.MAIN_MENU_EDIT_COPY_OBJECT_ID_DATE)),
                    (event) -> eventHandler.copy(CopyMode.OBJECT_ID_DATE),
                    "Copy ObjectId Date");
            }
            return true;
        } else if (menuInfo.hasMultipleValues()) {
            addSeparator(menu, needSeparator);
            // A multiple selection gets one item that copies the selected fields.
            addMenuItem((new MenuItemSpec(menu, MenuActionId.MAIN_MENU_EDIT_COPY_VALUE_AS_TEXT)),
                (event) -> eventHandler.copy(CopyMode.FIELD), "Copy Selected Items");

            return true;
        }
        return needSeparator;
    }

    /**
     * Creates a push item, attaches the key binding of the given command, and hands the selection
     * event to the consumer when the item is chosen.
     */
    private static void addMenuItem(MenuItemSpec info, Consumer consumer, String text) {
        MenuItem menuItem = new TextMenuItem(info.getMenu(), SWT.PUSH);
        menuItem.setText(text);
        KeyBindings.bind(menuItem, info.getCommandId());
        menuItem.addSelectionListener(new ConsumerSelectionListener(consumer));
    }

    /**
     * Adds a separator only when the caller reports that earlier items exist.
     */
    public static void addSeparator(Menu menu, boolean needSeparator) {
        if (needSeparator) {
            new MenuItem(menu, SWT.SEPARATOR);
        }
    }

    public static void addExportItem(Menu menu, DocumentsViewListener listener,
        boolean isVisible, boolean needSeparator) {
        // A hidden export adds nothing, not even the separator.
        if (!isVisible) {
            return;
        }
        addSeparator(menu, needSeparator);
        MenuItem menuItem = new TextMenuItem(menu, SWT.PUSH);
        menuItem.setText("Export Documents");
        menuItem.setImage(ImageLoader.load(IconType.Blank));
        menuItem.addSelectionListener(new ExportSelectionListener(listener));

    }
}
