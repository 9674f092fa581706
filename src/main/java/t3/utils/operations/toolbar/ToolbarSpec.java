package t3.utils.operations.toolbar;

import java.util.List;

/**
 * The items of a toolbar, in order.
 */
record ToolbarSpec(List<ActionEntry> items) {

	List<ActionEntry> getItems() {
		return items;
	}

}
