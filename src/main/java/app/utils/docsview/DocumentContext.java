package app.utils.docsview;

import org.eclipse.swt.widgets.Shell;

import t3.utils.NodeVisitor;
import t3.utils.connman.Connection;

/**
 * Where a field edit applies and whom it reports to.
 */
record DocumentContext(Connection getConnection, String database, String collection, ErrorReporter getReporter,
        Shell getShell, DocumentService getDocumentService, NodeVisitor getVisitor) {
}
