/*
 * Keeps states only in memory, in a HashMap keyed by state id. getStates hands out a new map
 * holding the same entries, so callers can add or remove entries without changing the store.
 */
package t3.utils.state;

import com.google.common.collect.Maps;

import java.util.HashMap;
import java.util.Map;

class MemoryStateStore extends StateStore {
	private final Map states = new HashMap();

	public MemoryStateStore(StateManager sm) {
		super(sm);
	}

	@Override
	protected Map getStates() {
		return Maps.newHashMap(this.states);
	}

	@Override
	protected void persist(State state) {
		this.states.put(state.getId(), state);
	}

	@Override
	protected void remove(String id) {
		this.states.remove(id);
	}

	@Override
	protected void clearStorage() {
		this.states.clear();
	}
}
