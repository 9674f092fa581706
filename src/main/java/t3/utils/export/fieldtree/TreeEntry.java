package t3.utils.export.fieldtree;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;

import t3.eldanex.gui.check.CheckState;

/**
 * An entry of a tree of document fields that the user checks for an export. The root entry stands
 * for the document and has no field.
 */
public abstract class TreeEntry {
	/** The entry above this one, null for the root. */
	protected TreeEntry parent;
	/** The root of the tree. */
	protected TreeEntry tree;
	private final List<TreeEntry> children = new ArrayList<>();
	private CheckState checkState;
	private final boolean customField;

	public TreeEntry(CheckState checkState, boolean customField) {
		this.checkState = checkState;
		this.customField = customField;
	}

	public abstract String getFieldName();

	public abstract String getLabel();

	public abstract void setFieldName(String newName);

	public abstract boolean isSameEntry(TreeEntry entry);

	public abstract Map toMap();

	public abstract TreeEntry copy();

	public List<TreeEntry> getChildren() {
		return children;
	}

	/**
	 * The entries below this one, each before its children; this one is not among them.
	 */
	public List<TreeEntry> getAllEntries() {
		List<TreeEntry> result = new ArrayList<>();
		for (TreeEntry child : children) {
			result.add(child);
			result.addAll(child.getAllEntries());
		}
		return result;
	}

	public TreeEntry getChild(String fieldName) {
		return children.stream().filter(c -> c.getFieldName().equals(fieldName)).findFirst().orElse(null);
	}

	public void addChild(TreeEntry child) {
		child.parent = this;
		child.tree = tree != null ? tree : this;
		children.add(child);
	}

	/**
	 * The field names from below the root down to this entry, joined by dots.
	 */
	public String getPath() {
		return parent == null || parent.parent == null ? getFieldName() : parent.getPath() + "." + getFieldName();
	}

	public CheckState getCheckState() {
		return checkState;
	}

	public void setCheckState(CheckState checkState) {
		this.checkState = checkState;
	}

	public boolean isCustomField() {
		return customField;
	}

	/**
	 * The tree that toMap saved, by the type it names.
	 */
	public static TreeEntry createFromMap(Map map) {
		if ("SQLFieldTreeEntry".equals(map.get("type"))) {
			return SqlFieldTreeEntry.fromMap(map);
		}
		throw new IllegalArgumentException("Unknown tree entry type " + map.get("type"));
	}
}
