package t3.utils.gui.theming;

import org.eclipse.swt.widgets.Display;

import t3.utils.settings.AppSettings;

/**
 * The look of the running user interface: dark or light, and how connectors are drawn.
 */
public final class ThemeManager {

    public static final ThemeManager current = new ThemeManager();

    private ThemeManager() {
    }

    public boolean isDarkTheme() {
        return Display.isSystemDarkTheme();
    }

    /** Connector lines drawn as one line in the difference colour, without an edge; setting theme.single-line. */
    public boolean useSingleLineStyle() {
        return Boolean.parseBoolean(AppSettings.getInstance().getProperty("theme.single-line", "false"));
    }
}
