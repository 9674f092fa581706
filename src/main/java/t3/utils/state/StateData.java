package t3.utils.state;

import java.nio.charset.StandardCharsets;
import java.util.HashMap;
import java.util.Map;

import com.thoughtworks.xstream.XStream;

/**
 * The values of a state, keyed by dot paths into nested maps ("display.<layout>" is the entry
 * <layout> of the map under "display"). Saved as XML that keeps the Java types of the values.
 */
public class StateData {

	private static final XStream xstream = new XStream();

	static {
		xstream.allowTypesByWildcard(new String[] { "t3.**", "app.**" });
	}

	private final Map map;

	public StateData() {
		this(new HashMap());
	}

	/** Wraps the map: changes go to it */
	public StateData(Map data) {
		this.map = data;
	}

	public Object get(String key) {
		Map parent = map;
		String[] path = key.split("\\.");
		for (int i = 0; i < path.length - 1; i++) {
			Object child = parent.get(path[i]);
			if (!(child instanceof Map)) {
				return null;
			}
			parent = (Map) child;
		}
		return parent.get(path[path.length - 1]);
	}

	/** Nested maps along the path are created as needed */
	public void put(String key, Object value) {
		Map parent = map;
		String[] path = key.split("\\.");
		for (int i = 0; i < path.length - 1; i++) {
			Object child = parent.get(path[i]);
			if (!(child instanceof Map)) {
				child = new HashMap();
				parent.put(path[i], child);
			}
			parent = (Map) child;
		}
		parent.put(path[path.length - 1], value);
	}

	public Object getValue(String key) {
		return get(key);
	}

	public void setValue(String key, Object value) {
		put(key, value);
	}

	public Map toMap() {
		return new HashMap(map);
	}

	public Map getMap() {
		return map;
	}

	public byte[] toBytes() {
		return xstream.toXML(map).getBytes(StandardCharsets.UTF_8);
	}

	/** The XStream of the saved states, for the model classes to register their aliases on */
	public static XStream getXStream() {
		return xstream;
	}

	public static StateData fromBytes(byte[] bytes) {
		return new StateData((Map) xstream.fromXML(new String(bytes, StandardCharsets.UTF_8)));
	}
}
