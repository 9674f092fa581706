package t3.utils.state;

import java.util.Map;

/** State whose type is given at construction */
class TypedState extends StateBase {

	private final String type;

	/**
	 * The type comes from the caller rather than from the data map, and never changes.
	 */
	TypedState(Map<String, Object> data, String type) {
		super(data);
		this.type = type;
	}

	@Override
	public String getType() {
		return type;
	}

}
