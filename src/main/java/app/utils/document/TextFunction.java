/*
 * Functional interface mapping two strings to a single result of any type.
 */
package app.utils.document;

@FunctionalInterface
interface TextFunction {
  Object apply(String a, String b);
}
