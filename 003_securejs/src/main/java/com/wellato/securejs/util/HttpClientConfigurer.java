package com.wellato.securejs.util;

import com.wellato.securejs.pojo.ProxyInfo;

import org.apache.commons.lang3.StringUtils;
import org.apache.http.HttpHost;
import org.apache.http.auth.AuthScope;
import org.apache.http.auth.UsernamePasswordCredentials;
import org.apache.http.client.CredentialsProvider;
import org.apache.http.client.config.RequestConfig;
import org.apache.http.impl.client.BasicCredentialsProvider;
import org.apache.http.impl.client.CloseableHttpClient;
import org.apache.http.impl.client.DefaultConnectionKeepAliveStrategy;
import org.apache.http.impl.client.HttpClientBuilder;
import org.apache.http.impl.client.HttpClients;

/**
 * Builds the shared HTTP client with one timeout applied to connect, socket read and pool
 * checkout.
 */
public class HttpClientConfigurer {
	
    /**
     * In seconds: 300 s, which gives 300000 ms for each of the millisecond constants below.
     */
    public static final int timeout = 300;
    public static final int DEFAULT_CONNECT_TIMEOUT_MILLIS = timeout * 1000;
    public static final int DEFAULT_SOCKET_TIMEOUT_MILLIS =  timeout * 1000;
    public static final int DEFAULT_MAX_RETRY_TIMEOUT_MILLIS = timeout * 1000;
    public static final int DEFAULT_CONNECTION_REQUEST_TIMEOUT_MILLIS = timeout * 1000;
    
    public static CloseableHttpClient createHttpClient(ProxyInfo proxyInfo) {
    	
        RequestConfig.Builder reqconfigconbuilder = RequestConfig.custom();
        reqconfigconbuilder.setConnectTimeout(DEFAULT_CONNECT_TIMEOUT_MILLIS)
                .setSocketTimeout(DEFAULT_SOCKET_TIMEOUT_MILLIS)
                .setConnectionRequestTimeout(DEFAULT_CONNECTION_REQUEST_TIMEOUT_MILLIS);

        RequestConfig globalRequestConfig = reqconfigconbuilder.build();
        
        HttpClientBuilder clientbuilder = HttpClients.custom();
        clientbuilder.setKeepAliveStrategy(new DefaultConnectionKeepAliveStrategy())
                .setDefaultRequestConfig(globalRequestConfig)
                .build();
        
        // A proxy is used only when the host is non-blank and the port is set (not -1). Otherwise
        // the client connects directly.
        if(proxyInfo != null && StringUtils.isNotBlank(proxyInfo.getProxyHostName()) && proxyInfo.getProxyPort() != -1) {
        	// The scheme enum's name() is used as the scheme string, so its constant names must be
        	// valid HTTP scheme strings.
        	HttpHost proxyHost = new HttpHost(proxyInfo.getProxyHostName(), proxyInfo.getProxyPort(), proxyInfo.getProxyScheme().name());
        	reqconfigconbuilder.setProxy(proxyHost);
        	// rebuild the request config so the proxy takes effect
        	clientbuilder.setDefaultRequestConfig(reqconfigconbuilder.build());
        	// Proxy authentication is added only when both username and password are non-blank.
        	// The credentials are scoped to the proxy's host and port only.
        	if(StringUtils.isNotBlank(proxyInfo.getProxyUsername()) && StringUtils.isNotBlank(proxyInfo.getProxyPassword())) {
				CredentialsProvider credsProvider = new BasicCredentialsProvider();
		        credsProvider.setCredentials(
		                new AuthScope(proxyInfo.getProxyHostName(), proxyInfo.getProxyPort()),
		                new UsernamePasswordCredentials(proxyInfo.getProxyUsername(), proxyInfo.getProxyPassword()));

		        clientbuilder.setDefaultCredentialsProvider(credsProvider);
			}
        }
        
        

        CloseableHttpClient httpclient = clientbuilder.build();
        return httpclient;
    }
}
