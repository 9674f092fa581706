/*
 * Gives objects a persisted State through a per-object StateHandle kept in a shared registry that
 * holds owners by weak reference. instantiate rebuilds an object from a State. While
 * State.createBinding runs, it pushes that State on a thread-local stack, so nested objects can
 * find their data through currentState and instantiateByKey. It then binds the handle to the state
 * and calls init. Pending work is counted on the handle: runDeferredThen acquires a hold and
 * handleInitialized releases one. Once the handle is unused, a restored object gets onInitialized
 * and a new one gets captureState, which records its State in the StateManager.
 */
package t3.utils.state;

import java.lang.ref.WeakReference;
import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.time.Duration;
import java.time.LocalDateTime;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;
import java.util.Stack;
import java.util.UUID;

import org.apache.commons.math3.util.Pair;
import org.eclipse.swt.widgets.Control;
import org.pmw.tinylog.Logger;

import t3.utils.AppFeature;
import t3.utils.AppInfo;
import t3.utils.Edition;
import t3.utils.IdValidator;

public interface Stateful {

	/**
	 * captureState fills in the id, references, type and version after this returns.
	 */
	public State createState();

	/**
	 * When true, captureState adds the object's own id to its state's references.
	 */
	public default boolean isIdEmbedded() {
		return false;
	}

	public default String newInstanceId() {
		return UUID.randomUUID().toString();
	}

	public default void init() {
		handleInitialized(getContext());
	}

	public default void handleInitialized(StateHandle context) {
		// Releases one hold. Only the call that leaves the handle unused finishes initialization,
		// so the final step runs once per object no matter how many deferred tasks were queued.
		context.release();
		if (context.isUnused()) {
			Logger.debug("{0} is fully initialized", this);
			// A state set by instantiate means the object was restored, so only onInitialized
			// runs. Without one, the object is new, and its state is captured for the first time.
			if (context.getState() != null) {
				onInitialized();
			} else {
				captureState();
			}
		}
	}

	public default boolean isInitialized() {
		return getContext().isUnused();
	}

	public default void onInitialized() {}

	public default State captureState() {
		StateHandle context = getContext();
		// Capture is refused, returning null, while deferred work still holds the handle or after
		// removeState has disposed it.
		if (!context.isUnused()) {
			Logger.debug("{0} is not yet fully initialized, cannot have its state captured", this);
			return null;
		}
		if (context.isDisposed()) {
			Logger.debug("{0} is already removed, cannot have its state captured", this);
			return null;
		}
		State state;
		try {
			state = createState();
		} catch (Exception e) {
			Logger.error(e);
			return null;
		}
		if (state == null) {
			Logger.debug("{0} returned null for its state", this);
			return null;
		}
		// The id comes from the handle, not from createState, so repeated captures of one object
		// overwrite the same StateManager entry.
		String id = context.getStateId();
		if (!IdValidator.isValidId(id)) {
			Logger.error("{0} returned invalid state id: {1}", this, id);
			return null;
		}
		state.setId(id);
		if (isIdEmbedded()) {
			state.addReference(id);
		}
		// Copies references, type and version into the stored values. StateRegistry.createFromData
		// reads "type" and "version" back from these.
		state.setValue("references", state.getReferences());
		state.setValue("type", state.getType());
		state.setValue("version", state.getVersion());
		StateManager.getInstance().putState(id, state);
		context.setState(state);
		return state;
	}

	public default void removeState() {
		StateHandle context = getContext();
		StateManager.getInstance().removeState(context.getStateId());
		// Disposing before clearing the state means any later captureState is refused rather than
		// re-saving a removed object.
		context.dispose();
		context.setState(null);
	}

	public static State currentState() {
		Stack<State> states = StateHandle.threadStacks.get();
		// Returns the state that instantiate pushed for the createBinding call now running on this
		// thread, or null outside such a call.
		return states.empty() ? null : states.peek();
	}

	public default State getSavedState() {
		return getContext().getState();
	}

