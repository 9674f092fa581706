package t3.utils;

import java.time.Duration;
import java.util.ArrayList;
import java.util.List;

import org.bson.Document;

/**
 * A page of a query: the filter, the documents to skip and the most to return (0 for all); or
 * the documents a caller gives, with the time their query took.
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

    private Duration duration = Duration.ZERO;
    private final Items items = new Items();

    public Duration getDuration() {
        return duration;
    }

    public void setDuration(Duration duration) {
        this.duration = duration;
    }

    public Items getItems() {
        return items;
    }

    /** The documents a caller gives (document roots or maps). */
    public static class Items {
        private List items = new ArrayList();

        public List getItems() {
            return items;
        }

        public void setItems(List items) {
            this.items = items;
        }

        public int size() {
            return items.size();
        }

        public Object getFirst() {
            return items.get(0);
        }
    }
}
