/*
 * Opens JSON editor dialogs for documents and sends their edited text to the document service as
 * an update. Open dialogs live in the view's editors map, keyed by the editor root, so a second
 * open of the same document only activates the existing dialog. Saving hands the text to the
 * service, which either rejects it as unparsable JSON, shown as a dialog, or starts an
 * asynchronous update that is given a SaveCallback. On the failure path, onSaveFailed reports the
 * error with connection and environment details and puts the rejected text back into the dialog if
 * it is still open.
 */
package app.utils.docsview;

import org.bson.Document;

import t3.security.actions.ActionOptions;
import t3.utils.ConversionMode;
import t3.utils.Feature;
import t3.utils.connman.Connection;
import app.utils.document.DocumentRoot;
import t3.utils.editor.DialogLiveDataEditor;
import t3.utils.editor.EditorDialog;
import t3.utils.parsing.JsonParseException;
import t3.utils.events.context.DocumentEventContext;
import t3.utils.events.context.EventContext;
import t3.utils.gui.reporting.ErrorContext;
import t3.utils.gui.reporting.ErrorContextFactory;
import t3.utils.gui.reporting.ErrorReport;
import t3.utils.gui.reporting.MessageDialogs;
import t3.utils.gui.reporting.UsageContext;
import t3.utils.preferences.store.EnvironmentInfo;
import t3.utils.tasks.callback.AsyncCallback;

final class DocumentEditController {

    final DocumentsViewBase view;

    DocumentEditController(DocumentsViewBase view) {
        this.view = view;
    }

    /**
     * The editor root keys the dialog map and is the target of each save, while the source root
     * only supplies the initial text.
     */
    void open(DocumentRoot source, DocumentRoot editor, EditorOptions options) {
        if (view.editors.containsKey(editor)) {
            DialogLiveDataEditor dialog = view.editors.get(editor);
            dialog.getShell().setActive();
            return;
        }

        view.prepareEditor();

        // Computed once, these options serve both as the dialog's context and for every save made
        // from this dialog.
        ActionOptions context = DocumentActionFactory.updateOptions(
                view.getConnection(), view.database, view.collection);
        // The access supplier reads view.editAccess on each call, so later changes reach the
        // dialog. The removal callback drops the map entry, so a later open builds a fresh dialog.
        EditorDialog editorDialog = new EditorDialog(
                view.getShell(),
                view.getConnection(),
                view.getEditorSettings(), view.getEditorPreferences(),
                content -> save(editor, new StringHolder(content), context),
                () -> view.editAccess,
                        () -> view.editors.remove(editor),
                        options.getMode(), options.getStyle(), true);

        view.editors.put(editor, editorDialog);
        editorDialog.setTitle("Document JSON Editor");
        editorDialog.setActionLabel("Update");
        editorDialog.setContext(context);
        editorDialog.setInitialText(view.documentService.loadDocument(source, ConversionMode.NONE));
        editorDialog.open();
        editorDialog.focusEditor();
    }

    private void save(DocumentRoot source, StringHolder content, ActionOptions context) {
        boolean started = false;
        // The current event context's document goes to the service as the prior state; without a
        // document context an empty Document is sent.
        Document before = currentDocument();
        try {
            // The same one-element array reaches both the callback and the service, so the service
            // can hand the updated root to the callback.
            DocumentRoot[] updated = new DocumentRoot[1];
            AsyncCallback callback = createCallback(source, content, updated);
            started = view.documentService.updateDocument(
                    view.getConnection(), view.database, view.collection, view,
                    source, content.value(), before,
                    callback, updated, context);
        } catch (JsonParseException e) {
            MessageDialogs.show(view.getShell(), "JSON Parse Error",
                    e.getMessage() + " at line " + e.getLine() + ", col " + e.getColumn());
        }
        // A parse error leaves started false, so no status message appears.
        if (started) {
            view.showStatus("Update document...");
        }
    }

    private Document currentDocument() {
        EventContext context = view.eventSource.getCurrentContext();
        if (context instanceof DocumentEventContext document) {
            return document.getDocument();
        }
        return new Document();
    }

    private AsyncCallback createCallback(DocumentRoot source, StringHolder content, DocumentRoot[] updated) {
        return new SaveCallback(this, source, content, updated);
    }

    void onSaveFailed(DocumentRoot source, StringHolder content, Throwable failure) {
        ErrorContext errorContext = buildErrorReport(source, content, failure);
        // A null failure is allowed and passes a null message.
        view.showError("Updating Document",
                failure == null ? null : failure.getMessage(), failure, errorContext);
        // Puts the rejected text back into this document's editor and brings it to the front, so
        // the user's edits are kept.
        refreshEditor(source, content);
    }

    private void refreshEditor(DocumentRoot source, StringHolder content) {
        // The editor of this document, while it is open.
        EditorDialog dialog = (EditorDialog) view.editors.get(source);
        // Once the dialog has closed, its map entry is gone and nothing is restored.
        if (dialog != null) {
            dialog.setText(content.value());
            dialog.open();
        }
    }

    private ErrorContext buildErrorReport(DocumentRoot source, StringHolder content, Throwable finalError) {
        ErrorReport report = new DocumentUpdateErrorReporter(view.database, view.collection,
                view.labelSource, Feature.ACCESS_MANAGER.isEnabled())
                        .buildErrorReport(source, content.value(), finalError);
        attachDetails(report, buildErrorContext());
        return report.build();
    }

    /**
     * Without a connection or a descriptor the context is empty, and the report then gets no
     * connection details.
     */
    private ErrorContext buildErrorContext() {
        Connection c = view.getConnection();
        if (c == null || c.getDescriptor() == null) {
            return ErrorContext.empty();
        }
        return ErrorContextFactory.create(c.getDescriptor(),
                UsageContext.describe("User works in the \u201cDocuments\u201d tab inside DocuForge\u2019s Collection Viewer "
                        + "and was updating a document via the Add/Update dialog.", "Documents tab"),
                EnvironmentInfo.current());
    }

    /**
     * A null context adds nothing; sections are added before notes.
     */
    private static void attachDetails(ErrorReport reporter, ErrorContext context) {
        if (context == null) {
            return;
        }
        context.getSections().forEach(reporter::addSection);
        context.getNotes().forEach(reporter::addNote);
    }

}
