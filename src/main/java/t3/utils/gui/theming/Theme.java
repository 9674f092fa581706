package t3.utils.gui.theming;

import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

import org.eclipse.swt.graphics.Color;
import org.pmw.tinylog.Logger;

import t3.utils.settings.AppSettings;

/**
 * Named colours of the user interface. A colour is set in the settings as
 * {@code theme.<name>=#RRGGBB}; a name that is not set gives the default the caller passes.
 */
public final class Theme {

    private static final Map<String, Color> colours = new ConcurrentHashMap<>();

    private Theme() {
    }

    public static Color getColor(String name, Color defaultColour) {
        String text = AppSettings.getInstance().getProperty("theme." + name, null);
        if (text == null) {
            return defaultColour;
        }
        try {
            int rgb = Integer.parseInt(text.trim().replace("#", ""), 16);
            return colours.computeIfAbsent(text, t -> new Color((rgb >> 16) & 0xFF, (rgb >> 8) & 0xFF, rgb & 0xFF));
        } catch (NumberFormatException e) {
            Logger.warn("theme colour {} is not #RRGGBB: {}", name, text);
            return defaultColour;
        }
    }

    public static Color getColor(String name) {
        return getColor(name, null);
    }

    public static Color color(String name, Color defaultColour) {
        return getColor(name, defaultColour);
    }
}
