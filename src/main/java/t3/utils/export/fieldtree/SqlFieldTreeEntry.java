package t3.utils.export.fieldtree;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Comparator;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Objects;

import t3.eldanex.gui.check.CheckState;
import t3.sqlnosql.tosql.SqlType;
import t3.utils.IdValidator;
import app.utils.document.DocumentNode;
import app.utils.document.FieldType;
import app.utils.export.SqlColumnMapping;

/**
 * Represents a tree entry describing a document field and its SQL column mapping.
 */
public class SqlFieldTreeEntry extends TreeEntry {
	/** The corresponding document field. */
	private DocumentNode documentField;
	/** How the field is formatted in SQL */
	private SqlColumnMapping columnMapping;

	/**
	 * Instantiates a new sql field tree entry.
	 *
	 * @param documentField
	 *            the document field
	 */
	public SqlFieldTreeEntry(DocumentNode documentField) {
		this(documentField, false);
	}

	/**
	 * Instantiates a new sql field tree entry.
	 *
	 * @param documentField
	 *            the document field
	 * @param isCustomField
	 *            whether the field is a custom field
	 */
	public SqlFieldTreeEntry(DocumentNode documentField, boolean isCustomField) {
		super(CheckState.UNCHECKED, isCustomField);
		// With a null field both documentField and columnMapping stay null; the getters then
		// return empty or null values, but the setters for column name and type need a mapping.
		if (documentField != null) {
			this.documentField = documentField;
			columnMapping = new SqlColumnMapping(documentField);
		}
	}

	@Override
	public String getFieldName() {
		if (documentField == null) {
			return "";
		}
		return documentField.getName();
	}

	@Override
	public String getLabel() {
		return getFieldName() + (isCustomField() ? " (custom field)" : "");
	}

	/**
	 * Gets the document field.
	 *
	 * @return the document field
	 */
	public DocumentNode getDocumentField() {
		return documentField;
	}

	@Override
	public void setFieldName(String newName) {
		if (documentField == null) {
			return;
		}
		documentField.setName(newName);
	}

	@Override
	public boolean isSameEntry(TreeEntry entry) {
		boolean result = false;
		if (entry instanceof SqlFieldTreeEntry) {
			SqlFieldTreeEntry other = (SqlFieldTreeEntry) entry;
			// Children are not compared, only this entry's own values.
			result = other.getFieldName().equals(getFieldName())
					&& other.isCustomField() == isCustomField()
					&& other.getCheckState() == getCheckState()
					&& Objects.equals(other.getFieldName(), getFieldName())
					&& Objects.equals(other.getTypeSummary(), getTypeSummary())
					&& Objects.equals(other.getColumnName(), getColumnName())
					&& Objects.equals(other.getColumnType(), getColumnType());
		}
		return result;
	}

	/**
	 * Set the sql column mapping
	 * 
	 * @param columnMapping
	 *            how the field is written into a SQL database
	 */
	public void setColumnMapping(SqlColumnMapping columnMapping) {
		this.columnMapping = columnMapping;
	}

	/**
	 * Sorts the subtrees.
	 *
	 * @param comparator
	 *            the comparator
	 */
	public void sortRecursively(Comparator comparator) {
		if (getChildren().isEmpty()) {
			return;
		}
		// Children are sorted only after their own subtrees; every child must be a
		// SqlFieldTreeEntry or the cast fails.
		for (TreeEntry entry : getChildren()) {
			((SqlFieldTreeEntry) entry).sortRecursively(comparator);
		}
		getChildren().sort(comparator);
	}

	/**
	 * Calculates the most likely SQL datatype to use and how common it is.
	 *
	 * @return a string describing how a field is dominantly represented
	 */
	public String getTypeSummary() {
		if (documentField == null) {
			return null;
		}
		// Uses only the first weighted type, shown with its weight in parentheses; "[No Data]"
		// when there are none.
		return SqlColumnMapping.getWeightedTypes(documentField).stream()
				.findFirst()
				.map((entry) -> entry.getKey() + " (" + IdValidator.formatDouble(entry.getValue()) + ")")
				.orElse("[No Data]");
	}

