package t3.eldanex.gui.fieldtype;

import com.google.common.base.Strings;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Map;
import java.util.Set;

import org.eclipse.jface.dialogs.IDialogConstants;
import org.eclipse.jface.dialogs.TrayDialog;
import org.eclipse.swt.SWT;
import org.eclipse.swt.graphics.Color;
import org.eclipse.swt.graphics.Point;
import org.eclipse.swt.widgets.Composite;
import org.eclipse.swt.widgets.Control;
import org.eclipse.swt.widgets.Display;
import org.eclipse.swt.widgets.Group;
import org.eclipse.swt.widgets.Label;
import org.eclipse.swt.widgets.Shell;

import t3.utils.AppInfo;
import t3.utils.IdValidator;
import t3.utils.PlatformUtil;
import t3.utils.swt.GridDataBuilder;
import t3.utils.swt.GridLayoutBuilder;
import t3.utils.swt.LayoutHelper;
import t3.utils.docsview.editor.EditorFactory;
import t3.utils.docsview.editor.field.FieldEditor;
import app.utils.document.FieldType;
import t3.utils.gui.ColorPalette;
import t3.utils.gui.FontFactory;
import t3.utils.gui.LabeledCombo;
import t3.utils.gui.UiConstants;
import t3.utils.gui.icons.IconType;
import t3.utils.gui.icons.ImageLoader;
import t3.utils.gui.theming.Theme;
import t3.utils.text.TextRenderer;
import t3.eldanex.gui.reschema.model.FieldModel;

/**
 * Modal dialog that allows users to select a field's type. Also provides a fallback value that will be assigned to the
 * field if its value cannot be converted from the original type to the new type.
 */
public class ChangeTypeDialog extends TrayDialog {
	private FieldModel model;
	private String sourceFieldName;
	private Map originalTypeCounts;
	private final List typeOptions;
	/**
	 * Source type for convertValue: the type fallbackValue is currently expressed in. It starts as
	 * the field's own type, in which the stored fallback is held. The onChange handler moves it to
	 * the new type only after converting into that type's editor, so each conversion goes from the
	 * last type shown in an editor to the newly picked one.
	 */
	private FieldType selectedType;
	/**
	 * Carries the edited value across editor rebuilds while the type changes. After OK it holds
	 * the committed fallback.
	 */
	private Object fallbackValue = null;
	private FieldEditor fallbackEditor;
	private Label fallbackPlaceholder;
	private LabeledCombo typeCombo;
	private Composite fallbackComposite;
	private Composite fallbackRow;
	private Composite fallbackHolder;
	private Color defaultBackground;
	private Group embeddedGroup;

	/**
	 * @param shell              the parent shell.
	 * @param model              the field for which type is being changed
	 * @param sourceFieldName    the name of the field in the original document.
	 * @param originalTypeCounts the field's type count in the original document.
	 */
	public ChangeTypeDialog(Shell shell, FieldModel model, String sourceFieldName, Map originalTypeCounts) {
		super(shell);
		this.model = model;
		this.sourceFieldName = sourceFieldName;
		this.originalTypeCounts = originalTypeCounts;
		this.selectedType = model.getFieldType();

		/* Create type options. */
		List list = new ArrayList();
		// UNKNOWN sits at index 0 and is shown as "No change" by the combo's label function below.
		list.add(FieldType.UNKNOWN);			// Indicate that the option "no change" is available.
		list.addAll(Arrays.asList(FieldType.getSelectableTypes()));
		typeOptions = list;

	}

	@Override
	protected boolean isResizable() {
		return false;
	}

