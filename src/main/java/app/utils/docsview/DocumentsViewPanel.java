/*
 * Builds the query bar that sits above the toolbar of a live collection view: a label, a one-line
 * filter field, then Find and Refresh, in a four-column grid row that stretches across but not
 * down. Pressing Enter in the field and clicking Find both pass the field's raw text to the
 * owner's runQuery. Refresh goes through a separate listener that is given both this panel and the
 * owner.
 */
package app.utils.docsview;

import org.eclipse.swt.SWT;
import org.eclipse.swt.widgets.Button;
import org.eclipse.swt.widgets.Composite;
import org.eclipse.swt.widgets.Label;
import org.eclipse.swt.widgets.Text;

import t3.utils.swt.GridDataBuilder;
import t3.utils.swt.GridLayoutBuilder;

/**
 * The query bar of a collection's view: the filter, Find to run it, Refresh to run it again.
 */
class DocumentsViewPanel extends Composite {

    private final Text queryText;

    DocumentsViewPanel(LiveCollectionView owner) {
        super(owner, SWT.NONE);
        setLayout(GridLayoutBuilder.create().columns(4).build());
        setLayoutData(GridDataBuilder.create().grab(true, false).build());
        new Label(this, SWT.NONE).setText("Query:");
        queryText = new Text(this, SWT.BORDER | SWT.SINGLE);
        queryText.setLayoutData(GridDataBuilder.create().align(SWT.FILL, SWT.CENTER).grab(true, false).build());
        queryText.setMessage("{ }  a filter in shell syntax, e.g. { name: \"x\" }");
        // Enter in a single-line Text fires DefaultSelection, so it runs the same query as Find.
        queryText.addListener(SWT.DefaultSelection, e -> owner.runQuery(queryText.getText()));
        Button find = new Button(this, SWT.PUSH);
        find.setText("Find");
        find.addListener(SWT.Selection, e -> owner.runQuery(queryText.getText()));
        Button reload = new Button(this, SWT.PUSH);
        reload.setText("Refresh");
        reload.setToolTipText("Run the query again (F5)");
        reload.addSelectionListener(new ReloadSelectionListener(this, owner));
    }

    void setQueryText(String text) {
        queryText.setText(text);
    }
}
