package app.eldanex.gui.datamasking.datamaskinggui.datamaskingtab;

import java.util.ArrayList;
import java.util.Collection;
import java.util.List;

import org.eclipse.jface.viewers.StyledString;

import t3.utils.sqlexport.schema.SchemaField;

/**
 * One masking rule over some fields, and whether their values are shuffled among the exported
 * documents afterwards. A unit without a type only shuffles.
 */
public class MaskingUnit {
	private boolean enabled;
	MaskingType type;
	MaskingConfigHolder config = new MaskingConfigHolder();
	boolean shuffle;
	private final MaskingRootNode node;

	public MaskingUnit(final MaskingType type, final Collection<String> fields) {
		this.type = type;
		this.node = new MaskingRootNode(fields);
	}

	/**
	 * A disabled unit for each field whose type a rule masks, with that type's first rule; none
	 * for the _id, which identifies the documents.
	 */
	public static List<MaskingUnit> forFields(final SchemaField... fields) {
		List<MaskingUnit> units = new ArrayList<>();
		for (SchemaField field : fields) {
			MaskingType type = MaskingType.defaultFor(field.getType().getFieldType());
			if (type != null && !field.getPath().equals("_id"))
				units.add(new MaskingUnit(type, List.of(field.getPath())));
		}
		return units;
	}

	public boolean isEnabled() {
		return this.enabled;
	}

	public void setEnabled(final boolean enabled) {
		this.enabled = enabled;
	}

	public MaskingRootNode getNode() {
		return this.node;
	}

	/**
	 * The settings of the unit's rule; null for a unit that only shuffles.
	 */
	public DMConfigurationInfo getInfo() {
		return this.type == null ? null : this.config.getConfigInfo(this.type);
	}

	public boolean isShuffled() {
		return this.shuffle;
	}

	public Descriptor getDescriptor() {
		String parameters = this.type == null || getInfo().values.isEmpty() ? "" : " (" + getInfo() + ")";
		String rule = this.type == null ? "Shuffle" : this.type + parameters + (this.shuffle ? ", shuffle" : "");
		return new Descriptor(String.join(", ", this.node.fields), rule);
	}

	MaskingUnit copy() {
		MaskingUnit copy = new MaskingUnit(this.type, this.node.fields);
		copy.enabled = this.enabled;
		copy.shuffle = this.shuffle;
		copy.config = this.config.copy();
		return copy;
	}

	/**
	 * The fields, then the rule.
	 */
	public record Descriptor(String fields, String rule) {
		public StyledString toStyledString() {
			return new StyledString(this.fields).append("  " + this.rule, StyledString.DECORATIONS_STYLER);
		}
	}
}
