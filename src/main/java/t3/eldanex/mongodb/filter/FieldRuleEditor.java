/*
 * Edits one field condition of a query filter as a row of SWT controls, and turns it into query
 * text. The field combo holds the escaped field path and the operator combo picks a
 * CriterionOperator. Below them, the value holder hosts a single value editor; applyOperator
 * chooses its kind from the operator and disposes the previous editor on every change.
 * applyCondition and setCriterion load a DocumentNode or FieldCondition into the row, fromQuery
 * maps a parsed query value back to a FieldCondition, and toQueryString writes the operator and
 * value out as filter text. The operator field, the current value editor and the include check box
 * are the state these paths share, and snapshot and the saved-state constructor carry it through
 * bound controls.
 */
package t3.eldanex.mongodb.filter;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Date;
import java.util.List;
import java.util.Set;

import org.bson.BsonRegularExpression;
import org.bson.Document;
import org.bson.types.Binary;
import org.bson.types.Decimal128;
import org.bson.types.ObjectId;
import org.eclipse.swt.SWT;
import org.eclipse.swt.dnd.DND;
import org.eclipse.swt.dnd.DragSource;
import org.eclipse.swt.dnd.TextTransfer;
import org.eclipse.swt.dnd.Transfer;
import org.eclipse.swt.graphics.Color;
import org.eclipse.swt.graphics.RGB;
import org.eclipse.swt.layout.GridData;
import org.eclipse.swt.widgets.Button;
import org.eclipse.swt.widgets.Combo;
import org.eclipse.swt.widgets.Composite;
import org.eclipse.swt.widgets.Control;
import org.eclipse.swt.widgets.Label;
import org.eclipse.swt.widgets.ToolBar;
import org.eclipse.swt.widgets.ToolItem;

import t3.utils.IdValidator;
import t3.utils.NodeVisitor;
import t3.utils.PlatformUtil;
import t3.utils.RegexFlags;
import t3.utils.TriState;
import t3.utils.docsview.editor.EditorFactory;
import app.utils.document.ArrayField;
import app.utils.document.ArrayNode;
import app.utils.document.DocumentNode;
import app.utils.document.FieldType;
import t3.utils.gui.ColorPalette;
import t3.utils.gui.icons.IconType;
import t3.utils.gui.icons.ImageLoader;
import t3.utils.gui.theming.Theme;
import t3.utils.gui.theming.ThemeManager;
import t3.utils.keys.KeyBindings;
import t3.utils.keys.KeyListeners;
import t3.utils.keys.KeyStrokes;
import t3.utils.state.Options;
import t3.utils.state.State;
import t3.utils.state.Stateful;
import t3.utils.swt.GridDataBuilder;
import t3.utils.swt.GridLayoutBuilder;
import t3.utils.swt.LayoutHelper;
import t3.utils.swt.ControlFactory;
import t3.utils.text.Escapes;
import t3.utils.text.FieldKeys;
import t3.utils.text.TextRenderer;
import t3.utils.format.FormatterFactory;

/**
 * Represents a field rule in a rule list. The first line consists of (from
 * left to right):
 *
 * <pre>
 * [Drag Handle] [Field Combo] [Operator Combo] [Tool Bar]
 * </pre>
 *
 * Below it, the <b>value holder</b> hosts the value editor for the selected
 * operator and the include check box.
 */
public final class FieldRuleEditor extends RuleRowBase implements Stateful {

    /**
     * Entry put at index 0 of the field combo in an array context, so it stands for the element
     * itself rather than a named field; several methods below test for it at that index or by
     * exact text.
     */
    static final String arrayElementLabel = "<Array Element>";

    /**
     * Holds the field path text the user types or picks, and is what toQueryString and getText
     * read as the field name.
     */
    protected Combo valueCombo;
    /**
     * The single editor currently living in valueHolder; each operator change disposes it and
     * assigns a new one, so references to an older editor go stale.
     */
    protected ValueEditor valueEditor;

    private Combo operatorCombo;
    Composite valueHolder;
    private Button includeButton;

    /**
     * Its formatter turns field values into query text in formatValue.
     */
    private NodeVisitor valueFormatter = new TextRenderer();

    // the default operator
    private CriterionOperator operator = CriterionOperator.EQUALS;

    Label dragHandle;
    private ToolBar toolBar;
    private AutoCompleter autoCompleter;
    /**
     * Set while refreshItems rewrites the combo items and text, so the modify listener does not
     * treat those writes as a user edit.
     */
    private boolean suppressModify;

    private static final String ruleTypeName = "FieldRule";

    /**
     * Starts the rule on an unnamed STRING field, which the constructor turns into an EQUALS
     * condition with an empty string value.
     */
    public static FieldRuleEditor create(Composite parent, RuleContainer container) {
        return create(parent, container, new DocumentNode("", FieldType.STRING));
    }

    /**
     * Factories call init after the constructor has built every control; a bare constructor call
     * skips that step.
     */
    public static FieldRuleEditor create(Composite parent, RuleContainer container, DocumentNode field) {
        FieldRuleEditor editor = new FieldRuleEditor(parent, container, field);
        editor.init();
        return editor;
    }

    public static FieldRuleEditor create(Composite parent, RuleContainer container, FieldCondition nameValue) {
        FieldRuleEditor editor = new FieldRuleEditor(parent, container, nameValue);
        editor.init();
        return editor;
    }

    /**
     * Wraps the field in an EQUALS condition; the operator combo and value editor are built from
     * it in the main constructor.
     */
    public FieldRuleEditor(Composite parent, RuleContainer container, DocumentNode field) {
        this(parent, container, new FieldCondition(field, CriterionOperator.EQUALS));
    }

