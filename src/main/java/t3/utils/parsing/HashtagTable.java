package t3.utils.parsing;

import java.util.Map;

/**
 * The hashtags a query may use, each standing for the JSON text of a document.
 */
public class HashtagTable {
	private final Map<String, String> definitions;

	/**
	 * @param definitions JSON text by hashtag name, without the leading '#'
	 */
	public HashtagTable(Map<String, String> definitions) {
		this.definitions = definitions;
	}

	/**
	 * @return the JSON text the hashtag stands for, or null for an unknown hashtag
	 */
	public String expand(String hashtag) {
		return definitions.get(hashtag.startsWith("#") ? hashtag.substring(1) : hashtag);
	}
}
