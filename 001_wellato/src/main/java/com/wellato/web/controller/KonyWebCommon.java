/*
 * Serves GET and POST through one path that forces UTF-8, reads the KonyAppConfig that init stored
 * in the servlet context, and then either forwards to an SPA page, hands off to preview handling,
 * or falls through to processRequest. init builds that config from servlet init parameters; only
 * the first instance to find the context attribute empty stores its config and loads the
 * application properties and their JSON form. processSpaRequests picks a markup from the session,
 * device detection and the deviceDetails request attribute. navigateToSPA forwards to that
 * markup's index.jsp with Base64-encoded JSON of the request parameters and headers. Exclude lists
 * for both are parsed once from the properties and cached in the servlet context.
 */
package com.wellato.web.controller;

import com.wellato.log.adapter.LogFactory;
import com.wellato.log.adapter.Logger;
import com.wellato.web.KonyAppConfig;
import com.wellato.web.device.DeviceDetails;
import com.wellato.web.device.DeviceIdentifier;
import com.wellato.web.exception.ChannelNotFoundException;
import com.wellato.web.util.WAPConfigUtility;

import java.io.IOException;
import java.io.UnsupportedEncodingException;
import java.net.URLEncoder;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Enumeration;
import java.util.List;
import java.util.Map;
import java.util.Properties;
import java.util.Set;

import javax.servlet.RequestDispatcher;
import javax.servlet.ServletConfig;
import javax.servlet.ServletContext;
import javax.servlet.ServletException;
import javax.servlet.http.HttpServlet;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;
import javax.servlet.http.HttpSession;

import org.apache.commons.codec.binary.Base64;

/**
 * Base servlet for the app.
 * It provides utility methods to access app config and track session.
 */
public class KonyWebCommon extends HttpServlet 
{
	/**
	 * Property keys holding comma-separated names to leave out of headersJSON and paramsJSON; each
	 * is also the suffix of the context attribute that caches its parsed list, appID + "." + key.
	 */
	private static final String KONY_EXCLUDE_REQ_HEADERLIST = "exclude.reqHeaderList";
	private static final String KONY_EXCLUDE_REQ_PARAMLIST = "exclude.reqParamList";
	private static Logger logger = LogFactory.getLogger(KonyWebCommon.class);  
	
	protected void processDoRequest(HttpServletRequest request, HttpServletResponse response) throws ServletException, IOException
	{
		// The encoding must be set before any parameter is read, or the container will already
		// have decoded parameters with its default charset.
		if (request.getCharacterEncoding() == null)
		{
			request.setCharacterEncoding("UTF-8");
		}
		response.setContentType("text/html;");
		response.setCharacterEncoding("UTF-8");

		// Null here means init never stored a config in this context, so no request can be routed.
		KonyAppConfig konyAppConfig = (KonyAppConfig) getServletContext().getAttribute("konyappconfig");
		if (konyAppConfig == null)
		{
			logger.fatal(" Volt MX Application Config is null. App is not properly Initialized");
			throw new ServletException(" App is not properly initialized. Volt MX App Config is null. Try restarting the server");
		}
		
		// Preview mode is any non-empty previewbuild init parameter; here SPA errors propagate,
		// and processRequest is never reached because preview handling runs whenever no SPA
		// forward happened.
		if(konyAppConfig.getPreviewMode() != null && konyAppConfig.getPreviewMode().length() > 0) {
			// Check for SPA request based on URL or UA or client cookie or session
			if (konyAppConfig.getSpa() != null) {
				boolean isSpaSuccess = processSpaRequests(request, response, konyAppConfig);		
				if (isSpaSuccess) {
					return; 
				}
			}
			processPreviewRequests(request, response, konyAppConfig);
			return;
		}
		
		// Outside preview, a failure during SPA detection is only logged and the request falls
		// through to processRequest.
		try {
			// Check for SPA request based on URL or UA or client cookie or session
			if(konyAppConfig.getSpa() != null) {
				boolean isSpaSuccess = processSpaRequests(request, response, konyAppConfig);		
				if (isSpaSuccess) {
					return; 
				}
			}
		}catch (Exception exp ) {
			logger.error("Error while processing spa request",exp);
		}

		processRequest(request, response, konyAppConfig);
	}
	