    /**
     * The order of steps matters here: the combos and toolbar are built first, then the value
     * holder, then the value editor, and only after that the include button, so the button ends up
     * after the editor in the holder's child order.
     */
    public FieldRuleEditor(Composite parent, RuleContainer container, FieldCondition nameValue) {
        super(parent, SWT.BORDER, container);
        setLayout(GridLayoutBuilder.create().columns(4)
                .equalWidth(false).margins(5, 5).spacing(3, 3).build());

        // makes this drag-able
        makeDraggable(this);

        // the drag handle
        dragHandle = new Label(this, SWT.NONE);
        dragHandle.setImage(ImageLoader.load(IconType.Move));
        dragHandle.setToolTipText("Drag this icon to move this query criterion");
        dragHandle.setLayoutData(GridDataBuilder.create()
                .align(SWT.FILL, SWT.CENTER).build());
        // On Linux only the DragSource from makeDraggable handles the drag; elsewhere an extra
        // mouse listener starts it from the handle.
        if (!PlatformUtil.isLinux()) {
            dragHandle.addMouseListener(new DragStartListener(this));
        }
        makeDraggable(dragHandle);

        // the field combo
        valueCombo = (Combo) ControlFactory.COMBO.create(this);
        // Field paths are escaped before being shown, so the combo text is the escaped form that
        // toQueryString later quotes.
        if (nameValue.field != null) {
            valueCombo.setText(Escapes.FIELD_PATH.escape(nameValue.field.getPath()));
        }
        valueCombo.setLayoutData(GridDataBuilder.create().grab(true, false)
                .align(SWT.FILL, SWT.CENTER).build());
        // In an array context the array element entry is added; it is selected only when the field
        // text is empty or equals "$eq", otherwise the given path stays in the combo.
        if (owner.isArrayContext()) {
            valueCombo.add(arrayElementLabel);
            String value = valueCombo.getText();
            if (value.isEmpty()) {
                valueCombo.select(0);
            } else if (value.equals("$eq")) {
                valueCombo.select(0);
            }
        }
        makeDraggable(valueCombo);
        suppressModify = false;
        // Any typed or programmatic change notifies the query editor, unless suppressModify is set
        // during refreshItems.
        valueCombo.addModifyListener(e -> {
            // react to manual updates only
            if (suppressModify) {
                return;
            }
            owner.getQueryEditor().fieldChanged();
        });
        // Pressing the confirm keystroke in the field combo runs the query straight away.
        KeyBindings keyBindings = new KeyBindings();
        keyBindings.on(KeyStrokes.confirm())
           .run(() -> owner.getQueryEditor().runQuery());
        valueCombo.addKeyListener(KeyListeners.of(keyBindings));
        // Completion uses the container's field names and the owner's case-sensitivity;
        // refreshItems rebuilds it when those names change.
        autoCompleter = new AutoCompleter(valueCombo, container.getFieldNames(), owner.isCaseSensitive());
        FieldInputContext.install(valueCombo, this);
        bindControl(valueCombo, "field");

        // Operators are added in enum order, so a combo index equals the operator's ordinal and
        // select(ordinal) picks the matching entry.
        operatorCombo = (Combo) ControlFactory.DROP_DOWN.create(this);
        operatorCombo.setLayoutData(GridDataBuilder.create()
                .align(SWT.FILL, SWT.CENTER).build());
        for (CriterionOperator operator : CriterionOperator.values()) {
            operatorCombo.add(operator.toString());
        }
        // A condition without an operator falls back to EQUALS.
        CriterionOperator defaultOperator = CriterionOperator.EQUALS;
        if (nameValue.operator != null) {
            defaultOperator = nameValue.operator;
        }
        operator = defaultOperator;
        // The operator field is set before the value editor is created so layoutValueEditor and
        // applyOperator see the initial operator.
        operatorCombo.select(defaultOperator.ordinal());
        operatorCombo.addSelectionListener(new OperatorChangeListener(this));
        makeDraggable(operatorCombo);
        bindControl(operatorCombo, "operator");

        toolBar = (ToolBar) ControlFactory.TOOL_BAR.create(this);
        toolBar.setLayoutData(GridDataBuilder.create().align(SWT.END, SWT.CENTER)
                .grab(false, false).build());

        ToolItem duplicate = new ToolItem(toolBar, SWT.PUSH);
        duplicate.setImage(ImageLoader.load(IconType.Duplicate));
        duplicate.setToolTipText("Duplicate this field rule");
        duplicate.addSelectionListener(new DuplicateListener(this));

        ToolItem remove = new ToolItem(toolBar, SWT.PUSH);
        remove.setImage(ImageLoader.load(IconType.Delete));
        remove.setToolTipText("Remove this field rule");
        remove.addSelectionListener(new DeleteListener(this));

        // value panel, spanning the whole row below the combos
        valueHolder = new ValuePanel(this);
        valueHolder.setLayoutData(GridDataBuilder.create().grab(true, false)
                .span(4, 1).align(SWT.FILL, SWT.CENTER).build());
        valueHolder.setLayout(GridLayoutBuilder.create().columns(2)
                .equalWidth(false).margins(0, 0).spacing(0, 0).padding(0, 0, 0, 0).build());
        // The holder takes the parent's background here; applyTheme later replaces it with this
        // row's shaded background.
        valueHolder.setBackground(parent.getBackground());

        // a null result means no editor was restored, so one is created here
        valueEditor = ValueEditor.restore(valueHolder, this, owner.getQueryEditor());
        // A fresh editor is built from the condition's field type and value, falling back to an
        // empty STRING when there is no field.
        if (valueEditor == null) {
            FieldType type = nameValue.field == null ? FieldType.STRING
                    : nameValue.field.getType();
            Object value = nameValue.field == null ? "" : nameValue.field
                    .getValue();
            // applyOperator also lays out the editor and captures state, so handleInitialized then
            // only has to copy values into it.
            applyOperator(defaultOperator, type, value);

            handleInitialized(nameValue);
        }
        // Runs on both the restored and the freshly created editor; includeButton does not exist
        // yet at this point.
        layoutValueEditor();

        // Created after the value editor, so in the holder's two-column grid the editor takes the
        // first cell and the check box the second.
        includeButton = new Button(valueHolder, SWT.CHECK);
        includeButton.setLayoutData(GridDataBuilder.create().grab(false, false)
                .align(SWT.CENTER, SWT.CENTER).indent(5, 0).build());
        // New rules start included, so updateEnabled enables every control until the user clears
        // the box.
        includeButton.setSelection(true);
        includeButton.setToolTipText("Include this field rule");
        includeButton.addSelectionListener(new IncludeListener(this));
        bindControl(includeButton, "include");

        // flush caption
        flushCaption();

        // The caption is flushed before theming, and theming needs dragHandle, valueHolder,
        // valueEditor, toolBar and includeButton to exist, so it runs last.
        applyTheme();
    }

    /**
     * Copies the condition's field type and value into the editor's own field, and for a range
     * editor also the upper bound, then refreshes the editor so the controls show them; a
     * condition without a field leaves the editor as built.
     */
    private void handleInitialized(FieldCondition nameValue) {
        // set the value field to the given condition
        if (nameValue.field == null) {
            return;
        }

        if (valueEditor.getField() != null) {
            valueEditor.getField().setType(nameValue.field.getType());
            valueEditor.getField().setValue(nameValue.field.getValue());
        }
        if (valueEditor instanceof RangeValueEditor) {
            RangeValueEditor rangeValueEditor = (RangeValueEditor) valueEditor;
            // For a range editor this reads nameValue.upperField, so range conditions reaching
            // this point carry an upper field.
            rangeValueEditor.getUpperField().setType(nameValue.upperField.getType());
            rangeValueEditor.getUpperField().setValue(nameValue.upperField.getValue());
        }
        valueEditor.refresh();
    }

    /**
     * Recreates the editor from a saved state.
     *
     * @param state
     * @param data
     */
    FieldRuleEditor(RuleSnapshot state, Options data) {
        // The rule is rebuilt with an empty STRING field, and the bound controls are then reloaded
        // from the saved state, the operator read back from its combo, before enabling is updated.
        this((Composite) data.getOption("parent"),
             (RuleContainer) data.getOption("container"),
             new DocumentNode("", FieldType.STRING));
        // Reloads the bound controls (field, operator, include) from the saved state, overwriting
        // what the delegated constructor set up.
        captureControls();
        // The operator is read back from the restored combo text so the field matches what is
        // shown; the value editor is not rebuilt here.
        operator = CriterionOperator.getByString(operatorCombo.getText());
        // Applies the restored include state to the combos and the editor.
        updateEnabled();
    }

    @Override
    public void onInitialized() {
        // Records the state as it is once initialisation has finished.
        captureState();
    }

