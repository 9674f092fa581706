package app.compare;

import org.bson.Document;

import app.sync.DocumentComparator;
import t3.data.docs.model.ComparisonPair;
import app.docs.compare.ui.DocPair;
import app.docs.compare.ui.DocumentSyncPair;
import t3.utils.bson.DocumentConverter;
import t3.utils.text.TextRenderer;
import t3.utils.bson.ShellJsonParser;
import t3.utils.connman.ClientWrapper;
import app.utils.document.DiffState;
import app.utils.document.DocumentRoot;
import t3.utils.parsing.JsonParseException;

/**
 * Loads and compares a single pair of documents (source and target) for a
 * comparison run.
 *
 * <p>The flow for each comparison pair is:
 * <ol>
 *   <li>{@link #loadPair} fetches both documents from their respective
 *       collections using the key values from the {@link ComparisonPair}.</li>
 *   <li>{@link #comparePair} decides what kind of {@link DocumentSyncPair}
 *       to produce based on which sides are present:
 *       <ul>
 *         <li>Both sides present → compare fields via {@link DocumentComparator}</li>
 *         <li>Source only → one-sided doc shown on source side</li>
 *         <li>Target only → one-sided doc shown on target side</li>
 *       </ul>
 *   </li>
 * </ol>
 */
public class DocumentPairLoader {
    /** Renders the key value used as a loaded document's name. */
    private final TextRenderer renderer = new TextRenderer();
    /** The comparison configuration; passed to the document comparator. */
    private final ComparisonConfigData config;

    /**
     * @param config the comparison configuration for this run
     */
    public DocumentPairLoader(ComparisonConfigData config) {
        this.config = config;
    }

    /**
     * Fetches both documents referenced by a comparison pair from the
     * source and target collections. Returns a {@link DocPair} that may
     * have null source, target, or both (if a document could not be found); a
     * filter that does not parse or a failed read throws.
     */
    public DocPair loadPair(ComparisonPair comparisonPair, ClientWrapper sourceClient, ClientWrapper targetClient) {
        // Each side is read on its own; a failure on either side fails the whole pair.
        Document sourceDocument = findDocument(
                comparisonPair.getSourceKey(), comparisonPair.getSourceCollectionConfig(), sourceClient);
        Document targetDocument = findDocument(
                comparisonPair.getTargetKey(), comparisonPair.getTargetCollectionConfig(), targetClient);

        return new DocPair(sourceDocument, targetDocument);
    }

    /**
     * Compares a loaded document pair and produces the corresponding
     * {@link DocumentSyncPair} plus an update on the {@link ComparisonPair}'s
     * status. Two-sided pairs are field compared using the given field
     * list; one-sided pairs are wrapped in a pair where the other side
     * carries a "no document matched" message and its own diff state.
     */
    public DocumentSyncPair comparePair(DocPair docPair, ComparisonPair comparisonPair, FieldMatchList ignoredFieldsList) {
        DocumentSyncPair syncPair = null;
        // If neither document is present, no branch runs and null is returned.
        if (docPair.isBothPresent()) {
            // Both sides present — compare field by field.
            syncPair = buildDiffPair(comparisonPair.getSourceKey(), comparisonPair.getTargetKey(), docPair, ignoredFieldsList);
            // A missing source root counts as differing rather than identical.
            if (syncPair.getSourceRoot() == null) {
                comparisonPair.setDiffState(DiffState.DIFFERING);
            } else if (syncPair.getSourceRoot().getDiffState() == DiffState.IDENTICAL) {
                comparisonPair.setDiffState(DiffState.IDENTICAL);
            } else {
                comparisonPair.setDiffState(DiffState.DIFFERING);
            }
        } else if (docPair.isSourceOnly()) {
            // Source-only: no target doc exists.
            syncPair = buildOneSidedPair(comparisonPair.getSourceKey(),
                    docPair.getSourceDocument(),
                    DiffState.SOURCE_ONLY_SOURCE_SIDE,
                    DiffState.SOURCE_ONLY_TARGET_SIDE,
                    "No target document matched");
            comparisonPair.setDiffState(DiffState.SOURCE_ONLY);
        } else if (docPair.isTargetOnly()) {
        	// Target-only: no source doc exists.
            syncPair = buildOneSidedPair(comparisonPair.getTargetKey(),
                    docPair.getTargetDocument(),
                    DiffState.TARGET_ONLY_TARGET_SIDE,
                    DiffState.TARGET_ONLY_SOURCE_SIDE,
                    "No source document matched");
            comparisonPair.setDiffState(DiffState.TARGET_ONLY);
        }
        // Runs for both two-sided and one-sided results.
        if (syncPair != null) {
            syncPair.flagOneSided();
            syncPair.assignSides();
        }
        return syncPair;
    }