	/**
	 * Subclass hook; as written it writes nothing, so a preview request without an SPA forward
	 * ends with an empty response.
	 */
	protected void processPreviewRequests(HttpServletRequest request, HttpServletResponse response, KonyAppConfig konyAppConfig) throws ServletException, IOException
	{
		
	}
	
	/**
	 * Default fallback when no SPA forward happened: it logs the deviceDetails request attribute
	 * and throws ChannelNotFoundException, so subclasses override it to render a channel.
	 */
	protected void processRequest(HttpServletRequest request, HttpServletResponse response, KonyAppConfig konyAppConfig) throws ServletException, IOException
	{
		logger.warn("Required device category is not built: " + request.getAttribute("deviceDetails"));
		throw new ChannelNotFoundException();
	}

	@Override
	public void init(ServletConfig config) throws ServletException 
	{
		logger.debug("initializing webcommon servlet");
		super.init(config);
		try
		{
			KonyAppConfig konyAppConfig = new KonyAppConfig();
			// Absent init parameters arrive as null and are stored as null.
			konyAppConfig.setAppID(config.getInitParameter("appid"));
			konyAppConfig.setHttpPort(config.getInitParameter("httpport"));
			konyAppConfig.setHttpsPort(config.getInitParameter("httpsport"));
			konyAppConfig.setServletName(config.getInitParameter("servletname"));
			konyAppConfig.setSessionType(config.getInitParameter("session_type"));
			konyAppConfig.setDeviceDBLookup(config.getInitParameter("device_db_lookup"));
			konyAppConfig.setPreviewMode(config.getInitParameter("previewbuild"));
			konyAppConfig.setJspBase(config.getInitParameter("jsp_base"));
			konyAppConfig.setMode(config.getInitParameter("mode"));
			String smSecure = config.getInitParameter("sm_secure");
			// Only the exact value "true" turns on SM secure; "TRUE" or "yes" leave the default.
			if(smSecure != null && smSecure.equals("true")) {
				konyAppConfig.setSMSecure(true);
			}
			String spa = config.getInitParameter("spa");
			if(spa != null && !"".equals(spa)) {
				konyAppConfig.setSpa(spa);
				// Desktop web support is a substring test on the spa value, e.g. "desktopweb" or
				// "x,desktopweb" both give true.
				konyAppConfig.setDwSupported(spa.indexOf("desktopweb")>-1);
			}
			
			// The first servlet instance in the context wins; configs built by later instances are
			// discarded, so properties are loaded once and all instances share one config.
			if (getServletContext().getAttribute("konyappconfig") == null)
			{
				getServletContext().setAttribute("konyappconfig", konyAppConfig);
				// Load application properties and store them in the servlet context
				loadApplicationProperties(konyAppConfig.getAppID());
			}
		} 
		catch (Exception e)
		{
			// Any failure, including one while loading properties, stops servlet initialization.
			throw new ServletException(e.getMessage(), e);
		}
	}
	
	private void loadApplicationProperties(String appid) {
		WAPConfigUtility wapConfigUtility = new WAPConfigUtility();
		wapConfigUtility.loadResBundle(appid);
		// getRequestParamsJSON and getRequestHeadersJSON read this attribute to find their exclude
		// lists, so it must exist before they run.
		getServletContext().setAttribute(appid+ "THINCLIENT.PROERTIES", wapConfigUtility.getResourceBundle());
		getServletContext().setAttribute(appid+ "THINCLIENT.PROERTIES" + "_JSON", getApplicationPropertiesJSON(wapConfigUtility.getResourceBundle()));
		
		
	}
	
