package app.utils.docsview;

import app.utils.document.DocumentNode;

/**
 * The node to select in a documents view.
 */
record NodeSelection(DocumentNode node) {
}
