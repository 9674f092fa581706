package t3.utils.swt;

import org.eclipse.jface.layout.LayoutConstants;
import org.eclipse.swt.SWT;
import org.eclipse.swt.graphics.Point;
import org.eclipse.swt.graphics.Rectangle;
import org.eclipse.swt.layout.GridData;
import org.eclipse.swt.layout.GridLayout;
import org.eclipse.swt.widgets.Composite;
import org.eclipse.swt.widgets.Control;
import org.eclipse.swt.widgets.Display;
import org.eclipse.swt.widgets.Label;
import org.eclipse.swt.widgets.Layout;
import org.eclipse.swt.widgets.Monitor;
import org.eclipse.swt.widgets.ToolBar;
import org.eclipse.swt.widgets.ToolItem;
import org.eclipse.swt.widgets.Widget;

/**
 * Small helpers for building SWT layouts and for touching widgets safely from any thread.
 */
public final class LayoutHelper {

    /** Sizes are written for a screen of this many dots per inch. */
    private static final int BASE_DPI = 96;

    private LayoutHelper() {
    }

    /** True for a missing or disposed widget. */
    public static boolean isDisposed(Widget widget) {
        return widget == null || widget.isDisposed();
    }

    public static boolean anyDisposed(Widget... widgets) {
        for (Widget widget : widgets) {
            if (isDisposed(widget)) {
                return true;
            }
        }
        return false;
    }

    /** True for a missing or disposed widget, or one whose display is going away. */
    public static boolean isDisposing(Widget widget) {
        return isDisposed(widget) || widget.getDisplay().isDisposed();
    }

    public static boolean isDisabled(Control control) {
        return !control.isEnabled();
    }

    /** The sort direction as SWT.UP, SWT.DOWN or SWT.NONE. */
    public static int sortFlag(int direction) {
        return direction == SWT.UP || direction == SWT.DOWN ? direction : SWT.NONE;
    }

    /** The sort cycle: up, down, none, up again. */
    public static int nextSortFlag(int direction) {
        return direction == SWT.UP ? SWT.DOWN : direction == SWT.DOWN ? SWT.NONE : SWT.UP;
    }

    public static GridLayout gridLayout(int columns) {
        return new GridLayout(columns, false);
    }

    /** A horizontal line across all columns of the parent's grid. */
    public static Label addSeparator(Composite parent) {
        Label separator = new Label(parent, SWT.SEPARATOR | SWT.HORIZONTAL);
        separator.setLayoutData(new GridData(SWT.FILL, SWT.CENTER, true, false, columns(parent), 1));
        return separator;
    }

    /** A wrapped explanation on a row of its own across the parent's grid, at most width wide. */
    public static Label addInfoText(Composite parent, String text, int width) {
        Label label = new Label(parent, SWT.WRAP);
        label.setText(text);
        GridData data = new GridData(SWT.FILL, SWT.TOP, true, false, columns(parent), 1);
        data.widthHint = width;
        label.setLayoutData(data);
        return label;
    }

    private static int columns(Composite parent) {
        Layout layout = parent.getLayout();
        return layout instanceof GridLayout ? ((GridLayout) layout).numColumns : 1;
    }

    /** A gap of the given width between tool items. */
    public static ToolItem createSpacer(ToolBar toolBar, int width) {
        ToolItem spacer = new ToolItem(toolBar, SWT.SEPARATOR);
        spacer.setWidth(width);
        return spacer;
    }

    public static void applyLayoutData(Control control, Object data) {
        if (!isDisposed(control)) {
            control.setLayoutData(data);
        }
    }

    /** Gives the composite's grid the margins of a standard dialog. */
    public static void applyDialogMargins(Composite composite) {
        if (composite.getLayout() instanceof GridLayout layout) {
            Point margins = LayoutConstants.getMargins();
            layout.marginWidth = margins.x;
            layout.marginHeight = margins.y;
        }
    }

    /**
     * Runs the focus action once the events of the opening window are handled, since a window
     * gives its default button the focus when it opens.
     */
    public static void bindFocus(Control control, Runnable focus) {
        runAsync(control, focus);
    }

    /** A width written for a 96 dpi screen, in pixels of this one. */
    public static int scale(int size) {
        return toDialogX(size);
    }

    public static int toDialogX(int x) {
        return x * Display.getDefault().getDPI().x / BASE_DPI;
    }

    public static int toDialogY(int y) {
        return y * Display.getDefault().getDPI().y / BASE_DPI;
    }

    /** Names the arrangement of screens, so that display settings are kept per arrangement. */
    public static String getLayoutId() {
        Display display = Display.getDefault();
        StringBuilder id = new StringBuilder();
        display.syncExec(() -> {
            for (Monitor monitor : display.getMonitors()) {
                Rectangle bounds = monitor.getBounds();
                id.append(id.length() == 0 ? "" : "_").append(bounds.width).append('x').append(bounds.height);
            }
        });
        return id.toString();
    }

    /** Runs the action later on the display thread. */
    public static void runLater(Runnable action) {
        Display.getDefault().asyncExec(action);
    }

    /** Runs the action on the display thread: at once when called there, else later. */
    public static void runOnDisplay(Runnable action) {
        Display display = Display.getDefault();
        if (display.getThread() == Thread.currentThread()) {
            action.run();
        } else {
            display.asyncExec(action);
        }
    }

    /** Runs the action later on the widget's display thread, unless the widget is gone by then. */
    public static void runAsync(Widget widget, Runnable action) {
        if (isDisposed(widget)) {
            return;
        }
        widget.getDisplay().asyncExec(() -> {
            if (!isDisposed(widget)) {
                action.run();
            }
        });
    }

    /** Runs the action on the widget's display thread: at once when called there, else later. */
    public static void runInUi(Widget widget, Runnable action) {
        if (isDisposed(widget)) {
            return;
        }
        if (widget.getDisplay().getThread() == Thread.currentThread()) {
            action.run();
        } else {
            runAsync(widget, action);
        }
    }
}
