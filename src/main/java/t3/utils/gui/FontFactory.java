package t3.utils.gui;

import org.eclipse.jface.resource.JFaceResources;
import org.eclipse.swt.graphics.Font;
import org.eclipse.swt.widgets.Display;

/**
 * Fonts by the names of {@link UiConstants}, from the font registry of the current display.
 */
public final class FontFactory {

    private FontFactory() {
    }

    public static Font get(String name, Display display) {
        return JFaceResources.getFont(name);
    }
}
