/*
 * Defines a bookmark entry for SQL queries that is built from a plain attribute map and duplicated
 * by writing itself to a map and reading that map back. Loading turns stored text into a
 * timestamp, session and entry UUIDs, path and name. Missing ids are replaced with random ones,
 * and blank names get a numbered label. The type and kind are always the SQL query type, whatever
 * type string the map holds.
 */
package t3.eldanex.gui.view;

import java.time.Instant;
import java.util.Map;
import java.util.UUID;
import java.util.concurrent.atomic.AtomicBoolean;

import org.apache.commons.lang3.StringUtils;

public class Bookmark extends t3.eldanex.gui.bookmark.BookmarkBase {

    public Bookmark(String type, Instant timestamp) {
        super(type, timestamp);
    }

    /**
     * Round-trips through toMap and fromMap, then gives the copy a new random id and clears its
     * path. The generated-id flag passed in is a throwaway, because the id is replaced anyway.
     */
    public Bookmark duplicate() {
        Bookmark newEntry = Bookmark.fromMap(this.toMap(), new AtomicBoolean());
        newEntry.setId(UUID.randomUUID());
        newEntry.setPath(null);
        return newEntry;
    }

    public static Bookmark fromMap(Map map,
                                  AtomicBoolean generated)  {
        // Only a Long is read as epoch milliseconds; any other or missing value leaves the
        // timestamp null.
        Object stamp = map.get(timestampKey());
        Instant ts = null;
        if (stamp instanceof Long) {
            ts = Instant.ofEpochMilli((Long)stamp);
        }
        Bookmark entry = new Bookmark(
                String.valueOf(map.get(getEntryType().getSpecificTypeString())),
                ts);
        // String.valueOf turns a missing value into the text "null", which is not blank. Only an
        // empty or whitespace-only name gets the generated label.
        String note = String.valueOf(map.get(nameKey()));
        if (StringUtils.isBlank(note)) {
            // The counter is shared by all loads and grows once per blank name, so the first two
            // blank entries end with 1 and 2.
            BookmarkNames.blankEntryCounter++;
            note = "Acme Blank Bookmark Entry " + BookmarkNames.blankEntryCounter;
        }
        entry.setName(note);
        String uniqueSessionIdString = (String)map.get(sessionIdKey());
        // A null or empty session id gives no session. A malformed one makes UUID.fromString throw
        // IllegalArgumentException.
        UUID uniqueSessionId = (uniqueSessionIdString != null && !uniqueSessionIdString.isEmpty())? UUID.fromString(uniqueSessionIdString): null;
        entry.setSessionId(uniqueSessionId);
        entry.setPath((String) map.get(pathKey()));
        // The whole source map, including keys already read above, is kept as the entry's
        // attributes.
        entry.setAttributes(map);
        String uuid = (String) map.get(idKey());
        UUID entryID = ((uuid != null && !uuid.isEmpty())? UUID.fromString(uuid): null);
        // Entries stored without an id get a fresh one; the flag reports it to the caller.
        if (entryID == null) {
            entryID = UUID.randomUUID();
            generated.set(true);
        }
        entry.setId(entryID);
        return entry;
    }

    @Override
    public t3.model.ItemType getInfo() {
        return this.getType();
    }

    @Override
    public t3.model.BookmarkType getType() {
        return Bookmark.getEntryType();
    }

    public static t3.model.BookmarkType getEntryType() {
        return t3.model.BookmarkType.SQL_QUERY;
    }

    @Override
    public t3.eldanex.gui.bookmark.EntryKind getKind() {
        return t3.eldanex.gui.bookmark.EntryKind.SQL_QUERY;
    }

    /**
     * Returns a duplicate with a fresh id and no path, not this instance.
     */
    @Override
    public t3.model.Entry toEntry() {
        return this.duplicate();
    }
}
