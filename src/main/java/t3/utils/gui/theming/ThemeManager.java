package t3.utils.gui.theming;

import org.eclipse.swt.widgets.Display;

/**
 * The theme in use: dark when the system's is, bright when the settings give it a primary
 * background colour.
 */
public final class ThemeManager {

    public static final ThemeManager current = new ThemeManager();

    private ThemeManager() {
    }

    public boolean isDark() {
        return Display.isSystemDarkTheme();
    }

    public boolean isBright() {
        return !isDark() && Theme.getColor("primary-background") != null;
    }
}
