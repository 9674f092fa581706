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

/**
 * A job holds an ordered list of units and is stored both as a versioned map and through XStream
 * with the aliases below.
 */
public class ScriptJob {
    private static final int VERSION = 2;
    UUID anD;
    private List<ScriptUnit> anE = new ArrayList<>();


    public ScriptJob(UUID jobId) {
        this.anD = jobId;

    }

    /**
     * Without jobId, or with a version below 1, a fresh random id is used. The units list entry
     * must be present.
     */
    public ScriptJob(Map map) {
        anE = new ArrayList<>();
        // Version 1 maps stored the UUID object itself, later versions its string form
        if( map.containsKey("jobId") && (int)map.get("version")>1 ) {
            anD = UUID.fromString((String)map.get("jobId"));
        }else if(map.containsKey("jobId") && (int)map.get("version")==1) {
            anD = (UUID)map.get("jobId");
        }
        else {
            anD = UUID.randomUUID();
        }

        for (Map unitsMap :
                (List<Map>) map.get("intelliShellScriptJobUnits")) {
            anE.add(ScriptUnit.fromMap(unitsMap));
        }
    }

    public UUID getJobId() {
        return anD;
    }

    /**
     * Stores the list itself, not a copy; getUnits returns that same live list.
     */
    public void setUnits(List units) {
        this.anE = units;
    }

    public List getUnits() {
        return anE;
    }

    /**
     * Ids are written as strings with version 2, which the constructor reads back through
     * UUID.fromString.
     */
    public Map toMap() {
        Map map = new HashMap();
        map.put("version", VERSION);
        map.put("jobId", anD.toString());
        map.put("intelliShellScriptJobUnits", anE.stream()
                .map(ScriptUnit::toMap)
                .collect(Collectors.toList()));
        return map;
    }

    /**
     * Round-trips through toMap, so units are rebuilt with the same ids but without their
     * listeners.
     */
    public ScriptJob copy() {
        return new ScriptJob(this.toMap());
    }

    public ScriptJob copyWithNewIds() {
        // Copy first so the original keeps its ids.
        ScriptJob copy = this.copy();

        copy.regenerateIds();
        return copy;
    }


    public void regenerateIds() {
        anD = UUID.randomUUID();
        for (ScriptUnit unit : anE) {
            unit.regenerateId();
        }
    }


    /**
     * XML written with these names maps back to these classes and fields only while the aliases
     * stay the same.
     */
    public static void registerConverters(XStream xStream) {
        // Each lookup throws if its field is renamed; the catch then skips every alias after it,
        // including the type aliases.
        try {
            xStream.aliasField("IZ", ScriptJob.class, ScriptJob.class.getDeclaredField("anD").getName());
            xStream.aliasField("Ja", ScriptJob.class, ScriptJob.class.getDeclaredField("anE").getName());

            xStream.aliasField("Jb", ScriptUnit.class, ScriptUnit.class.getDeclaredField("anF").getName());
            xStream.aliasField("fJ", ScriptUnit.class, ScriptUnit.class.getDeclaredField("Yt").getName());
            xStream.aliasField("Jc", ScriptUnit.class, ScriptUnit.class.getDeclaredField("anG").getName());
            xStream.aliasField("Jd", ScriptUnit.class, ScriptUnit.class.getDeclaredField("anH").getName());
            xStream.aliasField("Je", ScriptUnit.class, ScriptUnit.class.getDeclaredField("anI").getName());
            // Field aliases are per class, so IA here and IA for TargetLabel do not clash.
            xStream.aliasField("IA", ScriptUnit.class, ScriptUnit.class.getDeclaredField("anj").getName());
            xStream.aliasField("Jf", ScriptUnit.class, ScriptUnit.class.getDeclaredField("anJ").getName());
            xStream.aliasField("Jg", ScriptUnit.class, ScriptUnit.class.getDeclaredField("anK").getName());
            xStream.aliasField("Jh", ScriptUnit.class, ScriptUnit.class.getDeclaredField("anL").getName());

            xStream.aliasField("IA", TargetLabel.class, TargetLabel.class.getDeclaredField("anj").getName());

            xStream.aliasField("Ji", IndexedUnit.class, IndexedUnit.class.getDeclaredField("anM").getName());
            xStream.aliasField("Gb", IndexedUnit.class, IndexedUnit.class.getDeclaredField("aks").getName());
            xStream.aliasField("Jj", IndexedUnit.class, IndexedUnit.class.getDeclaredField("anN").getName());

            xStream.aliasField("Jk", ScriptTarget.class, ScriptTarget.class.getDeclaredField("anO").getName());
            xStream.aliasField("Jl", ScriptTarget.class, ScriptTarget.class.getDeclaredField("anP").getName());

            xStream.aliasField("Jm", PathValidity.class, PathValidity.class.getDeclaredField("anQ").getName());
            xStream.aliasField("Jn", PathValidity.class, PathValidity.class.getDeclaredField("anR").getName());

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
