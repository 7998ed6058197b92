/*
 * Holds the settings AbstractApiRequest reads for each call, all kept as strings: url, method,
 * proxy host and port, and the two timeouts in milliseconds.
 */
package shz.core.api;

/**
 * api请求配置
 */
public class ApiRequestConfig {
    private String url;
    /**
     * Used unless a subclass sets another method.
     */
    private String method = "GET";
    private String proxyHost;
    /**
     * Parsed as an int only when proxyHost is not blank.
     */
    private String proxyPort;
    /**
     * Blank or null means no limit; any other text must parse as an int.
     */
    private String connectTimeoutMills;
    private String readTimeoutMills;

    public String getUrl() {
        return url;
    }

    public void setUrl(String url) {
        this.url = url;
    }

    public String getMethod() {
        return method;
    }

    public void setMethod(String method) {
        this.method = method;
    }

    public String getProxyHost() {
        return proxyHost;
    }

    public void setProxyHost(String proxyHost) {
        this.proxyHost = proxyHost;
    }

    public String getProxyPort() {
        return proxyPort;
    }

    public void setProxyPort(String proxyPort) {
        this.proxyPort = proxyPort;
    }

    public String getConnectTimeoutMills() {
        return connectTimeoutMills;
    }

    public void setConnectTimeoutMills(String connectTimeoutMills) {
        this.connectTimeoutMills = connectTimeoutMills;
    }

    public String getReadTimeoutMills() {
        return readTimeoutMills;
    }

    public void setReadTimeoutMills(String readTimeoutMills) {
        this.readTimeoutMills = readTimeoutMills;
    }
}
