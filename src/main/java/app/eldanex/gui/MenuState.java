package app.eldanex.gui;

/**
 * Which items the collection menu shows, set from the selected collections.
 */
final class MenuState {

    boolean canExport;
    boolean singleSelection;
    boolean canImport;
    boolean canCopy;
    boolean showTransferItems;
    boolean canPaste;
    boolean showSelectionItems;
    boolean canRename;
    boolean canDuplicate;
    boolean canClear;
    boolean canDrop;
    boolean canAddIndex;
    boolean canEditValidator;
    boolean canAddView;
    boolean showObjectItems;
    boolean canAnalyzeSchema;
    boolean canReschema;
    boolean canCompare;
    boolean canProfileQueries;
    boolean canShowCurrentOperations;
    boolean canShowStatistics;
    boolean showExtensionItems;

    /**
     * The flags for a selection of collections of one connection: the items that act on one
     * collection show only when one is selected.
     */
    static MenuState forCollections(SelectedItems selection) {
        MenuState state = new MenuState();
        boolean single = selection.size() == 1;
        state.singleSelection = single;
        state.canExport = state.canCopy = state.showTransferItems = state.showSelectionItems = true;
        state.canClear = state.canDrop = state.canShowCurrentOperations = state.showExtensionItems = true;
        state.canImport = state.canPaste = state.canRename = state.canDuplicate = single;
        state.canEditValidator = state.canAddView = state.showObjectItems = single;
        state.canAnalyzeSchema = state.canProfileQueries = state.canShowStatistics = single;
        state.canAddIndex = state.canReschema = state.canCompare = single;
        return state;
    }
}
