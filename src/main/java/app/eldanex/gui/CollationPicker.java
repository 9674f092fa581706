/*
 * Builds a collation from a two-column form of labelled combos and check boxes, each stored under
 * its collation field name. read turns the filled fields into a document and hands it to
 * CollationConverter; without a locale it yields no collation. A dispose listener saves the last
 * read, and getCollation returns that saved value once the widgets are disposed and a fresh read
 * before.
 */
package app.eldanex.gui;

import java.util.Arrays;
import java.util.LinkedHashMap;
import java.util.Locale;
import java.util.Map;
import java.util.Optional;
import java.util.stream.Stream;

import org.bson.Document;
import org.eclipse.swt.SWT;
import org.eclipse.swt.widgets.Button;
import org.eclipse.swt.widgets.Combo;
import org.eclipse.swt.widgets.Composite;
import org.eclipse.swt.widgets.Control;
import org.eclipse.swt.widgets.Label;

import com.mongodb.client.model.Collation;

import t3.utils.CollationConverter;
import t3.utils.IndexException;
import t3.utils.swt.GridDataBuilder;
import t3.utils.swt.GridLayoutBuilder;

/**
 * The fields of a collation document. Without a locale there is no collation; an empty field
 * leaves the server's default. The choice outlives the widgets, so it can be read after the
 * dialog closes.
 */
public class CollationPicker extends Composite {

    /**
     * Insertion order is kept, so the form rows and the document keys follow the order the fields
     * are added.
     */
    private final Map<String, Control> fields = new LinkedHashMap<>();
    private Optional<Collation> collation = Optional.empty();

    public CollationPicker(Composite parent, int style) {
        super(parent, style);
        setLayout(GridLayoutBuilder.createDefault().margins(10, 10).columns(2).build());
        // Offers an empty entry, "simple" and every available locale written as a language code
        // with an optional region, such as "en" or "en_US"; longer forms are dropped. The combo is
        // editable, so other locales can still be typed.
        combo("locale", "Locale:", SWT.DROP_DOWN, Stream.concat(Stream.of("", "simple"), Arrays.stream(Locale.getAvailableLocales())
                .map(Locale::toString).filter(s -> s.matches("[a-z]{2,3}(_[A-Z]{2})?")).sorted()).distinct().toArray(String[]::new));
        // The empty entry leaves a field out of the document, so the server default applies.
        combo("strength", "Strength:", SWT.READ_ONLY, "", "1", "2", "3", "4", "5");
        combo("caseFirst", "Case first:", SWT.READ_ONLY, "", "upper", "lower", "off");
        combo("alternate", "Alternate:", SWT.READ_ONLY, "", "non-ignorable", "shifted");
        combo("maxVariable", "Max variable:", SWT.READ_ONLY, "", "punct", "space");
        // An unchecked box adds nothing rather than false.
        check("caseLevel", "Case level");
        check("numericOrdering", "Numeric ordering");
        check("normalization", "Normalization");
        check("backwards", "Backwards (secondary differences)");
        // the children still exist while the composite is told of its disposal
        addDisposeListener(e -> collation = read());
    }

    private void combo(String key, String label, int style, String... items) {
        new Label(this, SWT.NONE).setText(label);
        Combo combo = new Combo(this, style);
        combo.setItems(items);
        combo.setLayoutData(GridDataBuilder.createFill().grab(true, false).build());
        fields.put(key, combo);
    }

    private void check(String key, String label) {
        // The empty label fills the first column so each box sits under the combos.
        new Label(this, SWT.NONE);
        Button button = new Button(this, SWT.CHECK);
        button.setText(label);
        fields.put(key, button);
    }

    public Optional<Collation> getCollation() {
        // After disposal the widgets can no longer be read, so the value saved on dispose is
        // returned.
        return isDisposed() ? collation : read();
    }

    private Optional<Collation> read() {
        Document document = new Document();
        fields.forEach((key, field) -> {
            if (field instanceof Button button && button.getSelection()) {
                document.put(key, true);
            } else if (field instanceof Combo combo && !combo.getText().isBlank()) {
                // Strength is stored as an integer, the other combos as trimmed text; only the
                // items 1 to 5 can be picked, so the parse does not fail.
                document.put(key, key.equals("strength") ? (Object) Integer.valueOf(combo.getText()) : combo.getText().trim());
            }
        });
        // Any other filled field is ignored when no locale is given.
        if (!document.containsKey("locale")) {
            return Optional.empty();
        }
        try {
            return Optional.of(CollationConverter.toCollation(document));
        } catch (IndexException e) {
            // every choice here is one the converter takes
            throw new IllegalStateException(e);
        }
    }
}