	/**
	 * Create an area that displays information about the fields being assigned a new type.
	 */
	private void buildFieldPropertiesSection(Composite parent) {

		/* Create overall group. */
		Composite container = new Composite(parent, SWT.NONE);
		container.setLayout(GridLayoutBuilder.create()
							.columns(1).margins(0, 0).spacing(0, 0)
							.build());
		container.setLayoutData(GridDataBuilder.create()
								.align(SWT.FILL, SWT.FILL)
								.grab(true, false)
								.build());

		/* Create header label. */
		Composite headerComposite = new Composite(container, SWT.NONE);
		headerComposite.setLayout(GridLayoutBuilder.create()
								  .columns(1)
								  .padding(16, 16, 15, 10)
								  .build());
		headerComposite.setLayoutData(GridDataBuilder.create()
									  .align(SWT.FILL, SWT.FILL)
									  .grab(true, false)
									  .build());
		Label fallbackHeader = new Label(headerComposite, SWT.LEFT);
		fallbackHeader.setFont(FontFactory.get(UiConstants.DIALOG_TITLE_MAIN_FONT, Display.getDefault()));
		fallbackHeader.setText("Field properties");
		fallbackHeader.setLayoutData(GridDataBuilder.create()
									 .grab(true, false)
									 .build());

		/* Add separator. */
		LayoutHelper.addSeparator(container);

		/* Create panel with information about the fields. */
		Composite infoPanel = new Composite(container, SWT.NONE);
		infoPanel.setLayout(GridLayoutBuilder.create()
							.columns(2).equalWidth(false)
							.padding(16, 16, 10, 10).spacing(8, 10)
							.build());
		infoPanel.setLayoutData(GridDataBuilder.create()
								.align(SWT.FILL, SWT.FILL)
								.grab(true, false)
								.build());

		/* Field name. */
		new Label(infoPanel, SWT.NONE).setText("Selected field:");
		new Label(infoPanel, SWT.NONE).setText(model.getPath());

		/* Field name in source. */
		new Label(infoPanel, SWT.NONE).setText("Source field:");
		new Label(infoPanel, SWT.NONE).setText(sourceFieldName);

		/* Original type of field from fields in collection being viewed. */
		new Label(infoPanel, SWT.NONE).setText("Original field type:");
		Label origText = new Label(infoPanel, SWT.NONE);
		List list = new ArrayList();
		// Values are cast to Double, so a count map holding any other value type throws
		// ClassCastException here. An empty map leaves the label blank.
		for (Map.Entry entry : (Set<Map.Entry>) originalTypeCounts.entrySet()) {
			list.add(entry.getKey().toString() + "(" + IdValidator.format((Double)entry.getValue()) + ")");
		}
		origText.setText(String.join(", ", list));

		/* New Field type. */
		new Label(infoPanel, SWT.NONE).setText("New field type:");
		typeCombo = new LabeledCombo(infoPanel, typeOptions,
									 (FieldType type) -> {
										 if (type.equals(FieldType.UNKNOWN))
											 return "No change";
										 else
											 return type.getDescription();
									 });
		typeCombo.setLayoutData(GridDataBuilder.create()
								.align(SWT.FILL, SWT.CENTER)
								.grab(true, false)
								.build());
		typeCombo.select(model.getFieldType());
		// Order matters: read the old editor's value before refreshFallbackEditor disposes it,
		// convert it into the new editor, and only then update selectedType. Updating selectedType
		// first would make the conversion use the new type as its source.
		typeCombo.onChange((FieldType newType) -> {
			if (fallbackEditor != null)
				fallbackValue = fallbackEditor.getModel().getValue();
			refreshFallbackEditor();
			// A null editor means the type has no fallback editor, so there is nothing to convert
			// or validate, and the fallback value stays in the type it was last converted to.
			if (fallbackEditor != null) {		// The type may not support fallback values.
				updateFallbackValue();
				/* Validate the fallback value against the new type. */
				createValidationListener().run();
				/* Remember the current type for the next conversion. */
				selectedType = (FieldType) typeCombo.getSelection();
			}
			// The editor or placeholder was just swapped, so the fallback area is laid out again.
			fallbackComposite.layout();
		});

		/* Show warning if the selected field is complex */
		if (model.isComplex()) {
			embeddedGroup = new Group(infoPanel, SWT.SHADOW_NONE);
			embeddedGroup.setLayout(GridLayoutBuilder.create().columns(2).equalWidth(false).build());
			embeddedGroup.setLayoutData(GridDataBuilder.create().align(SWT.FILL, SWT.FILL).span(2, 1).grab(true, false).build());
			Label warningIcon = new Label(embeddedGroup, SWT.NONE);
			warningIcon.setImage(ImageLoader.load(IconType.Warning));
			warningIcon.setLayoutData(GridDataBuilder.create()
									  .align(SWT.CENTER, SWT.TOP).build());
			Label warningLabel = new Label(embeddedGroup, SWT.WRAP);
			warningLabel.setLayoutData(GridDataBuilder.create().align(SWT.FILL, SWT.FILL).grab(true, false).build());
			warningLabel.setText("The selected field contains embedded fields. This operation will also overwrite the type of every embedded field.");
		}
	}

	/**
	 * Convert the value being edited to the new type.
	 * If the conversion fails a default value is returned.
	 */
	private Object convertValue(FieldType newType) {
		// A null result from convert counts as a failed conversion and is replaced by the type's
		// default value. The result is therefore non-null whenever defaultValue is.
		TextRenderer renderer = new TextRenderer();
		Object converted = renderer.convert(selectedType, fallbackValue, newType);
		if (converted == null)
			converted = renderer.defaultValue(newType);
		return converted;
	}

