/*
 * Wraps the HTTP calls a build makes to a remote protection service: fetching an OAuth token,
 * uploading a web archive, starting protection, reading status and protection info, downloading
 * the protected result and deleting it. Every call except the token fetch sends the caller's
 * authString as the Authorization header and substitutes protectionId into an endpoint template
 * from URLConstants. On HTTP 200 the JSON body is read into memory and mapped by Jackson into a
 * Status or APaaSCredentials. Any other code closes the response and throws IOException carrying
 * the code and reason phrase. One HTTP client per instance serves all calls, and
 * ProgressEntityWrapper counts upload bytes as a percentage.
 */
package com.wellato.securejs.bootstrap;

import com.fasterxml.jackson.databind.ObjectMapper;
import com.wellato.securejs.pojo.APaaSCredentials;
import com.wellato.securejs.pojo.ProxyInfo;
import com.wellato.securejs.pojo.Status;
import com.wellato.securejs.util.HttpClientConfigurer;
import com.wellato.securejs.util.ResponseUtil;
import com.wellato.securejs.util.URLConstants;

import java.io.File;
import java.io.FileOutputStream;
import java.io.FilterOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.nio.file.Paths;
import java.text.DecimalFormat;
import java.util.ArrayList;
import java.util.List;

import org.apache.commons.io.IOUtils;
import org.apache.http.HttpEntity;
import org.apache.http.NameValuePair;
import org.apache.http.client.ClientProtocolException;
import org.apache.http.client.entity.UrlEncodedFormEntity;
import org.apache.http.client.methods.CloseableHttpResponse;
import org.apache.http.client.methods.HttpDelete;
import org.apache.http.client.methods.HttpGet;
import org.apache.http.client.methods.HttpPost;
import org.apache.http.client.methods.HttpPut;
import org.apache.http.entity.ContentType;
import org.apache.http.entity.HttpEntityWrapper;
import org.apache.http.entity.mime.MultipartEntityBuilder;
import org.apache.http.impl.client.CloseableHttpClient;
import org.apache.http.message.BasicNameValuePair;
import org.apache.http.util.EntityUtils;

public class APaasAPI {
    /**
     * Built once per instance by HttpClientConfigurer and reused by every request method, so proxy
     * settings apply to all calls made through this object.
     */
    private CloseableHttpClient httpclient;

    /**
     * Read only by downloadProtectedFile, to name the output file.
     */
    private ProtectionBuildProperties protectionProps;

    public APaasAPI(ProtectionBuildProperties protectionProps, ProxyInfo proxyInfo) {
        // URLConstants.buildUrls receives the base URL here, before any request method reads an
        // endpoint constant from URLConstants.
        this.httpclient = HttpClientConfigurer.createHttpClient(proxyInfo);
        this.protectionProps = protectionProps;
        URLConstants.buildUrls(protectionProps.getProtectionCloudBaseURL());
    }