	public static Stateful instantiate(final Class cls, final State state, final Options options) {
		if (state == null) {
			return null;
		}
		AppFeature feature = state.getAppFeature();
		// A state whose feature this application lacks is not instantiated.
		if (feature != null && !AppInfo.hasFeature(feature)) {
			Logger.error("cannot instantiate {0}, this feature requires {1}", state, IdValidator.join(feature.getEnablingEditions(), Edition::getFullAppDisplayString));
			return null;
		}
		Stack<State> states = StateHandle.threadStacks.get();
		Stateful instance = null;
		try {
			states.push(state);
			try {
				instance = state.createBinding(options);
			} finally {
				// Popping in finally keeps the thread-local stack balanced even when createBinding
				// throws. The outer catch then records the error on the state.
				states.pop();
			}
		} catch (Exception e) {
			state.setError(e);
			Logger.error(e);
			instance = null;
		}
		if (instance == null) {
			Logger.error("instantiated {0} -> null", state);
			return null;
		}
		// The bound object must be an instance of the requested class, otherwise null is returned.
		if (!cls.isInstance(instance)) {
			Logger.error("instantiated {0} -> {1}, expected {2}", state, instance, cls.getSimpleName());
			return null;
		}
		StateHandle context = instance.getContext();
		// The handle takes over the saved id, so a later capture overwrites the loaded entry
		// instead of adding a new one.
		context.setStateId(state.getId());
		context.setState(state);
		Logger.debug("instantiated {0} -> {1}", state, instance);
		// init releases the initial hold; once the handle is unused, onInitialized runs because
		// the state is already set.
		instance.init();
		return instance;
	}

	public default void storeIdRef(final State state, final String stateKey) {
		Map pref = (Map) state.getValue(stateKey);
		Map ref = createIdRef(state);
		if (pref == null) {
			pref = ref;
		} else {
			// Keeps the other entries of an existing map and replaces only its "id". For example,
			// {"id":"old","x":1} becomes {"id":<new id>,"x":1}.
			pref.put("id", ref.get("id"));
		}
		state.setValue(stateKey, pref);
	}

	public default Map createIdRef(final State state) {
		// May capture this object's state first. The returned id is added to the referring state's
		// references.
		String id = getSavedId();
		state.addReference(id);
		Map ref = new HashMap();
		ref.put("id", id);
		return ref;
	}

	public static Stateful instantiateByKey(final Class clazz, final String stateKey, final Options options) {
		State state = Stateful.currentState();
		if (state == null) {
			return null;
		}
		Map map = (Map) state.getValue(stateKey);
		return map == null ? null : Stateful.instantiateFromMap(clazz, map, options);
	}

	public static Stateful instantiateBySubordinateKey(final Class clazz, final Options options) {
		String key = Stateful.subordinateKeyOf(clazz);
		if (key == null) {
			return null;
		}
		return Stateful.instantiateByKey(clazz, key, options);
	}

	public static Stateful instantiateFromMap(final Class cls, final Map map, final Options options) {
		String id = (String) map.get("id");
		if (id == null) {
			return null;
		}
		State state = StateManager.getInstance().getState(id);
		return Stateful.instantiate(cls, state, options);
	}

	public default String getSavedId() {
		String id = getContext().getStateId();
		// The handle id is returned even when neither a stored state nor a fresh capture exists;
		// the only effect is a warning.
		if (StateManager.getInstance().hasState(id) || captureState() != null) {
			return id;
		}
		Logger.warn("{} was not saved", this);
		return id;
	}

	public static Object invokeStaticMethod(final Class cls, final String methodName) {
		Method method;
		try {
			// getDeclaredMethod sees only methods declared on cls itself, not inherited ones.
			// invoke(null) works only for a static method. Lookup and access errors are logged and
			// yield null.
			method = cls.getDeclaredMethod(methodName);
		} catch (NoSuchMethodException e) {
			Logger.error(e);
			return null;
		}
		try {
			return method.invoke(null);
		} catch (IllegalAccessException | InvocationTargetException e) {
			Logger.error(e);
		}
		return null;
	}

	public default String getSubordinateKey() {
		return Stateful.subordinateKeyOf(getClass());
	}

	public static String subordinateKeyOf(final Class cls) {
		return (String) Stateful.invokeStaticMethod(cls, "getSubordinateStateKey");
	}

	public default void runDeferred(final Runnable op) {
		runDeferredThen(op, null);
	}

	public default void runDeferredThen(final Runnable op, final Runnable complete) {
		StateHandle context = getContext();
		// The hold is taken before submitting, so the object cannot count as initialized while op
		// is pending. The inner finally releases it even if op throws. complete runs only when
		// that release left the handle unused.
		context.acquire();
		StateInitializer.INSTANCE.submit(() -> {
			try {
				try {
					op.run();
				} finally {
					handleInitialized(context);
				}
			} finally {
				if (complete != null && context.isUnused()) {
					complete.run();
				}
			}
		});
	}

