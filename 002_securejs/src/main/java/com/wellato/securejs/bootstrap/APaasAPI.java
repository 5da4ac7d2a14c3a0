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
import org.apache.hc.client5.http.ClientProtocolException;
import org.apache.hc.client5.http.classic.methods.HttpDelete;
import org.apache.hc.client5.http.classic.methods.HttpGet;
import org.apache.hc.client5.http.classic.methods.HttpPost;
import org.apache.hc.client5.http.classic.methods.HttpPut;
import org.apache.hc.client5.http.entity.UrlEncodedFormEntity;
import org.apache.hc.client5.http.entity.mime.MultipartEntityBuilder;
import org.apache.hc.client5.http.impl.classic.CloseableHttpClient;
import org.apache.hc.client5.http.impl.classic.CloseableHttpResponse;
import org.apache.hc.core5.http.ContentType;
import org.apache.hc.core5.http.HttpEntity;
import org.apache.hc.core5.http.HttpStatus;
import org.apache.hc.core5.http.NameValuePair;
import org.apache.hc.core5.http.io.entity.EntityUtils;
import org.apache.hc.core5.http.io.entity.HttpEntityWrapper;
import org.apache.hc.core5.http.message.BasicNameValuePair;

/**
 * Class that contains utility methods to consume APaaS APIs
 *
 */
public class APaasAPI {
    
    private CloseableHttpClient httpclient;

    private ProtectionBuildProperties protectionProps;

    public APaasAPI(ProtectionBuildProperties protectionProps, ProxyInfo proxyInfo) {

	httpclient = HttpClientConfigurer.createHttpClient(proxyInfo);
	this.protectionProps = protectionProps;
	URLConstants.buildUrls(protectionProps.getProtectionCloudBaseURL());
    }

    public APaasAPI(ProtectionBuildProperties protectionProps) {

	httpclient = HttpClientConfigurer.createHttpClient(null);
	this.protectionProps = protectionProps;
	URLConstants.buildUrls(protectionProps.getProtectionCloudBaseURL());
    }

    public CloseableHttpClient getHttpClient() {
	return httpclient;
    }

    /**
     * 
     * @param credentials
     * @return APaaSCredentials Access token for APaaS API
     * @throws IOException
     */
    public APaaSCredentials getOAuthToken(APaaSCredentials credentials) throws IOException {
	// Sends the client id, secret and grant type as a form-encoded body; the reply must be HTTP
	// 200 with a JSON body that maps onto APaaSCredentials.
	HttpPost post = new HttpPost(URLConstants.TOKEN_FETCH_URL);

	List<NameValuePair> params = new ArrayList<NameValuePair>();
	params.add(new BasicNameValuePair("client_id", credentials.getClientId()));
	params.add(new BasicNameValuePair("client_secret", credentials.getClientSecret()));
	params.add(new BasicNameValuePair("grant_type", credentials.getGrantType()));
	post.setEntity(new UrlEncodedFormEntity(params));

	CloseableHttpResponse response = httpclient.execute(post);
	// Any status other than 200 is turned into an IOException that carries the code and reason
	// phrase. A body that fails to parse gets the same message, so the two cases look alike to the
	// caller.
	if (response.getCode() == HttpStatus.SC_OK) {
	    ObjectMapper mapper = new ObjectMapper();
	    try {
		APaaSCredentials tokenObj = (APaaSCredentials) mapper.readValue(EntityUtils.toString(response.getEntity()), APaaSCredentials.class);
		// The response is closed only on the success path; both throw branches leave it open.
		ResponseUtil.closeResponse(response);
		return tokenObj;
	    } catch (Exception e) {
		throw new IOException("getOAuthToken: " + response.getCode() + ", " + response.getReasonPhrase());
	    }
	} else {
	    throw new IOException("getOAuthToken: " + response.getCode() + ", " + response.getReasonPhrase());
	}
    }

