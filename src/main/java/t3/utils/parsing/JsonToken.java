package t3.utils.parsing;

/**
 * One argument of a constructor call such as ObjectId("..."): its text, and whether it was quoted.
 */
public class JsonToken {
	public boolean quoted;
	public String value;

	public JsonToken(String value, boolean quoted) {
		this.value = value;
		this.quoted = quoted;
	}
}
