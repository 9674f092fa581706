/*
 * Declares a public class with no fields, methods or behaviour.
 */
package t3.utils.sqlexport.mongomappings;

public class EmptyMapping {
}
