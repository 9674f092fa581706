/*
 * Holds a key string and a value string in package-visible fields.
 */
package t3.utils.sqlexport.mongomappings;

class KeyValuePair {
    String key, value;

    public KeyValuePair(String key, String value) {
        this.key = key;
        this.value = value;
    }
}
