/*
 * Wraps a value with an explicit empty flag, so a wrapped null (new OptionalValue(null)) still
 * counts as present and only empty() gives an absent value.
 */
package app.utils.docsview;

class OptionalValue {

	private Object value;
	boolean empty;

	public OptionalValue(Object value) {
		this.value = value;
		this.empty = false;
	}

	private OptionalValue(){
		this.value = null;
		this.empty = true;
	}

	public Object getValue(){
		return this.value;
	}

	public boolean isEmpty(){
		return this.empty;
	}

	public static OptionalValue empty(){
		return new OptionalValue();
	}
}
