/*
 * Relays a browser request to the remote URL in the _desturl parameter and writes the remote body
 * back as the response. processRequest gathers the parameters, the incoming headers named in
 * kCustomHeaders, and the cookies, then calls getURLContent. That method builds a fresh HttpClient
 * for this one call and checks the host against the allowedhosts init-param. It then sends the
 * parameters as a POST form or a GET query and returns the body only on status 200. Cookies go
 * both ways in one store: incoming values of the form domain|KDS|value become client cookies for
 * that domain, and the store's cookies go back as Set-Cookie headers with the domain folded into
 * the value again.
 */
package com.wellato.web.controller;

import com.wellato.log.adapter.LogFactory;
import com.wellato.log.adapter.Logger;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.PrintWriter;
import java.io.UnsupportedEncodingException;
import java.net.URI;
import java.net.URISyntaxException;
import java.util.ArrayList;
import java.util.Enumeration;
import java.util.Hashtable;
import java.util.List;
import java.util.Map;
import java.util.Set;

import javax.servlet.ServletException;
import javax.servlet.http.HttpServlet;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import org.apache.http.HttpEntity;
import org.apache.http.HttpHost;
import org.apache.http.HttpResponse;
import org.apache.http.HttpVersion;
import org.apache.http.NameValuePair;
import org.apache.http.client.ClientProtocolException;
import org.apache.http.client.CookieStore;
import org.apache.http.client.entity.UrlEncodedFormEntity;
import org.apache.http.client.methods.HttpGet;
import org.apache.http.client.methods.HttpPost;
import org.apache.http.client.methods.HttpRequestBase;
import org.apache.http.client.utils.URLEncodedUtils;
import org.apache.http.conn.HttpHostConnectException;
import org.apache.http.conn.scheme.PlainSocketFactory;
import org.apache.http.conn.scheme.Scheme;
import org.apache.http.conn.scheme.SchemeRegistry;
import org.apache.http.conn.ssl.SSLSocketFactory;
import org.apache.http.cookie.Cookie;
import org.apache.http.impl.client.BasicCookieStore;
import org.apache.http.impl.client.DefaultHttpClient;
import org.apache.http.impl.cookie.BasicClientCookie;
import org.apache.http.message.BasicNameValuePair;
import org.apache.http.params.BasicHttpParams;
import org.apache.http.params.HttpConnectionParams;
import org.apache.http.params.HttpParams;
import org.apache.http.params.HttpProtocolParams;

public class KonySPAServlet extends HttpServlet 
{
	private static Logger logger = LogFactory.getLogger(KonySPAServlet.class);
	/**
	 * Separates the remote cookie domain from the real value inside a browser cookie value.
	 */
	private static final String KONY_DOMAIN_SEPERTER = "|KDS|";