    /** Builds a full field-level diff between two present documents. */
    private DocumentSyncPair buildDiffPair(Object sourceKeyValue,
                                             Object targetKeyValue,
                                             DocPair docPair,
                                             FieldMatchList ignoredFieldsList) {
        // Both documents are present here, so wrapDocument always takes its converter branch.
        DocumentRoot sourceRoot = wrapDocument(sourceKeyValue, docPair.getSourceDocument());
        DocumentRoot targetRoot = wrapDocument(targetKeyValue, docPair.getTargetDocument());

        sourceRoot.setSibling(targetRoot);
        targetRoot.setSibling(sourceRoot);

        // A new comparator is built for each pair from the run's config.
        DocumentComparator comparator = new DocumentComparator(config);
        comparator.compareFieldsWithMatches(sourceRoot, targetRoot, ignoredFieldsList);

        return new DocumentSyncPair(sourceRoot, targetRoot);
    }

    /**
     * Looks up a single document in the given collection, applying the
     * collection config's filter query and the given id. Returns
     * the raw BSON Document or null if not found.
     */    private Document findDocument(Object keyFieldValue, CollectionConfig collectionConfig, ClientWrapper client) {
        Document filter;
        try {
            // The filter is parsed on every lookup. A parse failure fails the load rather than
            // passing for a missing document.
            filter = DocumentConverter.toDocument(new ShellJsonParser().parseDocumentSimple(collectionConfig.getFilterQuery(), false));
        } catch (JsonParseException e) {
            throw new IllegalArgumentException("Unable to parse filter query '" + collectionConfig.getFilterQuery() + "'", e);
        }
        
        // The key overwrites any _id condition in the filter query, so the lookup is always by
        // this key within the rest of the filter.
        filter.put("_id", keyFieldValue);

        try {
            // first() yields the first match or null. A driver error fails the load rather than
            // passing for a missing document.
            return client
                    .getDatabase(collectionConfig.getDatabaseName())
                    .getCollection(collectionConfig.getCollectionName())
                    .find(filter)
                    .first();
        } catch (Exception e) {
            throw new IllegalStateException("Unable to read document from db:\n" + collectionConfig.getFilterQuery(), e);
        }
    }

    /** Converts a BSON Document to the rendered {@link DocumentRoot}. */
    private DocumentRoot wrapDocument(Object id, Document doc) {
        final DocumentRoot rendered;

        if (doc == null) {
            // Placeholder root; for id 42 its name is "'42' not present".
            rendered = new DocumentRoot("'" + id + "' not present", "_id");
        } else {
            rendered = DocumentConverter.toDocumentRoot(doc);
            rendered.setName(renderer.renderValue(id));
        }

        return rendered;
    }

    /**
     * Builds a one-sided {@link DocumentSyncPair} — one side carries the
     * real document, the other a placeholder showing the given message.
     * Each side gets its own diff state.
     */
    private DocumentSyncPair buildOneSidedPair(Object keyFieldValue,
                                                Document doc,
                                                DiffState presentState,
                                                DiffState absentState,
                                                String absentMessage) {
        DocumentRoot presentRoot = wrapDocument(keyFieldValue, doc);
        presentRoot.replaceDiffState(presentState);

        // The absent side is a placeholder root that carries the message, not a document.
        DocumentRoot absentRoot = new DocumentRoot(absentMessage, "_id");
        absentRoot.replaceDiffState(absentState);

        presentRoot.setSibling(absentRoot);
        absentRoot.setSibling(presentRoot);

        // Placement depends only on this state: any other presentState puts the real document on
        // the target side. A new state needs this check updated.
        if (DiffState.SOURCE_ONLY_SOURCE_SIDE.equals(presentState)) {
            return new DocumentSyncPair(presentRoot, absentRoot);
        } else {
            return new DocumentSyncPair(absentRoot, presentRoot);
        }
    }
}
