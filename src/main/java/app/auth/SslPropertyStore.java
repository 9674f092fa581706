/*
 * Reads and writes one connection's SSL override entries in the shared ConnectionPropertyStore,
 * keyed by the connection's UUID string and each SslProperty's prop key.
 */
package app.auth;

import java.util.UUID;

import t3.utils.connman.ConnectionPropertyStore;

final class SslPropertyStore {

    private final String id;

    SslPropertyStore(UUID uuid) {
        this.id = uuid.toString();
    }

    String getProperty(SslProperty key) {
        return ConnectionPropertyStore.INSTANCE.getProperty(id, key.prop);
    }

    String getPropertyOrEmpty(SslProperty key) {
        final String v = getProperty(key);
        return v == null ? "" : v;
    }

    /**
     * A missing value or any text other than "true", ignoring case, reads as false.
     */
    boolean getBooleanProperty(SslProperty key) {
        return Boolean.parseBoolean(getProperty(key));
    }

    void setProperty(SslProperty key, String value) {
        ConnectionPropertyStore.INSTANCE.setProperty(id, key.prop, value);
    }

    void removeProperty(SslProperty key) {
        ConnectionPropertyStore.INSTANCE.removeProperty(id, key.prop);
    }

    /**
     * Overrides count only when the flag holds exactly "1", which SslSettingsManager.save writes.
     */
    boolean isOverridden() {
        return "1".equals(getProperty(SslProperty.FLAG));
    }
}