	public default void bindControl(final Control control, final String key) {
		StateHandle context = getContext();
		StateData stateData = new StateData();
		stateData.setValue("stateKey", key);
		// Stores the key in a StateData under the control's "state" data. getControlState later
		// caches the ControlBinding in the same StateData.
		control.setData("state", stateData);
		context.addControl(control);
	}

	public default void restoreControls(final State s) {
		StateHandle context = getContext();
		context.forEachControl(control -> {
			String key = (String) ((StateData) control.getData("state")).getValue("stateKey");
			// Applies each bound control's binding to s under the key given in bindControl.
			s.applyBinding(key, getControlState(control));
		});
	}

	public default void captureControls() {
		StateHandle context = getContext();
		// Only makes sure every bound control has its ControlBinding created and cached; the
		// results are discarded.
		context.forEachControl(control -> getControlState(control));
	}

	public default ControlBinding getControlState(final Control control) {
		StateData stateData = (StateData) control.getData("state");
		ControlBinding cs = (ControlBinding) stateData.getValue("controlState");
		if (cs == null) {
			cs = ControlBinding.create(control, (String) stateData.getValue("stateKey"));
			stateData.setValue("controlState", cs);
		}
		return cs;
	}

	/**
	 * Maps an owner's hashCode to a list of pairs, each holding a weak reference to the owner and
	 * its StateHandle. The weak references let owners be garbage collected. lastCleanup is a
	 * one-element array so the final field can still hold a changing time.
	 */
	public static final Map contexts = new HashMap();
	public static final LocalDateTime[] lastCleanup = new LocalDateTime[] { LocalDateTime.now() };

	public default StateHandle getContext() {
		StateHandle result;
		synchronized (contexts) {
			// drop entries of collected owners at most once a minute
			if (LocalDateTime.now().isAfter(lastCleanup[0].plus(Duration.ofSeconds(60))))
			{
				cleanupContexts();
				lastCleanup[0] = LocalDateTime.now();
			}
			// Matching below uses ==, so distinct objects with equal hash codes still get separate
			// handles.
			Integer hashCode = hashCode();
			List hashList = (List) contexts.get(hashCode);
			find:
			{
				if (hashList == null) {
					hashList = new LinkedList();
					contexts.put(hashCode, hashList);
				} else {
					for (Iterator iterator = hashList.iterator(); iterator.hasNext();) {
						Pair pair = (Pair) iterator.next();
						WeakReference referent = (WeakReference) pair.getFirst();
						if (referent.get() == this) {
							result = (StateHandle) pair.getSecond();
							break find;
						}
					}
				}
				// Reached only when the current bucket has no entry for this object.
				result = null;
				// the hash code may have changed since the handle was created, so look in every bucket
				Iterator iterator = contexts.values().iterator();
				search:
				while (iterator.hasNext()) {
					List list = (List) iterator.next();
					Iterator pairIterator = list.iterator();
					while (pairIterator.hasNext()) {
						Pair pair = (Pair) pairIterator.next();
						WeakReference referent = (WeakReference) pair.getFirst();
						if (referent.get() == this) {
							// Moves the pair into the bucket for the current hash code, so the
							// next lookup finds it directly. An old bucket left empty is removed
							// only by cleanupContexts.
							list.remove(pair);
							hashList.add(pair);
							result = (StateHandle) pair.getSecond();
							break search;
						}
					}
				}
			}
			if (result != null) {
				return result;
			}
			result = new StateHandle();
			// A new handle gets a fresh id from newInstanceId, which is a random UUID unless
			// overridden.
			result.setStateId(newInstanceId());
			hashList.add(Pair.create(new WeakReference(this), result));
		}
		return result;
	}

	public default void cleanupContexts() {
		// Runs under the contexts lock taken in getContext. Empty buckets are collected first and
		// removed in a second pass, so the map is not changed while its entries are being
		// iterated.
		List<Integer> cleaned = new ArrayList();

		((Map<Integer, List<Pair>>) contexts).entrySet().forEach(entry -> {
			entry.getValue().removeIf(pair -> {
				return ((WeakReference) pair.getFirst()).get() == null;
			});
			if (entry.getValue().isEmpty()) {
				cleaned.add(entry.getKey());
			}
		});
		cleaned.forEach(c -> {
			contexts.remove(c);
		});
	}
}
