/*
 * Holds the outcome of one sync or comparison run: the configuration used, counts, messages,
 * timing, the differences, the source-only and target-only entries, and the matches. Every value
 * is set from outside through setters; the class performs no work itself.
 */
package app.compare;

import java.time.Instant;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.LinkedHashSet;
import java.util.LinkedList;
import java.util.List;
import java.util.Set;

public class SyncRun {

    private long matchedCount = 0;
    private long modifiedCount = 0;
    /**
     * The counts start at zero and are replaced by the setters; nothing here increments them.
     */
    private long errorCount = 0;

    private boolean finished;
    /**
     * Starts as an empty mutable list; getMessages returns it directly, and setMessages replaces
     * it with the caller's list.
     */
    private List messages = new LinkedList();

    private Instant startTime;
    private Instant endTime;

    private final ComparisonConfigData config;
    /**
     * differences, sourceOnly and targetOnly stay null until their setters are called.
     */
    private       List                 differences;
    private Set                     sourceOnly;
    private Set                     targetOnly;

    private Collection matches;

    private long sourceDocs;
    private long targetDocs;

    public SyncRun(ComparisonConfigData config) {
        this.config = config;
    }

    public void setDifferences(List differences) {
        // Copies the argument into a new list and wraps it read-only, so later edits to the
        // argument do not appear here and the getter's result cannot be modified. A null argument
        // throws NullPointerException.
        this.differences = Collections.unmodifiableList(new ArrayList(differences));
    }

    public void setSourceOnly(Set sourceOnly) {
        // LinkedHashSet keeps the argument's iteration order in the read-only copy.
        this.sourceOnly = Collections.unmodifiableSet(new LinkedHashSet(sourceOnly));
    }

    public void setMatches(Collection matches) {
        // Stored as given, without the copy that the other result setters make.
        this.matches = matches;
    }

    public Collection getMatches() {
        return matches;
    }

    public void setTargetOnly(Set targetOnly) {
        this.targetOnly = Collections.unmodifiableSet(new LinkedHashSet(targetOnly));
    }

    public ComparisonConfigData getConfig() {
        return config;
    }

    public List getDifferences() {
        return differences;
    }

    public Set getSourceOnly() {
        return sourceOnly;
    }

    public Set getTargetOnly() {
        return targetOnly;
    }

    public long getSourceDocs() {
        return sourceDocs;
    }

    public void setSourceDocs(long sourceDocs) {
        this.sourceDocs = sourceDocs;
    }

    public long getTargetDocs() {
        return targetDocs;
    }

    public void setTargetDocs(long targetDocs) {
        this.targetDocs = targetDocs;
    }

    public Instant getStartTime() {
        return startTime;
    }

    public void setStartTime(Instant startTime) {
        this.startTime = startTime;
    }

    public Instant getEndTime() {
        return endTime;
    }

    public void setEndTime(Instant endTime) {
        this.endTime = endTime;
    }

    public long getMatchedCount() {
        return matchedCount;
    }

    public void setMatchedCount(long matchedCount) {
        this.matchedCount = matchedCount;
    }

    public long getModifiedCount() {
        return modifiedCount;
    }

    public void setModifiedCount(long modifiedCount) {
        this.modifiedCount = modifiedCount;
    }

    public boolean isFinished() {
        return finished;
    }

    public void setFinished(boolean finished) {
        this.finished = finished;
    }

    public long getErrorCount() {
        return errorCount;
    }

    public void setErrorCount(long errorCount) {
        this.errorCount = errorCount;
    }

    public List getMessages() {
        return messages;
    }

    public void setMessages(List messages) {
        this.messages = messages;
    }
}
