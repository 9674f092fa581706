/*
 * Rebuilds a relationship from the map that Relationship.toMap saved, choosing the class by its
 * saved simple name; an unknown name throws IllegalArgumentException.
 */
package t3.utils.sqlexport.mongomappings;

import java.util.Map;

/**
 * Makes relationships from what Relationship.toMap saved.
 */
final class RelationshipFactory {

    private RelationshipFactory() {
    }

    public static Relationship create(FieldMapping owner, Map source) {
        Relationship result = switch ((String) source.get("type")) {
            case "EmbedRelationship" -> new EmbedRelationship();
            case "LinkChildRelationship" -> new LinkChildRelationship();
            case "LinkParentRelationship" -> new LinkParentRelationship();
            case "IndexRelationship" -> new IndexRelationship((Integer) source.get("index"));
            default -> throw new IllegalArgumentException("Unknown relationship " + source.get("type"));
        };
        // The owner is set before loadFromMap, which hands it to each attached relationship it
        // rebuilds.
        result.setOwner(owner);
        result.loadFromMap(source);
        return result;
    }
}