    /**
     * Builds a condition from one bound. For a range operator with a range editor, isLower says
     * which bound the given field is, and the other bound comes from the editor; both nodes are
     * renamed to the field's name. For example, a lower field named "age" is paired with the
     * editor's upper field, which is also renamed "age".
     */
    private FieldCondition buildCondition(DocumentNode field, boolean isLower) {
        if (operator.isRangeOperator() && valueEditor instanceof RangeValueEditor) {
            // the range editor has two value-editor for the same field
            DocumentNode left = field, right;
            // The given field is the lower bound and the editor's upper field the upper one.
            if (isLower) {
                right = ((RangeValueEditor) valueEditor).getUpperField();
            } else {
                // The given field is the upper bound and the editor's main field becomes the lower
                // one.
                left = valueEditor.getField();
                right = field;
            }
            left.setName(field.getName());
            right.setName(field.getName());
            return new FieldCondition(left, right, operator);
        } else {
            return new FieldCondition(field, operator);
        }
    }

    /**
     * Sets the field as the lower bound, or as the only value for non-range operators.
     */
    public void setDefaultCriterion(DocumentNode field) {
        setCriterion(field, false);
    }

    /**
     * Assigns the specified field to this rule and enables the appropriate
     * editor. If the field has a NULL value, the GUI should not enable a value
     * component.
     *
     * @param field
     *             the field object
     * @param isLower
     */
    public void setCriterion(DocumentNode field, boolean isLower) {
        // the new field may not be compatible with the old operator
        if (!isOperatorApplicable(field, operator)) {
            // A text operator on a number field, for example, fails the check, so the row falls
            // back to EQUALS before the condition is built.
            operator = CriterionOperator.EQUALS; // a good default
        }
        // The condition is built with the possibly reset operator, so applyCondition sees the
        // operator that fits the field.
        applyCondition(buildCondition(field, isLower));
    }

    /**
     * Loads a condition into the row in one of three ways: a null value switches to IS_NULL with
     * an empty editor, an array field switches to CUSTOM with its text form, and any other value
     * keeps the current operator and rebuilds the editor with the value.
     */
    public void applyCondition(FieldCondition nameValue) {
        DocumentNode field = null, secondField = null;
        if (nameValue != null) {
            field = nameValue.field;
            secondField = nameValue.upperField;
        }
        // A null field leaves the field combo text as it was.
        if (field != null) {
            valueCombo.setText(Escapes.FIELD_PATH.escape(field.getPath()));
        }
        FieldType type;
        Object value;
        // A missing field or an unsupported type becomes an empty STRING, and since "" is not null
        // such a field takes the last branch rather than IS_NULL.
        if (field != null && ValueEditorBase.supportedTypes.contains(field.getType())) {
            type = field.getType();
            value = field.getValue();
        } else {
            type = FieldType.STRING;
            value = "";
        }
        // Only a supported field whose value is null gets here, and the row is switched to
        // IS_NULL.
        if (value == null) {
            operator = CriterionOperator.IS_NULL;
            setOperatorText(operator.toString());
            if (valueEditor != null) {
                valueEditor.release();
                valueEditor.dispose();
            }
            // The empty editor is built directly instead of through applyOperator, so captureState
            // is not called on this path.
            valueEditor = createEmptyEditor();
            layoutValueEditor();
        } else if (field instanceof ArrayNode || field instanceof ArrayField) {
            // arrays always render as custom
            operator = CriterionOperator.CUSTOM;
            setOperatorText(operator.toString());
            // The array is rendered to text and formatted, then edited as a STRING value in a
            // CUSTOM text editor.
            String strValue = FormatterFactory.createDefault()
                    .format(field.accept(new TextRenderer()));
            applyOperator(operator, FieldType.STRING, strValue);
        } else {
            // Converts the current operator to its name and back, which leaves the operator
            // unchanged while refreshing the combo text to match it.
            operator = CriterionOperator.getByString(getOperatorName());
            setOperatorText(operator.toString());
            if (!ValueEditorBase.supportedTypes.contains(type)) {
                // unsupported types fall back to string
                type = FieldType.STRING;
            }
            // Both bounds are passed only when the second field has the same type and a non-null
            // value; for example lower Integer 5 and upper Integer 10 give the range editor {5,
            // 10}, while a type mismatch passes 5 alone.
            if (operator.isRangeOperator() && secondField != null
                    && secondField.getType().equals(type) && secondField.getValue() != null) {
                value = new Object[]{value, secondField.getValue()};
            }
            applyOperator(operator, type, value);
        }
    }

    public String getValueText() {
        return valueCombo.getText();
    }

    public void setValueText(String content) {
        valueCombo.setText(content);
    }

    public void addValueItem(String item) {
        valueCombo.add(item);
    }

    public void setOperatorText(String content) {
        operatorCombo.setText(content);
    }

    /**
     * Returns the operator's name
     *
     * @return operator's name
     */
    public String getOperatorName() {
        // Comes from the operator field rather than the combo text, so it can differ from the
        // combo until setOperatorText or refreshOperator syncs them.
        return operator.toString();
    }

    public DocumentNode getValueField() {
        return valueEditor.getField();
    }

    public void commitValue() {
        valueEditor.commit();
    }

    /**
     * Set focus to the field name combo box.
     */
    public void focusValue() {
        valueCombo.setFocus();
    }

    /**
     * Returns whether there is a &quot;&lt;Array Element&gt;&quot; item.
     */
    public boolean hasArrayElementItem() {
        // Checks index 0 only, because addArrayElementItem always inserts the entry there.
        return valueCombo.getItemCount() > 0 && valueCombo.getItem(0).equals(arrayElementLabel);
    }

    /**
     * Returns whether &quot;&lt;Array Element&gt;&quot; is selected.
     */
    public boolean isArrayElementSelected() {
        return valueCombo.getText().equals(arrayElementLabel);
    }

    /**
     * Add the item &quot;&lt;Array Element&gt;&quot;.
     */
    public void addArrayElementItem() {
        // Inserting at index 0 keeps the entry where hasArrayElementItem and
        // removeArrayElementItem expect it.
        valueCombo.add(arrayElementLabel, 0);
    }

    /**
     * Remove the item &quot;&lt;Array Element&gt;&quot;.
     */
    public void removeArrayElementItem() {
        // Removes index 0 without checking it, so callers use hasArrayElementItem first or another
        // field name is lost.
        valueCombo.remove(0);
    }

    /**
     * Called after the user picks a new operator; rebuilds the value editor for the combo's
     * operator while keeping the old editor's field type and value.
     */
    public void refreshOperator() {
        CriterionOperator operator = CriterionOperator.getByString(operatorCombo.getText());
        // The old field is read before applyOperator disposes its editor, so the value survives
        // the switch; without an editor an empty STRING is used.
        DocumentNode field = valueEditor == null ? null : valueEditor.getField();
        applyOperator(operator, field == null ? FieldType.STRING : field.getType(),
                field == null ? "" : field.getValue());
    }

