package t3.utils.gui;

import org.eclipse.jface.resource.JFaceResources;

/**
 * Names of the fonts that dialogs use, for {@link FontFactory}.
 */
public final class UiConstants {

    /** The font of a section title in a dialog. */
    public static final String DIALOG_TITLE_MAIN_FONT = JFaceResources.HEADER_FONT;

    private UiConstants() {
    }
}
