/*
 * Asks in which database and collection a reference ID should be looked up. createDialogArea shows
 * the ID and fills a database combo from the connection. It also adds an editable collection combo
 * and then schedules loadCollections, which requests the names through a completion callback. The
 * Go to button stays enabled only while both combos hold text. okPressed copies their text into
 * the database and collection fields that the getters return after the dialog closes.
 */
package app.utils.docsview;

import java.util.Iterator;
import java.util.List;
import java.util.function.Consumer;

import org.apache.commons.lang3.StringUtils;
import org.eclipse.jface.dialogs.IDialogConstants;
import org.eclipse.swt.SWT;
import org.eclipse.swt.widgets.Button;
import org.eclipse.swt.widgets.Combo;
import org.eclipse.swt.widgets.Composite;
import org.eclipse.swt.widgets.Control;
import org.eclipse.swt.widgets.Display;
import org.eclipse.swt.widgets.Label;
import org.eclipse.swt.widgets.Shell;
import org.pmw.tinylog.Logger;

public class FollowReferenceDialog extends t3.utils.gui.dialogs.TitledDialog {

	protected t3.utils.connman.Connection connection;
	protected String referenceId;
	/**
	 * The constructor values become the initial combo texts; okPressed overwrites them with what
	 * the user chose.
	 */
	protected String database;
	protected String collection;
	private Combo databaseCombo;
	private Combo collectionCombo;
	private Label statusLabel;

	public FollowReferenceDialog(Shell shell, t3.utils.connman.Connection connection, String referenceId, String database, String collection){

		super(shell);

		this.connection=connection;
		this.referenceId=referenceId;
		this.database=database;
		this.collection=collection;
		setTitle("Follow Reference");
	}

	@Override
	protected Control createDialogArea(Composite shell) {

		Composite parent = (Composite)super.createDialogArea(shell);

		parent.setLayoutData(t3.utils.swt.GridDataBuilder.create().align(SWT.FILL, SWT.FILL).hint(450, SWT.DEFAULT).grab(true, true).build());

		Label referenceIdLabel = new Label(parent, SWT.NONE);
		referenceIdLabel.setText("Reference ID:");

		Label referenceIdLabelValue = new Label(parent, SWT.NONE);
		referenceIdLabelValue.setText(this.referenceId);

		Label label = new Label(parent, SWT.NONE);
		label.setText("Select target database:");
		this.databaseCombo = (Combo)t3.utils.swt.ControlFactory.COMBO.create(parent);
		databaseCombo.setLayoutData(t3.utils.swt.GridDataBuilder.create().align(SWT.FILL, SWT.FILL).grab(true, false).build());
		databaseCombo.setText(this.database);

		List databases = connection.getDatabases();
		Iterator i = databases.iterator();

		while (i.hasNext()){

			String database = (String)i.next();
			databaseCombo.add(database);
		}

		databaseCombo.addSelectionListener(new DatabaseComboListener(this));

		// Editing either combo rechecks whether Go to may be enabled.
		databaseCombo.addModifyListener(event -> updateOkButton());

		Label collectionLabel = new Label(parent, SWT.NONE);
		collectionLabel.setText("Select target collection where the ID is defined:");
		this.collectionCombo = (Combo)t3.utils.swt.ControlFactory.COMBO.create(parent);
		collectionCombo.setLayoutData(t3.utils.swt.GridDataBuilder.create().align(SWT.FILL, SWT.FILL).grab(true, false).build());
		collectionCombo.setText(this.collection);
		collectionCombo.addModifyListener(event -> updateOkButton());

		this.statusLabel = new Label(parent, SWT.NONE);
		statusLabel.setLayoutData(t3.utils.swt.GridDataBuilder.create().align(SWT.FILL, SWT.FILL).grab(true, false).build());

		// asyncExec defers the first fetch until the current UI event has finished, after the
		// dialog area has been built.
		Display.getCurrent().asyncExec(this::loadCollections);

		return parent;
	}

	private void updateOkButton() {

		Button ok = this.getButton(IDialogConstants.OK_ID);
		if (t3.utils.swt.LayoutHelper.isDisposed(ok)) {
			return;
		}

		// Enabled only when both texts are non-empty; for example a chosen database with a blank
		// collection keeps Go to disabled.
		ok.setEnabled(!databaseCombo.getText().isEmpty() && !collectionCombo.getText().isEmpty());
	}

	/**
	 * Fills the collection combo with the collections of the selected database.
	 */
	final void loadCollections(){

		// Both texts are read first because removeAll also clears an SWT combo's text field, so
		// the typed collection is written back afterwards.
		String database = this.databaseCombo.getText();
		String initialCollection = this.collectionCombo.getText();

		// Names of up to 30 characters are kept as they are; a 40-character name becomes its first
		// 14 characters, "..", and its last 14, 30 in all.
		String abbreviatedDatabase = StringUtils.abbreviateMiddle(database, "..", 30);

		try {

			this.collectionCombo.removeAll();
			this.collectionCombo.setText(initialCollection);
			this.statusLabel.setText("Fetching collections for " + abbreviatedDatabase + " ...");

			// On success the status text is cleared and each returned name is appended to the
			// emptied list, leaving the user's typed text as it was.
			Consumer<List<String>> success = collections -> t3.utils.swt.LayoutHelper.runInUi(collectionCombo, () -> {

				statusLabel.setText("");
				Iterator i = collections.iterator();

				while (i.hasNext()) {

					String collection = (String) i.next();
					collectionCombo.add(collection);
				}

			});

			// On failure the status line names the database, the error is logged, and an error
			// dialog opens over this dialog's shell.
			Consumer<Throwable> errorHandler = e -> t3.utils.swt.LayoutHelper.runInUi(collectionCombo, () -> {

				statusLabel.setText("Failed to retrieve collections for " + abbreviatedDatabase);
				Logger.error(e);
				t3.utils.gui.dialogs.ErrorDialog.show(getShell(), "Error Occurred", e);
			});

			// The callback gets a Throwable that is null on success; only then are the names read
			// with getCollectionNames.
			connection.listCollections(database, (Consumer<Throwable>) e -> {

				if (e != null) {
					errorHandler.accept(e);
					return;
				} else {
					success.accept(connection.getCollectionNames(database, false, true));
				}

			});
		} catch (Exception e1) {

			// This catch covers exceptions thrown while starting the request, not failures passed
			// later to the callback, and it logs without showing a dialog.
			this.statusLabel.setText("Failed to retrieve collections for " + abbreviatedDatabase);
			Logger.error(e1);
		}
	}

	@Override
	protected void createButtonsForButtonBar(Composite parent) {

		createButton(parent, IDialogConstants.OK_ID, "Go to", true);
		createButton(parent, IDialogConstants.CANCEL_ID, "Cancel", false);
	}

	@Override
	protected void okPressed() {

		// The combo text must be read here, before super.okPressed closes the dialog and disposes
		// its widgets.
		this.database = this.databaseCombo.getText();
		this.collection = this.collectionCombo.getText();
		super.okPressed();
	}

	/**
	 * Until OK is pressed, and also after Cancel, these return the values passed to the
	 * constructor.
	 */
	public String getDatabase() {
		return this.database;
	}

	public String getCollection() {
		return this.collection;
	}
}
