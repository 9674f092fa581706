/*
 * Keeps small string settings for each connection in one properties file. Each call reads the
 * whole file again, and each change rewrites it, so nothing is cached between calls. The public
 * methods are synchronized on the single enum constant, which stops the load, change and store
 * steps of two calls in this process from interleaving.
 */
package t3.utils.connman;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.Properties;

import org.pmw.tinylog.Logger;

import t3.utils.settings.AppSettings;

/**
 * Settings kept per connection id, in {@code connections.properties} of the settings folder
 * under the keys {@code <id>.<key>}.
 */
public enum ConnectionPropertyStore {
    INSTANCE;

    public synchronized String getProperty(String id, String key) {
        // With id "abc" and key "color" the entry looked up is "abc.color"; a missing entry gives
        // null.
        return load().getProperty(id + "." + key);
    }

    public synchronized void setProperty(String id, String key, String value) {
        Properties properties = load();
        properties.setProperty(id + "." + key, value);
        store(properties);
    }

    public synchronized void removeProperty(String id, String key) {
        Properties properties = load();
        // The file is rewritten only when an entry was really removed.
        if (properties.remove(id + "." + key) != null) {
            store(properties);
        }
    }

    private static Path file() {
        return AppSettings.getInstance().getFolder().resolve("connections.properties");
    }

    private static Properties load() {
        Properties properties = new Properties();
        // A missing file gives empty properties. A failed read is logged, and whatever was loaded
        // before the failure is returned and used as the current contents.
        if (Files.isRegularFile(file())) {
            try (InputStream in = Files.newInputStream(file())) {
                properties.load(in);
            } catch (IOException e) {
                Logger.error(e, "cannot read {}", file());
            }
        }
        return properties;
    }

    private static void store(Properties properties) {
        try {
            Files.createDirectories(file().getParent());
            try (OutputStream out = Files.newOutputStream(file())) {
                properties.store(out, null);
            }
        } catch (IOException e) {
            Logger.error(e, "cannot write {}", file());
        }
    }
}