	protected void updateFallbackValue() {
		// Both guards are needed: typeCombo is built in the properties section, and fallbackEditor
		// is absent for types without fallback support.
		if (fallbackEditor != null && typeCombo != null) {
			FieldType type = (FieldType) typeCombo.getSelection();
			Object cvalue = convertValue(type);
			fallbackEditor.setValue(cvalue);
		}
	}

	/**
	 * Create a panel for editing the fallback value according to the selected type.
	 */
	private void buildFallbackSection(Composite parent) {

		/* Create overall group. */
		Composite container = new Composite(parent, SWT.NONE);
		container.setLayout(GridLayoutBuilder.create()
							.columns(1).margins(0, 0).spacing(0, 0)
							.build());
		container.setLayoutData(GridDataBuilder.create()
								.align(SWT.FILL, SWT.FILL)
								.grab(true, false)
								.build());

		/* Fallback header label. */
		Composite headerComposite = new Composite(container, SWT.NONE);
		headerComposite.setLayout(GridLayoutBuilder.create()
								  .columns(1)
								  .padding(16, 16, 15, 10)
								  .spacing(0, 3)
								  .build());
		headerComposite.setLayoutData(GridDataBuilder.create()
									  .align(SWT.FILL, SWT.FILL)
									  .grab(true, false)
									  .build());
		Label fallbackHeader = new Label(headerComposite, SWT.LEFT);
		fallbackHeader.setFont(FontFactory.get(UiConstants.DIALOG_TITLE_MAIN_FONT, Display.getDefault()));
		fallbackHeader.setText("Fallback value");
		fallbackHeader.setLayoutData(GridDataBuilder.create()
									 .grab(true, false)
									 .build());

		/* Add separator. */
		LayoutHelper.addSeparator(container);

		/* Fallback area. */
		fallbackComposite = new Composite(container, SWT.NONE);
		fallbackComposite.setLayout(GridLayoutBuilder.create()
									.columns(2).equalWidth(false)
									.padding(16, 16, 10, 10).spacing(8, 10)
									.build());
		fallbackComposite.setLayoutData(GridDataBuilder.create()
										.align(SWT.FILL, SWT.FILL)
										.grab(true, false)
										.build());

		/* Description. */
		Label label = new Label(fallbackComposite, SWT.WRAP);
		label.setText(AppInfo.getName() + " will attempt to convert the fields' values according to the new type. "
					  + "If this conversion fails the Fallback Value will be used instead.\n"
					  + "\nExample:\n"
					  + "The value 3 can be converted to the string \"3\". "
					  + "However, the string \"Foo\" cannot be converted to an Integer, "
					  + "and in this case, the Fallback Value is used as the field's new value.");
		label.setLayoutData(GridDataBuilder.create()
							.span(2, 1)
							.grab(true, false)
							.build());

		/* Create grid for editing. */
		fallbackRow = new Composite(container, SWT.NONE);
		fallbackRow.setLayoutData(GridDataBuilder.create()
								  .align(SWT.FILL, SWT.CENTER)
								  .span(2, 1)
								  .grab(true, false)
								  .build());
		fallbackRow.setLayout(GridLayoutBuilder.create()
							  .columns(4).equalWidth(false)
							  .padding(16, 16, -10, -10)
							  .build());

		/* Fallback label */
		Label fallbackLabel = new Label(fallbackRow, SWT.NONE);
		fallbackLabel.setText("Fallback value:");
		fallbackLabel.setLayoutData(GridDataBuilder.create()
							 .align(SWT.LEFT, SWT.CENTER)
							 .span(1, 1).grab(false, false)
							 .build());

		/* Create FieldEditor. */
		fallbackHolder = new Composite(fallbackRow, SWT.NONE);
		fallbackHolder.setLayout(GridLayoutBuilder.create()
								 .columns(1).equalWidth(false)
								 .margins(0, 0)
								 .build());
		// Fixed height so the dialog does not jump as editors of different sizes replace each
		// other; Linux gets a taller hint.
		fallbackHolder.setLayoutData(GridDataBuilder.create()
									 .align(SWT.FILL, SWT.CENTER)
									 .hint(SWT.DEFAULT,
										   PlatformUtil.isLinux() ? 50 : 40)
									 .span(3, 1).grab(true, false)
									 .build());
		/* Create fallback editor */
		refreshFallbackEditor();
		// The first editor shows the model's stored fallback unconverted; conversion only happens
		// on later type changes.
		if (fallbackEditor != null)
			fallbackEditor.setValue(model.getFallbackValue());
	}

