package app.utils.docsview;

import java.util.Optional;

import app.utils.document.FieldType;

/**
 * One step of a {@link NodePath}: a field name, with the field's type when it is known.
 */
public record FieldDescriptor(String name, FieldType type) {

    public String getName() {
        return name;
    }

    public Optional<FieldType> getFieldType() {
        return Optional.ofNullable(type);
    }

    public boolean isIdColumn() {
        return "_id".equals(name);
    }
}
