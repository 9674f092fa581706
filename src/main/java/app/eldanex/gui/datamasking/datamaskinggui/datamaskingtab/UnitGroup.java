package app.eldanex.gui.datamasking.datamaskinggui.datamaskingtab;

import java.util.List;

import t3.utils.sqlexport.schema.SchemaField;

/**
 * A group of schema fields in the rule tree, labelled by their types.
 */
interface UnitGroup {
	List<SchemaField> getFields();
}