	/**
	 * getApplicationPropertiesJSON() - to convert the properties object to json string
	 * @param tcproperties - properties object of thinclient.properties
	 * @return propertiesJSON
	 */
	private String getApplicationPropertiesJSON(Properties tcproperties)
	{
		// Returns "" for null or empty properties; otherwise each key maps to its string value,
		// e.g. a=1 becomes {"a":"1"}, in the Properties enumeration order.
		String propertiesJSON = "";
		if(tcproperties != null && !tcproperties.isEmpty()){
			if (tcproperties != null)
			{
				StringBuilder builder = new StringBuilder();
				builder.append('{');
				
				Enumeration keys = tcproperties.keys();
				while(keys.hasMoreElements()){
					String key = (String) keys.nextElement();
					String value = (String) tcproperties.get(key);
					builder.append('"').append(key).append('"');
					builder.append(':');
					builder.append('"').append(value).append('"').append(',');
				}
				//Remove trailing comma
				builder.deleteCharAt(builder.length()-1);
				// The trailing-comma removal just above is sound because the non-empty check
				// guarantees at least one pair was written.
				builder.append('}');
				propertiesJSON = builder.toString();
			}
			
			return propertiesJSON;

		}
		return "";
	}
	
	protected void doGet(HttpServletRequest request, HttpServletResponse response) throws ServletException, IOException
	{
		// GET and POST take the same route.
		processDoRequest(request, response);
	}

    protected void doPost(HttpServletRequest request, HttpServletResponse response) throws ServletException, IOException
    {
		processDoRequest(request, response);
	}
    
    protected boolean processSpaRequests(HttpServletRequest request, HttpServletResponse response, KonyAppConfig konyAppConfig) throws ServletException, IOException 
    {
		// Returns true only when a forward was done; callers must then stop writing to the
		// response.
		boolean isSpaSuccess = false;
		
		logger.debug("Processing SPA request...");
		
		if(konyAppConfig.getSpa() == null || konyAppConfig.getSpa().equals(""))
		{
			return isSpaSuccess;
		}
		
	    String preferredML = null;
		if (konyAppConfig.isDwSupported())
		{
			logger.debug("DW Supported & updating preferred ML");
			// getSession(false) never creates a session, so a markup chosen without one is not
			// remembered across requests.
			HttpSession session = request.getSession(false);
			if (session != null && session.getAttribute("preferredml") != null)
			{
				preferredML = (String) session.getAttribute("preferredml");
			}
			else if(!DeviceIdentifier.isMobileDevice(request))
			{
				// A non-mobile client without a stored markup defaults to desktopweb.
				preferredML = "desktopweb";
				if (session != null)
				{
					session.setAttribute("preferredml", preferredML);
				}
			}
			
			logger.debug("preferredML: " + preferredML);
			if ("desktopweb".equals(preferredML))	{
				// The desktopweb forward skips both the spa list check and the khybrid parameter
				// check used below.
				navigateToSPA(request, response, preferredML);
				return true;
			}
		}

		if(preferredML == null){
			preferredML = DeviceIdentifier.identifyPreferredMarkup(request, konyAppConfig.getDeviceDBLookup());
		}
		logger.debug("PreferredML for SPA is : "+preferredML);
		DeviceDetails deviceDetails =(DeviceDetails) request.getAttribute("deviceDetails");
		// A device-specific SPA markup wins; it forwards only when the configured spa string
		// contains it and no khybrid parameter is present.
		if(deviceDetails != null && deviceDetails.getSpaMarkup() != null)
		{
			preferredML = deviceDetails.getSpaMarkup();
			if (konyAppConfig.getSpa().contains(preferredML) && request.getParameter("khybrid") == null){
				navigateToSPA(request,response, preferredML);
				isSpaSuccess = true;
			}
		}
		else
		{
			HttpSession session = request.getSession(false);
			// Without device details, the session's markup is used, but only if it contains "spa"
			// and appears in the spa config.
			if(session != null && session.getAttribute("preferredml") != null)
			{
				preferredML = (String)session.getAttribute("preferredml");
				if(preferredML != null && preferredML.contains("spa")
						&& konyAppConfig.getSpa().contains(preferredML) && request.getParameter("khybrid") == null)
				{
					navigateToSPA(request,response, preferredML);
					isSpaSuccess = true;
				}
			}
		}
		return isSpaSuccess; 
	}


