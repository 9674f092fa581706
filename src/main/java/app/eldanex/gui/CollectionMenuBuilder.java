/*
 * Fills a menu with collection actions for a connection tree, adding each item only when its flag
 * in the given MenuState is set. Item actions go to the ConnectionNode, to the MainWindow's
 * collection and tool actions, or to TreeMenuHelper for groups of items shared with other menus.
 * Each entry method appends to the menu in a fixed order, and separators mark the ends of groups.
 * Nothing is kept between calls except the objects given to the constructor.
 */
package app.eldanex.gui;

import static t3.utils.actions.MenuActionId.MAIN_MENU_COLLECTION_CLEAR;
import static t3.utils.actions.MenuActionId.MAIN_MENU_COLLECTION_COPY;
import static t3.utils.actions.MenuActionId.MAIN_MENU_COLLECTION_DROP;
import static t3.utils.actions.MenuActionId.MAIN_MENU_DATABASE_PASTE_COLLECTIONS;

import org.eclipse.swt.SWT;
import org.eclipse.swt.widgets.Menu;
import t3.operations.model.OperationType;
import t3.utils.AppFeature;
import t3.utils.IdValidator;
import t3.utils.gui.TextMenuItem;
import t3.utils.gui.icons.IconType;
import t3.utils.profiler.QueryProfiler;

/// Builds the collection-specific menu items.
final class CollectionMenuBuilder {

    /**
     * Supplies the export, import, copy, paste and current-operations actions.
     */
    private final ConnectionNode connection;
    /**
     * Package-visible like title; the duplicate and validator listeners receive this whole
     * builder.
     */
    final MainWindow appWindow;
    private final TreeMenuHelper treeMenu;
    final String title;
    /**
     * Passed to each explorer item added by addSchemaToolItems.
     */
    private final String helpTopic;

    /**
     * Construct a builder with the objects its menu items act on.
     */
    CollectionMenuBuilder(ConnectionNode connection, MainWindow appWindow,
                          TreeMenuHelper treeMenu, String title,
                          String helpTopic) {
        this.connection = connection;
        this.appWindow = appWindow;
        this.treeMenu = treeMenu;
        this.title = title;
        this.helpTopic = helpTopic;
    }

    /**
     * Add the export, import and clipboard items to the given menu,
     * followed by a separator if any item was added.
     */
    void addCollectionItems(Menu menu, MenuState menuState) {
        // Set once any item goes in, so that an empty group gets no trailing separator.
        boolean added = false;
        if (menuState.canExport) {
            added = true;
            // Each collection label passes true to pluralize when the selection is not single.
            MenuUtils.addItem(menu, "&Export "
                    + IdValidator.pluralize("Collection", !menuState.singleSelection) + "...",
                    connection::exportCollections);
        }
        if (menuState.canImport) {
            added = true;
            MenuUtils.addItemEnabled(menu, "&Import Data...", true,
                    connection::importData);
        }
        if (menuState.canCopy) {
            added = true;
            MenuUtils.addMenuItemAction(menu, new MenuItemAction("&Copy "
                            + IdValidator.pluralize("Collection", !menuState.singleSelection),
                    MAIN_MENU_COLLECTION_COPY, true, connection.collectionClipboard::copy));
        }
        if (menuState.showTransferItems) {
            added = true;
            treeMenu.addTransferItems(menu, menuState);
        }
        if (menuState.canPaste) {
            added = true;
            // The paste item is added whenever canPaste holds but stays disabled while the
            // clipboard is empty; its label shows the clipboard contents' text form.
            MenuUtils.addMenuItemAction(menu,
                    new MenuItemAction("&Paste "
                            + connection.clipboardContents.toString(),
                            MAIN_MENU_DATABASE_PASTE_COLLECTIONS,
                            !connection.clipboardContents.isEmpty(),
                            connection::pasteCollections));
        }
        if (added) {
            MenuUtils.addSeparator(menu);
        }
    }

    /**
     * Add the open, edit and index items, followed by a separator.
     */
    void buildContextMenu(Menu menu, MenuState menuState) {
        // Open items come first, then edit and index items; the closing separator is added even
        // when no flag was set.
        treeMenu.addOpenItems(menu, menuState, false, true);
        addEditItems(menu, menuState);
        addIndexItems(menu, menuState);
        MenuUtils.addSeparator(menu);
    }