	/**
	 * Get the column mapping for this sql column
	 * @return the column mapping that specifies how this field is represented in a SQL table
	 */
	public SqlColumnMapping getColumnMapping(){
		return columnMapping;
	}
	
	/**
	 * Set the column name in sql used to identify this field
	 * @param name a sql safe name for the column to be used
	 */
	public void setColumnName(String name){
		columnMapping.name = name;
	}
	
	/**
	 * Get the column name in sql used to identify this field
	 * @return a sql safe name for the column to be used
	 */
	public String getColumnName(){
		if(columnMapping == null){
			return "";
		}
		return columnMapping.name;
	}
	
	/**
	 * Sets the sql column type for this field
	 * @param type the database column type
	 */
	public void setColumnType(SqlType type){
		columnMapping.type = type;
	}
	
	/**
	 * Gets the sql column type for this field
	 * @return the database column type
	 */
	public SqlType getColumnType(){
		if(columnMapping == null){
			return null;
		}
		return columnMapping.type;
	}
	
	@Override
	public Map toMap() {
		Map result = new HashMap();
		result.put("type", "SQLFieldTreeEntry");
		List entries = new ArrayList();
		for (TreeEntry entry : getAllEntries()) {
			// Entries of other types are left out of the serialized tree.
			if (!(entry instanceof SqlFieldTreeEntry)) {
				continue;
			}
			Map map = new HashMap();
			map.put("path", entry.getPath());
			map.put("typeName", ((SqlFieldTreeEntry) entry).getDocumentField().getType().getDescription());
			map.put("isChecked", entry.getCheckState() == CheckState.CHECKED);
			map.put("mapping", ((SqlFieldTreeEntry) entry).columnMapping.toMap());
			map.put("isCustom", entry.isCustomField());
			entries.add(map);
		}
		result.put("treeEntries", entries);
		return result;
	}
	
	@Override
	public TreeEntry copy() {
		// The serialized form holds only path, type, check state, mapping and custom flag, so
		// parent and tree are copied afterwards by reference.
		SqlFieldTreeEntry result = (SqlFieldTreeEntry) createFromMap(toMap());
		
		result.parent = parent;
		result.tree = tree;
		result.documentField = documentField.shallowCopy();
		// A map round trip gives the copy its own mapping, so editing it leaves this entry
		// unchanged.
		result.columnMapping = SqlColumnMapping.fromMap(columnMapping.toMap());
		result.setFieldName(getFieldName());
		return result;
	}
	
	@SuppressWarnings("unchecked")
	public static SqlFieldTreeEntry fromMap(Map fieldTree) {
		// The root has no document field, so its name is empty and its mapping is null.
		SqlFieldTreeEntry result = new SqlFieldTreeEntry(null);
		List<Map> entryMaps = (List<Map>) fieldTree.get("treeEntries");
		for (Map map : entryMaps) {
			// split takes a regular expression, so the dot is escaped; empty segments, such as
			// from a leading dot, are skipped.
			List<String> path = Arrays.asList(((String) map.get("path")).split("\\."));
			SqlFieldTreeEntry curr = result; // Start at base and find subtree
			for (String subPath : path) {
				if (subPath.isEmpty()) {
					continue;
				}
				// A segment already in the tree keeps the values it was created with; later
				// entries with the same path never overwrite them.
				SqlFieldTreeEntry next = (SqlFieldTreeEntry) curr.getChild(subPath); 
				if (next == null) {
					// Child field tree entry does not exist, create new
					CheckState check = (boolean) map.get("isChecked") ? CheckState.CHECKED : CheckState.UNCHECKED;
					boolean isCustom = (boolean) map.get("isCustom");
					SqlColumnMapping mapping = SqlColumnMapping.fromMap((Map) map.get("mapping"));
					
					String typeName = (String) map.get("typeName");
					DocumentNode node = new DocumentNode(subPath, FieldType.fromString(typeName));
					next = new SqlFieldTreeEntry(node, isCustom);
					next.setColumnMapping(mapping);
					next.setCheckState(check);
					curr.addChild(next);
				}
				curr = next;
			}
		}
		return result;
	}
}
