/*
 * When the item is selected, asks the owner's results view for its selected documents, renders the
 * first one with a new default formatter and copies the result. The documents method is shared
 * with the listener that copies every selected document.
 */
package app.utils.docsview;

import java.util.List;
import java.util.stream.Collectors;

import org.eclipse.swt.events.SelectionAdapter;
import org.eclipse.swt.events.SelectionEvent;

import app.utils.document.DocumentRoot;
import t3.utils.format.FormatterFactory;

/**
 * Copies the selected document as indented JSON in shell syntax when selected.
 */
class CopyDocumentListener extends SelectionAdapter {

    final DocumentsViewBase owner;

    CopyDocumentListener(DocumentsViewBase owner) {
        this.owner = owner;
    }

    @Override
    public void widgetSelected(SelectionEvent event) {
        // limit(1) keeps only the first document; with nothing selected the joined string is
        // empty, and that empty text is what gets copied.
        owner.copyText(documents().stream().limit(1).map(FormatterFactory.createDefault()::render).collect(Collectors.joining()));
    }

    List<DocumentRoot> documents() {
        return owner.resultsView.getSelectedDocuments();
    }
}
