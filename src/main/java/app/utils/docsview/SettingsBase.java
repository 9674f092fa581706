package app.utils.docsview;

import java.util.Map;
import java.util.Optional;
import java.util.concurrent.ConcurrentHashMap;

/**
 * An in-memory cache of view state, kept per view mode and named source for as long as the
 * program runs. Sources without a name are not cached.
 */
public abstract class SettingsBase {

    private final String name;

    private final Map<String, Node> nodes = new ConcurrentHashMap<>();

    SettingsBase(String name) {
        this.name = name;
    }

    void put(ViewMode mode, Object source, Object state) {
        getPrefixed(mode, source).ifPresent(key -> nodes.computeIfAbsent(name + "/" + key, this::createNodeBase).setValue(state));
    }

    Object get(ViewMode mode, Object source) {
        Optional<Object> key = getPrefixed(mode, source);
        return key.map(k -> nodes.get(name + "/" + k)).map(Node::getValue).orElse(null);
    }

    protected abstract Node createNodeBase(String name);

    /** The key of a source in a view mode, empty when it has none. */
    protected abstract Optional getPrefixed(ViewMode mode, Object source);
}