	/**
	 * Update to a new type in the editor.
	 */
	private void refreshFallbackEditor() {

		/* Allow user to continue by default. */
		if (getButton(IDialogConstants.OK_ID) != null)
			getButton(IDialogConstants.OK_ID).setEnabled(true);

		/* Dispose old editor. */
		if (fallbackEditor != null) {
			fallbackEditor.dispose();
			fallbackEditor = null;
		}
		if (fallbackPlaceholder != null) {
			fallbackPlaceholder.dispose();
			fallbackPlaceholder = null;
		}

		/* Create new editor that matches type. */
		fallbackEditor = EditorFactory.create((FieldType) typeCombo.getSelection(),
											  fallbackHolder);
		if (fallbackEditor == null) {
			fallbackPlaceholder = new Label(fallbackHolder, SWT.WRAP);
			fallbackPlaceholder.setText("The selected type does not support fallback values.");
			fallbackPlaceholder.setLayoutData(GridDataBuilder.create()
											  .align(SWT.FILL, SWT.CENTER)
											  .grab(true, true)
											  .build());
		} else {
			// Remembered so the validation listener can restore the normal background after an
			// error clears.
			defaultBackground = Theme.getColor("primary-background", fallbackEditor.getText().getBackground());
			/* Validate fallback value. */
			fallbackEditor.addValidationListener(createValidationListener());
			fallbackEditor.setLayoutData(GridDataBuilder.create()
										 .align(SWT.FILL, SWT.CENTER).grab(true, true)
										 .build());
		}

		/* Resize window according to editor needs. */
		getShell().layout(true, true);
	}

	/**
	 * Colours the editor and toggles OK from the editor's error message; an empty or null message
	 * counts as valid. It reads the fallbackEditor field when run, so it must only run while an
	 * editor exists.
	 */
	private Runnable createValidationListener() {
		return () -> {
			if (getButton(IDialogConstants.OK_ID) != null) {
				if (Strings.isNullOrEmpty(fallbackEditor.getModel().getErrorMessage())) {
					fallbackEditor.getText().setBackground(defaultBackground);
					getButton(IDialogConstants.OK_ID).setEnabled(true);
				} else {
					fallbackEditor.getText().setBackground(ColorPalette.getErrorBackground());
					getButton(IDialogConstants.OK_ID).setEnabled(false);
				}
			}
		};
	}

	@Override
	protected Control createDialogArea(Composite parent) {
		Composite container = (Composite) super.createDialogArea(parent);
		container.setLayout(GridLayoutBuilder.create().margins(0, 0).spacing(0, 0).build());
		container.setLayoutData(GridDataBuilder.create().align(SWT.FILL, SWT.FILL).grab(true, true).build());

		// The initial size doubles as the minimum, so the shell cannot be shrunk below it.
		getShell().setMinimumSize(getInitialSize());

		// Must precede buildFallbackSection, which reads typeCombo when creating the first editor.
		buildFieldPropertiesSection(container);
		buildFallbackSection(container);

		typeCombo.setFocus();

		return container;
	}

	@Override
	protected Point getInitialSize() {
		// Linux gets larger base sizes. A complex field adds 80 for the embedded-fields warning
		// group, e.g. 450x520 becomes 450x600 before LayoutHelper scaling.
		int x = PlatformUtil.isLinux() ? 505 : 450;
		int y = PlatformUtil.isLinux() ? 550 : 520;
		if (model.isComplex())
			y += 80;
		return new Point(LayoutHelper.toDialogX(x), LayoutHelper.toDialogY(y));
	}

	@Override
	protected void configureShell(Shell newShell) {
		super.configureShell(newShell);
		newShell.setText("Change type");
	}

	@Override
	protected void okPressed() {
		if (commitSelection())
			super.okPressed();
	}

	/**
	 * Always returns true, so OK always closes. With no editor, the fallback becomes the default
	 * value of the chosen type.
	 */
	protected boolean commitSelection() {
		/* Get new type. */
		selectedType = (FieldType) typeCombo.getSelection();

		/* Get fallback value. */
		if (fallbackEditor != null)
			fallbackValue = fallbackEditor.getModel().getValue();
		else
			fallbackValue = new TextRenderer().defaultValue(selectedType);

		return true;
	}

	public FieldType getSelectedType() {
		return selectedType;
	}

	public Object getFallbackValue() {
		return fallbackValue;
	}

}
