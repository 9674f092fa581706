package app.utils.docsview;

import app.utils.document.DocumentRoot;

/**
 * A document read again from the server, to show in place of the old one.
 */
public record RefreshEvent(DocumentRoot document) {
}