    private void addEditItems(Menu menu, MenuState menuState) {
        // Selection items are delegated with the same two extra arguments as the open items in
        // buildContextMenu.
        if (menuState.showSelectionItems) {
            treeMenu.addSelectionItems(menu, menuState, false, true);
        }
        if (menuState.canRename) {
            MenuUtils.addItem(menu, "Rena&me Collection...",
                    appWindow.getCollectionActions()::renameCollection);
        }
        if (menuState.canDuplicate) {
            addDuplicateItem(menu);
        }
        if (menuState.canClear) {
            MenuUtils.addMenuItemAction(menu, new MenuItemAction("C&lear "
                            + IdValidator.pluralize("Collection", !menuState.singleSelection),
                    MAIN_MENU_COLLECTION_CLEAR, true,
                    appWindow.getCollectionActions()::clearCollections));
        }
        if (menuState.canDrop) {
            MenuUtils.addMenuItemAction(menu, new MenuItemAction("D&rop "
                            + IdValidator.pluralize("Collection", !menuState.singleSelection),
                    MAIN_MENU_COLLECTION_DROP, true,
                    appWindow.getCollectionActions()::dropCollections));
            // Only the drop item closes the edit group with a separator; without it the index
            // items follow directly.
            MenuUtils.addSeparator(menu);
        }
    }

    private void addIndexItems(Menu menu, MenuState menuState) {
        if (menuState.canAddIndex) {
            MenuUtils.addItem(menu, "Add Inde&x...",
                    appWindow.getCollectionActions()::addIndex);
        }
        if (menuState.canEditValidator) {
            addValidatorItem(menu);
        }
        if (menuState.canAddView) {
            treeMenu.addViewItem(menu, "Add Vie&w Here...", true);
        }
    }

    private void addDuplicateItem(Menu menu) {
        TextMenuItem textItem = new TextMenuItem(menu, SWT.PUSH);
        textItem.setText("D&uplicate Collection");
        textItem.updateLabel();
        // The listener gets the builder rather than a single action, so it can read its
        // package-visible fields.
        textItem.addSelectionListener(new DuplicateCollectionListener(this));
    }

    private void addValidatorItem(Menu menu) {
        TextMenuItem textItem = new TextMenuItem(menu, SWT.PUSH);
        textItem.setText("Add / Edit &Validator...");
        textItem.updateLabel();
        textItem.addSelectionListener(new ValidatorListener(this));
    }

    /**
     * Add schema explorer / statistics items.
     */
    void addToolItems(Menu menu, MenuState menuState) {
        // Schema items go before statistics items, and each group adds a separator only when its
        // last item is shown.
        addSchemaToolItems(menu, menuState);
        addStatisticsItems(menu, menuState);
    }

    private void addSchemaToolItems(Menu menu, MenuState menuState) {
        if (menuState.showObjectItems) {
            treeMenu.addObjectItems(menu, menuState, "Collection");
        }
        if (menuState.canAnalyzeSchema) {
            // Explorer items pass null as their fourth argument and run their tool from a lambda
            // only when chosen.
            MenuUtils.addExplorerItem(menu, new ExplorerMenuItem(
                            AppFeature.SCHEMA_EXPLORER,
                            IconType.SchemaExplorer, "&Analyze Schema...",
                            null, () -> appWindow.getToolActions().openSchemaExplorer()),
                    helpTopic);
        }
        if (menuState.canReschema) {
            MenuUtils.addExplorerItem(menu, new ExplorerMenuItem(AppFeature.RESCHEMA,
                            IconType.Reschema, "Reschema...", null,
                            () -> appWindow.openTool(OperationType.RESCHEMA)),
                    helpTopic);
        }
        if (menuState.canCompare) {
            MenuUtils.addExplorerItem(menu, new ExplorerMenuItem(
                            AppFeature.COMPARE_AND_SYNC, IconType.DCS,
                            "Co&mpare To...", null,
                            () -> appWindow.getToolActions().openCompare()), helpTopic);
            MenuUtils.addSeparator(menu);
        }
    }

    private void addStatisticsItems(Menu menu, MenuState menuState) {
        if (menuState.canProfileQueries) {
            treeMenu.addQueryProfilerItem(menu,
                    () -> QueryProfiler.INSTANCE.logQueryProfilerFromConnectionTreeCollection());
        }
        if (menuState.canShowCurrentOperations) {
            // This item and the statistics item are added from inside a lambda given to
            // whenFeatureEnabled, in addition to their MenuState flag.
            MenuUtils.whenFeatureEnabled(AppFeature.CURRENT_OPERATIONS, () ->
                    MenuUtils.addItemEnabled(menu, "Current &Operations",
                            true, connection.currentOperations::show));
        }
        if (menuState.canShowStatistics) {
            MenuUtils.whenFeatureEnabled(AppFeature.COLLECTION_STATISTICS, () ->
                    MenuUtils.addItem(menu, "Collection S&tatistics",
                            appWindow::showCollectionStatistics));
        }
        // The extension items are the only statistics-group items followed by a separator.
        if (menuState.showExtensionItems) {
            treeMenu.addExtensionItems(menu);
            MenuUtils.addSeparator(menu);
        }
    }
}
