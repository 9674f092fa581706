/*
 * Holds an optional font, foreground and background, and when JFace styles a span of a
 * StyledString it copies only the non-null ones onto the TextStyle.
 */
package t3.utils.gui;

import org.eclipse.jface.viewers.StyledString;
import org.eclipse.swt.graphics.Color;
import org.eclipse.swt.graphics.Font;
import org.eclipse.swt.graphics.TextStyle;

/**
 * Styles a part of a label with a font and colours; null keeps the label's own.
 */
public class HighlightStyler extends StyledString.Styler {

    private final Font font;
    private final Color foreground;
    private final Color background;

    public HighlightStyler(Font font, Color foreground, Color background) {
        this.font = font;
        this.foreground = foreground;
        this.background = background;
    }

    @Override
    public void applyStyles(TextStyle textStyle) {
        // A null field leaves what the TextStyle already has, so a background-only styler keeps
        // the label's font and text colour.
        if (font != null) {
            textStyle.font = font;
        }
        if (foreground != null) {
            textStyle.foreground = foreground;
        }
        if (background != null) {
            textStyle.background = background;
        }
    }
}
