package app.eldanex.gui.datamasking.datamaskinggui.datamaskingtab;

import java.util.ArrayList;
import java.util.Collection;
import java.util.List;

/**
 * The fields a unit masks, by path (array elements named by their type, as in the schema).
 */
public class MaskingRootNode {
	final List<String> fields;

	MaskingRootNode(final Collection<String> fields) {
		this.fields = new ArrayList<>(fields);
	}

	public int getFieldCount() {
		return this.fields.size();
	}

	public List<String> getFields() {
		return this.fields;
	}
}
