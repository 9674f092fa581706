/*
 * Static UI actions that rename, add, retype, edit and remove fields and array elements of a
 * displayed document. The editing methods read the connection, database, collection, reporter,
 * shell and DocumentService from a DocumentContext and stop first if the service is read-only.
 * They then check the node's parent and root description, ask the user through a dialog, and call
 * the service only when the dialog returns OK. The update options from DocumentActionFactory are
 * computed once per action and passed both to the dialog and to the service call. Renames and
 * removals add a confirmation step before the service is called.
 */
package app.utils.docsview;

import com.google.common.base.Strings;

import java.util.Collection;
import java.util.List;
import java.util.Optional;
import java.util.function.Function;

import org.eclipse.jface.dialogs.IDialogConstants;
import org.eclipse.swt.SWT;
import org.eclipse.swt.widgets.Shell;
import org.pmw.tinylog.Logger;

import t3.security.actions.ActionOptions;
import t3.utils.NodeVisitor;
import t3.utils.connman.Connection;
import t3.utils.docsview.dialogs.AddElementDialog;
import t3.utils.docsview.dialogs.AddFieldDialog;
import t3.utils.docsview.dialogs.ConfirmDialog;
import t3.utils.docsview.dialogs.EditValueDialog;
import t3.utils.docsview.dialogs.RenameFieldDialog;
import t3.utils.docsview.dialogs.SpecDialog;
import t3.utils.docsview.dialogs.SpecDialogBuilder;
import app.utils.document.ArrayField;
import app.utils.document.ArrayNode;
import app.utils.document.DocumentNode;
import app.utils.document.FieldType;
import t3.utils.gui.dialogs.Dialogs;
import t3.utils.bson.DocumentConverter;
import t3.utils.IdValidator;
import t3.utils.text.TextRenderer;

/**
 * Contains all actions about editing fields of documents.
 */
public final class FieldEditActions {
    /**
     * Shown or reported whenever the relevant node has a null root description; that case aborts
     * the action before any service call.
     */
    private static final String EX_MSG_EXCLUDE = "_id field is currently excluded.";

    private FieldEditActions() {
    }

    /**
     * Returns false on a read-only lock, a parent that is not an ArrayField, a null root
     * description on the parent, a cancelled dialog or a declined overwrite warning; otherwise it
     * returns the service's result.
     */
    public static boolean renameField(DocumentContext ctx, DocumentNode field, String columnId) {
        Connection conn = ctx.getConnection();
        String db = ctx.database();
        String coll = ctx.collection();
        ErrorReporter report = ctx.getReporter();
        Shell shell = ctx.getShell();
        DocumentService docService = ctx.getDocumentService();
        NodeVisitor visitor = ctx.getVisitor();

        if (isReadOnlyBlocked(ctx)) {
            return false;
        }

        String title = "Rename Field";
        DocumentNode objNode = field.getParent();
        // The parent must be an ArrayField because it is cast to that type when the dialog is
        // opened.
        if (objNode == null || !(objNode instanceof ArrayField)) {
            Dialogs.showError(shell, title, "Field has no Object parent");
            return false;
        }
        if (objNode.getRootDescription() == null) {
            Dialogs.showError(shell, title, EX_MSG_EXCLUDE);
            return false;
        }

        //
        // show dialog asking for new name and update scope
        //

        ActionOptions connOptions = DocumentActionFactory.updateOptions(conn, db, coll);
        // A node with a container counts as a column header. For it both trailing dialog flags are
        // false; the first flag is true only for a non-header field with a non-empty column id.
        boolean isColHeader = field.getContainer() != null;
        RenameFieldDialog dialog = new RenameFieldDialog(shell, visitor);
        dialog.setConnection(connOptions);
        if (dialog.open((ArrayField) objNode, field.getName(), field.getValue(), field.getType(),
                !isColHeader && !Strings.isNullOrEmpty(columnId), !isColHeader) != IDialogConstants.OK_ID) {
            return false;
        }

        String name = dialog.getFieldName();
        DocumentScope scope = dialog.getScope();

        // warn when the new name may overwrite existing fields
        String message = buildRenameWarning(field, name, scope);
        // A null message means no conflict was found, so the rename goes ahead without asking.
        if (!confirmWarning(shell, message)) {
            return false;
        }

        return docService.renameField(conn, db, coll, report, field, columnId, name, scope, connOptions);
    }

