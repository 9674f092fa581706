package app.utils.docsview;

import app.utils.document.DocumentNode;

/**
 * Writes fields of the shown documents into query text.
 */
interface DocumentsController {

    String formatNode(DocumentNode node, t3.utils.FieldFormat format);
}
