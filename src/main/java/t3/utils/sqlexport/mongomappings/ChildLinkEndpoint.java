package t3.utils.sqlexport.mongomappings;

/**
 * The child end of a link: the mapping whose row's key the parent's row holds.
 */
class ChildLinkEndpoint implements RelationshipEndpoint {
    private final FieldMapping child;

    public ChildLinkEndpoint(FieldMapping child) {
        this.child = child;
    }

    public FieldMapping getChild() {
        return child;
    }
}
