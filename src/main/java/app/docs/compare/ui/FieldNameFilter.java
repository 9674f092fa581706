/*
 * Holds a set of names for membership tests. The public constructor adds every argument,
 * duplicates collapse to one entry, and contains checks exact string equality. The static string
 * constants are never added to the set and are not read by this class.
 */
package app.docs.compare.ui;

import java.util.Arrays;
import java.util.HashSet;

class FieldNameFilter {
  public static String      DELETE_DOCUMENT_ITEM      = "deleteDocumentItem";
  public static String      ADD_ELEMENT_ITEM          = "addElementItem";
  public static String      REMOVE_FIELD_ITEM         = "removeFieldItem";
  public static String      RENAME_FIELD_ITEM         = "renameFieldItem";
  public static String      EDIT_VALUE_FIELD_ITEM     = "editValueFieldItem";
  public static String      REFRESH_DIFF_ITEM         = "refreshDiffItem";
  public static String      FILL_COPY_DOCUMENT_ITEMS  = "fillCopyDocumentItems";
  public static String      FILL_COPY_FIELD_ITEMS     = "fillCopyFieldItems";
  final HashSet<String> names = new HashSet<>();

  private FieldNameFilter() {}

  public FieldNameFilter(String... fieldNames) {
    // Passing an explicit null array makes Arrays.stream throw a NullPointerException.
    Arrays.stream(fieldNames).forEach(s -> names.add(s));
  }
  
  public boolean contains(String name) {
    return names.contains(name);
  }
}
