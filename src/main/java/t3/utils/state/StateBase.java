package t3.utils.state;

import java.util.Map;

public abstract class StateBase extends State {

	/** Create a default state, as part of a new session */
	public StateBase() {
	}
	
	/** Reconstitute a state from data (e.g. will typically be loaded from file) */
	public StateBase(Map<String, Object> data) {
		super(data);
	}
	
	/**
	 * Returned as a constant because State's constructors call this before any subclass fields are
	 * set.
	 */
	@Override
	public int getSchemaVersion() {
		return 1;
	}
	
	@Override
	public Stateful createBinding(Options options) {
		// override to supply a binding
		return null;
	}

}
