package t3.utils.gui;

import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

import org.eclipse.swt.graphics.Color;
import org.eclipse.swt.graphics.RGB;

import t3.utils.gui.theming.Theme;

/**
 * Shared colours, made once per RGB value and kept for the life of the program.
 */
public final class ColorPalette {

    private static final Map<RGB, Color> colours = new ConcurrentHashMap<>();

    private ColorPalette() {
    }

    public static Color getColor(RGB rgb) {
        return colours.computeIfAbsent(rgb, Color::new);
    }

    /** Text of a search match. */
    public static Color getHighlightForeground() {
        return Theme.getColor("search.highlight.foreground", getColor(new RGB(0, 0, 0)));
    }

    public static Color getHighlightBackground() {
        return Theme.getColor("search.highlight.background", getColor(new RGB(255, 230, 80)));
    }

    /** The colour lightened by amount in each component, as for disabled text. */
    public static Color fade(Color color, int amount) {
        return getColor(new RGB(Math.min(255, color.getRed() + amount), Math.min(255, color.getGreen() + amount), Math.min(255, color.getBlue() + amount)));
    }

    /** Background of a field whose value is invalid. */
    public static Color getErrorBackground() {
        return Theme.getColor("error.background", getColor(new RGB(255, 220, 220)));
    }
}