    /**
     * For any scope other than CURRENT_DOCUMENT a warning is always returned, since other
     * documents are not inspected here. For the current document the siblings are scanned, and a
     * message is returned only if one already has the new name (renaming "a" to "b" next to an
     * existing "b" warns). Otherwise the result is null.
     */
    private static String buildRenameWarning(DocumentNode node, String outName, DocumentScope scope) {
        if (scope != DocumentScope.CURRENT_DOCUMENT) {
            return String.format("Warning: You are overwriting multiple documents. If a field with name '%s' "
                    + "already exists in any of the documents, it will be automatically overwritten with the content"
                    + " of field '%s'.", outName, node.getName());
        }

        String message = null;
        Collection<DocumentNode> siblings = node.getSiblings();
        for (DocumentNode n : siblings) {
            if (n.getName().equals(outName)) {
                message = String.format("Warning: A field with name '%s' already exists. Do you want to overwrite"
                        + " it with the content of field '%s'?", outName, node.getName());
            }
        }
        return message;
    }

    /**
     * A null message returns true without any dialog. After the user accepts, an info box asks for
     * a refresh; it appears before the service call that performs the change.
     */
    private static boolean confirmWarning(Shell shell, String message) {
        if (message == null) {
            return true;
        }
        if (!Dialogs.confirm(shell, "Warning", message, IDialogConstants.OK_LABEL)) {
            return false;
        }
        Dialogs.showInfo(shell, "Refresh View", "Please refresh the view to see the change.");
        return true;
    }

    /**
     * Returns null on a read-only lock or when the dialog is cancelled, otherwise whatever
     * docService.addField returns.
     */
    public static String addFieldToObject(DocumentContext ctx, ArrayField objNode, String columnId) {
        Connection conn = ctx.getConnection();
        String db = ctx.database();
        String coll = ctx.collection();
        ErrorReporter report = ctx.getReporter();
        Shell shell = ctx.getShell();
        DocumentService docService = ctx.getDocumentService();
        NodeVisitor visitor = ctx.getVisitor();

        if (isReadOnlyBlocked(ctx)) {
            return null;
        }

        AddFieldDialog dialog = new AddFieldDialog(shell, visitor);

        // A root object has no container. The scope choice is disabled only for a root object when
        // a column id is given.
        boolean isRootObj = objNode.getContainer() == null;
        boolean disableScope = isRootObj && !Strings.isNullOrEmpty(columnId);

        if (dialog.open(objNode, disableScope, isRootObj) != IDialogConstants.OK_ID) {
            return null;
        }

        return docService.addField(conn, db, coll, report, objNode, columnId, dialog.getFieldType(),
                dialog.getFieldName(), dialog.getValue(), dialog.getScope());
    }

    public static boolean addElement(DocumentContext ctx, ArrayNode arrNode) {
        Connection conn = ctx.getConnection();
        String db = ctx.database();
        String coll = ctx.collection();
        ErrorReporter report = ctx.getReporter();
        Shell shell = ctx.getShell();
        DocumentService docService = ctx.getDocumentService();
        NodeVisitor visitor = ctx.getVisitor();

        if (isReadOnlyBlocked(ctx)) {
            return false;
        }

        String title = "Failed to add element";
        if (arrNode.getRootDescription() == null) {
            report.report(title, new Exception(EX_MSG_EXCLUDE));
            return false;
        }

        // Preselects the element type: STRING for an empty array, otherwise the type of the last
        // element. For example, with [1, "x", 3.5] the dialog starts with the type of 3.5.
        List<DocumentNode> elements = arrNode.getElements();
        FieldType fieldType = FieldType.STRING;
        if (!elements.isEmpty()) {
            fieldType = elements.get(elements.size() - 1).getType();
        }

        ActionOptions connOptions = DocumentActionFactory.updateOptions(conn, db, coll);
        AddElementDialog dialog = new AddElementDialog(shell, visitor, fieldType, connOptions);
        // Opens the dialog for the array's path. Any result other than OK_ID aborts before the
        // service is called.
        if (dialog.validatePath(arrNode.getPath()) != IDialogConstants.OK_ID) {
            return false;
        }

        return docService.addElement(conn, db, coll, report, arrNode, dialog.getFieldType(), dialog.getValue(),
                connOptions);
    }

    /**
     * Same as changeFieldType, using ValueSpec.defaultSpec() as the starting value and sizes.
     */
    public static boolean changeField(DocumentContext ctx, DocumentNode node) {
        return changeFieldType(ctx, node, ValueSpec.defaultSpec());
    }

