/*
 * Collects (node, value) stream entries into a list of maps with one map per distinct node path.
 * Each entry is placed by comparing its node's path against one node taken from each existing
 * group. A group is created the first time its path is seen.
 */
package app.eldanex.gui.datamasking.datamaskinggui.datamaskingtab;

import app.utils.document.DocumentNode;
import java.util.ArrayList;
import java.util.EnumSet;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.function.BiConsumer;
import java.util.function.BinaryOperator;
import java.util.function.Function;
import java.util.function.Supplier;
import java.util.stream.Collector;
import java.util.stream.Collectors;
import java.util.stream.Stream;

class EntryGroupCollector implements Collector<Map.Entry<DocumentNode, Object>, List<Map<DocumentNode, Object>>, List<Map<DocumentNode, Object>>> {
    final MaskedValueShuffler shuffler;

    EntryGroupCollector(MaskedValueShuffler maskedValueShuffler) {
        this.shuffler = maskedValueShuffler;
    }

    @Override
    public Supplier<List<Map<DocumentNode, Object>>> supplier() {
        return ArrayList::new;
    }

    // Groups entries into maps whose nodes share the same path.
    @Override
    public BiConsumer<List<Map<DocumentNode, Object>>, Map.Entry<DocumentNode, Object>> accumulator() {
        return (mapsList, documentNodeStringEntry) -> {
            boolean pathFound = false;

            if (mapsList.isEmpty()) {
                Map<DocumentNode, Object> hm = new HashMap<>();
                hm.put(documentNodeStringEntry.getKey(), documentNodeStringEntry.getValue());
                mapsList.add(hm);
            } else {
                // Groups are scanned in the order they were created, and the first group whose
                // path matches receives the entry. For example, entries with paths a, b, a yield
                // two maps: {a1, a2} and {b1}.
                for (Map<DocumentNode, Object> group : mapsList) {
                    Set<DocumentNode> keys = group.keySet();
                    // Every group is created holding one entry, so an empty map can only come from
                    // outside this accumulator.
                    if (keys.isEmpty()) {
                        throw new IllegalStateException("No empty maps allowed");
                    }

                    // Any key can stand for the whole group, because every node in a group has the
                    // same path.
                    DocumentNode dn = keys.iterator().next();
                    if (dn.getPath().equals(documentNodeStringEntry.getKey().getPath())) {
                        pathFound = true;
                        // If the node is already a key in the group, its value is replaced rather
                        // than added.
                        group.put(documentNodeStringEntry.getKey(), documentNodeStringEntry.getValue());
                        break;
                    }
                }

                // No group matched this path, so the entry starts a new group at the end of the
                // list.
                if (!pathFound) {
                    Map<DocumentNode, Object> hm = new HashMap<>();
                    hm.put(documentNodeStringEntry.getKey(), documentNodeStringEntry.getValue());
                    mapsList.add(hm);
                }

            }

        };
    }

    @Override
    public BinaryOperator<List<Map<DocumentNode, Object>>> combiner() {
        // The two lists are joined as they are, and groups with the same path on each side stay as
        // separate maps.
        return (mapList1, mapList2) -> Stream.concat(mapList1.stream(), mapList2.stream())
                .collect(Collectors.toList());

    }

    @Override
    public Function<List<Map<DocumentNode, Object>>, List<Map<DocumentNode, Object>>> finisher() {
        return (rs) -> rs;
    }

    @Override
    public Set<Characteristics> characteristics() {
        // UNORDERED tells the stream that neither entry order nor group order matters to the
        // result.
        return EnumSet.of(Characteristics.UNORDERED);
    }

}