	private void processRequest(HttpServletRequest req, HttpServletResponse resp) throws ServletException,IOException {
		String content = null;
		// UTF-8 is the default only when the client declared no encoding. It has to be set before
		// the first getParameter call, because parameters are decoded then.
		if (req.getCharacterEncoding() == null) {
			req.setCharacterEncoding ("UTF-8");
		}
		resp.setContentType("text/json;");
		resp.setCharacterEncoding("UTF-8");

		logger.debug("Start of KonySPAServlet proccessRequest");
		String url = req.getParameter("_desturl");
		String method = req.getParameter("_method");
		// With no _method the request is a POST. getURLContent compares against exactly "post", so
		// any other value, even "POST", sends a GET.
		if(method == null){
			method = "post";
		}

		// Without _desturl nothing is written, and the response carries only its content type.
		if (url != null) {
			logger.debug("desturl : " + url);

			// getHttpClientCookies always returns a store, empty when the browser sent no cookies.
			BasicCookieStore cookiestore = getHttpClientCookies(req.getCookies());
			if (cookiestore != null) {
				logger.debug("MWCookies : " + cookiestore);
			}
			// The map also holds _desturl, _method and kCustomHeaders. getURLContent drops only
			// kCustomHeaders, so the other two are sent on to the remote host.
			Map params = req.getParameterMap();
			Hashtable<String, String> headerinfo = new Hashtable<String, String>();
			if (params != null) {
				String[] custHeadersArr = null;
				String custHeaders = req.getParameter("kCustomHeaders");
				if (custHeaders != null) {
					// The names are not trimmed, so "X-A, X-B" looks up " X-B", with a leading
					// space.
					custHeadersArr = custHeaders.split(",");
				}
				if (custHeadersArr != null) {
					for (int i = 0; i < custHeadersArr.length; i++) {
						String headerValue = req.getHeader(custHeadersArr[i]);
						// Hashtable rejects null values, so absent headers are skipped
						if (headerValue != null) {
							headerinfo.put(custHeadersArr[i], headerValue);
						}
					}
				}
			}

			logger.debug("Params : " + params);
			// Content is null for an invalid URL, a host that is not allowed, a status other than
			// 200 or a failed request, and each of these becomes a ServletException.
			content = getURLContent(url, params, method, cookiestore, headerinfo);
			if (content == null) {
				logger.error("Null Content returned");
				throw new ServletException("Null Content returned ");
			}
			logger.debug("Rsponse text : " + content);

			if (cookiestore != null) {
				// The client used this same store object, so it now also holds the cookies the
				// remote response set.
				addCookieAsHeader(resp, cookiestore);
				logger.debug("Rsponse MWCookies : " + cookiestore);
			}
			PrintWriter out = resp.getWriter();
			out.print(content);
		}

	}

	protected void doGet(HttpServletRequest req, HttpServletResponse resp) throws ServletException,IOException {
		processRequest(req,resp);
	}

	protected void doPost(HttpServletRequest req, HttpServletResponse resp) throws ServletException,IOException {
		processRequest(req,resp);
	}

