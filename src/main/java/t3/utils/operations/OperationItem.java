package t3.utils.operations;

import java.nio.file.Path;

import app.utils.docsview.CancelHandle;

/**
 * One background operation as the operations panel shows it: name, progress, state and status
 * log. The task that does the work reports through it; every change calls the change listener.
 */
public class OperationItem {

	public enum State {
		QUEUED, RUNNING, DONE, FAILED, CANCELLED;

		@Override
		public String toString() {
			return name().charAt(0) + name().substring(1).toLowerCase();
		}
	}

	private final String name;
	private final Runnable onChange;
	private final StringBuilder log = new StringBuilder();
	private volatile CancelHandle cancelToken;
	private volatile State state = State.QUEUED;
	private volatile int progress = -1;
	private volatile Path outputFolder;

	public OperationItem(String name, CancelHandle cancelToken, Runnable onChange) {
		this.name = name;
		this.cancelToken = cancelToken;
		this.onChange = onChange;
	}

	public String getName() {
		return name;
	}

	public State getState() {
		return state;
	}

	/**
	 * A finished operation keeps its last state and drops its cancel token.
	 */
	public synchronized void setState(State state) {
		if (!isFinished()) {
			this.state = state;
			cancelToken = isFinished() ? null : cancelToken;
			onChange.run();
		}
	}

	public boolean isFinished() {
		return state.compareTo(State.DONE) >= 0;
	}

	/**
	 * Tasks check this in their loops and stop when it is true.
	 */
	public boolean isCancelled() {
		return state == State.CANCELLED;
	}

	/**
	 * Null when the operation cannot be cancelled (any more).
	 */
	public CancelHandle getCancelToken() {
		return cancelToken;
	}

	/**
	 * Percent done, or -1 while unknown.
	 */
	public int getProgress() {
		return progress;
	}

	public void setProgress(int percent) {
		if (percent != progress) {
			progress = percent;
			onChange.run();
		}
	}

	public synchronized String getLog() {
		return log.toString();
	}

	/**
	 * Adds a line to the status log.
	 */
	public synchronized void log(String line) {
		log.append(line).append(System.lineSeparator());
		onChange.run();
	}

	/**
	 * The folder the operation writes to, or null.
	 */
	public Path getOutputFolder() {
		return outputFolder;
	}

	public void setOutputFolder(Path outputFolder) {
		this.outputFolder = outputFolder;
	}
}
