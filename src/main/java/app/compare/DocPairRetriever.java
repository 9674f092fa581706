package app.compare;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Iterator;
import java.util.List;
import java.util.Objects;

import org.bson.Document;
import org.pmw.tinylog.Logger;

import t3.data.docs.model.ComparisonPair;
import app.docs.compare.ui.DocPair;
import app.docs.compare.ui.DocumentSyncPair;
import t3.utils.connman.ClientWrapper;

/**
 * Loads and compares document pairs for a comparison run.
 *
 * <p>When the comparison is stopped, {@link #cancel} sets a
 * volatile flag that {@link #retrieveRange} checks between documents
 * to abort without processing the rest of the range.
 */
public class DocPairRetriever {

    /**
     * Set to true by {@link #cancel}.
     * {@link #retrieveRange} checks this between documents to exit the loop
     * early.
     */
    protected volatile boolean cancelled = false;
    /** The full list of document pairs for this comparison run. */
    protected final List docPairs;
    /** Client for the source side. */
    private final ClientWrapper sourceClient;
    /** Client for the target side. */
    private final ClientWrapper targetClient;
    /** The field list passed to each pair comparison. */
    private final FieldMatchList ignoredFields;
    /** The comparison configuration, passed through to loading and key comparison. */

    private final ComparisonConfigData config;
    /** Iterator over {@link #docPairs}, narrowed by {@link #retrieveRange}. */
    private Iterator pairIterator;

    /**
     * @param docPairs         the full list of document pairs
     * @param sourceClient the source client wrapper
     * @param targetClient the target client wrapper
     * @param ignoredFields    field list passed to each pair comparison
     * @param config           comparison configuration
     */
    public DocPairRetriever(List docPairs, ClientWrapper sourceClient,
                            ClientWrapper targetClient, FieldMatchList ignoredFields,
                            ComparisonConfigData config) {
        this.docPairs = docPairs;
        this.sourceClient = sourceClient;
        this.targetClient = targetClient;
        this.ignoredFields = ignoredFields;
        this.config = config;
        this.pairIterator = docPairs.iterator();
    }

    /** Advances the underlying iterator and returns the next comparison pair. */
    protected DocumentSyncPair nextPair() {
        return computePair();
    }

    /** Signals that the comparison was cancelled; makes {@link #retrieveRange} stop. */
    public void cancel() {
        this.cancelled = true;
    }

    /** Returns true if there are more pairs to process in the main iterator. */
    public boolean hasNext() {
        return this.pairIterator.hasNext();
    }

    /**
     * Loads both sides of the current pair, compares them, and returns the
     * result as a {@link DocumentSyncPair}. Returns null
     * if either side's loaded key value doesn't match the expected key.
     */
    public DocumentSyncPair computePair() {
        // Throws NoSuchElementException once the iterator is exhausted, so callers check hasNext
        // first.
        ComparisonPair next = (ComparisonPair) this.pairIterator.next();
        DocumentPairLoader loader = new DocumentPairLoader(config);
        DocPair docPair = loader.loadPair(next, sourceClient, targetClient);

        // Both loaded ids must equal their expected keys. Otherwise the pair is not compared and
        // null is returned.
        if (!isDifferent(next.getSourceKey(), docPair.getSourceId()) && !isDifferent(next.getTargetKey(), docPair.getTargetId())) {
            return loader.comparePair(docPair, next, this.ignoredFields);
        }

        return null;
    }

    /**
     * Returns true if the loaded document's key value differs from the
     * expected key value.
     */
    private boolean isDifferent(Object keyValue, Object loadedValue) {
        // Byte arrays are compared by contents, because Objects.equals would compare them by
        // identity. Document keys use the config-aware equality check; other or mixed types fall
        // through to Objects.equals.
        if (keyValue instanceof byte[] && loadedValue instanceof byte[]) {
            return !Arrays.equals((byte[]) keyValue, (byte[]) loadedValue);
        } else if (keyValue instanceof Document && loadedValue instanceof Document) {
            return !t3.utils.text.compare.ValueComparator.areEqual((Document) keyValue, (Document) loadedValue, config);
        } else {
            return !Objects.equals(keyValue, loadedValue);
        }
    }

    /**
     * Loads and compares all pairs in {@code [start, min(start+size, total))}.
     * Stops processing early if {@link #cancelled} becomes true.
     *
     * @return the list of loaded document pairs in this range
     */
    public List retrieveRange(int start, int size) {
        List range = new ArrayList();
        // With 2500 pairs, start 2000 and size 1000, last is 2500 and 500 pairs are processed. A
        // start past the end makes subList throw IndexOutOfBoundsException.
        int last = Math.min(start + size, this.docPairs.size());

        // Narrow iteration to just the requested slice of docPairs.
        this.pairIterator = this.docPairs.subList(start, last).iterator();

        while (this.pairIterator.hasNext()) {
            // Checked before each pair, so a pair already loading finishes and the list holds only
            // the pairs done so far.
            if (this.cancelled) {
                Logger.debug("DocPairRetriever interrupted");
                break;
            }
            // Null results are added too, so callers must allow null entries in the returned list.
            range.add(nextPair());
        }

        Logger.debug("DocPairRetriever finished");
        return range;
    }

    /** Returns the total number of document pairs in the comparison run. */
    public long size() {
        return this.docPairs.size();
    }
}