	/**
	 * Returns the remote body with its lines joined and no line breaks, or null.
	 */
	public String getURLContent(String url, Map params, String method,CookieStore cookiestore, Hashtable<String, String> headerinfo) {
		String content = null;
		DefaultHttpClient httpclient = null;
		HttpResponse response = null;
		HttpRequestBase requestBase = null;
		List<NameValuePair> namevaluePairs = new ArrayList<NameValuePair>();
		if (params != null) {
			Set<String> keys = params.keySet();
			for (String key : keys) {
				if ("kCustomHeaders".equals(key)) {
					continue;
				}
				// Only the first value of a multi-valued parameter is sent, so a=1&a=2 sends a=1.
				namevaluePairs.add(new BasicNameValuePair(key, ((String[]) params.get(key))[0]));
			}
		}
		SchemeRegistry schemeRegistry = new SchemeRegistry();
		schemeRegistry.register(new Scheme("http", PlainSocketFactory.getSocketFactory(), 80));
		schemeRegistry.register(new Scheme("https", SSLSocketFactory.getSocketFactory(), 443));
		@SuppressWarnings("deprecation")
		HttpParams myparams = new BasicHttpParams();
		// Both the connect and the read timeouts are 180000 ms, three minutes.
		HttpConnectionParams.setConnectionTimeout(myparams, 180000);
		HttpConnectionParams.setSoTimeout(myparams, 180000);
		HttpConnectionParams.setSocketBufferSize(myparams, 8192);
		HttpProtocolParams.setVersion(myparams, HttpVersion.HTTP_1_1);
		HttpProtocolParams.setContentCharset(myparams, "UTF-8");
		HttpProtocolParams.setUseExpectContinue(myparams,true);
		HttpProtocolParams.setUserAgent(myparams, "Mozilla/4.0");

		httpclient = new DefaultHttpClient(myparams);

		URI uri = null;
		// The error codes appear only in the log messages and are never returned.
		int errorCode = 1000;
		try {
			uri = new URI(url);
		} catch (URISyntaxException e2) {
			errorCode = 1005;//Invalid URL provided
			String errormsg = "Invalid input url";
			logger.error(errormsg + " (" + errorCode + ") : " + url, e2);
			return null;
		}
		// A URI without a host, such as a relative "page.json", has a null host and is rejected
		// here, before any cookie or connection work.
		if (!isAllowedHost(uri.getHost())) {
			logger.error("Destination host not allowed : " + url);
			return null;
		}
		if (cookiestore == null) {
			cookiestore = new BasicCookieStore();
		}
		else {
			// Keeps only the cookies whose domain equals the target host, ignoring case. For host
			// api.h, a cookie for api.h is kept and one for .h is dropped. If none match, the
			// store is left unchanged.
			List<Cookie> cookies = cookiestore.getCookies();
			ArrayList<Cookie> cookieList = new ArrayList<Cookie>();
			if (!cookies.isEmpty()) {
				HttpHost host = new HttpHost(uri.getHost(),uri.getPort(), uri.getScheme());
				int size = cookies.size();
				String hostName = host.getHostName();
				for (int i = 0; i < size; i++) {
					Cookie cookie = (Cookie) cookies.get(i);
					String domain = cookie.getDomain();
					if( (domain != null) && domain.equalsIgnoreCase(hostName)){
						cookieList.add(cookie);
					}
				}
			}
			if(cookieList.size() >= 1){
				Cookie[] cookieArray = new Cookie[cookieList.size()];
				cookieList.toArray(cookieArray);
				cookiestore.clear();
				((BasicCookieStore) cookiestore).addCookies(cookieArray);
			}
		}
		httpclient.setCookieStore(cookiestore);
		HttpHost phost = new HttpHost(uri.getHost(), uri.getPort(),uri.getScheme());
		try {
			HttpRequestBase request = null;
			if ("post".equals(method)) {
				request = new HttpPost(uri);
				if (namevaluePairs.size() > 0) {
					((HttpPost) request).setEntity(new UrlEncodedFormEntity(namevaluePairs, "UTF-8"));
				}
			}
			else {
				String paramString = URLEncodedUtils.format(namevaluePairs, "UTF-8");
				url = url + (uri.getRawQuery() == null ? "?" : "&") + paramString;
				request = new HttpGet(url);
			}
			if (headerinfo.size() > 0) {
				Enumeration<String> keys = headerinfo.keys();
				while (keys.hasMoreElements()) {
					String key = (String) keys.nextElement();
					request.setHeader(key, headerinfo.get(key));
				}
			}
			// A null response returns null content; the finally block still shuts the client down.
			response = httpclient.execute(phost, request);
			if (response == null) {
				return content;
			}
			int responseCode = response.getStatusLine().getStatusCode();
			//Save MWCookies
			cookiestore = httpclient.getCookieStore();

			// Any other status, such as 204 or 302, returns null without reading the body.
			if (responseCode == 200) {
				InputStream stream = null;
				HttpEntity entity = response.getEntity();
				if (entity != null) {
					try {
						stream = entity.getContent();
						if (stream != null) {
							BufferedReader reader = null;
							try {
								reader = new BufferedReader(
										new InputStreamReader(stream,
												"UTF-8"));
								StringBuffer strbuffer = new StringBuffer();
								long start = System.currentTimeMillis();
								String line;
								// readLine strips line terminators, so a body of "{" and
								// "\"a\":1}" on two lines becomes "{\"a\":1}".
								if ((line = reader.readLine()) != null) {
									strbuffer.append(line);
								}
								while (((line = reader.readLine()) != null)) {
									strbuffer.append(line);
								}
								content = strbuffer.toString();
							} catch (IOException e) {
								logger.error("Unable to read the response of " + uri, e);
							} finally {
								// The stream is closed even when reading fails. A failure while
								// closing is ignored, because the content has already been read.
								if (stream != null) {
									try {
										stream.close();
									} catch (IOException e) {
									}
								}
							}
						}
					} catch (IllegalStateException e) {
					} catch (IOException e) {
					}
				}

			}
			else {
				return null;
			}

		} catch (UnsupportedEncodingException e) {
			errorCode = 1012;
			String errormsg = "Request Failed";
			logger.error(errormsg + " (" + errorCode + ") : " + uri, e);
		} catch (ClientProtocolException e) {
			errorCode = 1012;
			String errormsg = "Request Failed";
			logger.error(errormsg + " (" + errorCode + ") : " + uri, e);
		} catch (HttpHostConnectException e) {
			errorCode = 1015; //Server Unreachable
			String errormsg = "Can not connect to host";
			logger.error(errormsg + " (" + errorCode + ") : " + uri, e);
		} catch (IOException e) {
			errorCode = 1011; //No Data Connectivity
			String errormsg = "Device has no Data connectivity";
			logger.error(errormsg + " (" + errorCode + ") : " + uri, e);
		}
		finally {
			// the client is made for this request alone, so its connections go with it
			httpclient.getConnectionManager().shutdown();
		}
		return content;
	}