    // operators whose value is edited as plain text
    private boolean isStringOperator(CriterionOperator operator) {
        return operator == CriterionOperator.STARTS_WITH
                || operator == CriterionOperator.DOES_NOT_START_WITH
                || operator == CriterionOperator.ENDS_WITH
                || operator == CriterionOperator.DOES_NOT_END_WITH
                || operator == CriterionOperator.CONTAINS
                || operator == CriterionOperator.DOES_NOT_CONTAIN
                || operator == CriterionOperator.IN
                || operator == CriterionOperator.NIN
                || operator == CriterionOperator.ALL
                || operator == CriterionOperator.CUSTOM;
    }

    /**
     * Releases and disposes the old editor, then builds one whose kind depends on the operator:
     * typed, empty, range, plain text, text search, or a typed text editor for the rest. It then
     * lays the new editor out and captures state.
     */
    private void applyOperator(CriterionOperator operator, FieldType type, Object value) {
        // A null operator only clears the field and keeps the current editor, so layoutValueEditor
        // and captureState are skipped.
        if (operator == null) {
            this.operator = operator;
        } else {
            if (valueEditor != null) {
                valueEditor.release();
                valueEditor.dispose();
            }
            // Type operators edit a field type rather than a value, so the existing value is not
            // passed on.
            if (operator == CriterionOperator.TYPE
                    || operator == CriterionOperator.DOES_NOT_HAVE_TYPE) {
                valueEditor = createTypedEditor(type);
                this.operator = operator;
            } else if (operator == CriterionOperator.EXISTS
                    || operator == CriterionOperator.DOES_NOT_EXIST
                    || operator == CriterionOperator.IS_NULL
                    || operator == CriterionOperator.IS_NOT_NULL) {
                valueEditor = createEmptyEditor();
                this.operator = operator;
            } else if (operator.isRangeOperator()) {
                valueEditor = createRangeEditor(type, value);
                this.operator = operator;
            } else if (isStringOperator(operator)) {
                // value may come in many types, we have to convert them to
                // display in a text control
                Object strValue = new TextRenderer().convert(type, value, FieldType.STRING);
                // The value is converted to text for these operators; when the conversion gives
                // null the editor starts empty.
                if (strValue == null) {
                    strValue = "";
                }
                ValueEditorFactory factory = null;
                // CUSTOM supplies its own control factory that takes the text control from
                // EditorFactory; the other text operators pass null to TextValueEditor.
                if (operator == CriterionOperator.CUSTOM) {
                    factory = (t, c) -> EditorFactory.create(c);
                }
                // The editor is always built as STRING whatever the field type was, since the
                // converted text is what gets edited.
                valueEditor = createTextEditor(FieldType.STRING, strValue, factory);
                this.operator = operator;
                // disable the button
                ((ValueEditorBase) valueEditor).button.setEnabled(false);
            } else if (operator == CriterionOperator.TEXT_INDEX_SEARCH) {
                Object strValue = new TextRenderer().convert(type, value, FieldType.STRING);
                if (strValue == null) {
                    strValue = "";
                }
                valueEditor = createTextSearchEditor(strValue);
                this.operator = operator;
            } else {
                valueEditor = createTextEditor(type, value, null);
                this.operator = operator;
            }

            // Must follow every editor creation so the new editor gets grid data and moves in
            // front of the include button.
            layoutValueEditor();
            captureState();
        }
    }

    private TypedValueEditor createTypedEditor(FieldType type) {
        return TypedValueEditor.create(valueHolder, type, owner.getQueryEditor());
    }

    private EmptyValueEditor createEmptyEditor() {
        return EmptyValueEditor.create(valueHolder);
    }

    private RangeValueEditor createRangeEditor(FieldType type, Object value) {
        return RangeValueEditor.create(valueHolder, this, type, value, owner.getQueryEditor());
    }

    private TextValueEditor createTextEditor(FieldType type, Object value, ValueEditorFactory factory) {
        return TextValueEditor.create(valueHolder, this, type, value, owner.getQueryEditor(), factory);
    }

    private TextSearchEditor createTextSearchEditor(Object value) {
        return TextSearchEditor.create(valueHolder, this, value, owner.getQueryEditor());
    }

    /**
     * Layout the value editor. This handles additional text search layout logic
     */
    private void layoutValueEditor() {
        // Every new editor gets this grid data, since the one it replaces took its layout data
        // with it when disposed.
        valueEditor.setLayoutData(GridDataBuilder.create()
                .grab(true, false).align(SWT.FILL, SWT.CENTER).build());
        // keep the value editor in front of the include button
        if (!LayoutHelper.isDisposed(includeButton)) {
            // A newly created editor is added after the include button in the child order; moving
            // it above keeps it in the first grid cell and the check box in the second.
            valueEditor.moveAbove(includeButton);
            // For text search the check box aligns to the top, as that editor is taller than one
            // line; every other operator centres it.
            Object layoutData = includeButton.getLayoutData();
            if (layoutData instanceof GridData) {
                ((GridData) layoutData).verticalAlignment = operator == CriterionOperator.TEXT_INDEX_SEARCH
                        ? SWT.TOP : SWT.CENTER;
            }
        }
        // The field combo is disabled for text index search, which toQueryString writes without a
        // field name.
        valueCombo.setEnabled(operator != CriterionOperator.TEXT_INDEX_SEARCH);
    }

    private void makeDraggable(Control control) {
        // Each control becomes a text drag source that moves the rule. The listener resolves the
        // dragged rule to this editor.
        DragSource dragSource = new DragSource(control, DND.DROP_MOVE);
        // The rule is dragged as text, and only as a move operation.
        dragSource.setTransfer(new Transfer[]{TextTransfer.getInstance()});
        dragSource.addDragListener(new FieldDragListener(this, () -> this));
    }

    /**
     * Gives "" for no field and the literal "null" for a null value; any other value goes through
     * the TextRenderer formatter.
     */
    private String formatValue(DocumentNode field) {
        if (field == null) {
            return "";
        } else {
            if (field.getValue() == null) {
                return "null";
            } else {
                return valueFormatter.getFormatter().format(field.getValue()).text;
            }
        }
    }

    /**
     * Returns whether the specified operator is applicable for the specified
     * field's value type.
     *
     * @param field
     *             a field to check
     * @param operator
     *             the operator to check for the field
     * @return whether the operator is applicable for the field's type
     */
    private boolean isOperatorApplicable(DocumentNode field, CriterionOperator operator) {
        // Operators that declare themselves applicable for all types skip the type check.
        if (operator.isOperatorApplicableForAll()) {
            return true;
        }
        FieldType type = field.getType();
        // numericMatch and otherTypeMatch both require a number operator, so number operators are
        // accepted for numeric, hexadecimal and binary fields and also for boolean, date, symbol,
        // regex, object id and timestamp fields. Text operators need STRING, and array operators
        // need ARRAY.
        boolean numericMatch = operator.isNumberOperator() && (type.equals(FieldType.NUMBER)
                || type.equals(FieldType.NUMBER_INT)
                || type.equals(FieldType.NUMBER_LONG)
                || type.equals(FieldType.NUMBER_DECIMAL)
                || type.equals(FieldType.HEXADECIMAL)
                || type.equals(FieldType.BINARY));
        boolean textMatch = operator.isTextOperator() && type.equals(FieldType.STRING);
        boolean arrayMatch = operator.isArrayOperator() && type.equals(FieldType.ARRAY);
        boolean otherTypeMatch = operator.isNumberOperator() && (type.equals(FieldType.BOOLEAN)
                || type.equals(FieldType.DATE)
                || type.equals(FieldType.ISODATE)
                || type.equals(FieldType.SYMBOL)
                || type.equals(FieldType.REGEX)
                || type.equals(FieldType.OBJECT_ID)
                || type.equals(FieldType.TIMESTAMP));
        return numericMatch || textMatch || arrayMatch || otherTypeMatch;
    }

