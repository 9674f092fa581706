/*
 * Models a job as an ID plus an ordered list of ScriptUnits and converts it to and from plain maps
 * for saving. toMap writes version 2 with the ID as a string and each unit's own map; the Map
 * constructor reads that form and version 1 maps, rebuilding each unit through ScriptUnit.fromMap.
 * copy round-trips through these two, so the copy's units are fresh objects, and copyWithNewIds
 * then gives the job and each unit a new random UUID. registerConverters sets the field and type
 * aliases XStream uses for these model classes.
 */
package t3.eldanex.gui.jobs.model;

import com.thoughtworks.xstream.XStream;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.UUID;
import java.util.stream.Collectors;

import org.pmw.tinylog.Logger;

import app.utils.document.ArrayField;
import app.utils.export.FileSource;

public class ScriptJob {
    /**
     * Format version written by toMap; the Map constructor treats any version above 1 as the
     * string-ID form.
     */
    private static final int VERSION = 2;
    UUID jobId;
    private List<ScriptUnit> units = new ArrayList<>();


    public ScriptJob(UUID jobId) {
        this.jobId = jobId;

    }

    /**
     * The map needs a "version" whenever it has a "jobId", and must carry the
     * "intelliShellScriptJobUnits" list; a map with no "jobId" gets a fresh random ID.
     */
    public ScriptJob(Map map) {
        units = new ArrayList<>();
        // Version 1 maps stored the UUID object itself, later versions its string form
        if( map.containsKey("jobId") && (int)map.get("version")>1 ) {
            jobId = UUID.fromString((String)map.get("jobId"));
        }else if(map.containsKey("jobId") && (int)map.get("version")==1) {
            jobId = (UUID)map.get("jobId");
        }
        else {
            jobId = UUID.randomUUID();
        }

        // Units keep the list's order, so unit positions survive a toMap/constructor round trip.
        for (Map unitsMap :
                (List<Map>) map.get("intelliShellScriptJobUnits")) {
            units.add(ScriptUnit.fromMap(unitsMap));
        }
    }

    public UUID getJobId() {
        return jobId;
    }

    /**
     * Stores the given list as is, so later changes to it show up in this job.
     */
    public void setUnits(List units) {
        this.units = units;
    }

    public List getUnits() {
        return units;
    }

    public Map toMap() {
        Map map = new HashMap();
        map.put("version", VERSION);
        map.put("jobId", jobId.toString());
        map.put("intelliShellScriptJobUnits", units.stream()
                .map(ScriptUnit::toMap)
                .collect(Collectors.toList()));
        return map;
    }

    /**
     * Because the copy is rebuilt from maps, listeners added to the original units are not carried
     * over: ScriptUnit.fromMap starts each unit with an empty listener list.
     */
    public ScriptJob copy() {
        return new ScriptJob(this.toMap());
    }

    public ScriptJob copyWithNewIds() {
        ScriptJob copy = this.copy();

        copy.regenerateIds();
        return copy;
    }


    /**
     * Changes IDs in place; the units' other fields, including connection IDs, stay as they were.
     */
    public void regenerateIds() {
        jobId = UUID.randomUUID();
        for (ScriptUnit unit : units) {
            unit.regenerateId();
        }
    }


    /**
     * Each aliasField call maps one Java field to the given XML element name and each aliasType
     * maps a type name in the XML to a class, so documents written with these names read back into
     * these classes. A renamed field makes getDeclaredField throw NoSuchFieldException, which is
     * logged, and the aliases after it are then not registered.
     */
    public static void registerConverters(XStream xStream) {
        try {
            xStream.aliasField("IZ", ScriptJob.class, ScriptJob.class.getDeclaredField("jobId").getName());
            xStream.aliasField("Ja", ScriptJob.class, ScriptJob.class.getDeclaredField("units").getName());

            xStream.aliasField("Jb", ScriptUnit.class, ScriptUnit.class.getDeclaredField("unitId").getName());
            xStream.aliasField("fJ", ScriptUnit.class, ScriptUnit.class.getDeclaredField("connectionId").getName());
            xStream.aliasField("Jc", ScriptUnit.class, ScriptUnit.class.getDeclaredField("script").getName());
            xStream.aliasField("Jd", ScriptUnit.class, ScriptUnit.class.getDeclaredField("targetFilePath").getName());
            xStream.aliasField("Je", ScriptUnit.class, ScriptUnit.class.getDeclaredField("label").getName());
            xStream.aliasField("IA", ScriptUnit.class, ScriptUnit.class.getDeclaredField("source").getName());
            xStream.aliasField("Jf", ScriptUnit.class, ScriptUnit.class.getDeclaredField("target").getName());
            xStream.aliasField("Jg", ScriptUnit.class, ScriptUnit.class.getDeclaredField("listeners").getName());
            xStream.aliasField("Jh", ScriptUnit.class, ScriptUnit.class.getDeclaredField("unitNumber").getName());

            // The "IA" name also serves ScriptUnit.source; aliasField is keyed by the declaring
            // class, so the two do not clash.
            xStream.aliasField("IA", TargetLabel.class, TargetLabel.class.getDeclaredField("source").getName());

            xStream.aliasField("Ji", IndexedUnit.class, IndexedUnit.class.getDeclaredField("index").getName());
            xStream.aliasField("Gb", IndexedUnit.class, IndexedUnit.class.getDeclaredField("unit").getName());
            xStream.aliasField("Jj", IndexedUnit.class, IndexedUnit.class.getDeclaredField("tabItem").getName());

            xStream.aliasField("Jk", ScriptTarget.class, ScriptTarget.class.getDeclaredField("validity").getName());
            xStream.aliasField("Jl", ScriptTarget.class, ScriptTarget.class.getDeclaredField("container").getName());

            xStream.aliasField("Jm", PathValidity.class, PathValidity.class.getDeclaredField("errorMessage").getName());
            xStream.aliasField("Jn", PathValidity.class, PathValidity.class.getDeclaredField("valid").getName());

            xStream.aliasField("bsa", FileSource.class, FileSource.class.getDeclaredField("TYPE_ID").getName());
            xStream.aliasField("boa", FileSource.class, FileSource.class.getDeclaredField("path").getName());

            xStream.aliasType("t3.eldanex.gui.h.a.b.a", ScriptJob.class);
            xStream.aliasType("t3.eldanex.gui.h.a.b.b", ScriptUnit.class);
            xStream.aliasType("t3.eldanex.gui.h.a.b.d", IndexedUnit.class);
            xStream.aliasType("t3.eldanex.gui.h.a.b.e", ScriptTarget.class);
            xStream.aliasType("t3.eldanex.gui.h.a.b.f", PathValidity.class);
            xStream.aliasType("t3.utils.export.u", ArrayField.class);
            xStream.aliasType("t3.utils.export.w", FileSource.class);
        }catch (NoSuchFieldException ex)
        {
            Logger.error(ex,"Field not found");
        }
    }
}