	public void navigateToSPA(HttpServletRequest request, HttpServletResponse response, String preferredML) throws ServletException, IOException 
	{
		// An existing session records the SPA flag and markup so later requests can reuse the
		// markup through the session branch of processSpaRequests.
		HttpSession session = request.getSession(false);
		logger.debug("Navigating to SPA");
		
		if (null != session) {
			session.setAttribute("SPA", "SPA");
			session.setAttribute("preferredml", preferredML);
		}
		
		//set the request parameters JSON as a request attribute
		String paramsJSON = getRequestParamsJSON(request);
		request.setAttribute("paramsJSON", paramsJSON);
		logger.debug("paramsJSON: " + paramsJSON);
		String headersJSON = getRequestHeadersJSON(request);
		request.setAttribute("headersJSON", headersJSON);
		logger.debug("headersJSON: " + headersJSON);
		KonyAppConfig konyAppConfig = (KonyAppConfig) getServletContext().getAttribute("konyappconfig");
		// The path is a plain concatenation, e.g. jsp_base "/jsp/" and markup "spa" give
		// "/jsp/spa/index.jsp", so jsp_base needs its trailing slash.
		String url = konyAppConfig.getJspBase() + preferredML + "/" + "index.jsp";
		logger.debug("Navigating to SPA with session: " +session + " to URL: " + url);
		RequestDispatcher dispatcher = request.getRequestDispatcher(url);
		// Forwarding requires that nothing has yet been committed to the response.
		dispatcher.forward(request, response);
	}

	/**
	 * Static so code without a servlet instance can log through this class's logger.
	 */
	public static void addDebugMessage(String msg)
	{
		logger.debug(msg);
	}
	
	/**
	 * getRequestParamsJSON() - to get the request parameters as JSON from HttpServletRequest object
	 * 
	 * @param request - HttpServletRequest object
	 * @return - JSON out as string
	 */
	
	public String getRequestParamsJSON(HttpServletRequest request)
	{
		// Returns "" when there are no parameters; otherwise the Base64 of the JSON, built from
		// bytes in the platform default charset.
		String paramsJSON = "";
		StringBuilder builder = new StringBuilder();
		Map<String, String[]> reqParams = request.getParameterMap();
		if (reqParams != null && reqParams.size() > 0)
		{
			
			builder.append('{');			
			Set<String> keys = reqParams.keySet();
			
			String[] value = null;
			ServletContext context = getServletContext();
			KonyAppConfig konyAppConfig = (KonyAppConfig) context.getAttribute("konyappconfig");
			// Relies on init having stored the properties under appID + "THINCLIENT.PROERTIES"
			// when the exclude list is not yet cached.
			Properties tcproperties = (Properties) context.getAttribute(konyAppConfig.getAppID()+ "THINCLIENT.PROERTIES");
			
			StringBuilder params;
			
			List<String> excludeListcol = (List<String>) context.getAttribute(konyAppConfig.getAppID()+"."+KONY_EXCLUDE_REQ_PARAMLIST);
			if(excludeListcol == null){
				String excludeList = tcproperties.getProperty(KONY_EXCLUDE_REQ_PARAMLIST);
				excludeListcol = converStringArrayToList(excludeList);
				// No exclude property gives an empty list, which is cached too, so the properties
				// are not consulted again.
				if(excludeListcol == null ){
					excludeListcol = new ArrayList<>();
				}
				context.setAttribute(konyAppConfig.getAppID()+"."+KONY_EXCLUDE_REQ_PARAMLIST, excludeListcol );
			}

			for (String key : keys)
			{
				params = new StringBuilder();
				// Exclusion is an exact, case-sensitive name match.
				if(!excludeListcol.contains(key)){
					value = reqParams.get(key);
					if(value != null){
						// Multiple values are joined with no separator, e.g. a=[x,y] becomes
						// "a":"xy".
						if (value.length > 1)
						{
							for (String val : value) 
							{
								params.append(val);
							}
						}
						else if (value.length == 1)
						{
							params.append(value[0]);
						}
					}
					builder.append('"').append(escapeJsonString(key)).append('"');
					builder.append(':');
					builder.append('"').append(escapeJsonString(params.toString())).append('"').append(',');
				}
				
			}
			//Remove trailing comma
			if(builder.length() > 1){
				builder.deleteCharAt(builder.length()-1);
			}
			builder.append('}');
			paramsJSON = builder.toString();
			
			paramsJSON = new String(Base64.encodeBase64(paramsJSON.getBytes()));
		}
		return paramsJSON;
	}
	
