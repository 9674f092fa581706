package app.utils.docsview;

import t3.utils.swt.LayoutHelper;

/**
 * How the table sizes its columns: to their stored widths, to their content up to a limit, or to
 * their whole content.
 */
public enum AutoSizeMode {
    OFF(0), COMPACT(300), FULL(Integer.MAX_VALUE);

    private final int sizeLimit;

    AutoSizeMode(int sizeLimit) {
        this.sizeLimit = sizeLimit;
    }

    public boolean isOff() {
        return this == OFF;
    }

    public boolean isCompact() {
        return this == COMPACT;
    }

    public int getSizeLimit() {
        return this == FULL ? sizeLimit : LayoutHelper.scale(sizeLimit);
    }
}
