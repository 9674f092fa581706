package app.utils.docsview;

import java.util.stream.Collectors;

import org.eclipse.swt.events.SelectionEvent;

import t3.utils.format.FormatterFactory;

/**
 * Copies the selected documents as indented JSON in shell syntax, one after the other, when
 * selected.
 */
class CopySelectedDocumentsListener extends CopyDocumentListener {

    CopySelectedDocumentsListener(DocumentsViewBase owner) {
        super(owner);
    }

    @Override
    public void widgetSelected(SelectionEvent event) {
        owner.copyText(documents().stream().map(FormatterFactory.createDefault()::render).collect(Collectors.joining("\n")));
    }
}
