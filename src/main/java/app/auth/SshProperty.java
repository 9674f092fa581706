package app.auth;

/**
 * Keys for per-connection SSH settings. SshSettingsManager.clear removes every constant, so new
 * keys are cleared too.
 */
enum SshProperty {
    FLAG("am.ssh.override"),
    USE_SSH("am.ssh.useSSH"),
    HOST("am.ssh.host"),
    PORT("am.ssh.port"),
    AUTH("am.ssh.auth"),
    USERNAME("am.ssh.username"),
    PRIVATE_KEY_PATH("am.ssh.privateKeyPath"),
    USE_PRIVATE_KEY_PWD("am.ssh.usePrivateKeyPwd");

    final String prop;

    SshProperty(String prop) {
        this.prop = prop;
    }
}
