package t3.utils.bson;

/**
 * The byte orders of legacy (subtype 3) UUIDs written by the Java, C# and Python drivers, turned
 * from and to the standard order in place. Each reorder is its own inverse.
 */
public final class UuidBytes {

	private UuidBytes() {
	}

	private static void reverse(byte[] bytes, int from, int to) {
		for (int i = from, j = to - 1; i < j; i++, j--) {
			byte b = bytes[i];
			bytes[i] = bytes[j];
			bytes[j] = b;
		}
	}

	/**
	 * Each half of the UUID in reverse order.
	 */
	public static void reorderJava(byte[] bytes) {
		reverse(bytes, 0, 8);
		reverse(bytes, 8, 16);
	}

	/**
	 * The first three groups (4, 2 and 2 bytes) each in reverse order.
	 */
	public static void reorderCSharp(byte[] bytes) {
		reverse(bytes, 0, 4);
		reverse(bytes, 4, 6);
		reverse(bytes, 6, 8);
	}

	public static void reorderPython(byte[] bytes) {
		// Python's legacy order is the standard order, so the bytes stay as they are.
	}
}