    @Override
    public void refreshItems() {
        // A disposed combo means this row is gone, so nothing is refreshed.
        if (valueCombo.isDisposed()) {
            return;
        }
        // suppress modify event listener
        suppressModify = true;
        try {
            // The current text is saved first because setItems replaces the items and may clear
            // the text.
            String text = valueCombo.getText();
            String[] items = owner.getFieldNames();
            // add &lt;Array Element&gt; if applicable
            List<String> list = new ArrayList<String>();
            // The array element entry is put back at index 0 so hasArrayElementItem still finds
            // it.
            if (owner.isArrayContext()) {
                list.add(0, "<Array Element>");
            }
            list.addAll(Arrays.asList(items));
            // now reset the content of the combo
            valueCombo.setItems(list.toArray(new String[0]));
            // Selecting index 0 and then setting the saved text makes the typed name win;
            // selecting only matters when the saved text was empty.
            if (owner.isArrayContext()) {
                valueCombo.select(0);
            }
            // preserve the entered field name
            valueCombo.setText(text);
            // re-load auto-completer object as well
            if (autoCompleter != null) {
                // The old completer is uninstalled before a new one is built on the fresh names,
                // so the combo does not keep two of them.
                autoCompleter.uninstall();
                autoCompleter = new AutoCompleter(valueCombo,
                        owner.getFieldNames(), owner.isCaseSensitive());
            }
        } finally {
            // Reset in finally so an exception cannot leave later user edits ignored.
            suppressModify = false;
        }
    }

    /**
     * Positive on bright themes to darken, negative on dark themes to lighten.
     */
    private static int getShadeOffset() {
        return ThemeManager.current.isDarkTheme() ? -10 : 10;
    }

    /**
     * Subtracts the offset from each channel and clamps the result. On a light theme white (255,
     * 255, 255) becomes (245, 245, 245); on a dark theme black (0, 0, 0) becomes (10, 10, 10)
     * because subtracting -10 adds 10.
     */
    private Color shade(Color color) {
        int offset = getShadeOffset();
        int r = color.getRed() - offset;
        int g = color.getGreen() - offset;
        int b = color.getBlue() - offset;
        // A positive offset can only push channels below zero, and a negative one only above 255,
        // so only one side needs clamping each time.
        if (offset > 0) { // clip negative to zero
            return ColorPalette.getColor(new RGB(Math.max(r, 0), Math.max(g, 0), Math.max(b, 0)));
        } else { // clip to 255
            return ColorPalette.getColor(new RGB(Math.min(r, 255), Math.min(g, 255), Math.min(b, 255)));
        }
    }

    @Override
    protected void applyTheme() {
        super.applyTheme();

        // The row is drawn one shade off the base colour so it stands out from the container it
        // sits in.
        setBackground(shade(ThemeManager.current.isBright() ? Theme.getColor("primary-background") : getDisplay().getSystemColor(SWT.COLOR_WHITE)));
        dragHandle.setBackground(getBackground());
        valueHolder.setBackground(getBackground());
        // The value editor is rethemed too, since it was created with its own colours.
        valueEditor.applyTheme();

        toolBar.setBackground(getBackground());

        // The check box background is set only on Windows or on Linux with a dark theme; elsewhere
        // it keeps its default.
        if (PlatformUtil.isWindows() || (PlatformUtil.isLinux() && ThemeManager.current.isDarkTheme())) {
            includeButton.setBackground(getBackground());
        }
    }

    @Override
    public boolean isEmpty() {
        // A field rule always counts as non-empty, even with no field name typed.
        return false;
    }

    @Override
    public String getText() {
        // Trimmed, so a name with surrounding blanks reads as the bare name.
        return valueCombo.getText().trim();
    }

    @Override
    void updateValueEditor() {
        if (valueEditor != null) {
            valueEditor.refresh();
        }
    }

    @Override
    public TriState getIncluded() {
        // Only TRUE or FALSE, since a check box has no third state.
        return includeButton.getSelection() ? TriState.TRUE : TriState.FALSE;
    }

    @Override
    public void setIncluded(boolean include) {
        includeButton.setSelection(include);
        updateEnabled();
    }

    /**
     * Enables the field and operator combos and the value editor based on the
     * include state.
     */
    final void updateEnabled() {
        // Enables every control of the row when the rule is included and disables them when it is
        // not; disposed controls are skipped.
        boolean enable = (getIncluded() == TriState.TRUE);
        // During text index search the field combo stays disabled as layoutValueEditor set it,
        // whatever the include state.
        if (operator != CriterionOperator.TEXT_INDEX_SEARCH
                && !LayoutHelper.isDisposed(valueCombo)) {
            valueCombo.setEnabled(enable);
        }
        if (!LayoutHelper.isDisposed(operatorCombo)) {
            operatorCombo.setEnabled(enable);
        }
        if (!LayoutHelper.isDisposed(valueEditor)) {
            valueEditor.setEnabled(enable);
        }
        // Runs after the editor-wide enable so that the side button of string-operator editors
        // stays disabled, as applyOperator set it.
        if (isStringOperator(operator) && valueEditor instanceof ValueEditor) {
            ((ValueEditorBase) valueEditor).button.setEnabled(false);
        }
    }

