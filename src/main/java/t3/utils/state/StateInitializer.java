/*
 * Runs submitted runnables one at a time on the SWT UI thread, using a background thread that
 * takes them from a queue. Because the queue is created in the constructor, submit can be called
 * before start and the work waits until the thread runs. The loop ends when it is interrupted,
 * when the main window is disposed or when SWT throws.
 */
package t3.utils.state;

import java.util.concurrent.BlockingQueue;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.TimeUnit;

import org.eclipse.swt.SWTException;
import org.pmw.tinylog.Logger;

import t3.utils.NamedThread;

/**
 * Singleton, responsible for posting init actions as (SWT) runnables to UI thread
 */
public class StateInitializer {

	public static StateInitializer INSTANCE = new StateInitializer();
	
	private NamedThread initThread;
	private BlockingQueue initQueue;

	private StateInitializer() {
		this.initQueue = new LinkedBlockingQueue<>();
	}
	
	public void start() {
		this.initThread = new NamedThread(this::runLoop, "StateInitializer");
		initThread.start();
	}
	
	public void submit(Runnable runnable) {
		initQueue.add(runnable);
	}
	
	private void runLoop() {

		while (!Thread.currentThread().isInterrupted()) {
			Runnable runnable;
			try {
				// The 30-second timeout lets an idle loop wake up and recheck the interrupt flag.
				runnable = (Runnable) initQueue.poll(30, TimeUnit.SECONDS);
			} catch (InterruptedException e) {
				break;
			}
			if (runnable == null) {
				// timeout elapsed
				continue;
			}
			try {
				// check if window is disposed
				if (app.eldanex.gui.MainWindow.getInstance().isDisposed()) {
					break;
				}
				// syncExec blocks this thread until the runnable has finished on the UI thread, so
				// runnables run in submission order. Their own exceptions are logged without
				// stopping the loop.
				app.eldanex.gui.MainWindow.getShell().getDisplay().syncExec(()-> {
					try {
						runnable.run();
					} catch (Exception e) {
						Logger.error(e);
					}
				});
			} catch (SWTException e) {
				Logger.error(e);
				Logger.debug("Caught SWTException while attempting to run a runnable, exiting.");
				break;
			}
		}
	
	}
	
	public void stop() {
		initThread.interrupt();
		initQueue.add((Runnable) ()-> {
			
		});
		try {
			// Waits at most 3000 ms. The caller's interruption is not rethrown.
			initThread.join(3000);
		} catch (InterruptedException e) {}

	}
}