    /**
     * Returns false on a read-only lock, a parent that is not an ArrayField, a null root
     * description on the node, or a cancelled dialog. Otherwise the chosen value and sizes go to
     * docService.changeField.
     */
    public static boolean changeFieldType(DocumentContext ctx, DocumentNode node, ValueSpec defaultSpec) {
        Connection conn = ctx.getConnection();
        String db = ctx.database();
        String coll = ctx.collection();
        ErrorReporter report = ctx.getReporter();
        Shell shell = ctx.getShell();
        DocumentService docService = ctx.getDocumentService();

        if (isReadOnlyBlocked(ctx)) {
            return false;
        }
        if (!canRemoveField(report, node)) {
            return false;
        }

        ActionOptions connOptions = DocumentActionFactory.updateOptions(conn, db, coll);
        Optional<ElementSpec> factory = askFieldSpec(shell, node, defaultSpec, connOptions);
        if (factory.isPresent()) {
            ElementSpec elementSpec = factory.get();
            return docService.changeField(conn, db, coll, report, node, elementSpec.getValue(),
                    elementSpec.getMinSize(), elementSpec.getMaxSize(), connOptions);
        }

        return false;
    }

    /**
     * The min and max checkboxes start ticked only when the default size is positive. An unticked
     * size is sent as 0. For example, with defaults min 2 and max 5 and max unticked, the result
     * is ElementSpec(value, 2, 0).
     */
    private static Optional<ElementSpec> askFieldSpec(Shell shell, DocumentNode node, ValueSpec defaultSpec,
                                                      ActionOptions connOptions) {
        String value = defaultSpec.getValue();
        int maxSize = defaultSpec.getMaxSize();
        int minSize = defaultSpec.getMinSize();
        SpecDialog dialog = new SpecDialogBuilder(shell, node.getName())
                .withValue(value)
                .withMaxEnabled(maxSize > 0)
                .withMinEnabled(minSize > 0)
                .build();
        dialog.setConnection(connOptions);
        if (dialog.open() != IDialogConstants.OK_ID) {
            return Optional.empty();
        }

        int selectedIndex = dialog.getSelectedIndex();
        boolean minEnabled = dialog.isMinEnabled();
        boolean maxEnabled = dialog.isMaxEnabled();
        // Index 0 yields a null value, 1 yields "{}", and 2 keeps the default value. Any other
        // index is logged and treated like a cancel.
        switch (selectedIndex) {
            case 0:
                value = null;
                break;
            case 1:
                value = "{}";
                break;
            case 2:
                // keep the default value
                break;
            default:
                Logger.warn("Invalid selection index: " + selectedIndex);
                return Optional.empty();
        }

        ElementSpec elementSpec = new ElementSpec(value, minEnabled ? minSize : 0, maxEnabled ? maxSize : 0);
        return Optional.of(elementSpec);
    }

    /**
     * Unlike renameField, the root description is checked on the field itself, not on its parent.
     * Failures are sent to the reporter rather than shown in a dialog.
     */
    private static boolean canRemoveField(ErrorReporter report, DocumentNode field) {
        String title = "Remove Field";
        DocumentNode objNode = field.getParent();
        if (objNode == null || !(objNode instanceof ArrayField)) {
            report.report(title, new Exception("Removed field has no object parent"));
            return false;
        }
        if (field.getRootDescription() == null) {
            report.report(title, new Exception(EX_MSG_EXCLUDE));
            return false;
        }
        return true;
    }

    /**
     * The first and last elements use the service overload with a flag that is true for the last
     * one and a question icon. Elements in between are removed by name after a confirmation with a
     * warning icon. A decline returns false.
     */
    public static boolean removeElement(DocumentContext ctx, ArrayNode arrNode, DocumentNode element) {
        Connection conn = ctx.getConnection();
        String db = ctx.database();
        String coll = ctx.collection();

        if (isReadOnlyBlocked(ctx)) {
            return false;
        }

        ActionOptions connOptions = DocumentActionFactory.updateOptions(conn, db, coll);
        //
        // confirm
        //

        if (arrNode.first() == element || arrNode.last() == element) {
            // In a one-element array the element is both first and last, so it is described as
            // "last" and the flag passed is true.
            String elemDesc = arrNode.last() == element ? "last" : "first";
            if (!confirmAction(ctx.getShell(), "Remove " + elemDesc + " element?", SWT.ICON_QUESTION, connOptions)) {
                return false;
            }
            return ctx.getDocumentService().removeElement(conn, db, coll, ctx.getReporter(),
                    arrNode, arrNode.last() == element, element.getName(), connOptions);
        }
        if (!confirmAction(ctx.getShell(), "Remove element " + element.getName() + "?", SWT.ICON_WARNING,
                connOptions)) {
            return false;
        }
        return ctx.getDocumentService().removeElement(conn, db, coll, ctx.getReporter(), arrNode, element.getName(),
                connOptions);
    }

