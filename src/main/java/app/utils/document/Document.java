package app.utils.document;

import java.util.ArrayList;
import java.util.List;

/**
 * A named list of documents, shown together as the rows of a table. Adding a document leaves its
 * links as they are: it stays the root of its own tree.
 */
public class Document implements DocumentListSource {

	private final String name;
	private final List<DocumentRoot> documents = new ArrayList<>();

	private Document(String name) {
		this.name = name;
	}

	public static Document create() {
		return new Document("Documents");
	}

	public void addChild(DocumentRoot document) {
		documents.add(document);
	}

	public List<DocumentRoot> getChildren() {
		return documents;
	}

	@Override
	public List<DocumentRoot> getDocuments() {
		return documents;
	}

	public String getName() {
		return name;
	}
}