	/**
	 * Only the hosts listed in the servlet's allowedhosts init-param, comma separated, are fetched.
	 */
	private boolean isAllowedHost(String host) {
		// The init-param is read on every call, and when it is missing every host is refused.
		// Entries are trimmed and matched whole, ignoring case: "a.com, B.com" allows b.com but
		// not x.b.com.
		String allowedHosts = getInitParameter("allowedhosts");
		if (host == null || allowedHosts == null) {
			return false;
		}
		for (String allowedHost : allowedHosts.split(",")) {
			if (allowedHost.trim().equalsIgnoreCase(host)) {
				return true;
			}
		}
		return false;
	}

	/**
	 * Writes one Set-Cookie header per stored cookie, always with Path=/. A cookie sid=42 for
	 * domain api.h becomes "sid=api.h|KDS|42; Path=/", and an expiry is added in Date.toString()
	 * form.
	 */
	public void addCookieAsHeader(HttpServletResponse response, CookieStore cookiestore) {
		if (cookiestore != null) {
			List<Cookie> cookies = cookiestore.getCookies();
			if (!cookies.isEmpty()) {
				StringBuilder cookieBuf = new StringBuilder();
				Cookie cookie = null;

				String domain = null;
				int size = cookies.size();
				for (int i = 0; i < size; i++) {
					// The builder is renewed for each cookie, so every header holds exactly one
					// cookie.
					cookieBuf = new StringBuilder();
					cookie = (Cookie) cookies.get(i);
					domain = cookie.getDomain();
					cookieBuf.append(cookie.getName());
					cookieBuf.append("=");
					// A cookie with an empty domain keeps its plain value, with no separator.
					if (!"".equals(domain)) {
						cookieBuf.append(domain + KONY_DOMAIN_SEPERTER +cookie.getValue());
					}
					else {
						cookieBuf.append(cookie.getValue());
					}
					if (cookie.getExpiryDate() != null) {
						cookieBuf.append("; Expires=").append(cookie.getExpiryDate());
					}
					cookieBuf.append("; Path=/");
					response.addHeader("Set-Cookie", cookieBuf.toString());
				}
			}
		}
	}

	/**
	 * Turns browser cookies into HttpClient cookies and splits out the domain that
	 * addCookieAsHeader folded into each value.
	 */
	private BasicCookieStore getHttpClientCookies(javax.servlet.http.Cookie[] cookies) {
		BasicCookieStore cookieStore = new BasicCookieStore();
		int numberOfCookies = 0;
		if (cookies != null) {
			numberOfCookies = cookies.length;
			BasicClientCookie hCookie = null;
			javax.servlet.http.Cookie c = null;
			String name = null;
			String value = "";
			String domain = "";
			int l = 0;
			for (int i = 0; i < numberOfCookies; i++) {
				c = cookies[i];
				name = c.getName();
				value = c.getValue();
				domain = "";
				if(value != null){
					l = value.indexOf(KONY_DOMAIN_SEPERTER);
					// Only a separator after position 0 is split. For example, "api.h|KDS|42"
					// gives domain api.h and value 42, while a value starting with the separator
					// is kept whole with an empty domain.
					if (l > 0) {
						domain = value.substring(0, l);
						value = value.substring(l + KONY_DOMAIN_SEPERTER.length());
					}
				}
				hCookie = new BasicClientCookie(name, value);
				hCookie.setDomain(domain);
				cookieStore.addCookie(hCookie);
			}
		}
		return cookieStore;
	}

}
