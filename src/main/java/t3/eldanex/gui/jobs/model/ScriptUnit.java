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
import t3.utils.export.source.MainWindow;
import t3.utils.export.source.SourceFactory;
import t3.utils.io.files.PathUtils;

public class ScriptUnit {
    UUID anF;
    UUID Yt;
    String anG;
    String anH;
    TargetLabel anI;
    ExportSource anj;
    ScriptTarget anJ;

    /**
     * Listeners receive the output path as a String, in the order they were added.
     */
    private List anK;
    private Integer anL;


    private ScriptUnit(UUID unitId, String script, String targetFilePath,
                       ExportSource source, Integer unitNumber, ScriptTarget target) {
        anK = new ArrayList();
        this.anF = unitId;
        // The connection id is taken from the source here; setSource keeps the two in step, but
        // setConnectionId changes only the id.
        Yt = source.getConnectionId();
        this.anG = script;
        this.anH = targetFilePath;
        this.anj = source;
        this.anL = unitNumber;
        this.anJ = target;
        this.setLabel(new TargetLabel(source));
    }

    private ScriptUnit(UUID unitId, ExportSource source) {
        anK = new ArrayList();

        this.anF = unitId;
        Yt = source.getConnectionId();
        this.anj = source;

        this.setLabel(new TargetLabel(source));
    }

    /**
     * A null id gets a random one; script, target and unit number stay null until set.
     */
    public static ScriptUnit create(UUID unitId, ExportSource source) {
        return new ScriptUnit(null != unitId ? unitId : UUID.randomUUID(), source);
    }

    public UUID getUnitId() {
        return anF;
    }

    public void setLabel(TargetLabel label) {
        this.anI = label;
    }

    public Integer getUnitNumber() {
        return anL;
    }
    public void setUnitNumber(Integer unitNumber)
    {
        this.anL = unitNumber;
    }

    public TargetLabel getLabel() {
        return anI;
    }

    public UUID getConnectionId() {
        return Yt;
    }

    public void setConnectionId(UUID connectionId) {
        this.Yt = connectionId;
    }


    public String getScript() {
        return anG;
    }

    public void setScript(String script) {
        this.anG = script;
    }

    public ExportSource getSource() {
        return anj;
    }

    public String getTargetFilePath() {
        return anH;
    }

    public void setTargetFilePath(String targetFilePath) {
        this.anH = targetFilePath;
    }

    public void setSource(ExportSource source) {
        this.anj = source;
        this.Yt = source.getConnectionId();
        this.setLabel(new TargetLabel(source));
    }

    /**
     * Returns false when no source is set, without throwing.
     */
    public boolean hasSource() {
        return null != this.anj && this.anj.isValid();
    }

    public ScriptTarget getTarget() {
        return anJ;
    }

    /**
     * Also overwrites the target file path with the target's description.
     */
    public void setTarget(ScriptTarget target) {
        this.anJ = target;
        this.anH = target.getDescription();
    }

    public String getDescription(){

        // An unknown connection id prints a placeholder instead of the name.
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
        anF = UUID.randomUUID();
    }

    public void addListener(Consumer listener) {
        anK.add(listener);
    }

    /**
     * Listeners are told the prepared path before it is returned.
     */
    public Path write(Path basePath) {
        Path outputPath = PathUtils.prepareOutputPath(basePath);
        notifyListeners(outputPath);
        return outputPath;
    }


    public void notifyListeners(Path path) {
        anK.forEach(c -> ((Consumer) c).accept(path.toString()));
    }


    /**
     * Needs a source and a target; units from create have no target until setTarget is called.
     */
    public Map toMap() {
        Map map = new HashMap();
        map.put("version",2);
        map.put("unitId", anF.toString());
        map.put("script", anG);
        map.put("targetFilePath", anH);
        map.put("source", anj.toMap());
        map.put("unitNumber", anL);
        map.put("intelliShellScriptTarget", anJ.toMap());
        return map;
    }

    public static ScriptUnit fromMap(Map map) {

        UUID unitId = null;

        // Version 1 maps stored the UUID and source objects themselves
        if(null != map.get("version") && (int)map.get("version")>1) {
            unitId = UUID.fromString((String) map.get("unitId"));
        }else{
            // A map without a version is read as version 1.
            unitId = (UUID) map.get("unitId");
        }

        String script = (String) map.get("script");
        String targetFilePath = (String) map.get("targetFilePath");

        ExportSource source = null;

        if(null != map.get("version") && (int)map.get("version")>1)
        {
            Map sourceMap = (Map) map.get("source");
            // type must name a MainWindow constant exactly, or valueOf throws
            // IllegalArgumentException.
            source = SourceFactory.create(MainWindow.valueOf((String) sourceMap.get("type")), sourceMap);
        }else{
            source = (ExportSource) map.get("source");
        }

        Integer unitNumber = (Integer) map.get("unitNumber");
        ScriptTarget target = ScriptTarget.fromMap((Map) map.get("intelliShellScriptTarget"));

        // A version 1 map with no unitId yields a null id; only create substitutes a random one.
        return new ScriptUnit(unitId, script, targetFilePath, source, unitNumber, target);
    }

}
