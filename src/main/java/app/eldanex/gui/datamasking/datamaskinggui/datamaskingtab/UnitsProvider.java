/*
 * Source of masking units, returned as a list by one getter.
 */
package app.eldanex.gui.datamasking.datamaskinggui.datamaskingtab;

import java.util.List;

public interface UnitsProvider {
	List<MaskingUnit> getUnits();
}
