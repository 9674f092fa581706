/*
 * Holds flags that whoever inspects a selection fills in through setters, such as a table view's
 * getSelectionStyle, and that menus and shortcut tables read to decide what is enabled. Most
 * getters return one flag as it was set. A few combine flags, and isSingleDocumentSelected also
 * asks the view, when there is one, which node is selected. A new instance has every flag false,
 * so a default instance enables nothing.
 */
package app.utils.docsview;

/**
 * What the selection of a documents view allows, as a context menu or a shortcut sees it.
 */
public class ContextMenuInfo {

    /**
     * Null when the no-argument constructor is used; isSingleDocumentSelected then falls back to
     * the canCopyDocuments flag.
     */
    private final DocumentTreeView view;
    private boolean hasItems;
    private boolean fromTree;
    private boolean singleSelection;
    private boolean multipleSelection;
    private boolean arraySelected;
    private boolean fieldSelected;
    private boolean objectIdSelected;
    private boolean referenceSelected;
    private boolean binarySelected;
    private boolean arrayElementSelected;
    private boolean nonRootSelected;
    private boolean removable;
    private boolean renamable;
    private boolean hasContainer;
    private boolean canCollapse;
    private boolean canExpand;
    private boolean canCopyDocuments;
    private boolean canDeleteDocuments;
    private boolean canCopyValue;
    private boolean canCopyField;
    private boolean canCopyPath;
    private boolean canCopyKey;
    private boolean canViewValue;
    private boolean canEditValue;
    private boolean allowsRead;
    private boolean allowsWrite;

    /**
     * Used where there is no selection to describe, for example by DocsViewPanel before its table
     * is built: every query then answers false.
     */
    public ContextMenuInfo() {
        this(null);
    }

    public ContextMenuInfo(DocumentTreeView view) {
        this.view = view;
    }

    /**
     * A single value counts as present exactly when its value can be copied; the table's shortcuts
     * use this to pick the plain-text copy for Ctrl+C.
     */
    public boolean hasSingleValue() {
        return canCopyValue;
    }

    /**
     * Reports only the multiple-selection flag; with it set, Ctrl+C in the table copies fields
     * instead of one value.
     */
    public boolean hasMultipleValues() {
        return multipleSelection;
    }

    public boolean isObjectIdValue() {
        return objectIdSelected;
    }

    /**
     * Needs a single selection and a node at document level. With a view, the view's selected node
     * must be a DocumentRoot; without one, canCopyDocuments stands in. For example, one selected
     * field inside a document, with a view present, gives false because the field is not a
     * DocumentRoot.
     */
    public boolean isSingleDocumentSelected() {
        return singleSelection && (view != null ? view.getSelectedNode() instanceof app.utils.document.DocumentRoot : canCopyDocuments);
    }

    /**
     * Both flags must be set; several selected plain values whose documents cannot be copied
     * answer false.
     */
    public boolean isMultipleDocumentsSelected() {
        return multipleSelection && canCopyDocuments;
    }

    public boolean hasItems() {
        return hasItems;
    }

    public boolean isArraySelected() {
        return arraySelected;
    }

    public boolean isReferenceSelected() {
        return referenceSelected;
    }

    public boolean isArrayElementSelected() {
        return arrayElementSelected;
    }

    public boolean isNonRootSelected() {
        return nonRootSelected;
    }

    public boolean isRenamable() {
        return renamable;
    }

    public boolean canEditValue() {
        return canEditValue;
    }

    public boolean hasContainer() {
        return hasContainer;
    }

    public boolean canCollapse() {
        return canCollapse;
    }

    public boolean canExpand() {
        return canExpand;
    }

    /**
     * Setters only store their value and derive nothing from one another, so a caller must set
     * every flag a query combines, e.g. both multipleSelection and canCopyDocuments for
     * isMultipleDocumentsSelected.
     */
    public void setHasItems(boolean hasItems) {
        this.hasItems = hasItems;
    }

    public void setFromTree(boolean fromTree) {
        this.fromTree = fromTree;
    }

    public void setSingleSelection(boolean singleSelection) {
        this.singleSelection = singleSelection;
    }

    public void setMultipleSelection(boolean multipleSelection) {
        this.multipleSelection = multipleSelection;
    }

    public void setArraySelected(boolean arraySelected) {
        this.arraySelected = arraySelected;
    }

    public void setFieldSelected(boolean fieldSelected) {
        this.fieldSelected = fieldSelected;
    }

    public void setObjectIdSelected(boolean objectIdSelected) {
        this.objectIdSelected = objectIdSelected;
    }

    public void setReferenceSelected(boolean referenceSelected) {
        this.referenceSelected = referenceSelected;
    }

    public void setBinarySelected(boolean binarySelected) {
        this.binarySelected = binarySelected;
    }

    public void setArrayElementSelected(boolean arrayElementSelected) {
        this.arrayElementSelected = arrayElementSelected;
    }

    public void setNonRootSelected(boolean nonRootSelected) {
        this.nonRootSelected = nonRootSelected;
    }

    public void setRemovable(boolean removable) {
        this.removable = removable;
    }

    public void setRenamable(boolean renamable) {
        this.renamable = renamable;
    }

    public void setHasContainer(boolean hasContainer) {
        this.hasContainer = hasContainer;
    }

    public void setCanCollapse(boolean canCollapse) {
        this.canCollapse = canCollapse;
    }

    public void setCanExpand(boolean canExpand) {
        this.canExpand = canExpand;
    }

    public void setCanCopyDocuments(boolean canCopyDocuments) {
        this.canCopyDocuments = canCopyDocuments;
    }

    public void setCanDeleteDocuments(boolean canDeleteDocuments) {
        this.canDeleteDocuments = canDeleteDocuments;
    }

    public void setCanCopyValue(boolean canCopyValue) {
        this.canCopyValue = canCopyValue;
    }

    public void setCanCopyField(boolean canCopyField) {
        this.canCopyField = canCopyField;
    }

    public void setCanCopyPath(boolean canCopyPath) {
        this.canCopyPath = canCopyPath;
    }

    public void setCanCopyKey(boolean canCopyKey) {
        this.canCopyKey = canCopyKey;
    }

    public void setCanViewValue(boolean canViewValue) {
        this.canViewValue = canViewValue;
    }

    public void setCanEditValue(boolean canEditValue) {
        this.canEditValue = canEditValue;
    }

    /** Whether the selected cells have values to read. */
    public boolean allowsRead() {
        return allowsRead;
    }

    public void setAllowsRead(boolean allowsRead) {
        this.allowsRead = allowsRead;
    }

    /** Whether the selected cells are fields of documents that may be written. */
    public boolean allowsWrite() {
        return allowsWrite;
    }

    public void setAllowsWrite(boolean allowsWrite) {
        this.allowsWrite = allowsWrite;
    }
}
