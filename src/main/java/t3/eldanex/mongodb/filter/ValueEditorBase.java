/*
 * Adds to a value editor a push button that shows the current type and opens a menu of the
 * supported types, and picking one reparses the texts as that type. Subclasses add their texts
 * first and then call addButton, which refresh and setType need for the button.
 */
package t3.eldanex.mongodb.filter;

import java.util.EnumSet;
import java.util.Set;

import org.eclipse.swt.SWT;
import org.eclipse.swt.widgets.Button;
import org.eclipse.swt.widgets.Composite;
import org.eclipse.swt.widgets.Menu;
import org.eclipse.swt.widgets.MenuItem;

import app.utils.document.FieldType;
import t3.utils.swt.GridLayoutBuilder;

/**
 * A value editor of typed values: its texts, then the button that shows their type and whose
 * menu changes it.
 */
abstract class ValueEditorBase extends ValueEditor {

    /**
     * As an EnumSet it lists the types in their enum order in the menu, and ValueEditor.editable
     * turns any type outside it into a string.
     */
    static final Set<FieldType> supportedTypes = EnumSet.of(FieldType.STRING, FieldType.NUMBER, FieldType.NUMBER_INT,
            FieldType.NUMBER_LONG, FieldType.NUMBER_DECIMAL, FieldType.BOOLEAN, FieldType.DATE, FieldType.TIMESTAMP,
            FieldType.OBJECT_ID, FieldType.BINARY, FieldType.REGEX, FieldType.CODE, FieldType.SYMBOL);

    Button button;

    ValueEditorBase(Composite parent, FieldType type, QueryEditor queryEditor) {
        super(parent, editable(type), queryEditor);
    }

    /** Adds the type button after the texts. */
    void addButton() {
        // One column per text plus one for the button, so only texts added before this call are
        // counted.
        setLayout(GridLayoutBuilder.create().columns(texts.size() + 1).margins(0, 0).build());
        button = new Button(this, SWT.PUSH);
        button.setToolTipText("The type of the value");
        Menu menu = new Menu(button);
        for (FieldType choice : supportedTypes) {
            MenuItem item = new MenuItem(menu, SWT.PUSH);
            item.setText(choice.getDescription());
            item.addListener(SWT.Selection, e -> setType(choice));
        }
        button.addListener(SWT.Selection, e -> {
            menu.setLocation(button.toDisplay(0, button.getSize().y));
            menu.setVisible(true);
        });
        button.setText(type.getDescription());
    }

    /** The texts now give values of this type. */
    void setType(FieldType type) {
        this.type = type;
        button.setText(type.getDescription());
        // Lays the row out again for the new label width, and changed then keeps the texts that
        // read as the new type and marks the rest.
        layout();
        changed();
    }

    @Override
    void refresh() {
        super.refresh();
        button.setText(type.getDescription());
        layout();
    }
}
