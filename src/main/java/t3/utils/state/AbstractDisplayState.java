/*
 * Keeps display settings in a "display" map held separately for each layout id. The protected
 * constructor copies the display map of the provider's previously saved state, so display settings
 * carry over into a newly captured state.
 */
package t3.utils.state;

import java.util.HashMap;
import java.util.Map;

import t3.utils.swt.LayoutHelper;

public abstract class AbstractDisplayState extends State {

	public AbstractDisplayState() {
	}

	public AbstractDisplayState(Map data) {
		super(data);
	}

	protected AbstractDisplayState(Stateful provider) {
		AbstractDisplayState state = (AbstractDisplayState) provider.getSavedState();
		if (state != null) {
			Map map = (Map) state.getValue("display");
			if (map != null)
			{
				setValue("display", map);
			}
		}
	}

	public StateData getDisplay() {
		// Each layout gets its own key, for example "display." followed by the id from
		// LayoutHelper.getLayoutId(). An empty map is stored the first time, so later calls for
		// the same layout find it.
		String key = "display." + LayoutHelper.getLayoutId();
		Map map = (Map) getValue(key);
		if (map == null) {
			map = new HashMap();
			setValue(key, map);
		}
		return new StateData(map);
	}
}