    /**
     * 
     * @param authString
     * @param webArchive
     * @return Status of the uploaded file if successful
     * @throws ClientProtocolException
     * @throws IOException
     */
    public Status uploadWebArchive(String authString, File webArchive) throws ClientProtocolException, IOException {
	// Uploads the archive as a multipart part named "file", with its original file name and an
	// octet-stream content type.
	HttpPost httpPost = new HttpPost(URLConstants.UPLOAD_ENDPOINT_URL);
	httpPost.addHeader("Authorization", authString);

	MultipartEntityBuilder builder = MultipartEntityBuilder.create();
        builder.addBinaryBody("file", webArchive, ContentType.APPLICATION_OCTET_STREAM, webArchive.getName());
	HttpEntity multipart = builder.build();
	// The listener gets a percentage after every write but only builds a formatter from it, so
	// progress has no visible effect.
	ProgressEntityWrapper.ProgressListener pListener = new ProgressEntityWrapper.ProgressListener() {
	    @Override
	    public void progress(float percentage) {
		DecimalFormat df = new DecimalFormat();
		df.setMaximumFractionDigits(2);
	    }
	};
	// Wrapping the multipart entity routes its bytes through CountingOutputStream, which drives
	// the listener while the request body is written.
	httpPost.setEntity(new ProgressEntityWrapper(multipart, pListener));
	CloseableHttpResponse response = httpclient.execute(httpPost);
	if (response.getCode() == HttpStatus.SC_OK) {
	    ObjectMapper mapper = new ObjectMapper();
	    try {
		Status status = (Status) mapper.readValue(EntityUtils.toString(response.getEntity()), Status.class);
		ResponseUtil.closeResponse(response);
		return status;
	    } catch (Exception e) {
		throw new IOException("uploadWebArchive: " + response.getCode() + ", " + response.getReasonPhrase());
	    }
	} else {
	    throw new IOException("uploadWebArchive: " + response.getCode() + ", " + response.getReasonPhrase());
	}
    }

    /**
     * 
     * @param authString
     * @param protectionId
     * @throws ClientProtocolException
     * @throws IOException
     */
    public Status getStatus(String authString, String protectionId) throws ClientProtocolException, IOException {
	// Prepare the url
	String url = URLConstants.STATUS_ENDPOINT_URL.replaceAll("%id", protectionId);
	// The id replaces "%id" through a regular expression, so a '$' or '\' in protectionId is read
	// as a replacement-group token rather than as a literal.
	HttpGet httpGet = new HttpGet(url);
	httpGet.addHeader("Authorization", authString);
	CloseableHttpResponse response = httpclient.execute(httpGet);
	if (response.getCode() == HttpStatus.SC_OK) {
	    ObjectMapper mapper = new ObjectMapper();
	    try {
		// Unlike upload and startProtection, this path returns without closing the response.
		Status statusObj = (Status) mapper.readValue(EntityUtils.toString(response.getEntity()), Status.class);
		return statusObj;
	    } catch (Exception e) {
		throw new IOException("getStatus: " + response.getCode() + ", " + response.getReasonPhrase());
	    }
	} else {
	    throw new IOException("getStatus: " + response.getCode() + ", " + response.getReasonPhrase());
	}
    }

    /**
     * 
     * @param authString
     * @param protectionId
     * @throws ClientProtocolException
     * @throws IOException
     */
    public Status getProtectionInfo(String authString, String protectionId) throws ClientProtocolException, IOException {
	// Prepare the url
	String url = URLConstants.PROTECTION_INFO_ENDPOINT_URL.replaceAll("%id", protectionId);
	HttpGet httpGet = new HttpGet(url);
	httpGet.addHeader("Authorization", authString);
	CloseableHttpResponse response = httpclient.execute(httpGet);
	if (response.getCode() == HttpStatus.SC_OK) {
	    ObjectMapper mapper = new ObjectMapper();
	    try {
		Status statusObj = (Status) mapper.readValue(EntityUtils.toString(response.getEntity()), Status.class);
		return statusObj;
	    } catch (Exception e) {
		throw new IOException("getProtectionInfo: " + response.getCode() + ", " + response.getReasonPhrase());
	    }
	} else {
	    throw new IOException("getProtectionInfo: " + response.getCode() + ", " + response.getReasonPhrase());
	}
    }

    /**
     * 
     * @param authString
     * @param protectionId
     * @throws ClientProtocolException
     * @throws IOException
     */
    public Status deleteProtectedFile(String authString, String protectionId) throws ClientProtocolException, IOException {
	// Prepare the url
	String url = URLConstants.DELETE_ENDPOINT_URL.replaceAll("%id", protectionId);
	// Sends DELETE and expects a 200 reply with a Status body; any other code raises an
	// IOException.
	HttpDelete httpDelete = new HttpDelete(url);
	httpDelete.addHeader("Authorization", authString);
	CloseableHttpResponse response = httpclient.execute(httpDelete);
	if (response.getCode() == HttpStatus.SC_OK) {
	    ObjectMapper mapper = new ObjectMapper();
	    try {
		Status statusObj = (Status) mapper.readValue(EntityUtils.toString(response.getEntity()), Status.class);
		return statusObj;
	    } catch (Exception e) {
		throw new IOException("deleteProtectedFile: " + response.getCode() + ", " + response.getReasonPhrase());
	    }
	} else {
	    throw new IOException("deleteProtectedFile: " + response.getCode() + ", " + response.getReasonPhrase());
	}
    }