    /**
     * Composes a query string for this editor.
     */
    @Override
    public String toQueryString() {
        // Writes the condition as filter text. Without the array element entry the text is the
        // field name, ": " and the operator value, usually in braces; with it the name and outer
        // braces are left out. For example, field age with GT and value 5 gives the quoted name
        // followed by ": { $gt: 5 }", and with the array element entry just "$gt: 5".
        StringBuilder buffer = new StringBuilder();
        // value combo stores field name
        String name = QueryText.quoteFieldName(valueCombo.getText());
        // Treated as the element form only when the owner is in an array context and the combo
        // shows the array element entry.
        boolean isElementSelected = owner.isArrayContext()
                && isArrayElementSelected();

        // Text search writes only the editor's own query, with no field name or operator wrapping.
        if (operator == CriterionOperator.TEXT_INDEX_SEARCH) {
            if (valueEditor instanceof TextSearchEditor) {
                buffer.append(((TextSearchEditor) valueEditor).getQuery());
            }
            return buffer.toString();
        } else {
            // need field parameter
            if (!isElementSelected) {
                buffer.append(name);
                buffer.append(": ");
            }
        }
        // For a range editor this is the lower bound and upperField the upper one; for other
        // editors upperField stays null and formats to "".
        DocumentNode field = valueEditor.getField();
        DocumentNode upperField = null;
        // the range field is encapsulated in this editor
        if (valueEditor instanceof RangeValueEditor) {
            upperField = ((RangeValueEditor) valueEditor).getUpperField();
        }
        String strValue = formatValue(field);
        String strUpperValue = formatValue(upperField);
        // EQUALS writes the bare value after the name; the element form needs "$eq:" since there
        // is no name to attach it to.
        if (operator == CriterionOperator.EQUALS) {
            if (isElementSelected) {
                buffer.append("$eq: ");
            }
            buffer.append(strValue);
        } else if (operator == CriterionOperator.NOT_EQUAL) {
            if (isElementSelected) {
                buffer.append("$ne: ");
                buffer.append(strValue);
            } else {
                buffer.append("{ $ne: ");
                buffer.append(strValue);
                buffer.append(" }");
            }
        } else if (operator == CriterionOperator.GT) {
            if (isElementSelected) {
                buffer.append("$gt: ");
                buffer.append(strValue);
            } else {
                buffer.append("{ $gt: ");
                buffer.append(strValue);
                buffer.append(" }");
            }
        } else if (operator == CriterionOperator.GTE) {
            if (isElementSelected) {
                buffer.append("$gte: ");
                buffer.append(strValue);
            } else {
                buffer.append("{ $gte: ");
                buffer.append(strValue);
                buffer.append(" }");
            }
        } else if (operator == CriterionOperator.LT) {
            if (isElementSelected) {
                buffer.append("$lt: ");
                buffer.append(strValue);
            } else {
                buffer.append("{ $lt: ");
                buffer.append(strValue);
                buffer.append(" }");
            }
        } else if (operator == CriterionOperator.LTE) {
            if (isElementSelected) {
                buffer.append("$lte: ");
                buffer.append(strValue);
            } else {
                buffer.append("{ $lte: ");
                buffer.append(strValue);
                buffer.append(" }");
            }
        } else if (operator == CriterionOperator.LTLT) {
            // Range operators write both bounds in one operator document; LTLT is exclusive at
            // both ends, for example bounds 1 and 9 give "{ $gt: 1, $lt: 9 }".
            if (isElementSelected) {
                buffer.append("$gt: ");
                buffer.append(strValue);
                buffer.append(", $lt: ");
                buffer.append(strUpperValue);
            } else {
                buffer.append("{ $gt: ");
                buffer.append(strValue);
                buffer.append(", $lt: ");
                buffer.append(strUpperValue);
                buffer.append(" }");
            }
        } else if (operator == CriterionOperator.LELT) {
            if (isElementSelected) {
                buffer.append("$gte: ");
                buffer.append(strValue);
                buffer.append(", $lt: ");
                buffer.append(strUpperValue);
            } else {
                buffer.append("{ $gte: ");
                buffer.append(strValue);
                buffer.append(", $lt: ");
                buffer.append(strUpperValue);
                buffer.append(" }");
            }
        } else if (operator == CriterionOperator.LTLE) {
            if (isElementSelected) {
                buffer.append("$gt: ");
                buffer.append(strValue);
                buffer.append(", $lte: ");
                buffer.append(strUpperValue);
            } else {
                buffer.append("{ $gt: ");
                buffer.append(strValue);
                buffer.append(", $lte: ");
                buffer.append(strUpperValue);
                buffer.append(" }");
            }
        } else if (operator == CriterionOperator.LELE) {
            if (isElementSelected) {
                buffer.append("$gte: ");
                buffer.append(strValue);
                buffer.append(", $lte: ");
                buffer.append(strUpperValue);
            } else {
                buffer.append("{ $gte: ");
                buffer.append(strValue);
                buffer.append(", $lte: ");
                buffer.append(strUpperValue);
                buffer.append(" }");
            }
        } else if (operator == CriterionOperator.IN) {
            // IN, NIN and ALL write the field's string form inside square brackets, so a field
            // holding "1, 2" gives "{ $in: [1, 2] }"; toFieldWithLookup strips a list's brackets
            // for the same reason.
            if (isElementSelected) {
                buffer.append("$in: [");
                buffer.append(field == null ? "" : field.toString());
                buffer.append("]");
            } else {
                buffer.append("{ $in: [");
                buffer.append(field == null ? "" : field.toString());
                buffer.append("] }");
            }
        } else if (operator == CriterionOperator.NIN) {
            if (isElementSelected) {
                buffer.append("$nin: [");
                buffer.append(field == null ? "" : field.toString());
                buffer.append("]");
            } else {
                buffer.append("{ $nin: [");
                buffer.append(field == null ? "" : field.toString());
                buffer.append("] }");
            }
        } else if (operator == CriterionOperator.ALL) {
            if (isElementSelected) {
                buffer.append("$all: [");
                buffer.append(field == null ? "" : field.toString());
                buffer.append("]");
            } else {
                buffer.append("{ $all: [");
                buffer.append(field == null ? "" : field.toString());
                buffer.append("] }");
            }
        } else if (operator == CriterionOperator.CUSTOM) {
            // no braces
            buffer.append(field == null ? "" : field.toString());
        } else if (operator == CriterionOperator.TYPE) {
            // TYPE writes the numeric type id of the field type chosen in the typed editor, not a
            // value.
            FieldType type = valueEditor.getField().getType();
            if (isElementSelected) {
                buffer.append("$type: ");
                buffer.append(type.getMongoTypeId());
            } else {
                buffer.append("{ $type: ");
                buffer.append(type.getMongoTypeId());
                buffer.append(" }");
            }
        } else if (operator == CriterionOperator.DOES_NOT_HAVE_TYPE) {
            FieldType type = valueEditor.getField().getType();
            if (isElementSelected) {
                buffer.append("$not: { $type: ");
                buffer.append(type.getMongoTypeId());
                buffer.append(" }");
            } else {
                buffer.append("{ $not: { $type: ");
                buffer.append(type.getMongoTypeId());
                buffer.append(" } }");
            }
        } else if (operator == CriterionOperator.IS_NULL) {
            // Without the element form the result is "name: null".
            if (isElementSelected) {
                buffer.append("$eq: ");
            }
            buffer.append("null");
        } else if (operator == CriterionOperator.IS_NOT_NULL) {
            if (isElementSelected) {
                buffer.append("$ne: null");
            } else {
                buffer.append("{ $ne: null }");
            }
        } else if (operator.equals(CriterionOperator.EXISTS)) {
            if (isElementSelected) {
                buffer.append("$exists: true");
            } else {
                buffer.append("{ $exists: true }");
            }
        } else if (operator.equals(CriterionOperator.DOES_NOT_EXIST)) {
            if (isElementSelected) {
                buffer.append("$exists: false");
            } else {
                buffer.append("{ $exists: false }");
            }
        } else if (operator.equals(CriterionOperator.CONTAINS)) {
            if (isElementSelected) {
                // In the element form the regex options go into a separate $options key; the field
                // form appends the i flag to the literal instead. Both match case-insensitively.
                buffer.append("$regex: /.*");
                buffer.append(IdValidator.escapeRegex(field.toString()));
                buffer.append(".*/");
                buffer.append(", $options: 'i'");
            } else {
                // The text is regex-escaped first, so characters such as dots or brackets in it
                // are matched literally.
                buffer.append("/.*");
                buffer.append(IdValidator.escapeRegex(field.toString()));
                buffer.append(".*/i");
            }
        } else if (operator.equals(CriterionOperator.DOES_NOT_CONTAIN)) {
            if (isElementSelected) {
                // Negated text operators wrap the regex in $not instead of using $regex.
                buffer.append("$not: /.*");
                buffer.append(IdValidator.escapeRegex(field.toString()));
                buffer.append(".*/i");
            } else {
                buffer.append("{ $not: /.*");
                buffer.append(IdValidator.escapeRegex(field.toString()));
                buffer.append(".*/i }");
            }
        } else if (operator.equals(CriterionOperator.STARTS_WITH)) {
            if (isElementSelected) {
                buffer.append("$regex: /^");
                buffer.append(IdValidator.escapeRegex(field.toString()));
                buffer.append(".*/");
                buffer.append(", $options: 'i'");
            } else {
                buffer.append("/^");
                buffer.append(IdValidator.escapeRegex(field.toString()));
                buffer.append(".*/i");
            }
        } else if (operator.equals(CriterionOperator.DOES_NOT_START_WITH)) {
            if (isElementSelected) {
                buffer.append("$not: /^");
                buffer.append(IdValidator.escapeRegex(field.toString()));
                buffer.append(".*/i");
            } else {
                buffer.append("{ $not: /^");
                buffer.append(IdValidator.escapeRegex(field.toString()));
                buffer.append(".*/i }");
            }
        } else if (operator.equals(CriterionOperator.ENDS_WITH)) {
            if (isElementSelected) {
                buffer.append("$regex: /.*");
                buffer.append(IdValidator.escapeRegex(field.toString()));
                buffer.append("$/");
                buffer.append(", $options: 'i'");
            } else {
                buffer.append("/.*");
                buffer.append(IdValidator.escapeRegex(field.toString()));
                buffer.append("$/i");
            }
        } else if (operator.equals(CriterionOperator.DOES_NOT_END_WITH)) {
            if (isElementSelected) {
                buffer.append("$not: /.*");
                buffer.append(IdValidator.escapeRegex(field.toString()));
                buffer.append("$/i");
            } else {
                buffer.append("{ $not: /.*");
                buffer.append(IdValidator.escapeRegex(field.toString()));
                buffer.append("$/i }");
            }
        }
        return buffer.toString();
    }

