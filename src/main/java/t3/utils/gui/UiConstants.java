package t3.utils.gui;

import org.eclipse.jface.resource.JFaceResources;

/**
 * Names of the fonts dialogs use, as FontFactory takes them.
 */
public final class UiConstants {
    public static final String DIALOG_TITLE_MAIN_FONT = JFaceResources.HEADER_FONT;
    public static final String DIALOG_ERROR_MESSAGE_FONT = JFaceResources.DIALOG_FONT;

    private UiConstants() {
    }
}
