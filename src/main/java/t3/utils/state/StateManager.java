package t3.utils.state;

import java.nio.file.Path;
import java.util.Collection;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.stream.Collectors;

import org.apache.commons.math3.util.Pair;
import org.pmw.tinylog.Logger;

import t3.utils.AppInfo;

/**
 * Singleton, keeps track of known state objects; maintains (optionally disk-based) state storage, performs storing
 * states to disk as they get modified;
 */
public class StateManager {

	/**
	 * Null until initialize or initializeAt runs; each call replaces the instance.
	 */
	private static StateManager instance = null;
	private final boolean persistent;
	private final StateStore store;
	private final Map<String, State> states;
	private final boolean initiallyEmpty;
	private final Set<String> pendingChanges = new HashSet<>();

	public static void initialize() {
		instance = new StateManager(null);
	}
	
	public static void initializeAt(Path stateDir) {
		instance = new StateManager(stateDir);
	}

	public static StateManager getInstance() {
		return instance;
	}

	/**
	 * A directory means file storage, plain in debug mode and encrypted otherwise; no directory
	 * keeps states in memory only.
	 */
	private StateManager(Path stateDir) {
		this.persistent = stateDir != null;
		if (persistent) {
			if (AppInfo.isDebugMode()) {
				store = new DirectoryStateStore(stateDir, this);
			} else {
				store = new EncryptedStateStore(stateDir, this);
			}
		} else {
			store = new MemoryStateStore(this);
		}
		// Pruning runs before start(), so its enqueued flush waits in the queue until the writer
		// thread starts.
		states = pruneUnreferenced(store.getStates());
		this.initiallyEmpty = states.isEmpty();
	}

	/** Call this to start working (in particular, flush cached states to disk) */
	public void start() {
		store.start();
	}

	/**
	 * Force pending state changes to be flushed
	 */
	public void flush() {
		store.flush();
	}

	/**
	 * Stop state manager with necessary clean up; pending state changes are flushed first.
	 */
	public void stop() {
		flush();
		store.stop();
	}

	/**
	 * Drop everything
	 */
	public synchronized void clearAll() {
		states.clear();
		store.clearStorage();
	}

	/**
	 * Sift through the collection of states, removing the ones that are not referenced by other states, and the ones
	 * referencing removed states. If we found something to trim, flush changes.
	 */
	private Map pruneUnreferenced(Map origStates) {

		// A loaded state survives only if some loaded state lists its id in references; a root
		// state therefore has to list itself.
		Set stateIds = new HashSet<>();
		Set freshStateIds = new HashSet<>();
		origStates.values().forEach((vstate) -> {
			State state = (State) vstate;
			stateIds.add(state.getId());
			freshStateIds.addAll(state.getReferences());
		});

		// get rid of states not referenced from loaded states
		Map<String, State> managedStates = new HashMap<>(origStates);
		managedStates.entrySet().removeIf((entry) -> {
			String id = entry.getKey();
			State state = entry.getValue();
			boolean unreferenced = !freshStateIds.contains(id);
			if (unreferenced) {
				Logger.debug("state {0} / {1} is marked for removal as not being referenced any more",
						id, state.getType());
				stateIds.remove(id);
				// Queued with no state in the map, which drainChanges reports as a removal.
				pendingChanges.add(id);
			}
			return unreferenced;
		});

		// get rid of states referencing purged ones
		while (managedStates.entrySet().removeIf((entry) -> {
			String id = entry.getKey();
			State state = entry.getValue();
			boolean dangling = !stateIds.containsAll(state.getReferences());
			if (dangling) {
				Logger.debug("state {0} / {1} is marked for removal as referencing a missing state", id, state.getType());
				stateIds.remove(id);
				pendingChanges.add(id);
			}
			return dangling;
		})) {
		}

		// get rid of those unreferenced states in storage
		if (!pendingChanges.isEmpty()) {
			store.enqueueFlush();
		}

		return managedStates;
	}

	/**
	 * Retrieve a state by id
	 */
	public synchronized State getState(String stateId) {
		if (stateId != null) {
			return states.get(stateId);
		}
		return null;
	}

	/**
	 * Remove a state from cache, together with the states it references
	 */
	synchronized void removeState(String stateId) {
		markRemoved(stateId);
		// flush removals
		store.enqueueFlush();
	}

	/** record entry for removal; also remove referenced states, recursively */
	private void markRemoved(String stateId) {
		// Unknown or already-removed ids return here, which also ends recursion through reference
		// cycles.
		State state = states.remove(stateId);
		if (state == null) {
			return;
		}
		Logger.debug("state {0} is marked for removal", stateId);
		pendingChanges.add(stateId);
		state.getReferences().forEach((refId)-> {
			// Self-references are skipped; other cycles stop because each state leaves the map
			// before its references are visited.
			if (!refId.equals(stateId)) {
				// recursively drop referenced states if any (prevent dangling references in stored data)
				markRemoved(refId);
			}
		});
	}

	/**
	 * See if we know a state by id
	 */
	public synchronized boolean hasState(String stateId) {
		return states.containsKey(stateId);
	}

	/**
	 * Remember the newly-saved state (normally a newly-created one), and save it off
	 */
	synchronized void putState(String stateId, State state) {
		// Replaces any state with the same id; storage is written on the next flush.
		states.put(stateId, state);
		Logger.debug("state {0} is marked for saving", state);
		pendingChanges.add(stateId);
	}

	/**
	 * Find states by type
	 */
	public synchronized List findStatesByType(String type) {
		return states.values().stream().filter((state) -> {
			return state.getType().equals(type);
		}).map((state) -> {
			Logger.debug("enumerated state {0}", state);
			return state;
		}).collect(Collectors.toList());
	}

	/**
	 * Get a list of objects resulted from app making changes to the stored states
	 */
	public synchronized List drainChanges() {
		// Copy and clear under the lock, so changes made during a write go to the next one;
		// several edits to one id become a single entry paired with its current state, or null if
		// removed.
		Set<String> copy = new HashSet(pendingChanges);
		pendingChanges.clear();
		return copy.stream().map((id) -> {
			return Pair.create(id, states.get(id));
		}).map((entry) -> {
			Pair pair = entry;
			Logger.debug("state {0} must be {1}", pair.getSecond() != null? pair.getSecond() : pair.getFirst(), pair.getSecond() != null ? "saved" : "removed");
			return pair;
		}).collect(Collectors.toList());
	}

	/** Create a copy of the state with all references renewed */
	public State cloneState(State state) {
		return cloneRecursive(state, new HashMap<>(), new HashSet<>());
	}

	/** Copy the state and the states it references, recording renewed ids in refMap */
	private State cloneRecursive(State state, Map refMap, Set copied) {

		String origId = state.getId();
		State copy = state.cloneWith(refMap);
		String copyId = copy.getId();
		Logger.debug("cloned state {0} -> {1}", origId, copyId);
		putState(copyId, copy);
		copied.add(origId);

		// Copies the keys because the recursive calls add to refMap while this loop runs.
		Set<String> copies = new HashSet<>(refMap.keySet());

		for (String orig : copies) {
			// copied holds original ids, so each referenced state is cloned once, however often it
			// is referenced.
			if (!copied.contains(orig)) {
				State dep = getState(orig);
				cloneRecursive(dep, refMap, copied);
			}
		}

		return copy;
	}

	/** Check whether the store reports modified states */
	public boolean isStateModified() {
		if (store == null) {
			return false;
		}
		return store.isModified();
	}
	
}
