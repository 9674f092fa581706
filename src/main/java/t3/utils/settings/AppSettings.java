package t3.utils.settings;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.util.HashMap;
import java.util.Map;
import java.util.Properties;

import org.pmw.tinylog.Logger;

/**
 * The program's settings: one properties file, {@code settings.properties}, in the settings folder.
 * The folder is {@code ~/.eldanex}, or the folder that the system property {@code eldanex.home}
 * names (tests point it at a temporary folder). A system property of a setting's own name
 * overrides the value in the file.
 */
public class AppSettings {

    public static final String HOME_PROPERTY = "eldanex.home";
    public static final String MONGODB_URI = "mongodb.uri";

    private static AppSettings instance;

    private final Path folder;
    private final Properties properties = new Properties();

    private AppSettings(Path folder) {
        this.folder = folder;
        Path file = getFile();
        if (Files.isRegularFile(file)) {
            try (InputStream in = Files.newInputStream(file)) {
                properties.load(in);
            } catch (IOException e) {
                Logger.error(e, "cannot read the settings file {}", file);
            }
        }
    }

    public static synchronized AppSettings getInstance() {
        if (instance == null) {
            String home = System.getProperty(HOME_PROPERTY);
            instance = new AppSettings(home != null ? Paths.get(home)
                    : Paths.get(System.getProperty("user.home"), ".eldanex"));
        }
        return instance;
    }

    public static AppSettings get() {
        return getInstance();
    }

    /**
     * Forget the loaded settings, so that the next {@link #getInstance()} reads them again.
     */
    public static synchronized void reload() {
        instance = null;
    }

    public Path getFolder() {
        return folder;
    }

    private Path getFile() {
        return folder.resolve("settings.properties");
    }

    public String getProperty(String key, String defaultValue) {
        String value = System.getProperty(key);
        if (value == null) {
            value = properties.getProperty(key);
        }
        return value != null ? value : defaultValue;
    }

    public int getIntProperty(String key, int defaultValue) {
        try {
            return Integer.parseInt(getProperty(key, Integer.toString(defaultValue)).trim());
        } catch (NumberFormatException e) {
            return defaultValue;
        }
    }

    public synchronized void setProperty(String key, String value) {
        properties.setProperty(key, value);
        try {
            Files.createDirectories(folder);
            try (OutputStream out = Files.newOutputStream(getFile())) {
                properties.store(out, null);
            }
        } catch (IOException e) {
            Logger.error(e, "cannot write the settings file {}", getFile());
        }
    }

    /**
     * The address of the MongoDB server that the program connects to at start.
     */
    public String getMongoUri() {
        return getProperty(MONGODB_URI, "mongodb://127.0.0.1:27017");
    }

    /**
     * The byte order of legacy (subtype 3) UUIDs, and the shell function that writes them.
     */
    public enum UuidEncoding {
        LUUID, JUUID, CSUUID, PYUUID;

        public String toShortString() {
            return name();
        }
    }

    public static final String LEGACY_UUID_ENCODING = "uuid.legacy.encoding";
    public static final String HASHTAG_PREFIX = "hashtag.";
    public static final String ALPHABETICAL_FIELD_ORDER = "fields.alphabetical";

    public UuidEncoding getLegacyUuidEncoding() {
        try {
            return UuidEncoding.valueOf(getProperty(LEGACY_UUID_ENCODING, UuidEncoding.LUUID.name()).trim());
        } catch (IllegalArgumentException e) {
            return UuidEncoding.LUUID;
        }
    }

    /**
     * The query hashtags: the JSON text of each by its name, from the settings
     * {@code hashtag.<name>}.
     */
    public Map<String, String> getHashtagDefinitions() {
        Map<String, String> result = new HashMap<>();
        for (String key : properties.stringPropertyNames()) {
            if (key.startsWith(HASHTAG_PREFIX)) {
                result.put(key.substring(HASHTAG_PREFIX.length()), getProperty(key, null));
            }
        }
        return result;
    }

    public boolean isAlphabeticalFieldOrder() {
        return Boolean.parseBoolean(getProperty(ALPHABETICAL_FIELD_ORDER, "false"));
    }

    /**
     * The number of threads for background work (exports, imports, copies), at least one.
     */
    public int getWorkerPoolSize() {
        return Math.max(1, getIntProperty("worker.pool.size", Runtime.getRuntime().availableProcessors()));
    }

    public static final String ACCESS_MANAGER_URL = "am.url";

    /**
     * The address of the Access Manager, the sign-in service that shares connections.
     */
    public String getAccessManagerUrl() {
        return getProperty(ACCESS_MANAGER_URL, "http://127.0.0.1:8090");
    }

    public static final String SQL_JDBC_URL = "sql.jdbc.url";

    /**
     * The JDBC address, with user and password, of the database that the SQL table export writes
     * to: the PostgreSQL that README.md starts, by default.
     */
    public String getSqlJdbcUrl() {
        return getProperty(SQL_JDBC_URL, "jdbc:postgresql://127.0.0.1:5432/eldanex?user=eldanex&password=eldanex");
    }

    /**
     * Whether the query builder offers only the field names that match the case of the typed text.
     */
    public boolean isQueryCompletionCaseSensitive() {
        return Boolean.parseBoolean(getProperty("query.completion.caseSensitive", "false"));
    }

    /**
     * The settings of the documents tables (table.*).
     */
    public SettingsSection getTableSettings() {
        return new SettingsSection("table");
    }
}
