/*
 * Groups a connection's SSL choices into one immutable value. The TLS version is held as an enum
 * rather than a protocol name; TlsVersion.getProtocol and fromProtocol convert between the two
 * forms.
 */
package t3.utils.connman.ssl;

import t3.utils.cert.CertUsage;
import t3.utils.connman.mongodb.TlsVersion;

/**
 * A connection's SSL settings, without the client certificate's password.
 */
public final class SslProfile {

    private final boolean useSsl;
    private final CertUsage certUsage;
    private final String rootCaPath;
    private final String clientCertPath;
    /**
     * Only the choice to use a password is kept here; the password itself is held by Connection
     * and CredentialStore.
     */
    private final boolean useClientCertPassword;
    private final boolean allowInvalidHostnames;
    private final String sniHost;
    private final TlsVersion tlsVersion;

    /**
     * Each argument is stored as given, without checks, so nulls for the usage, paths, SNI host or
     * TLS version reach the getters unchanged.
     */
    public SslProfile(boolean useSsl, CertUsage certUsage, String rootCaPath, String clientCertPath,
            boolean useClientCertPassword, boolean allowInvalidHostnames, String sniHost, TlsVersion tlsVersion) {
        this.useSsl = useSsl;
        this.certUsage = certUsage;
        this.rootCaPath = rootCaPath;
        this.clientCertPath = clientCertPath;
        this.useClientCertPassword = useClientCertPassword;
        this.allowInvalidHostnames = allowInvalidHostnames;
        this.sniHost = sniHost;
        this.tlsVersion = tlsVersion;
    }

    public boolean isUseSsl() {
        return useSsl;
    }

    public CertUsage getCertUsage() {
        return certUsage;
    }

    public String getRootCaPath() {
        return rootCaPath;
    }

    public String getClientCertPath() {
        return clientCertPath;
    }

    public boolean isUseClientCertPassword() {
        return useClientCertPassword;
    }

    public boolean isAllowInvalidHostnames() {
        return allowInvalidHostnames;
    }

    public String getSniHost() {
        return sniHost;
    }

    public TlsVersion getTlsVersion() {
        return tlsVersion;
    }
}