    public AutoCompleter getAutoCompleter() {
        return autoCompleter;
    }

    /**
     * Recognizes the criterion for the given field name and query value.
     *
     * @param name
     *            the field name
     * @param query
     *            the query value of the field
     * @param fields
     *            the known reference keys, may be <b>null</b>
     * @return the criterion name and value
     */
    public static FieldCondition fromQuery(String name, Object query, Set<String> fields) {
        // A document value is matched by operator keys in a fixed order: $eq, $ne, $gt, $lt, $lte,
        // $gte, $in, $nin, $all, $type, $exists, $not. The first key found decides the result, and
        // any case left unmatched becomes a CUSTOM rule that holds the whole document as text.
        if (query instanceof Document) {
            Document document = (Document) query;
            String[] fieldNames = document.keySet().toArray(new String[0]);
            // An empty document becomes an EQUALS rule on an UNKNOWN field with no value.
            if (fieldNames.length == 0) {
                DocumentNode field = new DocumentNode(name, FieldType.UNKNOWN);
                return new FieldCondition(field, CriterionOperator.EQUALS);
            } else {
                if (document.containsKey("$eq")) {
                    return new FieldCondition(toField(name, document.get("$eq")), CriterionOperator.EQUALS);
                } else if (document.containsKey("$ne")) {
                    // "$ne: null" becomes IS_NOT_NULL, any other $ne value becomes NOT_EQUAL.
                    Object value = document.get("$ne");
                    if (value == null) {
                        return new FieldCondition(toField(name, null), CriterionOperator.IS_NOT_NULL);
                    } else {
                        return new FieldCondition(toField(name, value), CriterionOperator.NOT_EQUAL);
                    }
                } else if (document.containsKey("$gt")) {
                    // A lower bound pairs with an upper bound to form a range; for example {$gt:
                    // 1, $lte: 9} gives LTLE with bounds 1 and 9, and $gt alone gives GT.
                    if (document.containsKey("$lt")) {
                        return new FieldCondition(toField(name, document.get("$gt")),
                                toField(name, document.get("$lt")), CriterionOperator.LTLT);
                    } else if (document.containsKey("$lte")) {
                        return new FieldCondition(toField(name, document.get("$gt")),
                                toField(name, document.get("$lte")), CriterionOperator.LTLE);
                    } else {
                        return new FieldCondition(toField(name, document.get("$gt")), CriterionOperator.GT);
                    }
                } else if (document.containsKey("$lt")) {
                    // Reached only without $gt; for example {$gte: 5, $lt: 10} gives LELT with
                    // lower bound 5 and upper bound 10.
                    if (document.containsKey("$gt")) {
                        return new FieldCondition(toField(name, document.get("$gt")),
                                toField(name, document.get("$lt")), CriterionOperator.LTLT);
                    } else if (document.containsKey("$gte")) {
                        return new FieldCondition(toField(name, document.get("$gte")),
                                toField(name, document.get("$lt")), CriterionOperator.LELT);
                    } else {
                        return new FieldCondition(toField(name, document.get("$lt")), CriterionOperator.LT);
                    }
                } else if (document.containsKey("$lte")) {
                    // Reached only without $gt and $lt; with $gte the pair gives LELE, alone it
                    // gives LTE.
                    if (document.containsKey("$gt")) {
                        return new FieldCondition(toField(name, document.get("$gt")),
                                toField(name, document.get("$lte")), CriterionOperator.LTLT);
                    } else if (document.containsKey("$gte")) {
                        return new FieldCondition(toField(name, document.get("$gte")),
                                toField(name, document.get("$lte")), CriterionOperator.LELE);
                    } else {
                        return new FieldCondition(toField(name, document.get("$lte")), CriterionOperator.LTE);
                    }
                } else if (document.containsKey("$gte")) {
                    // Reached only when $gte is the only comparison key, so it gives GTE.
                    if (document.containsKey("$lt")) {
                        return new FieldCondition(toField(name, document.get("$gte")),
                                toField(name, document.get("$lt")), CriterionOperator.LELT);
                    } else if (document.containsKey("$lte")) {
                        return new FieldCondition(toField(name, document.get("$gte")),
                                toField(name, document.get("$lte")), CriterionOperator.LELE);
                    } else {
                        return new FieldCondition(toField(name, document.get("$gte")), CriterionOperator.GTE);
                    }
                } else if (document.containsKey("$in")) {
                    return new FieldCondition(toField(name, document.get("$in")), CriterionOperator.IN);
                } else if (document.containsKey("$nin")) {
                    return new FieldCondition(toField(name, document.get("$nin")), CriterionOperator.NIN);
                } else if (document.containsKey("$all")) {
                    return new FieldCondition(toField(name, document.get("$all")), CriterionOperator.ALL);
                } else if (document.containsKey("$type")) {
                    // Only a numeric $type is recognised; a string type name falls through to the
                    // CUSTOM default.
                    Object type = document.get("$type");
                    // The number is mapped to a FieldType, and the field has that type but no
                    // value.
                    if (type instanceof Number) {
                        return new FieldCondition(new DocumentNode(name, FieldType.fromMongoTypeId(((Number) type).intValue())),
                                CriterionOperator.TYPE);
                    }
                } else if (document.containsKey("$exists")) {
                    Object value = document.get("$exists");
                    // Only boolean $exists values are recognised; any other value falls through to
                    // CUSTOM.
                    if (Boolean.TRUE.equals(value)) {
                        return new FieldCondition(toField(name, true), CriterionOperator.EXISTS);
                    } else if (Boolean.FALSE.equals(value)) {
                        return new FieldCondition(toField(name, false), CriterionOperator.DOES_NOT_EXIST);
                    }
                } else if (document.containsKey("$not")) {
                    Object type = document.get("$not");
                    if (type instanceof Document) {
                        Document nested = (Document) type;
                        // {$not: {$eq: v}} is read as NOT_EQUAL and {$not: {$type: n}} as
                        // DOES_NOT_HAVE_TYPE; other nested documents fall through to CUSTOM.
                        if (nested.containsKey("$eq")) {
                            return new FieldCondition(toField(name, nested.get("$eq")), CriterionOperator.NOT_EQUAL);
                        } else if (nested.containsKey("$type")) {
                            Object nestedType = nested.get("$type");
                            if (nestedType instanceof Number) {
                                return new FieldCondition(new DocumentNode(name, FieldType.fromMongoTypeId(((Number) nestedType).intValue())),
                                        CriterionOperator.DOES_NOT_HAVE_TYPE);
                            }
                        }
                    } else if (type instanceof BsonRegularExpression) {
                        BsonRegularExpression regex = (BsonRegularExpression) type;
                        // A negated regular expression maps to a custom rule that keeps the
                        // { $not: ... } document as its text, as no operator writes it back.
                        return regexCondition(name, regex.getPattern(),
                                RegexFlags.toFlags(regex.getOptions()), false, regex);
                    }
                }
                // default to custom rule
                return new FieldCondition(buildField(name, query, fields), CriterionOperator.CUSTOM);
            }
        } else if (query instanceof BsonRegularExpression) {
            // A bare regex value becomes an EQUALS rule whose field holds the regex as a REGEX
            // value.
            BsonRegularExpression regex = (BsonRegularExpression) query;
            return regexCondition(name, regex.getPattern(),
                    RegexFlags.toFlags(regex.getOptions()), true, regex);
        } else {
            // a "#"-prefixed string naming a known key becomes a custom rule
            if (isReferenceKey(query, fields)) {
                return new FieldCondition(buildField(name, query, null), CriterionOperator.CUSTOM);
            } else {
                // A plain null is IS_NULL; any other plain value, such as a number or string, is
                // EQUALS.
                if (query == null) {
                    return new FieldCondition(buildField(name, null, null), CriterionOperator.IS_NULL);
                } else {
                    return new FieldCondition(buildField(name, query, null), CriterionOperator.EQUALS);
                }
            }
        }
    }

