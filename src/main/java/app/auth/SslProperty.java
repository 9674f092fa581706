/*
 * Property keys for per-connection SSL override settings. FLAG marks that overrides exist, and
 * prop is the key string SslPropertyStore uses.
 */
package app.auth;

enum SslProperty {
    FLAG("am.ssl.override"),
    USE_SSL("am.ssl.useSSL"),
    CERT_USAGE("am.ssl.certUsage"),
    ROOT_CA_PATH("am.ssl.rootCAPath"),
    CLIENT_CERT_PATH("am.ssl.clientCertPath"),
    USE_CLIENT_CERT_PWD("am.ssl.useClientCertPwd"),
    ALLOW_INVALID_HOSTS("am.ssl.allowInvalidHostnames"),
    SNI_HOST("am.ssl.sniHost"),
    TLS_VERSION("am.ssl.tlsVersion");

    final String prop;

    SslProperty(String prop) {
        this.prop = prop;
    }
}
