package t3.utils.state.bindings;

import java.util.function.Consumer;
import java.util.function.Supplier;

import org.eclipse.swt.widgets.Control;

import t3.utils.state.ControlBinding;
import t3.utils.state.Options;
import t3.utils.state.State;
import t3.utils.state.Stateful;

/**
 * Keeps the value of one control (its text, selection or check) in a state of its own, saved
 * again whenever the control reports a change.
 */
class ValueBinding extends ControlBinding {

	private final Supplier<Object> reader;
	final Consumer<Object> writer;

	ValueBinding(Control control, Supplier<Object> reader, Consumer<Object> writer, int... events) {
		this.reader = reader;
		this.writer = writer;
		for (int event : events) {
			control.addListener(event, e -> captureState());
		}
	}

	@Override
	public State createState() {
		ValueState state = new ValueState();
		state.setValue("value", reader.get());
		return state;
	}

	/**
	 * Restores the binding saved under the key in the state being instantiated, if any; else
	 * makes a new one, whose first state is captured now.
	 */
	static ControlBinding bind(String key, Supplier<ValueBinding> factory) {
		Stateful restored = Stateful.instantiateByKey(ValueBinding.class, key, new Options("factory", factory));
		if (restored != null) {
			return (ControlBinding) restored;
		}
		ValueBinding binding = factory.get();
		binding.init();
		return binding;
	}
}
