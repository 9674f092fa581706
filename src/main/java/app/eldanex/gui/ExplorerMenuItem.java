package app.eldanex.gui;

import t3.utils.AppFeature;
import t3.utils.gui.icons.IconType;

/**
 * A menu item that opens a tool of a licensed feature: the action runs only where the edition
 * enables the feature; otherwise the user is told which editions do.
 */
record ExplorerMenuItem(AppFeature feature, IconType icon, String label, String toolTip, Runnable action) {
}