	/**
	 * Always returns Base64 output, even with no headers, e.g. "{}" encodes to "e30=".
	 */
	public String getRequestHeadersJSON(HttpServletRequest request)
	{
		String headersJSON = "";
		StringBuilder builder = new StringBuilder();
		builder.append('{');

		Enumeration headerNames = request.getHeaderNames();
		ServletContext context = getServletContext();
		KonyAppConfig konyAppConfig = (KonyAppConfig) context.getAttribute("konyappconfig");
		Properties tcproperties = (Properties) context.getAttribute(konyAppConfig.getAppID()+ "THINCLIENT.PROERTIES");
		String headerName;
		String headervalue;
		
		List<String> excludeListcol = (List<String>) context.getAttribute(konyAppConfig.getAppID()+"."+KONY_EXCLUDE_REQ_HEADERLIST);
		if(excludeListcol == null){
			String excludeList = tcproperties.getProperty(KONY_EXCLUDE_REQ_HEADERLIST);
			excludeListcol = converStringArrayToList(excludeList);
			if(excludeListcol == null ){
				excludeListcol = new ArrayList<>();
			}
			context.setAttribute(konyAppConfig.getAppID()+"."+KONY_EXCLUDE_REQ_HEADERLIST, excludeListcol );
		}
		while(headerNames.hasMoreElements()) 
		{
			headerName = (String) headerNames.nextElement();
			// Cookie is skipped case-insensitively, while the exclude list matches the header name
			// case-sensitively as the container spells it.
			if (headerName != null && !headerName.equalsIgnoreCase("Cookie") && request.getHeader(headerName)!=null) // skip cookies
			{
				if(!excludeListcol.contains(headerName)){
					headervalue = request.getHeader(headerName);
					try
					{
						// URL-encode the header value before placing it in the JSON string
						headervalue = URLEncoder.encode(headervalue, "UTF-8");
					}
					catch (UnsupportedEncodingException e)
					{}
					
					// Names are JSON-escaped; values were URL-encoded, e.g. "a b" becomes "a+b",
					// so they carry no quotes or backslashes, and a failed encoding leaves the
					// value as it was.
					builder.append('"').append(escapeJsonString(headerName)).append('"');
					builder.append(':');
					builder.append('"').append(headervalue).append('"').append(',');
				}
			}
		}
		//Remove trailing comma
		if(builder.length() > 1){
			builder.deleteCharAt(builder.length()-1);
		}

		builder.append('}');
		headersJSON = builder.toString();

		headersJSON = new String(Base64.encodeBase64(headersJSON.getBytes()));
		
		return headersJSON;
	}

	private static String escapeJsonString(String text)
	{
		StringBuilder sb = new StringBuilder(text.length());
		for (int i = 0; i < text.length(); i++)
		{
			char c = text.charAt(i);
			switch (c)
			{
				case '"': sb.append("\\\""); break;
				case '\\': sb.append("\\\\"); break;
				case '\n': sb.append("\\n"); break;
				case '\r': sb.append("\\r"); break;
				case '\t': sb.append("\\t"); break;
				default:
					if (c < 0x20 || c == '<' || c == '>' || c == 0x2028 || c == 0x2029)
					{
						sb.append(String.format("\\u%04x", (int) c));
					}
					else
					{
						sb.append(c);
					}
			}
		}
		return sb.toString();
	}

	/**
	 * Returns null for null or empty input, which both callers replace with an empty list;
	 * otherwise it splits on commas and trims, e.g. " a, b" gives ["a","b"], while "a,,b" keeps an
	 * empty entry.
	 */
	public List<String> converStringArrayToList(String excludeList) {
		
		List<String> excludeListcol = null;
		if(excludeList != null && !excludeList.isEmpty()){
			String[] arr;
			if(excludeList.contains(",")){
				arr = excludeList.split(",");
			}else{
				arr = new String[] {excludeList};
			}
			
			for (int i = 0; i < arr.length; i++)
			{
				arr[i] = arr[i].trim();
			}
			// The list is backed by the array and fixed-size, so it is cached in the context as
			// read-only in practice.
			excludeListcol = Arrays.asList(arr);
		}
		return excludeListcol;
	}
}
