/*
 * State object for one DataMaskingTab; it keeps the tab and reports the fixed type name.
 */
package app.eldanex.gui.datamasking.datamaskinggui.datamaskingtab;

import t3.utils.state.StateBase;

class DataMaskingTabState extends StateBase {
	DataMaskingTabState(final DataMaskingTab tab) {
		this.tab = tab;
	}

	@Override
	public String getType() {
		return "DataMaskingTab";
	}

	final DataMaskingTab tab;
}