    public APaasAPI(ProtectionBuildProperties protectionProps) {
        // Passes null in place of proxy info; otherwise this constructor matches the one above.
        this.httpclient = HttpClientConfigurer.createHttpClient(null);
        this.protectionProps = protectionProps;
        URLConstants.buildUrls(protectionProps.getProtectionCloudBaseURL());
    }
    /**
     * Returns the instance's own client, not a copy, so anything done to it affects later calls
     * made here.
     */
    public CloseableHttpClient getHttpClient() {
        return this.httpclient;
    }
    /**
     * Returns APaaSCredentials which includes OAuth-accessToken
     * @param credentials - APaaSCredentials clientId, clientSecret and grantType
     * @return credentials parsed from the token response
     */
    public APaaSCredentials getOAuthToken(APaaSCredentials credentials) throws IOException {
        HttpPost post = new HttpPost(URLConstants.TOKEN_FETCH_URL);
        // The token request is form-encoded (application/x-www-form-urlencoded) and carries no
        // Authorization header, unlike every other call.
        List <NameValuePair> params = new ArrayList <>();
        params.add(new BasicNameValuePair("client_id", credentials.getClientId()));
        params.add(new BasicNameValuePair("client_secret", credentials.getClientSecret()));
        params.add(new BasicNameValuePair("grant_type", credentials.getGrantType()));
        post.setEntity(new UrlEncodedFormEntity(params));
        CloseableHttpResponse response = httpclient.execute(post);
        
        if (response.getStatusLine().getStatusCode() == 200) {
            ObjectMapper mapper = new ObjectMapper();
            // The whole body becomes one string before mapping, and the result is a new
            // APaaSCredentials object rather than the input with a token added.
            APaaSCredentials tokenObj = mapper.readValue(EntityUtils.toString(response.getEntity()), APaaSCredentials.class);
            ResponseUtil.closeResponse(response);
            return tokenObj;
        } else {
            ResponseUtil.closeResponse(response);
            // The status line is read from the response object after it has been closed, to build
            // the message.
            throw new IOException("getOAuthToken: " + response.getStatusLine().getStatusCode() + ", " + response.getStatusLine().getReasonPhrase());
        }
    }
    /**
     * Uploads the web archive and returns the parsed Status response
     * @param authString
     * @param webArchive
     * @return upload status
     */
    public Status uploadWebArchive(String authString, File webArchive) throws ClientProtocolException, IOException {
        HttpPost httpPost = new HttpPost(URLConstants.UPLOAD_ENDPOINT_URL);
        httpPost.addHeader("Authorization", authString);
        // The archive goes as a single multipart part named "file", sent as
        // application/octet-stream under the archive's own file name.
        MultipartEntityBuilder builder = MultipartEntityBuilder.create();
                
        builder.addBinaryBody("file", webArchive, ContentType.APPLICATION_OCTET_STREAM, webArchive.getName());
        HttpEntity multipart = builder.build();

        //Upload progress callback
        ProgressEntityWrapper.ProgressListener pListener = new ProgressEntityWrapper.ProgressListener() {
            @Override
            public void progress(float percentage) {
                // The formatter is created for each progress callback, and the callback returns
                // without producing any output.
                DecimalFormat df = new DecimalFormat();
                df.setMaximumFractionDigits(2);
            }
        };

        // The progress wrapper only counts bytes; the bytes written come from the multipart entity
        // unchanged.
        httpPost.setEntity(new ProgressEntityWrapper(multipart, pListener));

        CloseableHttpResponse response = httpclient.execute(httpPost);
        if (response.getStatusLine().getStatusCode() == 200) {
            ObjectMapper mapper = new ObjectMapper();
            Status status = mapper.readValue(EntityUtils.toString(response.getEntity()), Status.class);
            ResponseUtil.closeResponse(response);
            return status;
        } else {
            ResponseUtil.closeResponse(response);
            throw new IOException("uploadWebArchive: " + response.getStatusLine().getStatusCode() + ", " + response.getStatusLine().getReasonPhrase());
        }
    }

    /**
     * Return Status Report
     * @param authString
     * @param protectionId String value
     * If the response is not 200, an IOException is thrown
     */
    public Status getStatus(String authString, String protectionId) throws ClientProtocolException, IOException {
        // replaceAll substitutes protectionId for each "%id" in the template; a template ending in
        // "/%id/status" with id "42" becomes ".../42/status".
        String url = URLConstants.STATUS_ENDPOINT_URL.replaceAll("%id", protectionId);
        HttpGet httpGet = new HttpGet(url);
        httpGet.addHeader("Authorization", authString);
        CloseableHttpResponse response = httpclient.execute(httpGet);
        if (response.getStatusLine().getStatusCode() == 200) {
            ObjectMapper mapper = new ObjectMapper();
            // Like getOAuthToken and uploadWebArchive, this path calls
            // ResponseUtil.closeResponse before returning.
            Status statusObj = mapper.readValue(EntityUtils.toString(response.getEntity()), Status.class);
            ResponseUtil.closeResponse(response);
            return statusObj;
        } else {
            ResponseUtil.closeResponse(response);
            throw new IOException("getStatus: " + response.getStatusLine().getStatusCode() + ", " + response.getStatusLine().getReasonPhrase());
        }
    }
    
