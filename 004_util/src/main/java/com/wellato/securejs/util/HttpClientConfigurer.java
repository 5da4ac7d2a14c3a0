/*
 * Builds an Apache HttpClient with long fixed timeouts, keep-alive reuse, a retry policy and, when
 * proxy details are given, proxy routing with an exclusion list and proxy credentials.
 * createHttpClient fills a RequestConfig, attaches the lambda from retryHandler, then adds the
 * route planner and credentials only if the proxy has a non-blank host and a port other than -1.
 * The retry lambda runs after each failed execution and decides whether the client sends the
 * request again.
 */
package com.wellato.securejs.util;

import com.wellato.securejs.pojo.ProxyInfo;

import java.io.InterruptedIOException;
import java.net.UnknownHostException;

import javax.net.ssl.SSLException;

import org.apache.commons.lang3.ArrayUtils;
import org.apache.commons.lang3.StringUtils;
import org.apache.http.HttpEntityEnclosingRequest;
import org.apache.http.HttpException;
import org.apache.http.HttpHost;
import org.apache.http.HttpRequest;
import org.apache.http.auth.AuthScope;
import org.apache.http.auth.UsernamePasswordCredentials;
import org.apache.http.client.CredentialsProvider;
import org.apache.http.client.HttpRequestRetryHandler;
import org.apache.http.client.config.RequestConfig;
import org.apache.http.client.protocol.HttpClientContext;
import org.apache.http.impl.client.BasicCredentialsProvider;
import org.apache.http.impl.client.CloseableHttpClient;
import org.apache.http.impl.client.DefaultConnectionKeepAliveStrategy;
import org.apache.http.impl.client.HttpClientBuilder;
import org.apache.http.impl.client.HttpClients;
import org.apache.http.impl.conn.DefaultProxyRoutePlanner;
import org.apache.http.protocol.HttpContext;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class HttpClientConfigurer {
    private static final Logger LOG = LoggerFactory.getLogger(HttpClientConfigurer.class);

    /*####################################################################################################*/
    /*														Client configurations
     /*####################################################################################################*/
    public static final int timeout=300;
    /**
     * 300000 ms is 300 seconds, or five minutes, and the other timeouts below use the same value.
     */
    public static final int DEFAULT_CONNECT_TIMEOUT_MILLIS = 300000; //time taken to establish the connection
    // timeout  in milliseconds
    public static final int DEFAULT_SOCKET_TIMEOUT_MILLIS = 300000;  //time waiting for data â€“ after connection is established;
    // time  taken to get response  after  the connection is done  Time out in milliseconds
    public static final int DEFAULT_MAX_RETRY_TIMEOUT_MILLIS = 300000;

    public static final int DEFAULT_CONNECTION_REQUEST_TIMEOUT_MILLIS = 300000; //time taken to get the connection
    // request  from the connection manager

    private static final int HTTP_REQUEST_RETRY_MAX_COUNT = 5;//number of retry attempts to be performed in case of
    // http request failure

    public static CloseableHttpClient createHttpClient(ProxyInfo proxyInfo){
        RequestConfig.Builder reqconfigconbuilder = RequestConfig.custom();
        reqconfigconbuilder.setConnectTimeout(DEFAULT_CONNECT_TIMEOUT_MILLIS)
                .setSocketTimeout(DEFAULT_SOCKET_TIMEOUT_MILLIS)
                .setConnectionRequestTimeout(DEFAULT_CONNECTION_REQUEST_TIMEOUT_MILLIS);

        RequestConfig globalRequestConfig = reqconfigconbuilder.build();

        HttpClientBuilder clientbuilder = HttpClients.custom().setRetryHandler(retryHandler());
        // The client built on this line is not kept; the returned client comes from the build at
        // the end, after the proxy settings are added to the same builder.
        clientbuilder.setKeepAliveStrategy(new DefaultConnectionKeepAliveStrategy()).setDefaultRequestConfig(globalRequestConfig).build();
        /*
         * Set Proxy Credential Provider
         */
        if (proxyInfo != null && StringUtils.isNotBlank(proxyInfo.getProxyHostName()) && proxyInfo.getProxyPort() != -1) {
            // The scheme is the constant name of the enum returned by getProxyScheme, used as the
            // proxy's scheme string.
            HttpHost proxyHost = new HttpHost(proxyInfo.getProxyHostName(), proxyInfo.getProxyPort(), proxyInfo.getProxyScheme().name());
            // The hosts of the exclusion list are reached directly, every other host through the proxy.
            clientbuilder.setRoutePlanner(new DefaultProxyRoutePlanner(proxyHost) {
                @Override
                protected HttpHost determineProxy(HttpHost target, HttpRequest request, HttpContext context) throws HttpException {
                    // Returning null makes the route direct. The target host name must equal an
                    // exclusion entry exactly, and a null exclusion list matches nothing, so every
                    // host then goes through the proxy.
                    return ArrayUtils.contains(proxyInfo.getExclusionList(), target.getHostName()) ? null : super.determineProxy(target, request, context);
                }
            });
            // Credentials are set only when both user name and password are non-blank; otherwise
            // the proxy is used without authentication.
            if (StringUtils.isNotBlank(proxyInfo.getProxyUsername()) && StringUtils.isNotBlank(proxyInfo.getProxyPassword())) {
                CredentialsProvider credsProvider = new BasicCredentialsProvider();
                // The AuthScope ties the credentials to the proxy's host and port, so they are
                // offered only to that proxy.
                credsProvider.setCredentials(new AuthScope(proxyInfo.getProxyHostName(), proxyInfo.getProxyPort()),
                        new UsernamePasswordCredentials(proxyInfo.getProxyUsername(), proxyInfo.getProxyPassword()));
                clientbuilder.setDefaultCredentialsProvider(credsProvider);
            }
        }

        CloseableHttpClient httpclient =clientbuilder.build();
        return httpclient;
    }

    /**
     * Http Client retry handler
     */
    private static HttpRequestRetryHandler retryHandler(){
        // executionCount is the number of times the request has run so far: after the 4th failure
        // (count 4) a retry may follow, and after the 5th (count 5) it stops, so there are at most
        // five executions.
        return (exception, executionCount, context) -> {
            LOG.debug("Retry request #: {}", executionCount);
            if (executionCount >= HTTP_REQUEST_RETRY_MAX_COUNT) {
                //Do not retry if over max retry count
                return false;
            }
            // Socket and connect timeouts are InterruptedIOExceptions, so a request that already
            // waited out a five-minute timeout is not sent again.
            if (exception instanceof InterruptedIOException) {
                // Timeout
                return false;
            }
            if (exception instanceof UnknownHostException) {
                // Unknown host
                return false;
            }
            if (exception instanceof SSLException) {
                // SSL handshake exception
                return false;
            }
            HttpClientContext clientContext = HttpClientContext.adapt(context);
            HttpRequest request = clientContext.getRequest();
            // A request that carries a body, such as POST or PUT, counts as non-idempotent and is
            // never retried, so such a request is not sent twice.
            boolean idempotent = !(request instanceof HttpEntityEnclosingRequest);
            if (idempotent) {
                // Retry if the request is considered idempotent
                return true;
            }
            return false;
        };
    }
}
