/*
 * Tree settings stored under docsview.settings.tree. They build tree nodes by name and prefix a
 * holder's name with the view mode's prefix, yielding empty when the holder has no name.
 */
package app.utils.docsview;

import java.util.Optional;

import app.utils.document.NameHolder;

public class DocumentTreeSettings extends SettingsBase {

    DocumentTreeSettings() {
        super("docsview.settings.tree");
    }

    protected Optional getPrefixed(ViewMode mode, NameHolder source) {
        return source.getName().map(s -> mode.getPrefix() + s);
    }

    protected TreeNode createNode(String name) {
        return TreeNode.createNode(name);
    }
    

	@Override
	protected Node createNodeBase(String name) {
		return createNode(name);
	}

	@Override
	protected Optional getPrefixed(ViewMode mode, Object source) {
		return getPrefixed(mode, (NameHolder) source);
	}

}
