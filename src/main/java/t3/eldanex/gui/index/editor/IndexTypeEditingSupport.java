/*
 * Supplies a read-only combo-box cell editor for choosing a DocumentNode's index type. The choices
 * are the IndexType constants that the given server version supports, kept in availableTypes. The
 * combo works with positions in that array, so getValue maps the node's stored value to a
 * position. setValue maps the chosen position back to a type, passes its description to the
 * onChange callback and redraws the row.
 */
package t3.eldanex.gui.index.editor;

import java.util.Arrays;
import java.util.function.BiConsumer;
import java.util.stream.Collectors;

import org.eclipse.jface.viewers.CellEditor;
import org.eclipse.jface.viewers.ComboBoxCellEditor;
import org.eclipse.jface.viewers.EditingSupport;
import org.eclipse.jface.viewers.TableViewer;
import org.eclipse.swt.SWT;

import t3.eldanex.gui.index.model.IndexType;
import t3.utils.connman.version.ServerVersion;
import app.utils.document.DocumentNode;

public class IndexTypeEditingSupport extends EditingSupport {

	/**
	 * Stays empty until the constructor calls refreshAvailableTypes, and combo positions index
	 * into this array.
	 */
	private IndexType[] availableTypes = new IndexType[0];
	private final TableViewer viewer;
	private final BiConsumer<DocumentNode, String> onChange;
	private final ServerVersion serverVersion;
	private static final IndexType[] INDEX_TYPES = new IndexType[] {
			IndexType.ASCENDING,
			IndexType.DESCENDING,
			IndexType.HASHED,
			IndexType.TEXT,
			IndexType.SPHERE_2D,
			IndexType.D2,
			IndexType.GEOHAYSTACK
	};
	
	public IndexTypeEditingSupport(TableViewer viewer, BiConsumer<DocumentNode, String> onChange, ServerVersion serverVersion) {
		super(viewer);
		this.viewer = viewer;
		this.serverVersion = serverVersion;
		this.onChange = onChange;
		refreshAvailableTypes();
	}
	
	public void refreshAvailableTypes() {
		// Keeps the order of INDEX_TYPES, so when GEOHAYSTACK is filtered out the combo lists the
		// other six entries in order.
		this.availableTypes = Arrays.stream(INDEX_TYPES)
			.filter(k -> k.isAvailableInCurrentVersion(serverVersion))
			.collect(Collectors.toList()).toArray(new IndexType[]{});
	}
	
	@Override
	protected CellEditor getCellEditor(Object element) {
		
		return new ComboBoxCellEditor(viewer.getTable(), Arrays.stream(availableTypes)
				.map(IndexType::getDescription)
				.collect(Collectors.toList()).toArray(new String[] {}), SWT.DROP_DOWN | SWT.READ_ONLY);
	}

	@Override
	protected boolean canEdit(Object element) {
		return true;
	}

	@Override
	protected Object getValue(Object element) {
		if (element instanceof DocumentNode) {
			Object value = ((DocumentNode)element).getValue();
			return indexOfValue(value);
		}
		return 0;
	}
	
	/**
	 * Matching uses equals, so Integer 1 selects ASCENDING but a Long 1 does not; an unmatched
	 * value selects position 0, the first available type.
	 */
	private int indexOfValue(Object value) {
		for(int i = 0; i < availableTypes.length; i++) {
			if (availableTypes[i].getValue().equals(value)) {
				return i;
			}
		}
		return 0;
	}

	@Override
	protected void setValue(Object element, Object value) {
		if (element instanceof DocumentNode) {
			DocumentNode node = (DocumentNode)element;
			if (value instanceof Integer) {
				Integer index = (Integer)value;
				// Hands over the description text, e.g. "1 (asc)", rather than the raw index
				// value.
				onChange.accept(node, availableTypes[index].getDescription());
				viewer.update(element, null);
			}
		}

	}

}