    /**
     * 
     * @param authString
     * @param protectionId
     * @param outDir
     * @throws ClientProtocolException
     * @throws IOException
     */
    public String downloadProtectedFile(String authString, String protectionId, File outDir) throws ClientProtocolException, IOException {
	// Prepare the url
	String url = URLConstants.DOWNLOAD_ENDPOINT_URL.replaceAll("%id", protectionId);
	HttpGet httpGet = new HttpGet(url);
	httpGet.addHeader("Authorization", authString);
	CloseableHttpResponse response = httpclient.execute(httpGet);
	if (response.getCode() == HttpStatus.SC_OK) {
	    // The output name is "protected_" plus the file name of the configured web archive, not
	    // anything the server sends. For example, "build/app.war" becomes "protected_app.war" in
	    // outDir, and an existing file with that name is overwritten.
	    File targetFile = new File(outDir, "protected_" +Paths.get(protectionProps.getWebArchiveFilePath()).getFileName().toString());
	    InputStream inputStream = response.getEntity().getContent();
	    // If the copy throws, this stream is never closed. The response is not closed on success
	    // either.
	    OutputStream outputStream = new FileOutputStream(targetFile);
	    IOUtils.copy(inputStream, outputStream);
	    outputStream.close();
	    return targetFile.getCanonicalPath();
	} else {
	    throw new IOException("downloadProtectedFile: " + response.getCode() + ", " + response.getReasonPhrase());
	}
    }

    /**
     * 
     * @param authString
     * @param protectionId
     * @param protectionBlueprint
     * @throws IOException
     */
    public Status startProtection(String authString, String protectionId, String protectionBlueprint) throws IOException {
	String url = URLConstants.PROTECTION_ENDPOINT_URL.replaceAll("%id", protectionId);
	// Starts protection with a PUT whose form body fixes target_platform to "JavaScript" and
	// passes the blueprint unchanged.
	HttpPut post = new HttpPut(url);
	post.addHeader("Authorization", authString);

	List<NameValuePair> params = new ArrayList<NameValuePair>();
	params.add(new BasicNameValuePair("target_platform", "JavaScript"));
	params.add(new BasicNameValuePair("protection_blueprint", protectionBlueprint));
	post.setEntity(new UrlEncodedFormEntity(params));

	CloseableHttpResponse response = httpclient.execute(post);
	if (response.getCode() == HttpStatus.SC_OK) {
	    ObjectMapper mapper = new ObjectMapper();
	    try {
		Status statusObj = (Status) mapper.readValue(EntityUtils.toString(response.getEntity()), Status.class);
		ResponseUtil.closeResponse(response);
		return statusObj;
	    } catch (Exception e) {
		throw new IOException("startProtection: " + response.getCode() + ", " + response.getReasonPhrase());
	    }
	} else {
	    throw new IOException("startProtection: " + response.getCode() + ", " + response.getReasonPhrase());
	}
    }

    /**
     * Entity wrapper that reports upload progress by counting bytes as they reach the socket
     * stream.
     */
    public static class ProgressEntityWrapper extends HttpEntityWrapper {
	public interface ProgressListener {
	    void progress(float percentage);
	}

	private ProgressListener listener;

	public ProgressEntityWrapper(HttpEntity entity, ProgressListener listener) {
	    super(entity);
	    this.listener = listener;
	}

	@Override
	public void writeTo(OutputStream out) throws IOException {
	    // getContentLength() is taken once, when writing starts, and serves as the total for every
	    // percentage.
	    super.writeTo(new CountingOutputStream(out, listener, getContentLength()));
	}

	/**
	 * Counts bytes and notifies the listener after each write. The percentage is transferred /
	 * totalBytes * 100; for example, 512 of 2048 bytes gives 25.0.
	 */
	public class CountingOutputStream extends FilterOutputStream {

	    private ProgressListener listener;
	    private long transferred;
	    private long totalBytes;

	    public CountingOutputStream(OutputStream out,
		    ProgressListener listener, long totalBytes) {
		super(out);
		this.listener = listener;
		transferred = 0;
		this.totalBytes = totalBytes;
	    }

	    @Override
	    public void write(byte[] b, int off, int len) throws IOException {
		// The count grows only after the underlying write returns, so a failed write is never
		// counted.
		out.write(b, off, len);
		transferred += len;
		listener.progress(getCurrentProgress());
	    }

	    @Override
	    public void write(int b) throws IOException {
		out.write(b);
		transferred++;
		listener.progress(getCurrentProgress());
	    }

	    private float getCurrentProgress() {
		// This is float division. A zero total gives NaN or Infinity, and an unknown length of -1
		// gives negative values.
		return ((float) transferred / totalBytes) * 100;
	    }
	}
    }
}
