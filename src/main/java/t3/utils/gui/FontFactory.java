package t3.utils.gui;

import org.eclipse.jface.resource.JFaceResources;
import org.eclipse.swt.graphics.Font;
import org.eclipse.swt.widgets.Display;

/**
 * The fonts named in UiConstants, made once by JFace's font registry of the display.
 */
public final class FontFactory {

    private FontFactory() {
    }

    public static Font get(String name, Display display) {
        return JFaceResources.getFont(name);
    }
}
