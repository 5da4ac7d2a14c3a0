package com.wellato.securejs.util;

import com.wellato.securejs.pojo.ProxyInfo;

import org.apache.commons.lang3.StringUtils;
import org.apache.hc.client5.http.auth.AuthScope;
import org.apache.hc.client5.http.auth.UsernamePasswordCredentials;
import org.apache.hc.client5.http.config.RequestConfig;
import org.apache.hc.client5.http.impl.DefaultConnectionKeepAliveStrategy;
import org.apache.hc.client5.http.impl.auth.BasicCredentialsProvider;
import org.apache.hc.client5.http.impl.classic.CloseableHttpClient;
import org.apache.hc.client5.http.impl.classic.HttpClientBuilder;
import org.apache.hc.client5.http.impl.classic.HttpClients;
import org.apache.hc.core5.http.HttpHost;
import org.apache.hc.core5.util.Timeout;

public class HttpClientConfigurer {

    /**
     * Every timeout below is 300 seconds, given in milliseconds.
     */
    public final static int timeout = 300;
    public static final int DEFAULT_CONNECT_TIMEOUT_MILLIS = 300 * 1000;
    public static final int DEFAULT_SOCKET_TIMEOUT_MILLIS = 300 * 1000;
    public static final int DEFAULT_MAX_RETRY_TIMEOUT_MILLIS = 300 * 1000;
    public static final int DEFAULT_CONNECTION_REQUEST_TIMEOUT_MILLIS = 300 * 1000;

    public static CloseableHttpClient createHttpClient(ProxyInfo proxyInfo) {

	RequestConfig.Builder reqconfigconbuilder = RequestConfig.custom();
	// The response timeout is the socket read timeout, so a reply that stays silent for 300 s
	// fails the request.
	reqconfigconbuilder.setConnectTimeout(Timeout.ofMilliseconds(DEFAULT_CONNECT_TIMEOUT_MILLIS)).setResponseTimeout(Timeout.ofMilliseconds(DEFAULT_SOCKET_TIMEOUT_MILLIS)).setConnectionRequestTimeout(Timeout.ofMilliseconds(DEFAULT_CONNECTION_REQUEST_TIMEOUT_MILLIS));

	RequestConfig globalRequestConfig = reqconfigconbuilder.build();

	HttpClientBuilder clientbuilder = HttpClients.custom();
	// This build() result is thrown away; only the builder's settings carry forward.
	clientbuilder.setKeepAliveStrategy(new DefaultConnectionKeepAliveStrategy())
		.setDefaultRequestConfig(globalRequestConfig).build();

		
		// A proxy is used only when a host name is present and the port is not -1, so a null
		// proxyInfo gives a direct connection.
		if (proxyInfo != null && StringUtils.isNotBlank(proxyInfo.getProxyHostName()) && proxyInfo.getProxyPort() != -1) {
		    HttpHost proxyHost = new HttpHost(proxyInfo.getProxyScheme().name(), proxyInfo.getProxyHostName(), proxyInfo.getProxyPort());
		    reqconfigconbuilder.setProxy(proxyHost);
		    // The request config was built before the proxy was set, so apply it again
		    clientbuilder.setDefaultRequestConfig(reqconfigconbuilder.build());
		    // Proxy authentication is set up only when both the user name and the password are
		    // non-blank. The credentials are scoped to the proxy's host and port.
		    if (StringUtils.isNotBlank(proxyInfo.getProxyUsername()) && StringUtils.isNotBlank(proxyInfo.getProxyPassword())) {
			final BasicCredentialsProvider credsProvider = new BasicCredentialsProvider();
			credsProvider.setCredentials(
		        new AuthScope(proxyInfo.getProxyHostName(), proxyInfo.getProxyPort()),
		        new UsernamePasswordCredentials(proxyInfo.getProxyUsername(), proxyInfo.getProxyPassword().toCharArray()));
			clientbuilder.setDefaultCredentialsProvider(credsProvider);
		    }
		}
		        
	// Every setting, including a proxy config that replaces the earlier one, must be applied
	// before this final build.
	CloseableHttpClient httpclient = clientbuilder.build();
	return httpclient;
    }
}
