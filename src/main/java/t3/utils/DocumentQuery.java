package t3.utils;

import org.bson.Document;

/**
 * A page of a query: the filter, the documents to skip and the most to return (0 for all).
 */
public class DocumentQuery {

    private Document filter = new Document();
    private int offset;
    private int limit;

    public Document getFilter() {
        return filter;
    }

    /** null matches every document. */
    public void setFilter(Document filter) {
        this.filter = filter == null ? new Document() : filter;
    }

    public int getOffset() {
        return offset;
    }

    public void setOffset(int offset) {
        this.offset = offset;
    }

    public int getLimit() {
        return limit;
    }

    public void setLimit(int limit) {
        this.limit = limit;
    }
}
