package stubs;

import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

import de.bwaldvogel.mongo.backend.memory.MemoryBackend;
import de.bwaldvogel.mongo.bson.Document;
import io.netty.channel.Channel;

/**
 * The stand-in's backend, which accepts the options of the create command that mongo-java-server
 * refuses (capped, size, max) or forgets (validator, collation, storage engine...), keeps them,
 * and lists them as the collection's options. None of them is enforced. buildInfo reports 5.3.0,
 * the first version that has all these options (timeseries since 5.0, clusteredIndex since 5.3).
 */
class CollectionOptionsBackend extends MemoryBackend {

    private final Map<String, Document> options = new ConcurrentHashMap<>();

    @Override
    public Document handleCommand(Channel channel, String database, String command, Document query) {
        if (command.equalsIgnoreCase("create")) {
            Document kept = new Document();
            query.forEach((key, value) -> {
                if (!key.equals("create") && !key.startsWith("$") && !key.equals("lsid") && !key.equals("writeConcern")) {
                    kept.put(key, value);
                }
            });
            Document plain = query.clone();
            plain.keySet().removeAll(List.of("capped", "size", "max"));
            Document result = super.handleCommand(channel, database, command, plain);
            options.put(database + "." + query.get("create"), kept);
            return result;
        }
        if (command.equalsIgnoreCase("drop")) {
            options.remove(database + "." + query.get("drop"));
        }
        Document result = super.handleCommand(channel, database, command, query);
        if (command.equalsIgnoreCase("buildInfo")) {
            result.append("version", "5.3.0").append("versionArray", List.of(5, 3, 0, 0));
        }
        if (command.equalsIgnoreCase("listCollections")) {
            for (Object info : (List<?>) ((Document) result.get("cursor")).get("firstBatch")) {
                Document kept = options.get(database + "." + ((Document) info).get("name"));
                if (kept != null) {
                    ((Document) info).put("options", kept);
                }
            }
        }
        return result;
    }
}
