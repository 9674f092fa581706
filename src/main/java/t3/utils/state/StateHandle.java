package t3.utils.state;

import java.util.HashSet;
import java.util.Set;
import java.util.Stack;
import java.util.function.Consumer;

import org.eclipse.swt.widgets.Control;

/**
 * Holds a reference to a state id. Counts the holders of the referenced state; keeps tabs on controls linked to the
 * state.
 */
public class StateHandle {

	// per-thread stack of handles
	static ThreadLocal<Stack<State>> threadStacks = ThreadLocal.withInitial(()-> new Stack<>());
	private State state = null;
	private String stateId;
	/**
	 * Starts at 1 because the creator holds the first reference; acquire and release move it up
	 * and down.
	 */
	private int refCount = 1;
	private boolean disposed = false;
	/**
	 * A set, so adding the same control twice keeps a single entry.
	 */
	private Set<Control> controls = new HashSet<>();
	
	public synchronized State getState() {
		return state;
	}

	public synchronized void setState(State state) {
		this.state = state;
	}
	
	public synchronized String getStateId() {
		return stateId;
	}

	public synchronized void setStateId(String stateId) {
		this.stateId = stateId;
	}

	public synchronized boolean isUnused() {
		return refCount == 0;
	}
	
	/** Mark that we need no longer hold this reference to the state */
	public synchronized void release() {
		// Releasing more times than acquiring drives the count below zero and throws; exactly zero
		// means isUnused.
		if (--refCount < 0) {
			throw new IllegalStateException();
		}
	}
	
	/** Acquire the handle again */
	public synchronized void acquire() {
		++refCount;
	}

	public synchronized boolean isDisposed() {
		return disposed;
	}

	/** Mark that we've just been wiped */
	public synchronized void dispose() {
		this.disposed = true;
	}
	
	/** Remember this control */
	public synchronized void addControl(Control control) {
		controls.add(control);
	}
	
	/**
	 * Runs every action while holding this handle's lock, so other threads calling the handle wait
	 * until all actions return.
	 */
	public synchronized void forEachControl(Consumer<Control> action) {
		controls.forEach(action);
	}
}
