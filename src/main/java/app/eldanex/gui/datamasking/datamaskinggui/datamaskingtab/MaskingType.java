package app.eldanex.gui.datamasking.datamaskinggui.datamaskingtab;

import app.utils.document.FieldType;

/**
 * The masking rules, each with the label the tab shows.
 */
public enum MaskingType {
	SHOW_ONLY_FIRST_CHARACTERS("Show only first characters"),
	SHOW_ONLY_LAST_CHARACTERS("Show only last characters"),
	MASK_ENTIRE_STRING_BY_FIXED_VALUE("Mask entire string by fixed value"),
	MASK_STRING_BY_REGEX("Mask string by regex"),
	MASK_WITH_RANDOM_STRING("Mask with random string"),
	ADD_PERCENTAGE_TO_NUMBER("Add percentage to number"),
	SUBTRACT_PERCENTAGE_FROM_NUMBER("Subtract percentage from number"),
	SUBSTITUTE_ENTIRE_NUMERIC_VALUE("Substitute entire numeric value"),
	FIXED_DATE("Fixed date"),
	RANDOM_DATE("Random date"),
	SUBSTITUTE_ENTIRE_BOOLEAN_VALUE("Substitute entire boolean value"),
	NEGATE_BOOLEAN_VALUE("Negate boolean value");

	private final String label;

	MaskingType(final String label) {
		this.label = label;
	}

	/**
	 * The rule a new unit of a field of this type starts with; null for types no rule masks.
	 */
	public static MaskingType defaultFor(final FieldType type) {
		return switch (type) {
			case STRING -> SHOW_ONLY_FIRST_CHARACTERS;
			case NUMBER, NUMBER_INT, NUMBER_LONG, NUMBER_DECIMAL -> ADD_PERCENTAGE_TO_NUMBER;
			case DATE -> RANDOM_DATE;
			case BOOLEAN -> NEGATE_BOOLEAN_VALUE;
			default -> null;
		};
	}

	@Override
	public String toString() {
		return this.label;
	}
}
