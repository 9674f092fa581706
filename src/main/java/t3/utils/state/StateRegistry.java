/*
 * Maps state type names to the Map constructors of concrete State classes, so stored data can be
 * rebuilt as typed State objects. The static initializer scans package t3 once, when the class
 * loads, and registers each non-abstract State subtype that is not a StateBase. register creates a
 * throwaway instance only to read its type. createFromData looks up the constructor by the data's
 * "type" value, falls back to TypedState for unregistered types, and checks the rebuilt state's
 * type and version.
 */
package t3.utils.state;

import java.lang.reflect.Constructor;
import java.lang.reflect.Modifier;
import java.util.HashMap;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.TimeUnit;

import org.apache.commons.lang3.time.StopWatch;
import org.pmw.tinylog.Logger;
import org.reflections.Reflections;
import org.reflections.scanners.Scanners;
import org.reflections.util.ConfigurationBuilder;

public class StateRegistry {
	private static Map constructors = new HashMap();

	static {
		final StopWatch sw = StopWatch.createStarted();
		Reflections reflections = new Reflections(new ConfigurationBuilder().forPackage("t3").setScanners(Scanners.SubTypes));
		Set<Class<? extends State>> subTypes = reflections.getSubTypesOf(State.class);
		subTypes.forEach(cls -> {
			if (State.class.isAssignableFrom(cls)
					&& !StateBase.class.isAssignableFrom(cls)
					&& !Modifier.isAbstract(cls.getModifiers())) {
				// An exception from register here escapes the static initializer, which makes
				// StateRegistry itself fail to initialize.
				register(cls);
			}
		});
		sw.stop();
		Logger.info("Registering state classes took {} ms", sw.getTime(TimeUnit.MILLISECONDS));
	}

	public static void register(final Class cls) {
		// instantiated once only to learn the state type
		State instance = null;
		try {
			// Each registered class needs an accessible no-argument constructor as well as the
			// public Map constructor looked up below.
			instance = (State) cls.newInstance();
		} catch (InstantiationException | IllegalAccessException e) {
			throw new IllegalArgumentException(String.format("class %s failed to instantiate", cls.getSimpleName()), e);
		}
		Constructor<State> constructor = null;
		try {
			constructor = cls.getConstructor(Map.class);
		} catch (NoSuchMethodException e) {
			throw new IllegalArgumentException(String.format("class %s has no Map constructor", cls.getSimpleName()), e);
		}
		// A later class with the same type replaces the earlier constructor.
		constructors.put(instance.getType(), constructor);
	}

	public static State fromMap(final Map data) {
		return createFromData(new StateData(data));
	}

	public static State createFromData(final StateData data) {
		String type = (String) data.getValue("type");
		Constructor constructor = (Constructor) constructors.get(type);
		if (constructor == null) {
			// Data of an unknown type is not dropped; it comes back as a TypedState carrying the
			// same map and type.
			return new TypedState(data.getMap(), type);
		}

		try {
			Object obj = constructor.newInstance(data.getMap());
			if (!(obj instanceof State)) {
				return null;
			}
			State state = (State) obj;

			if (!type.equals(state.getType())) {
				throw new IllegalStateException(String.format("state type mismatch: \"%s\" != \"%s\"", type, state.getType()));
			}
			// detect invalid version
			int version = (Integer) state.getValue("version");
			// A missing "version" fails when it is unboxed, and a value below 1 is rejected. Both
			// cases reach the catch below and yield null.
			if (version < 1) {
				throw new IllegalStateException(String.format("invalid state version: %d", version));
			}
			state.setVersion(version);

			return state;
		} catch (Exception e) {
			// Any construction or validation failure is logged and returns null, so callers must
			// handle null.
			Logger.error(e);
		}
		return null;
	}


}