    /**
     * Get Protection report
     * @param authString
     * @param protectionId
     * @return protection info
     */
    public Status getProtectionInfo(String authString, String protectionId) throws ClientProtocolException, IOException {
        // Same request shape as getStatus but against the protection-info endpoint, and the result
        // is mapped into the same Status type.
        String url = URLConstants.PROTECTION_INFO_ENDPOINT_URL.replaceAll("%id", protectionId);
        HttpGet httpGet = new HttpGet(url);
        httpGet.addHeader("Authorization", authString);
        CloseableHttpResponse response = httpclient.execute(httpGet);
        if (response.getStatusLine().getStatusCode() == 200) {
            ObjectMapper mapper = new ObjectMapper();
            Status statusObj = mapper.readValue(EntityUtils.toString(response.getEntity()), Status.class);
            ResponseUtil.closeResponse(response);
            return statusObj;
        } else {
            ResponseUtil.closeResponse(response);
            throw new IOException("getProtectionInfo: " + response.getStatusLine().getStatusCode() + ", " + response.getStatusLine().getReasonPhrase());
        }
    }

    /**
     * Delete protected package from cloud
     * @param authString
     * @param protectionId
     * @return delete status
     */
    public Status deleteProtectedFile(String authString, String protectionId) throws ClientProtocolException, IOException {
        String url = URLConstants.DELETE_ENDPOINT_URL.replaceAll("%id", protectionId);
        // Issued as HTTP DELETE; a 200 reply is still parsed as a Status body.
        HttpDelete httpDelete = new HttpDelete(url);
        httpDelete.addHeader("Authorization", authString);
        CloseableHttpResponse response = httpclient.execute(httpDelete);
        if (response.getStatusLine().getStatusCode() == 200) {
            ObjectMapper mapper = new ObjectMapper();
            Status statusObj = mapper.readValue(EntityUtils.toString(response.getEntity()), Status.class);
            ResponseUtil.closeResponse(response);
            return statusObj;
        } else {
            ResponseUtil.closeResponse(response);
            throw new IOException("deleteProtectedFile: " + response.getStatusLine().getStatusCode() + ", " + response.getStatusLine().getReasonPhrase());
        }
    }
    
    /**
     * Get protected package from cloud 
     * @param authString
     * @param protectionId
     * @return canonical path of the downloaded protected web archive
     */
    public String downloadProtectedFile(String authString, String protectionId, File outDir) throws ClientProtocolException, IOException {
        String url = URLConstants.DOWNLOAD_ENDPOINT_URL.replaceAll("%id", protectionId);
        HttpGet httpGet = new HttpGet(url);
        httpGet.addHeader("Authorization", authString);
        CloseableHttpResponse response = httpclient.execute(httpGet);
        if (response.getStatusLine().getStatusCode() == 200) {
            // The output name is "protected_" plus the last path element of the configured archive
            // path, so "/builds/app.war" becomes "protected_app.war" inside outDir.
            File targetFile = new File(outDir, "protected_" +
                    Paths.get(protectionProps.getWebArchiveFilePath()).getFileName().toString());
            InputStream inputStream = response.getEntity().getContent();
            // FileOutputStream truncates an existing file of that name, so a repeat download
            // overwrites the earlier result.
            OutputStream outputStream = new FileOutputStream(targetFile); 
            // Streams the body straight to disk instead of buffering it as a string, as the
            // JSON-returning methods do.
            IOUtils.copy(inputStream, outputStream);
            outputStream.close();
            ResponseUtil.closeResponse(response);
            // The canonical path resolves "." and ".." parts, giving callers one absolute form of
            // the written file's location.
            return targetFile.getCanonicalPath();
        } else {
            ResponseUtil.closeResponse(response);
            throw new IOException("downloadProtectedFile: " + response.getStatusLine().getStatusCode() + ", " + response.getStatusLine().getReasonPhrase());
        }
    }
    