    // a string value that starts with "#" and is contained in the given keys
    private static boolean isReferenceKey(Object query, Set<String> fields) {
        // For example "#abc" counts only when the key set contains "#abc"; an empty string, a null
        // key set or a missing key gives false.
        return query instanceof String && !((String) query).isEmpty()
                && ((String) query).charAt(0) == '#' && fields != null && fields.contains(query);
    }

    // builds a field from a value; documents are stored as their compact text
    private static DocumentNode buildField(String name, Object value, Set<String> fields) {
        // A null value gives an UNKNOWN field with no value.
        if (value == null) {
            return new DocumentNode(name, FieldType.UNKNOWN);
        }
        String stringified = null;
        // A document is formatted to compact text; that text is passed to FieldKeys.resolve with
        // the known keys, and a non-null result replaces it.
        if (value instanceof Document) {
            value = FormatterFactory.create(FormatterFactory.createEmpty()).format(value).trim();
            if (value instanceof String) {
                stringified = FieldKeys.resolve((String) value, fields);
            }
        }
        // The type is derived from what is stored, so a document stored as text becomes a STRING
        // field.
        Object stored = stringified != null ? stringified : value;
        return new DocumentNode(name, typeOf(stored), stored);
    }

    // derives the field type from the value class
    private static FieldType typeOf(Object value) {
        // Checks the value's Java class one by one; any class not listed, such as a list, gives
        // UNKNOWN.
        if (value instanceof Boolean) {
            return FieldType.BOOLEAN;
        }
        if (value instanceof Date) {
            return FieldType.DATE;
        }
        if (value instanceof Double) {
            return FieldType.NUMBER;
        }
        if (value instanceof Integer) {
            return FieldType.NUMBER_INT;
        }
        if (value instanceof Long) {
            return FieldType.NUMBER_LONG;
        }
        if (value instanceof Decimal128) {
            return FieldType.NUMBER_DECIMAL;
        }
        if (value instanceof String) {
            return FieldType.STRING;
        }
        if (value instanceof ObjectId) {
            return FieldType.OBJECT_ID;
        }
        if (value instanceof BsonRegularExpression) {
            return FieldType.REGEX;
        }
        if (value instanceof Binary) {
            return FieldType.BINARY;
        }
        return FieldType.UNKNOWN;
    }

    /**
     * Create a field with the given name from a query value.
     */
    protected static DocumentNode toField(String name, Object value) {
        // Builds the field without any key lookup.
        return toFieldWithLookup(name, value, null);
    }

    protected static DocumentNode toFieldWithLookup(String name, Object value, Set<String> fieldLookup) {
        // a list is flat-lined to its text form without the enclosing brackets
        if (value instanceof List) {
            // A list is formatted and its first and last characters are cut off, so text "[1, 2]"
            // becomes "1, 2" and "[]" becomes "", ready for toQueryString to wrap in brackets
            // again.
            String flatLined = FormatterFactory.create(FormatterFactory.createEmpty()).format(value)
                    .trim();
            value = flatLined.substring(1, flatLined.length() - 1);
        }
        return buildField(name, value, fieldLookup);
    }

    // a regular expression maps to EQUALS, a negated one to a custom rule on its { $not: ... }
    private static FieldCondition regexCondition(String name, String pattern, int flags,
            boolean anchored, Object regexValue) {
        // With anchored true the regex becomes an EQUALS value; otherwise it is wrapped in a
        // {$not: regex} document and stored as a CUSTOM rule's text. The pattern and flags
        // arguments are not used in either case.
        return anchored ? new FieldCondition(toField(name, regexValue), CriterionOperator.EQUALS)
                : new FieldCondition(buildField(name, new Document("$not", regexValue), null), CriterionOperator.CUSTOM);
    }

    @Override
    protected boolean isValid() {
        // An excluded rule always reports invalid; an included one is as valid as its value editor
        // says.
        if (getIncluded().toBoolean()) {
            return valueEditor.isValid();
        }
        return false;
    }

    /**
     * Hands a new snapshot to restoreControls for the bound controls, then stores the current
     * value editor in it, which ValueEditor.restore can pick up when the rule is rebuilt.
     */
    public final RuleSnapshot snapshot() {
        RuleSnapshot state = new RuleSnapshot();
        restoreControls(state);
        state.setEditor(valueEditor);
        return state;
    }

    @Override
    public State createState() {
        // The saved state is the same snapshot the public snapshot method builds.
        return snapshot();
    }

}
