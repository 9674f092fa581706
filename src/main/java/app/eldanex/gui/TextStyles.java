package app.eldanex.gui;

import org.eclipse.jface.resource.JFaceResources;
import org.eclipse.jface.viewers.StyledString;
import org.eclipse.jface.viewers.StyledString.Styler;
import org.eclipse.swt.graphics.TextStyle;

/**
 * Text in a named format for styled labels; an unknown or null format leaves the text plain.
 */
public final class TextStyles {

    /** Bold, in the default font. */
    public static final String BOLD = "bold";
    /** Grey, as JFace shows qualifiers. */
    public static final String QUALIFIER = "qualifier";

    private static final Styler BOLD_STYLER = new Styler() {
        @Override
        public void applyStyles(TextStyle style) {
            style.font = JFaceResources.getFontRegistry().getBold(JFaceResources.DEFAULT_FONT);
        }
    };

    private TextStyles() {
    }

    public static StyledString styled(String text, String format) {
        Styler styler = BOLD.equals(format) ? BOLD_STYLER : QUALIFIER.equals(format) ? StyledString.QUALIFIER_STYLER : null;
        return new StyledString(text, styler);
    }
}
