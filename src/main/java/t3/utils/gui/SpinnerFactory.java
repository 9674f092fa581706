/*
 * Makes a label that cycles through four characters, one each 100 ms, driven by a display timer
 * that schedules itself again after each step.
 */
package t3.utils.gui;

import org.eclipse.swt.widgets.Composite;
import org.eclipse.swt.widgets.Control;
import org.eclipse.swt.widgets.Label;

/**
 * Busy indicators: a label that turns until it is disposed.
 */
public final class SpinnerFactory {
    private static final String FRAMES = "|/-\\";

    private SpinnerFactory() {
    }

    /**
     * The text spinner stands for every icon size.
     */
    public static Control create(Composite parent, int style, SpinnerIcons icons) {
        Label label = new Label(parent, style);
        label.setText(FRAMES.substring(0, 1));
        Runnable turn = new Runnable() {
            int frame;

            @Override
            public void run() {
                // Once the label is disposed the timer is not rescheduled, so disposing the label
                // is what stops the spinner.
                if (!label.isDisposed()) {
                    // frame runs 0 to 3 and wraps: after 3, (3 + 1) % 4 gives 0.
                    frame = (frame + 1) % FRAMES.length();
                    label.setText(FRAMES.substring(frame, frame + 1));
                    label.getDisplay().timerExec(100, this);
                }
            }
        };
        label.getDisplay().timerExec(100, turn);
        return label;
    }
}
