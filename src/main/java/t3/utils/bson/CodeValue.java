/*
 * Wraps exactly one of a BSON Code or CodeWithScope; each constructor rejects null with
 * NullPointerException. hasCode reports which one was given, and getValue returns that object.
 */
package t3.utils.bson;

import java.util.Objects;

import org.bson.types.Code;
import org.bson.types.CodeWithScope;

public final class CodeValue {
	private final Code code;
	private final CodeWithScope codeWithScope;

	public CodeValue( Code code ) {
		this.code = Objects.requireNonNull( code );
		this.codeWithScope = null;
	}

	public CodeValue( CodeWithScope codeWithScope ) {
		this.code = null;
		this.codeWithScope = Objects.requireNonNull( codeWithScope );
	}

	public boolean hasCode() {
		return code != null;
	}

	public Object getValue() {
		return code == null ? codeWithScope : code;
	}
}
