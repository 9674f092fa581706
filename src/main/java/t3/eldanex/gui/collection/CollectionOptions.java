package t3.eldanex.gui.collection;

import org.bson.BsonDocument;

/**
 * The validator options of a collection: its validator document, validationLevel and validationAction.
 */
class CollectionOptions {

    BsonDocument validator;
    String validationLevel;
    String validationAction;
}
