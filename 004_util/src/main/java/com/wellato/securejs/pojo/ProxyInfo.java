package com.wellato.securejs.pojo;

/**
 * Proxy settings for the protection service's HTTP client. The port stays -1 until it is set,
 * which HttpClientConfigurer reads as "no proxy".
 */
public class ProxyInfo {

    /**
     * The constant's name is used as the scheme of the proxy host.
     */
    public enum ProxyScheme {HTTP, HTTPS}

    /**
     * Scheme, host, user name, password and exclusion list stay null until they are set.
     */
    private ProxyScheme proxyScheme;
    private String proxyHostName;
    private int proxyPort = -1;
    private String proxyUsername;
    private String proxyPassword;
    private String[] exclusionList;

    public ProxyScheme getProxyScheme() {
        return proxyScheme;
    }

    public void setProxyScheme(ProxyScheme proxyScheme) {
        this.proxyScheme = proxyScheme;
    }

    public String getProxyHostName() {
        return proxyHostName;
    }

    public void setProxyHostName(String proxyHostName) {
        this.proxyHostName = proxyHostName;
    }

    public int getProxyPort() {
        return proxyPort;
    }

    /**
     * Any int is kept; there is no range check.
     */
    public void setProxyPort(int proxyPort) {
        this.proxyPort = proxyPort;
    }

    public String getProxyUsername() {
        return proxyUsername;
    }

    public void setProxyUsername(String proxyUsername) {
        this.proxyUsername = proxyUsername;
    }

    public String getProxyPassword() {
        return proxyPassword;
    }

    public void setProxyPassword(String proxyPassword) {
        this.proxyPassword = proxyPassword;
    }

    /**
     * Hosts that are reached directly, without the proxy.
     */
    public String[] getExclusionList() {
        // Returns the stored array itself, so changes to it change this object.
        return exclusionList;
    }

    public void setExclusionList(String[] exclusionList) {
        // Keeps the caller's array, not a copy.
        this.exclusionList = exclusionList;
    }
}
