package t3.utils.state;

import java.util.ArrayList;
import java.util.Collection;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.UUID;
import java.util.function.Function;

import t3.utils.AppFeature;
import t3.utils.IdValidator;

/**
 * Base of app states; holds the state data and the ids of the states it references.
 */
public abstract class State {

	/** Current state version - for compatibility checks */
	private int version;
	
	/** Version declared for states of this type */
	public abstract int getSchemaVersion();
	
	/** Return the "type" of state */
	public abstract String getType();
	
	/**
	 * Create a control binding for the state according to provided options
	 */
	public abstract Stateful createBinding(Options guiOptions);
	
	public AppFeature getAppFeature() {
		return null;
	}

	private Exception error = null;
	
	/** The store for contents of state */
	private final StateData data;
	/** Ids of referenced states */
	private final Set<String> references;

	/** Newly created state object, will most likely be persisted */
	protected State() {
		// Calls the subclass override during construction, before subclass fields are initialised.
		version = getSchemaVersion();
		data = new StateData();
		references = new HashSet();
	}

	/**
	 * State reconstituted from data
	 */
	protected State(Map<String, ? extends Object> data) {
		version = getSchemaVersion();
		this.data = new StateData(data);
		// Requires a "references" entry holding a Set; if it is missing, this throws
		// NullPointerException.
		references = new HashSet((Set) getValue("references"));
	}

	public final String getId() {
		return (String) getValue("id");
	}

	final void setId(String id) {
		setValue("id", id);
	}

	public final int getVersion() {
		return version;
	}

	public final void setVersion(int version) {
		this.version = version;
	}

	public Exception getError() {
		return this.error;
	}

	public void setError(Exception error) {
		this.error = error;
	}


	public final Object getValue(String name) {
		return data.get(name);
	}

	public final Object getOrDefault(String name, Object def) {
		Object value = getValue(name);
		if (value == null) {
			return def;
		}
		return value;
	}

	public final void setValue(String name, Object value) {
		data.put(name, value);
	}

	/**
	 * Get id's this one is referencing
	 */
	final Set<String> getReferences() {
		return references;
	}

	/** Add a reference to the id (of state) */
	final void addReference(String sid) {
		references.add(sid);
	}

	public final StateData getData() {
		return data;
	}

	@Override
	public final String toString() {
		return String.format("%s(%s)", getType(), getId());
	}

	/** Link the state to a control under the given key */
	public final void applyBinding(String key, Stateful control) {
		control.storeIdRef(this, key);
	}
	
	/** Link the control under its own key */
	public final void applyBinding(Stateful control) {
		applyBinding(control.getSubordinateKey(), control);
	}

	/** Create and add to state manager a new state, duplicating current one */
	public final State copy() {
		return StateManager.getInstance().cloneState(this);
	}

	/** Create deep contents copy */
	final State cloneWith(Map idMap) {

		// need to preserve identity of references encountered during the process
		String myId = getId();
		// Renames a string only if it is this state's id or a referenced id and passes
		// IdValidator; each original id gets one fresh UUID, shared through idMap across all
		// states cloned in one pass.
		Function mapper = (val)-> {
			if (val instanceof String) {
				String id = (String) val;
				if (idMap.containsKey(id)) {
					// previously detected reference
					return idMap.get(id);
				}

				if (id.equals(myId) || references.contains(id)) {
				if (IdValidator.isValid(id)) {
					// newly detected reference
					String newId = UUID.randomUUID().toString();
					idMap.put(id, newId);
					return newId;
				}}
			}

			return val;
		};
		
		Function fMapper = (val)-> {
			if (val instanceof String) {
				return mapper.apply(val);
			} else {
				return val;
			}
		};
		
		// Map keys go through mapper and leaf values through fMapper, so ids are renamed both as
		// keys and as values.
		Map newData = (Map) deepMap("", data.toMap(), mapper, fMapper);
		return StateRegistry.createFromData(new StateData(newData));
	}

	/**
	 * Make deep contents copy (clone objects). Apply callbacks to map keys and leaf values.
	 */
	final private Object deepMap(String path, Object val, Function keyMapper, Function fMapper) {

		if (val == null) {
			return null;
		}

		Object ret;
		Class cls = val.getClass();

		if (val instanceof Map) {
			try {
				// Reuses the source's concrete map class; a class without a usable no-arg
				// constructor falls back to HashMap.
				ret = cls.newInstance();
			} catch (InstantiationException | IllegalAccessException e) {
				ret = new HashMap<>();
			}
			for (Map.Entry entry : ((Map<?, ?>) val).entrySet()) {
				String newPath = String.format("%s.%s", path, entry.getKey());
				Object newKey = keyMapper.apply(entry.getKey());
				Object newValue = deepMap(newPath, entry.getValue(), keyMapper, fMapper);
				((Map) ret).put(newKey, newValue);
			}
		} else if (val instanceof Collection) {
			int idx = 0;
			try {
				ret = cls.newInstance();
			} catch (InstantiationException | IllegalAccessException e) {
				if (val instanceof List) {
					ret = new ArrayList();
				} else if (val instanceof Set) {
					ret = new HashSet();
				} else {
					// A collection that is neither a List nor a Set and cannot be instantiated
					// becomes null in the copy.
					return null;
				}
			}
			for (Object element : (Collection) val) {
				String newPath = String.format("%s.%d", path, idx++);
				Object newElement = deepMap(newPath, element, keyMapper, fMapper);
				((Collection) ret).add(newElement);
			}
		} else {
			ret = fMapper.apply(val);
			// A leaf mapper must keep the value's class; replacing a string with a non-string
			// throws.
			if (ret.getClass() != cls) {
				throw new IllegalStateException();
			}
		}

		return ret;
	}
	
	/**
	 * Create a flat map representation of state and all (transitively) linked states.
	 */
	public Map snapshot() {
		// Works on a throwaway clone, so the added referenced-states entries never touch this
		// state; the clone is removed afterwards, even on failure.
		State copy = StateManager.getInstance().cloneState(this);
		try {
			return copy.collectReferencedData(new HashSet<>());
		} finally {
			StateManager.getInstance().removeState(copy.getId());
		}
	}
	
	private Map collectReferencedData(Set<String> collecting) {
		String myId = getId();
		collecting.add(myId);
		// Each referenced state's data is nested under "referenced-states.<id>"; a reference to a
		// state that is being collected already, this one or one further up, is skipped.
		getReferences().forEach((sId)-> {
			if (collecting.contains(sId)) {
				return;
			}
			// include entire state data
			State refState = StateManager.getInstance().getState(sId);
			setValue(String.format("referenced-states.%s", sId), refState.collectReferencedData(collecting));
		});
		collecting.remove(myId);
		return getData().toMap();
	}

}
