/*
 * Groups output documents by the collection they belong to, keeping the order in which collections
 * first appear and the order of documents within each.
 */
package t3.eldanex.gui.transform;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;

import t3.eldanex.gui.pipeline.CollectionInfo;
import app.utils.document.DocumentRoot;

public class DocumentsByCollection {
    LinkedHashMap<CollectionInfo, List<DocumentRoot>> entries;

    public DocumentsByCollection() {
        entries = new LinkedHashMap<>();
    }

    public void addDocument(CollectionInfo collection, DocumentRoot document) {
        // Grouping relies on the equality and hash code of CollectionInfo as the map key.
        if (entries.containsKey(collection)) {
            entries.get(collection).add(document);
        } else {
            List<DocumentRoot> documents = new ArrayList<>();
            documents.add(document);
            entries.put(collection, documents);
        }
    }

    public LinkedHashMap<CollectionInfo, List<DocumentRoot>> getEntries() {
        return entries;
    }
}
