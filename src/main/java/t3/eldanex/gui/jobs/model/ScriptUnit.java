/*
 * Describes one export step: a source to read from, a script, a target file and an ordinal, plus
 * listeners told where output was written. Units are built either by create, which sets only the
 * ID and source, or by fromMap, which restores every saved field; toMap writes the version 2 form
 * that fromMap reads. The connection ID and TargetLabel are derived from the source in both
 * constructors and in setSource, so they follow a source change. write prepares the output path
 * and passes its string form to every listener.
 */
package t3.eldanex.gui.jobs.model;

import java.nio.file.Path;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.UUID;
import java.util.function.Consumer;

import t3.utils.connman.Connection;
import t3.utils.connman.ConnectionManager;
import t3.utils.export.source.ExportSource;
import t3.utils.export.source.SourceType;
import t3.utils.export.source.SourceFactory;
import t3.utils.io.files.PathUtils;

public class ScriptUnit {
    UUID unitId;
    UUID connectionId;
    String script;
    String targetFilePath;
    TargetLabel label;
    ExportSource source;
    ScriptTarget target;

    /**
     * Holds Consumer callbacks; notifyListeners casts each one and passes it the path as a String.
     * toMap does not save them.
     */
    private List listeners;
    private Integer unitNumber;


    private ScriptUnit(UUID unitId, String script, String targetFilePath,
                       ExportSource source, Integer unitNumber, ScriptTarget target) {
        listeners = new ArrayList();
        this.unitId = unitId;
        connectionId = source.getConnectionId();
        this.script = script;
        this.targetFilePath = targetFilePath;
        this.source = source;
        this.unitNumber = unitNumber;
        this.target = target;
        this.setLabel(new TargetLabel(source));
    }

    /**
     * Leaves script, targetFilePath, target and unitNumber null; a target must be set before
     * toMap, which calls target.toMap().
     */
    private ScriptUnit(UUID unitId, ExportSource source) {
        listeners = new ArrayList();

        this.unitId = unitId;
        connectionId = source.getConnectionId();
        this.source = source;

        this.setLabel(new TargetLabel(source));
    }

    /**
     * A null ID is replaced by a random UUID, so callers can pass null for a new unit.
     */
    public static ScriptUnit create(UUID unitId, ExportSource source) {
        return new ScriptUnit(null != unitId ? unitId : UUID.randomUUID(), source);
    }

    public UUID getUnitId() {
        return unitId;
    }

    public void setLabel(TargetLabel label) {
        this.label = label;
    }

    public Integer getUnitNumber() {
        return unitNumber;
    }
    public void setUnitNumber(Integer unitNumber)
    {
        this.unitNumber = unitNumber;
    }

    public TargetLabel getLabel() {
        return label;
    }

    public UUID getConnectionId() {
        return connectionId;
    }

    /**
     * This value can differ from the source's connection ID until setSource runs again and
     * overwrites it.
     */
    public void setConnectionId(UUID connectionId) {
        this.connectionId = connectionId;
    }


    public String getScript() {
        return script;
    }

    public void setScript(String script) {
        this.script = script;
    }

    public ExportSource getSource() {
        return source;
    }

    public String getTargetFilePath() {
        return targetFilePath;
    }

    public void setTargetFilePath(String targetFilePath) {
        this.targetFilePath = targetFilePath;
    }

    public void setSource(ExportSource source) {
        this.source = source;
        this.connectionId = source.getConnectionId();
        this.setLabel(new TargetLabel(source));
    }

    public boolean hasSource() {
        return null != this.source && this.source.isValid();
    }

    public ScriptTarget getTarget() {
        return target;
    }

    /**
     * Keeps targetFilePath in step with the target: it becomes the target's container name.
     */
    public void setTarget(ScriptTarget target) {
        this.target = target;
        this.targetFilePath = target.getDescription();
    }

    /**
     * Looks up the connection by ID on each call; an unknown ID shows "<Connection not found>" and
     * a missing target an empty path. For a connection named "Local" and target "out.txt" the
     * result is "Source connection (MongoDB):\n\tLocal\nTarget File path:\n\t out.txt".
     */
    public String getDescription(){

        Connection connection = ConnectionManager.getInstance().getConnection(getConnectionId());
        StringBuilder descriptionBuilder = new StringBuilder();
        descriptionBuilder.append("Source connection (MongoDB):\n\t").append(connection != null ?
                connection.getDisplayName() :
                "<Connection not found>")
                .append("\nTarget File path:\n\t ")
                .append(getTarget() != null ? getTarget().getDescription() : "");
        return descriptionBuilder.toString();
    }

    public String getFileExtension() {
        return ".txt";
    }

    public void regenerateId() {
        unitId = UUID.randomUUID();
    }

    public void addListener(Consumer listener) {
        listeners.add(listener);
    }

    /**
     * Path preparation is left to PathUtils.prepareOutputPath; listeners get that returned path
     * before it is handed back to the caller.
     */
    public Path write(Path basePath) {
        Path outputPath = PathUtils.prepareOutputPath(basePath);
        notifyListeners(outputPath);
        return outputPath;
    }


    public void notifyListeners(Path path) {
        listeners.forEach(c -> ((Consumer) c).accept(path.toString()));
    }


    /**
     * Version 2 stores the ID as a string and the source and target as nested maps; listeners and
     * the connection ID are not written, since the connection ID comes back from the source.
     */
    public Map toMap() {
        Map map = new HashMap();
        map.put("version",2);
        map.put("unitId", unitId.toString());
        map.put("script", script);
        map.put("targetFilePath", targetFilePath);
        map.put("source", source.toMap());
        map.put("unitNumber", unitNumber);
        map.put("intelliShellScriptTarget", target.toMap());
        return map;
    }

    public static ScriptUnit fromMap(Map map) {

        UUID unitId = null;

        // Version 1 maps stored the UUID and source objects themselves
        if(null != map.get("version") && (int)map.get("version")>1) {
            unitId = UUID.fromString((String) map.get("unitId"));
        }else{
            unitId = (UUID) map.get("unitId");
        }

        String script = (String) map.get("script");
        String targetFilePath = (String) map.get("targetFilePath");

        ExportSource source = null;

        // Maps with no version key are read the version 1 way, with unitId and source cast
        // directly from the stored objects.
        if(null != map.get("version") && (int)map.get("version")>1)
        {
            Map sourceMap = (Map) map.get("source");
            // type must name a SourceType constant exactly, or valueOf throws
            // IllegalArgumentException.
            source = SourceFactory.create(SourceType.valueOf((String) sourceMap.get("type")), sourceMap);
        }else{
            source = (ExportSource) map.get("source");
        }

        Integer unitNumber = (Integer) map.get("unitNumber");
        ScriptTarget target = ScriptTarget.fromMap((Map) map.get("intelliShellScriptTarget"));

        // The full constructor rebuilds the connection ID and label from the restored source and
        // starts with an empty listener list.
        return new ScriptUnit(unitId, script, targetFilePath, source, unitNumber, target);
    }

}
