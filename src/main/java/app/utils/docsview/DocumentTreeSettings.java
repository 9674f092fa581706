package app.utils.docsview;

import java.util.Optional;

import app.utils.document.NameHolder;

public class DocumentTreeSettings extends SettingsBase {

    DocumentTreeSettings() {
        super("docsview.settings.tree");
    }

    /**
     * Empty when the holder has no name; otherwise the mode's prefix goes before the name.
     */
    protected Optional getPrefixed(ViewMode yz, NameHolder ue) {
        return ue.getName().map(s -> yz.getPrefix() + s);
    }

    protected TreeNode createNode(String bytes) {
        return TreeNode.createNode(bytes);
    }
    

	@Override
	protected Node createNodeBase(String bytes) {
		return createNode(bytes);
	}

	/**
	 * Passing anything but a NameHolder throws ClassCastException.
	 */
	@Override
	protected Optional getPrefixed(ViewMode yz, Object ue) {
		return getPrefixed(yz, (NameHolder) ue);
	}

}
