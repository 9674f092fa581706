package t3.utils.sqlexport.mongomappings;

/**
 * The other end of a link between two tables.
 */
interface RelationshipEndpoint {
}
