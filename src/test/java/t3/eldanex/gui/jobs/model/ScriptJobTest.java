/*
 * Builds a ScriptJob from a version 1 map and checks that its unit comes back with the job id, the
 * unit id, the same source object and the target path. It also checks that a unit with no target
 * still produces its full text description.
 */
package t3.eldanex.gui.jobs.model;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertSame;

import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.UUID;

import org.junit.jupiter.api.Test;

import app.utils.document.ArrayField;
import t3.utils.export.sources.CollectionSource;

class ScriptJobTest {

    @Test
    void versionOneMapLoadsWithItsIdObjectsAndSource() {
        UUID jobId = UUID.randomUUID();
        UUID unitId = UUID.randomUUID();
        ScriptUnit unit = ScriptUnit.create(unitId, new CollectionSource(null, "shop", "orders"));
        unit.setTarget(new ScriptTarget(new ArrayField("/data/orders.txt")));
        // The unit's own map is put into the version 1 shape: its version key is dropped, and the
        // unit id and source object are put in directly, so the loader has to accept them in that
        // form.
        Map v1Unit = new HashMap(unit.toMap());
        v1Unit.remove("version");
        v1Unit.put("unitId", unitId);
        v1Unit.put("source", unit.getSource());

        ScriptJob job = new ScriptJob(Map.of("version", 1, "jobId", jobId, "intelliShellScriptJobUnits", List.of(v1Unit)));
        ScriptUnit loaded = (ScriptUnit) job.getUnits().get(0);
        assertEquals(jobId, job.getJobId());
        assertEquals(unitId, loaded.getUnitId());
        // assertSame rather than assertEquals, because the loaded unit has to hold the very source
        // instance that was put into the map.
        assertSame(unit.getSource(), loaded.getSource());
        assertEquals("/data/orders.txt", loaded.getTarget().getDescription());
        // With null as the first CollectionSource argument, the label starts with an empty part
        // before ' > shop > orders'.
        assertEquals(" > shop > orders", loaded.getLabel().getDescription());
    }

    @Test
    void unitWithoutTargetIsDescribed() {
        ScriptUnit unit = ScriptUnit.create(null, new CollectionSource(null, "shop", "orders"));
        // Even with a null id and no target, both headings appear, with a not-found line for the
        // connection and a blank file path.
        assertEquals("Source connection (MongoDB):\n\t<Connection not found>\nTarget File path:\n\t ", unit.getDescription());
    }
}
