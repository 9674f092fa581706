/*
 * Base for state storage. Subclasses supply getStates, persist, remove and clearStorage, and this
 * class turns StateManager's pending changes into persist or remove calls on a single writer
 * thread. Changes are written when a queued flush task runs, and also whenever the queue stays
 * empty for 3 seconds, so edits reach storage without an explicit flush. start must be called
 * first; until then flush returns at once and queued tasks wait. Loading reads a file,
 * deserializes it and checks that the state's id matches the file name.
 */
package t3.utils.state;

import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.Path;
import java.time.Duration;
import java.util.List;
import java.util.Map;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.ExecutionException;
import java.util.concurrent.FutureTask;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.TimeoutException;

import org.apache.commons.math3.util.Pair;
import org.pmw.tinylog.Logger;

import t3.utils.NamedThread;

/**
 * Loads states from storage, writes pending changes on a writer thread
 */
abstract class StateStore {

	private final StateManager stateSource;
	private final NamedThread writerThread;
	/**
	 * Holds FutureTask objects: flush tasks from enqueueFlush and the empty task added by stop.
	 */
	private final BlockingQueue writeQueue;
	private static final int FLUSH_TIMEOUT_SECONDS = 3;
	private static final int POLL_TIMEOUT_SECONDS = 3;

	private boolean modified = false;

	public StateStore(StateManager stateSource) {
		this.writerThread = new NamedThread(this::writeLoop, "StateWriter");
		this.writeQueue = new LinkedBlockingQueue();
		this.stateSource = stateSource;
	}
	
	/** Need to call this to work as expected. */
	public void start() {
		writerThread.start();
	}

	/**
	 * Stop the writer thread, waiting for it briefly.
	 */
	public void stop() {
		writerThread.interrupt();
		writeQueue.add(new FutureTask<>(()-> null));
		try {
			// Waits at most POLL_TIMEOUT_SECONDS (3 s) for the writer to finish.
			writerThread.join(Duration.ofSeconds(POLL_TIMEOUT_SECONDS).toMillis());
		} catch (InterruptedException e) {}
	}

	private void writeLoop() {
		// The loop ends only on InterruptedException from poll. An interrupt that arrives while a
		// task is running leaves the flag set, so the next poll throws at once.
		while (true) {
			try {
				FutureTask flusher = (FutureTask) writeQueue.poll(POLL_TIMEOUT_SECONDS, TimeUnit.SECONDS);
				try {
					// A null poll means the queue was idle for 3 seconds, so pending changes are
					// written anyway.
					if (flusher != null) {
						flusher.run();
					} else {
						// timeout elapsed
						applyPending();
					}
				} catch (Exception e) {
					// Exceptions thrown by a flush callable are captured by FutureTask and reach
					// flush as ExecutionException. The exceptions caught here come from the
					// idle-time applyPending, and the loop keeps running after them.
					Logger.error(e);
				}
			} catch (InterruptedException e) {
				break;
			}
		}
	}

	/** Write out the pending modifications; does not wait */
	public FutureTask enqueueFlush() {
		FutureTask flushTask = new FutureTask<>(()-> {
			applyPending();
			return null;
		});
		writeQueue.add(flushTask);
		return flushTask;
	}
	 
	/** Write out the pending modifications, and wait to complete */
	public void flush() {
		if (!writerThread.isAlive()) {
			// have been stopped
			return;
		}
		try {
			// On timeout the task stays queued and still runs later on the writer thread.
			enqueueFlush().get(FLUSH_TIMEOUT_SECONDS, TimeUnit.SECONDS);
		} catch (TimeoutException e) {
			Logger.warn("State flush did not complete within {}s; continuing without waiting further.", FLUSH_TIMEOUT_SECONDS);
		} catch (InterruptedException e) {
			// Restores the interrupt flag so the caller can still see it.
			Thread.currentThread().interrupt();
			Logger.warn("Interrupted while waiting for state flush to complete.");
		} catch (ExecutionException e) {
			Logger.error(e, "State flush failed.");
		}
	}

	private void applyPending() {
		// drainChanges copies and clears the pending ids under StateManager's lock, so each change
		// is handled by one applyPending call. For example, if "a" was saved and "b" removed, the
		// result is persist(state of a) and remove("b"), because a removed id maps to null.
		List<Pair> pending = stateSource.drainChanges();
		for (Pair entry : pending) {
			
			String stateId = (String) entry.getFirst();
			State state = (State) entry.getSecond();
			if (state != null) {
				// save to file
				persist(state);
			} else {
				// remove from file
				remove(stateId);
			}
		}
	}

	protected State loadState(Path stateFile) {
		Logger.debug("loading state file {}", stateFile.getFileName().toString());
		byte[] bytes = null;
		Object loadedObject;
		try {
			bytes = Files.readAllBytes(stateFile);
		} catch (IOException e) {
			Logger.error(e, String.format("file %s skipped", stateFile));
			return null;
		}
		try {
			loadedObject = deserialize(bytes);
		} catch (Exception e) {
			Logger.error(e);
			loadedObject = null;

		}
		if (loadedObject == null) {
			return null;
		}
		State loadedState = (State) loadedObject;
		if (loadedState.getId() == null) {
			Logger.error(String.format("missing state id, file %s skipped", stateFile));
			return null;
		}
		// The file name must equal the state id, so a renamed or copied file is skipped.
		if (!loadedState.getId().equals(stateFile.getFileName().toString())) {
			Logger.error(String.format("state id mismatch, file %s skipped", stateFile));
			return null;
		}
		return loadedState;
	}

	protected void saveState(Path stateFile, State state) {
		byte[] contents = serialize(state);
		// Null contents, which a subclass's serialize can return on failure, mean nothing is
		// written.
		if (contents != null) {
			Logger.debug("saving state {0} to file {1}", state, stateFile.getFileName().toString());
			try {
				Files.write(stateFile, contents);
			} catch (IOException e) {
				Logger.error(e);
			}
		}
	}
	
	protected byte[] serialize(State state) {
		// override to transform the contents
		return state.getData().toBytes();
	}

	/**
	 * StateRegistry builds the concrete State from the parsed StateData.
	 */
	protected State deserialize(byte[] contents) {
		// override to transform the contents
		return StateRegistry.createFromData(StateData.fromBytes(contents));
	}
	
	protected void setModified(boolean value) {
		modified = value;
	}

	public boolean isModified() {
		return modified;
	}

	/**
	 * Read the contents of the storage into table of states
	 */
	protected abstract Map getStates();

	/** Write the state to storage */
	protected abstract void persist(State state);

	/** Remove the state from storage */
	protected abstract void remove(String id);

	/** Remove all states from storage */
	protected abstract void clearStorage();

}
