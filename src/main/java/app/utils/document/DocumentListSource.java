package app.utils.document;

import java.util.List;

/**
 * A source of documents; the list is the source's own, so changes to it change the source.
 */
public interface DocumentListSource {
	List<DocumentRoot> getDocuments();
}
