package t3.eldanex.gui.reschema.model;

import app.utils.document.DocumentNode;
import app.utils.document.FieldType;

/**
 * A field of a target document whose type is being changed, with the fallback value it had.
 */
public class FieldModel {
    private final DocumentNode node;
    private final Object fallbackValue;

    public FieldModel(DocumentNode node, Object fallbackValue) {
        this.node = node;
        this.fallbackValue = fallbackValue;
    }

    public String getPath() {
        return node.getPath();
    }

    public FieldType getFieldType() {
        return node.getFieldType();
    }

    public boolean isComplex() {
        return node.isComplex();
    }

    public Object getFallbackValue() {
        return fallbackValue;
    }
}
