package t3.utils.events.context;

import org.bson.Document;

/**
 * The user works on a document.
 */
public record DocumentEventContext(Document getDocument) implements EventContext {
}
