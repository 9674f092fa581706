package t3.utils.sqlexport.mongomappings;

/**
 * The kinds of mappings, as saved by toMap.
 */
enum MongoMappingType {
    SCHEMA, PRIMITIVE, OBJECT, ARRAY_ELEMENTS_TO_ROWS, ARRAY_ELEMENTS_TO_COLUMNS
}
