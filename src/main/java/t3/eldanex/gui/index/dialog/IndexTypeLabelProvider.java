package t3.eldanex.gui.index.dialog;

import org.eclipse.jface.viewers.ColumnLabelProvider;

import app.utils.document.DocumentNode;
import t3.eldanex.gui.index.model.IndexType;

/**
 * Shows a field row's index type by its description, or its raw value when no type of the
 * server's version matches it.
 */
class IndexTypeLabelProvider extends ColumnLabelProvider {

	private final IndexFieldsPanel panel;
	private final IndexEditorPage model;

	IndexTypeLabelProvider(IndexFieldsPanel panel, IndexEditorPage model) {
		this.panel = panel;
		this.model = model;
	}

	@Override
	public String getText(Object element) {
		if (!(element instanceof DocumentNode node)) {
			return "";
		}
		IndexType type = IndexType.fromValue(node.getValue(), model.getServerVersion());
		return type != null ? type.getDescription() : String.valueOf(node.getValue());
	}
}
