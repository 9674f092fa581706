/*
 * Drives the docs view's field-editing actions through their dialogs and checks both the stored
 * documents and the tree. Each step selects a node, queues a handler for the dialog with onDialog
 * or answer, then clicks the menu label that opens that dialog. The tests cover renaming, adding
 * fields and array elements, removing elements, editing a value in a dialog or in place, changing
 * a field's type, the read-only lock, and editing a whole document as JSON, including failed
 * updates.
 */
package app.utils.docsview;

import static testsupport.SwtTestSupport.onDialog;
import static testsupport.SwtTestSupport.widgets;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNotNull;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertTrue;
import static testsupport.SwtTestSupport.waitUntil;

import java.util.List;
import java.util.Map;

import com.mongodb.DBRef;

import org.bson.Document;
import org.eclipse.jface.dialogs.Dialog;
import org.eclipse.jface.dialogs.MessageDialog;
import org.eclipse.swt.SWT;
import org.eclipse.swt.custom.StyledText;
import org.eclipse.swt.widgets.Button;
import org.eclipse.swt.widgets.Combo;
import org.eclipse.swt.widgets.Event;
import org.eclipse.swt.widgets.Label;
import org.eclipse.swt.widgets.Text;
import org.junit.jupiter.api.Test;

import app.utils.document.ArrayNode;
import app.utils.document.DocumentNode;
import t3.utils.docsview.dialogs.AddElementDialog;
import t3.utils.docsview.dialogs.AddFieldDialog;
import t3.utils.docsview.dialogs.ConfirmDialog;
import t3.utils.docsview.dialogs.EditValueDialog;
import t3.utils.docsview.dialogs.RenameFieldDialog;
import t3.utils.docsview.dialogs.SpecDialog;
import t3.utils.editor.EditorDialog;

class FieldEditTest extends ViewTestSupport {

    /**
     * Index counts Text widgets in the dialog's shell in widget order, so 0 is the first text
     * field.
     */
    static void type(Object dialog, int index, String text) {
        widgets(shellOf(dialog), Text.class).get(index).setText(text);
    }

    @Test
    void fieldEditsChangeTheServersDocumentAndTheView() {
        open();
        select(document(1).getChild("name"));
        // The handler is queued before the click that opens the dialog, so it can fill in the
        // fields and press OK.
        onDialog(RenameFieldDialog.class, d -> {
            type(d, 0, "fullName");
            press(d, "OK");
        });
        click("Rename Field...");
        assertEquals("p1", stored(1).get("fullName"));
        assertNull(stored(1).get("name"));
        assertNotNull(document(1).getChild("fullName"));

        select(document(1));
        onDialog(AddFieldDialog.class, d -> {
            type(d, 0, "email");
            type(d, 1, "p1@shop");
            press(d, "OK");
        });
        click("Add Field...");
        assertEquals("p1@shop", stored(1).get("email"));

        // tags holds "a" and "b" at the start, as the read-only test also shows; the new element
        // "c" is appended at the end.
        select(document(1).getChild("tags"));
        onDialog(AddElementDialog.class, d -> {
            type(d, 0, "c");
            press(d, "OK");
        });
        click("Add Element...");
        assertEquals(List.of("a", "b", "c"), stored(1).get("tags"));

        // Index 1 is removed twice: "b" from a, b, c, then "c", which moved into index 1; the
        // second select therefore relies on the tree reflecting the first removal.
        select(((ArrayNode) document(1).getChild("tags")).getAt(1));
        answer(ConfirmDialog.class, "OK");
        click("Remove Element");
        assertEquals(List.of("a", "c"), stored(1).get("tags"));
        select(((ArrayNode) document(1).getChild("tags")).getAt(1));
        answer(ConfirmDialog.class, "OK");
        click("Remove Element");
        assertEquals(List.of("a"), stored(1).get("tags"));

        select(document(1).getChild("age"));
        onDialog(EditValueDialog.class, d -> {
            // The dialog shows the current value in shell syntax, NumberInt(1); typing 7 stores
            // the int 7.
            assertEquals("NumberInt(1)", widgets(shellOf(d), Text.class).get(0).getText());
            type(d, 0, "7");
            press(d, "OK");
        });
        click("Edit Value...");
        assertEquals(7, stored(1).get("age"));

        select(document(1).getChild("address"));
        onDialog(SpecDialog.class, d -> {
            // Clearing the first choice and picking the second turns address into an empty
            // document, seen in storage and as a node of size 0.
            List<Button> choices = widgets(shellOf(d), Button.class);
            choices.get(0).setSelection(false);
            choices.get(1).setSelection(true);
            press(d, "OK");
        });
        click("Change Field...");
        assertEquals(new Document(), stored(1).get("address"));
        assertEquals(0, document(1).getChild("address").getSize());
    }

