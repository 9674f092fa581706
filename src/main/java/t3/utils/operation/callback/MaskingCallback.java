package t3.utils.operation.callback;

import java.util.List;

import org.bson.Document;

/**
 * Receives the documents a masking run gave.
 */
public interface MaskingCallback {
	void masked(List<Document> documents);
}