    private static boolean confirmAction(Shell shell, String desc, int icon, ActionOptions connOptions) {
        ConfirmDialog confirm = new ConfirmDialog(shell, desc, icon, connOptions);
        return confirm.open() == IDialogConstants.OK_ID;
    }

    /**
     * Returns false on a read-only lock, a null node, a missing parent, the document-level _id, a
     * cancelled dialog, or a parent with a null root description. Otherwise it returns
     * docService.editValue's result.
     */
    public static boolean editValue(DocumentContext ctx, DocumentNode node, String colId) {
        Connection conn = ctx.getConnection();
        String db = ctx.database();
        String coll = ctx.collection();
        ErrorReporter report = ctx.getReporter();
        Shell shell = ctx.getShell();
        NodeVisitor visitor = ctx.getVisitor();

        if (isReadOnlyBlocked(ctx)) {
            return false;
        }

        String title = "Edit Value";
        if (node == null) {
            Dialogs.showError(shell, title, "No field found to edit");
            Logger.error("No field found to edit");
            return false;
        }

        DocumentNode objNode = node.getParent();
        if (!canEditValue(shell, node, objNode)) {
            return false;
        }

        ActionOptions connOptions = DocumentActionFactory.updateOptions(conn, db, coll);
        EditValueDialog dialog = new EditValueDialog(shell, visitor);
        dialog.setConnection(connOptions);
        boolean isColHeader = node.getContainer() != null;
        // Arrays and objects are converted with DocumentConverter before being handed to the
        // dialog. Values of other types are passed as stored in the node.
        Object value = valueForEdit(node);
        if (dialog.open(objNode, node.getName(), value, node.getType(), !isColHeader && !Strings.isNullOrEmpty(colId),
                !isColHeader) != IDialogConstants.OK_ID) {
            return false;
        }

        // The root description is checked only after the dialog closes, so this case is reported
        // after the user has entered a value.
        if (objNode.getRootDescription() == null) {
            report.report(title, new Exception(EX_MSG_EXCLUDE));
            Logger.error("edit value: document has no ID");
            return false;
        }

        FieldType fieldType = dialog.getFieldType();
        DocumentService docService = ctx.getDocumentService();
        return docService.editValue(conn, db, coll, report, node, colId, dialog.getValue(), dialog.getScope(),
                dialog.isOverwrite(), fieldType, connOptions);
    }

    private static boolean canEditValue(Shell shell, DocumentNode node, DocumentNode objNode) {
        String title = "Edit Value";
        if (objNode == null) {
            Dialogs.showError(shell, title, "Field has no parent");
            Logger.error("edit value: field has no parent");
            return false;
        }
        // Only an _id directly under the document is refused; a nested field named _id can still
        // be edited.
        if (node.isParentDocument() && node.getName().equals("_id")) {
            Dialogs.showError(shell, title, "_id field cannot be changed");
            return false;
        }
        return true;
    }

    private static Object valueForEdit(DocumentNode node) {
        Object value = node.getValue();
        if (node.getType() == FieldType.ARRAY) {
            value = DocumentConverter.toArrayValue((ArrayNode) node);
        } else if (node.getType() == FieldType.OBJECT) {
            value = DocumentConverter.toObjectValue((ArrayField) node);
        }
        return value;
    }

    /**
     * Builds a callback for callers that asks whether to overwrite a parent key. The message shows
     * the node's path, its type and its rendered content cut by IdValidator.truncate to 50. It
     * returns true only when the first button, Overwrite, is chosen; any other answer returns
     * false.
     */
    public static Function<DocumentNode, Boolean> overwriteParentPrompt(Shell shell) {
        return node -> {
            String msg = "Do you want to overwrite parent key\n'" + node.getPath() + "' of type "
                    + node.getType().toString() + ":\n"
                    + IdValidator.truncate(new TextRenderer().render(node), 50) + "\n?";
            int answer = Dialogs.askChoice(shell, "Set Value", msg, 3, new String[]{
                    "&Overwrite", "&Cancel"}, 0);
            return answer == 0;
        };
    }

    /**
     * The editing actions call this before any other check. When the service is read-only it shows
     * an error and returns true, so the caller returns early without opening a dialog.
     */
    private static boolean isReadOnlyBlocked(DocumentContext ctx) {
        if (ctx.getDocumentService().isReadOnly()) {
            Dialogs.showError(ctx.getShell(), "Read-Only Lock",
                    "This action is not allowed, Read-only lock has been enabled.");
            return true;
        }
        return false;
    }
}