    @Test
    void renameWarnsBeforeItOverwritesAndAppliesToTheChosenDocuments() {
        open();
        select(document(2).getChild("age"));
        onDialog(RenameFieldDialog.class, d -> {
            type(d, 0, "name");
            // The overwrite warning comes when OK is pressed in the rename dialog, so its handler
            // is queued first; it then queues an answer to one more message dialog.
            onDialog(MessageDialog.class, warning -> {
                assertTrue(text(warning).contains("A field with name 'name' already exists."));
                press(warning, "OK");
                answer(MessageDialog.class, "OK");
            });
            press(d, "OK");
        });
        click("Rename Field...");
        // After confirming, the renamed field carries age's value 2 in place of the old name.
        assertEquals(2, stored(2).get("name"));

        select(document(3).getChild("address"));
        onDialog(RenameFieldDialog.class, d -> {
            type(d, 0, "home");
            Combo scope = widgets(shellOf(d), Combo.class).get(0);
            // Combo.select sends no event, so Selection is fired by hand; scope 2 renames in
            // several documents, which brings the multi-document warning.
            scope.select(2);
            scope.notifyListeners(SWT.Selection, new Event());
            onDialog(MessageDialog.class, warning -> {
                assertTrue(text(warning).contains("overwriting multiple documents"));
                press(warning, "OK");
                answer(MessageDialog.class, "OK");
            });
            press(d, "OK");
        });
        click("Rename Field...");
        // Five documents now hold home, so the rename reached each of them, not just document 3.
        assertEquals(5, people.countDocuments(new Document("home", new Document("$exists", true))));
    }

    @Test
    void valueEditedInPlaceIsSaved() {
        open();
        select(document(4).getChild("name"));
        // F2 on the tree opens an in-place Text editor inside the tree; DefaultSelection commits
        // it and idle lets the save finish.
        view.resultsView.getTreeView().getTree().notifyListeners(SWT.KeyDown, f2());
        Text editor = widgets(view.resultsView.getTreeView().getTree(), Text.class).get(0);
        editor.setText("Bob");
        editor.notifyListeners(SWT.DefaultSelection, new Event());
        idle();
        assertEquals("Bob", stored(4).get("name"));
        assertEquals("Bob", document(4).getChild("name").getValue());
    }

    static Event f2() {
        Event event = new Event();
        event.keyCode = SWT.F2;
        return event;
    }

    /**
     * Joins every label's text in the dialog's shell with newlines, so a message can be searched
     * with contains.
     */
    static String text(Object dialog) {
        return String.join("\n", widgets(shellOf(dialog), Label.class).stream().map(Label::getText).toList());
    }

