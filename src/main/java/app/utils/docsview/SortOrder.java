/*
 * Field ordering choices; getGlobal follows the alphabetical-order setting and never returns
 * Custom.
 */
package app.utils.docsview;

public enum SortOrder {

    Alphabetical, Natural, Custom;

    public static SortOrder getGlobal() {
        return t3.utils.settings.AppSettings.getInstance().isAlphabeticalFieldOrder() ? SortOrder.Alphabetical : SortOrder.Natural;
    }
}
