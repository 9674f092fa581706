package t3.utils.export.ui.wizard.options;

import java.nio.file.Path;
import java.util.IdentityHashMap;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.function.UnaryOperator;

import org.bson.Document;

import com.mongodb.client.MongoDatabase;

import app.utils.export.CopyMode;
import app.utils.export.ExportScope;
import app.utils.export.ExportTargetName;
import t3.utils.connman.Connection;
import t3.utils.export.source.ExportSource;
import t3.utils.export.writers.BsonExportWriter;
import t3.utils.export.writers.CollectionExportWriter;
import t3.utils.export.writers.CsvExportWriter;
import t3.utils.export.writers.ExportWriter;
import t3.utils.export.writers.JsonExportWriter;
import t3.utils.io.files.PathUtils;
import t3.utils.sqlexport.SqlFileWriter;
import t3.utils.sqlexport.SqlTableWriter;
import t3.utils.sqlexport.SqlWriter;
import t3.utils.sqlexport.mongomappings.CollectionMapping;

/**
 * The output the export wizard chose: the format with the settings of its target.
 */
public class ExportFormat {
    public final app.utils.export.ExportFormat format;
    public final ExportScope scope;
    /** Files: the folder, the characters that file names cannot hold become this. */
    public Path folder;
    public String invalidCharReplacement = "_";
    private final Map<ExportSource, ExportTargetName> targets = new IdentityHashMap<>();
    /** CSV: the field paths, one column each. */
    public List<String> fields;
    /** COLLECTION: where to (null: the source's connection, database and name) and how. */
    public Connection targetConnection;
    public String targetDatabase;
    public String targetCollection;
    public CopyMode copyMode = CopyMode.APPEND;
    /** SQL: the mapping, whether to drop the tables first, and the address of a live database. */
    public CollectionMapping mapping;
    public boolean dropTables;
    public String jdbcUrl;
    /** Data masking: the source's documents as the writers get them. */
    public UnaryOperator<Iterable<Document>> masking = UnaryOperator.identity();

    public ExportFormat(app.utils.export.ExportFormat format, ExportScope scope) {
        this.format = format;
        this.scope = scope;
    }

    public ExportWriter createWriter() {
        return switch (format) {
            case CSV -> new CsvExportWriter(this);
            case BSON_FOLDER, BSON_ARCHIVE -> new BsonExportWriter(this);
            case COLLECTION -> new CollectionExportWriter(this);
            default -> new JsonExportWriter(this);
        };
    }

    public boolean isSql() {
        return format == app.utils.export.ExportFormat.SQL || format == app.utils.export.ExportFormat.SQL_LIVE_TABLE;
    }

    public SqlWriter createSqlWriter(ExportSource source) {
        return format == app.utils.export.ExportFormat.SQL
                ? new SqlFileWriter(documents(source), source.count(), mapping, PathUtils.prepareOutputPath(targetFile(source)), dropTables)
                : new SqlTableWriter(documents(source), source.count(), mapping, jdbcUrl, dropTables);
    }

    public Iterable<Document> documents(ExportSource source) {
        return masking.apply(source.documents());
    }

    /**
     * The file name of the source, which the wizard lets the user edit: the collection's name,
     * the database's for an archive.
     */
    public ExportTargetName target(ExportSource source) {
        return targets.computeIfAbsent(source, s -> new ExportTargetName(s.getDatabaseName(), s.getCollectionName(), folder));
    }

    /**
     * The source's file: in a folder per database for the BSON folder and collections of several
     * databases.
     */
    public Path targetFile(ExportSource source) {
        ExportTargetName target = target(source);
        if (format == app.utils.export.ExportFormat.BSON_ARCHIVE) {
            return folder.resolve(safeName(target.getEditedPrimaryName()) + ".archive");
        }
        boolean byDatabase = format == app.utils.export.ExportFormat.BSON_FOLDER || scope == ExportScope.COLLECTIONS_FROM_DIFFERENT_DATABASES;
        Path base = byDatabase ? folder.resolve(safeName(source.getDatabaseName())) : folder;
        return base.resolve(safeName(target.getEditedSecondaryName()) + getExtension());
    }

    public String getExtension() {
        return switch (format) {
            case CSV -> ".csv";
            case SQL -> ".sql";
            case BSON_FOLDER -> ".bson";
            default -> ".json";
        };
    }

    /**
     * The name with the characters that file names cannot hold replaced.
     */
    String safeName(String name) {
        return name.replaceAll("[\\\\/:*?\"<>|\\p{Cntrl}]", invalidCharReplacement);
    }

    public MongoDatabase targetDatabase(ExportSource source) {
        Connection connection = targetConnection != null ? targetConnection : source.getConnection();
        return connection.getClient().getDatabase(targetDatabase != null ? targetDatabase : source.getDatabaseName());
    }

    /**
     * The chosen name, else the source's, with "_copy" when that is the source itself.
     */
    public String targetName(ExportSource source) {
        if (targetCollection != null) {
            return targetCollection;
        }
        boolean self = (targetConnection == null || Objects.equals(targetConnection.getId(), source.getConnectionId()))
                && (targetDatabase == null || targetDatabase.equals(source.getDatabaseName()));
        return self ? source.getCollectionName() + "_copy" : source.getCollectionName();
    }

    @Override
    public String toString() {
        return format.toString();
    }
}
