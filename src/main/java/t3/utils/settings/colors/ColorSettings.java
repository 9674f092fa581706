/*
 * Supplies a colour for each document field type. It looks up a theme colour by the type's
 * lower-cased name and falls back to a fixed default that groups the types.
 */
package t3.utils.settings.colors;

import org.eclipse.swt.graphics.Color;

import app.utils.document.FieldType;
import t3.utils.gui.theming.Theme;

/**
 * The colours of values by field type. A colour is set as {@code theme.type.<type>=#RRGGBB},
 * e.g. {@code theme.type.string}.
 */
public final class ColorSettings {

    private static final ColorSettings instance = new ColorSettings();

    private static final Color TEXT = new Color(0, 0, 0);
    private static final Color STRING = new Color(0x1A, 0x7F, 0x37);
    private static final Color NUMBER = new Color(0x09, 0x5B, 0xB5);
    private static final Color SPECIAL = new Color(0x8A, 0x3F, 0xB5);

    public static ColorSettings getInstance() {
        return instance;
    }

    public FieldTypeColors getFieldTypeColors() {
        // The lookup runs at each call, e.g. NUMBER_LONG reads type.number_long from the theme,
        // and otherwise gets the NUMBER default.
        return type -> Theme.getColor("type." + type.name().toLowerCase(), defaultColor(type));
    }

    private static Color defaultColor(FieldType type) {
        switch (type) {
            case STRING: return STRING;
            case NUMBER: case NUMBER_INT: case NUMBER_LONG: case NUMBER_DECIMAL: return NUMBER;
            case OBJECT_ID: case DATE: case BOOLEAN: case NULL: return SPECIAL;
            // Any type not listed above falls back to black.
            default: return TEXT;
        }
    }

    /** The colour of each field type. */
    public interface FieldTypeColors {
        Color colorFor(FieldType type);
    }
}