    @Test
    void readOnlyLockRefusesEdits() {
        view = null;
        window.getConnectionNodes().get(0).getConnection().setReadOnly(true);
        open();
        // each field edit of the menu is refused before its own dialog opens
        Map<String, DocumentNode> edits = Map.of("Rename Field...", document(1).getChild("name"), "Edit Value...", document(1).getChild("age"),
                "Remove Element", ((ArrayNode) document(1).getChild("tags")).getAt(0), "Add Field...", document(1));
        edits.forEach((label, node) -> {
            select(node);
            String[] message = new String[1];
            onDialog(Dialog.class, d -> {
                message[0] = text(d);
                shellOf(d).close();
            });
            click(label);
            assertTrue(message[0].contains("Read-only lock has been enabled."), label + ": " + message[0]);
        });
        // tags still holds "a" and "b", so Remove Element changed nothing in storage.
        assertEquals(List.of("a", "b"), stored(1).get("tags"));
        select(document(1).getChild("name"));
        // F2 under the lock leaves no cell editor active, so in-place editing is refused as well.
        view.resultsView.getTreeView().getTree().notifyListeners(SWT.KeyDown, f2());
        assertFalse(view.resultsView.getTreeView().getViewer().isCellEditorActive());
        assertEquals("p1", stored(1).get("name"));
        // The lock is lifted again on the window's connection.
        window.getConnectionNodes().get(0).getConnection().setReadOnly(false);
    }

    @Test
    void documentEditedAsJsonIsSavedAndErrorsAreReported() {
        // A DBRef is added to document 3 so the JSON round trip can be shown to keep it.
        people.updateOne(new Document("_id", 3), new Document("$set", new Document("customer", new DBRef("customers", 7))));
        open();
        select(document(3).getChild("name"));
        click("Edit Document (JSON)...");
        EditorDialog editor = editors().get(0);
        StyledText json = widgets(shellOf(editor), StyledText.class).get(0);
        String original = json.getText();
        assertTrue(original.contains("\"name\": \"p3\""), original);
        // another document's editor, opened later, keeps its own text when this one's update fails
        select(document(4).getChild("name"));
        click("Edit Document (JSON)...");
        StyledText other = widgets(shellOf(editors().stream().filter(e -> e != editor).findFirst().orElseThrow()), StyledText.class).get(0);
        String otherText = other.getText();

        // Truncated JSON makes Update fail with a parse message giving line and column.
        json.setText("{ _id: 3, name: ");
        String[] message = new String[1];
        onDialog(MessageDialog.class, d -> {
            message[0] = text(d);
            press(d, "OK");
        });
        press(editor, "Update");
        assertTrue(message[0].contains("at line 1, col"), message[0]);

        // Changing _id from 3 to 30 is refused with a message naming the document's id; the
        // message arrives later, hence waitUntil, and the edited text, the other editor and the
        // stored name all stay as they were.
        json.setText(original.replace("NumberInt(3)", "NumberInt(30)"));
        onDialog(MessageDialog.class, d -> {
            message[0] = text(d);
            press(d, "OK");
        });
        press(editor, "Update");
        idle();
        waitUntil(() -> message[0].contains("document_id: NumberInt(3)"));
        assertEquals(original.replace("NumberInt(3)", "NumberInt(30)"), json.getText());
        assertEquals(otherText, other.getText());
        assertEquals("p3", stored(3).get("name"));

        // A valid edit shows no message, saves name "x" while keeping _id, age and the DBRef,
        // updates the tree and closes the editor.
        json.setText(original.replace("\"p3\"", "\"x\""));
        message[0] = null;
        onDialog(MessageDialog.class, d -> {
            message[0] = text(d);
            press(d, "OK");
        });
        press(editor, "Update");
        idle();
        assertNull(message[0]);
        assertEquals(List.of(3, "x", 3, new DBRef("customers", 7)), List.of(stored(3).get("_id"), stored(3).get("name"), stored(3).get("age"), stored(3).get("customer")));
        assertEquals("x", document(3).getChild("name").getValue());
        assertTrue(shellOf(editor) == null);
    }

    List<EditorDialog> editors() {
        // Finds open editors among the display's shells whose data is an EditorDialog.
        return List.of(view.getDisplay().getShells()).stream().filter(s -> s.getData() instanceof EditorDialog).map(s -> (EditorDialog) s.getData()).toList();
    }
}