    /*
     * Start protection
     * @param authString
     * @param protectionId
     * @return protection status
     */
    public Status startProtection(String authString, String protectionId, String protectionBlueprint) throws IOException {
        // Same %id substitution as the other per-protection calls.
        String url = URLConstants.PROTECTION_ENDPOINT_URL.replaceAll("%id", protectionId);
        // The endpoint takes a PUT; the form body
        // names the target platform and the blueprint.
        HttpPut put = new HttpPut(url);
        put.addHeader("Authorization",authString);
        List <NameValuePair> params = new ArrayList <> ();
        // The platform is fixed to "JavaScript"; only the blueprint varies per call.
        params.add(new BasicNameValuePair("target_platform", "JavaScript"));
        params.add(new BasicNameValuePair("protection_blueprint", protectionBlueprint));
        put.setEntity(new UrlEncodedFormEntity(params));
        CloseableHttpResponse response = httpclient.execute(put);
        if (response.getStatusLine().getStatusCode() == 200) {
            ObjectMapper mapper = new ObjectMapper();
            Status statusObj = mapper.readValue(EntityUtils.toString(response.getEntity()), Status.class);
            ResponseUtil.closeResponse(response);
            return statusObj;
        } else {
            ResponseUtil.closeResponse(response);
            throw new IOException("startProtection: " + response.getStatusLine().getStatusCode() + ", " + response.getStatusLine().getReasonPhrase());
        }
    }
    
    /**
     * This class is used to monitor the progress of a HTTP Entity being uploaded
     */
    public static class ProgressEntityWrapper extends HttpEntityWrapper {
        /**
         * Receives each percentage computed by CountingOutputStream.
         */
        private ProgressListener listener;

        public ProgressEntityWrapper(HttpEntity entity, ProgressListener listener) {
            super(entity);
            this.listener = listener;
        }

        @Override
        public void writeTo(OutputStream outstream) throws IOException {
            // A new counter wraps the stream on every writeTo call, so each send starts again at
            // zero, and the total is the wrapped entity's content length.
            super.writeTo(new CountingOutputStream(outstream, this.listener, getContentLength()));
        }

        /**
         * Forwards every write to the real stream, then reports cumulative progress after each
         * call.
         */
        public class CountingOutputStream extends FilterOutputStream {
            private ProgressListener listener;
            /**
             * Bytes forwarded so far through this stream.
             */
            private long transferred;
            /**
             * Expected total taken from getContentLength; float division here yields infinity or
             * NaN instead of throwing when it is zero.
             */
            private long totalBytes;

            public CountingOutputStream(OutputStream out, ProgressListener listener, long totalBytes) {
                super(out);
                this.listener = listener;
                transferred = 0;
                this.totalBytes = totalBytes;
            }

            @Override
            public void write(byte[] b, int off, int len) throws IOException {
                // Writing the whole slice to the inner stream in one call bypasses
                // FilterOutputStream's per-byte loop, which would otherwise route through
                // write(int) and count each byte a second time.
                out.write(b, off, len);
                transferred += len;
                listener.progress(getCurrentProgress());
            }

            @Override
            public void write(int b) throws IOException {
                // Single-byte path: one byte forwarded, one byte counted, one callback.
                out.write(b);
                transferred++;
                listener.progress(getCurrentProgress());
            }

            private float getCurrentProgress() {
                // Percentage in 0 to 100: with 512 of 2048 bytes sent, 512/2048 is 0.25, times 100
                // is 25.0.
                return ((float) transferred / totalBytes) * 100;
            }
        }
        
        /**
         * Callback invoked after every write, so a multipart upload may produce many calls per
         * request.
         */
        public interface ProgressListener {
            void progress(float percentage);
        }
    }
}
