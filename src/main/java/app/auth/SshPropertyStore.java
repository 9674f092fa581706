/*
 * Reads and writes one connection's SSH override entries in the shared ConnectionPropertyStore,
 * keyed by the connection's UUID string and each SshProperty's prop key.
 */
package app.auth;

import java.util.UUID;

import t3.utils.connman.ConnectionPropertyStore;

final class SshPropertyStore {

    private final String id;

    SshPropertyStore(UUID uuid) {
        this.id = uuid.toString();
    }

    String getProperty(SshProperty key) {
        return ConnectionPropertyStore.INSTANCE.getProperty(id, key.prop);
    }

    String getPropertyOrEmpty(SshProperty key) {
        final String v = getProperty(key);
        return v == null ? "" : v;
    }

    /**
     * A missing value or any text other than "true", ignoring case, reads as false.
     */
    boolean getBooleanProperty(SshProperty key) {
        return Boolean.parseBoolean(getProperty(key));
    }

    void setProperty(SshProperty key, String value) {
        ConnectionPropertyStore.INSTANCE.setProperty(id, key.prop, value);
    }

    void removeProperty(SshProperty key) {
        ConnectionPropertyStore.INSTANCE.removeProperty(id, key.prop);
    }

    /**
     * Overrides count only when the flag holds exactly "1", which SshSettingsManager.save writes.
     */
    boolean isOverridden() {
        return "1".equals(getProperty(SshProperty.FLAG));
    }
}
