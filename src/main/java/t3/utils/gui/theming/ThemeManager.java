package t3.utils.gui.theming;

import org.eclipse.swt.widgets.Display;

import t3.utils.settings.AppSettings;

/**
 * The look of the running user interface: dark when the system's is, bright when the settings
 * give it a primary background colour, and how connectors are drawn.
 */
public final class ThemeManager {

    public static final ThemeManager current = new ThemeManager();

    private ThemeManager() {
    }

    public boolean isDarkTheme() {
        return Display.isSystemDarkTheme();
    }

    public boolean isBright() {
        return !isDarkTheme() && Theme.getColor("primary-background") != null;
    }

    /** Connector lines drawn as one line in the difference colour, without an edge; setting theme.single-line. */
    public boolean useSingleLineStyle() {
        return Boolean.parseBoolean(AppSettings.getInstance().getProperty("theme.single-line", "false"));
    }
}
