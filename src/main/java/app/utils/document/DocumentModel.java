package app.utils.document;

import java.util.List;
import java.util.Optional;

/**
 * The documents a tree view shows, with the source they came from. A standalone model is one
 * document shown as a root item of its own.
 */
public class DocumentModel implements NameHolder, DocumentListSource {
	private final Object source;
	private final String name;
	private final List<DocumentRoot> documents;
	private final boolean standalone;

	public DocumentModel(Object source, String name, List<DocumentRoot> documents, boolean standalone) {
		this.source = source;
		this.name = name;
		this.documents = documents;
		this.standalone = standalone;
	}

	public Object getSource() {
		return source;
	}

	@Override
	public Optional<String> getName() {
		return Optional.ofNullable(name);
	}

	@Override
	public List<DocumentRoot> getDocuments() {
		return documents;
	}

	public boolean isStandalone() {
		return standalone;
	}

	public boolean isEmpty() {
		return documents.isEmpty();
	}

	public int size() {
		return documents.size();
	}

	public DocumentRoot getFirstDocument() {
		return documents.isEmpty() ? null : documents.get(0);
	}
}
