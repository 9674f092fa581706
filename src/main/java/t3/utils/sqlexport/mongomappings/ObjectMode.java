package t3.utils.sqlexport.mongomappings;

/**
 * Where the fields of object fields go: into the parent's row, or into a table of their own whose
 * rows hold the key of the parent's row, or whose row's key the parent's row holds.
 */
public enum ObjectMode {
    EMBED_OBJECTS, LINK_OBJECTS_ON_CHILD, LINK_OBJECTS_ON_PARENT
}
