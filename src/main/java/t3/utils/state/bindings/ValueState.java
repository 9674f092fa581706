package t3.utils.state.bindings;

import java.util.Map;
import java.util.function.Supplier;

import t3.utils.state.Options;
import t3.utils.state.State;
import t3.utils.state.Stateful;

/** The saved value of a bound control */
public class ValueState extends State {

	public ValueState() {
	}

	public ValueState(Map data) {
		super(data);
	}

	@Override
	public int getSchemaVersion() {
		return 1;
	}

	@Override
	public String getType() {
		return "ControlValue";
	}

	/** The binding comes from the "factory" option; the saved value is put into its control */
	@Override
	public Stateful createBinding(Options options) {
		ValueBinding binding = ((Supplier<ValueBinding>) options.getOption("factory")).get();
		Object value = getValue("value");
		if (value != null) {
			binding.writer.accept(value);
		}
		return binding;
	}
}
