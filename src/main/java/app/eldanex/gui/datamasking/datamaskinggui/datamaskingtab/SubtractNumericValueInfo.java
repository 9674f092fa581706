package app.eldanex.gui.datamasking.datamaskinggui.datamaskingtab;

/**
 * Subtracts the percentage of the number from it, keeping its type.
 */
public class SubtractNumericValueInfo extends AddNumericValueInfo {
	@Override
	int sign() {
		return -1;
	}
}
