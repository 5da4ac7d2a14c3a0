/*
 * Builds JSON tracking records for session registrations and service calls, deriving channel and
 * platform from the user-agent header, and writes them to the debug log. Both entry points do
 * nothing unless the CLOUD_MODE system property is true, and both catch any Throwable so tracking
 * cannot break the calling request. Session registration also stores a random UUID on the request
 * under uuid.
 */
package com.wellato.web.util;

import com.wellato.log.adapter.LogFactory;
import com.wellato.log.adapter.Logger;
import com.wellato.web.KonyAppConfig;

import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.GregorianCalendar;
import java.util.TimeZone;
import java.util.UUID;

import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpSession;

import org.json.JSONArray;
import org.json.JSONObject;

public class SQSMessageUtil {
	private static final Logger logger = LogFactory
			.getLogger(SQSMessageUtil.class);

	public static final String REQUEST_IP = "rip";
	public static final String CHANNEL = "chnl";
	public static final String DEVICE_ID = "did";
	/**
	 * SESSION_ID and REQUEST_SESSION_ID share the key rsid, so either constant addresses the same
	 * JSON field.
	 */
	public static final String SESSION_ID = "rsid";
	public static final String SERVICE_ID = "svcid"; // "RegisterKonySession" is
														// for a session
														// creation call
	public static final String DEFAULT_SERVICE_ID = "RegisterKonySession";
	public static final String PLATFORM = "plat";
	public static final String APP_NAME = "aname";
	public static final String APP_TYPE = "atype";
	/**
	 * DEFAULT_APP_TYPE equals the APP_TYPE key itself, and logNetworkCall writes it as the value.
	 */
	public static final String DEFAULT_APP_TYPE = "atype";
	public static final String APP_ID = "aid";
	public static final String USER_AGENT = "ua";
	public static final String SESSION_TYPE = "stype";
	public static final String APP_VERSION = "aver";
	public static final String DEVICE_MODEL = "dm";
	public static final String OS_VERSION = "os";
	public static final String FORM_ID = "fid";
	public static final String TIME_STAMP = "ts";
	public static final String METRICS = "metrics";
	public static final String REPORT_DATA = "reportData";
	public static final String LAUNCH_DATES = "launchDates";
	public static final String CLOUD_MODE = "CLOUD_MODE";
	public static final String UNIQUE_ID = "uuid";
	public static final String REQUEST_SESSION_ID = "rsid";

	/**
	 * Gives the year, month and day, then the 24-hour time to the second, with no zone suffix;
	 * getDateUTCString fixes the zone to UTC.
	 */
	private static final String ISO_FORMAT = "yyyy-MM-dd HH:mm:ss";

	public static final void logSessionRegistration(
			HttpServletRequest request,String appType) {
		// The app id is read from the konyappconfig context attribute through the session; without
		// a session or that attribute, an empty string is passed on.
		HttpSession session = request.getSession(false);
		String appId = "";
		if (session != null) {
			KonyAppConfig appConfig = (KonyAppConfig) session
					.getServletContext().getAttribute("konyappconfig");
			if (appConfig != null) {
				appId = appConfig.getAppID();
			}
		}
		logSessionRegistration(request,appType, appId);
	}

	public static final void logSessionRegistration(
			HttpServletRequest request,String appType ,String appID) {
		logger.debug(String.format(
				"logSessionRegistration called: %s for appID: %s",appType, appID));

		// Boolean.valueOf gives true only for the text true in any letter case, so an unset or
		// other value returns early without creating a UUID.
		boolean cloudMode = Boolean.valueOf(System.getProperty(CLOUD_MODE));
		if (!cloudMode)
			return;
		try {
			if (appID == null) {
				appID = "";
			}

			String uuid = UUID.randomUUID().toString();
			logger.debug("Generated UUID: " + uuid);
			// The UUID is stored on the request before the record is built, so it is set even if a
			// later step throws.
			request.setAttribute(UNIQUE_ID, uuid);

			JSONObject logDetails = new JSONObject();
			@SuppressWarnings("unused")
			long currentTime = GregorianCalendar.getInstance()
					.getTimeInMillis();

			JSONArray jArray = new JSONArray();
			// rsid is first the UUID and is replaced by the session id when a session exists, so
			// sessionless requests are keyed by the UUID.
			logDetails.put(REQUEST_SESSION_ID, uuid);

			HttpSession session = request.getSession(false);
			if (null != session) {
				logDetails.put(REQUEST_SESSION_ID, session.getId());
			}
			jArray.put(uuid);

			logDetails.put(REQUEST_IP, request.getRemoteAddr());

			logDetails.put(CHANNEL, getChannel(request));
			logDetails.put(DEVICE_ID, "");
			logDetails.put(APP_NAME, appID);
			logDetails.put(APP_ID, appID);
			logDetails.put(SESSION_TYPE, "b2c");

			logDetails.put(DEVICE_MODEL, "");
			logDetails.put(APP_VERSION, "");
			logDetails.put(OS_VERSION, "");

			logDetails.put(PLATFORM, getPlatform(request));
			logDetails.put(APP_TYPE, appType);
			
			logDetails.put(FORM_ID, "");
			logDetails.put(SERVICE_ID, DEFAULT_SERVICE_ID);
			logDetails.put(USER_AGENT, request.getHeader("user-agent"));
			String ts = getDateUTCString();
			logDetails.put(TIME_STAMP, ts);
			logDetails.put(METRICS, new JSONArray());

			// Index 0 already holds the UUID, so this fills index 1 and launchDates becomes a
			// one-element array holding [uuid, ts].
			jArray.put(1, ts);
			JSONArray launchDatesArray = new JSONArray();
			launchDatesArray.put(jArray);
			logDetails.put(LAUNCH_DATES, launchDatesArray);

			logger.debug("Logging Session tracking details: " + logDetails);
		} catch (Throwable e) {
			logger.info(
					"Unable to send SQS message for session registration", e);
		}
	}

	public static final void logNetworkCall(HttpServletRequest request,
			String serviceID) {
		logger.debug("logNetworkCall called.." + serviceID);
		boolean cloudMode = Boolean.valueOf(System.getProperty(CLOUD_MODE));
		if (!cloudMode)
			return;
		try {
			JSONObject logDetails = new JSONObject();
			@SuppressWarnings("unused")
			long currentTime = GregorianCalendar.getInstance()
					.getTimeInMillis();

			// Without a session the record has no rsid, aname or aid fields, and the two app
			// fields also need a konyappconfig attribute.
			HttpSession session = request.getSession(false);
			if (null != session) {
				logDetails.put(REQUEST_SESSION_ID, session.getId());
				KonyAppConfig appConfig = (KonyAppConfig) session
						.getServletContext().getAttribute("konyappconfig");
				if (appConfig != null) {
					logDetails.put(APP_NAME, appConfig.getAppID());
					logDetails.put(APP_ID, appConfig.getAppID());
				}

			}
			logDetails.put(REQUEST_IP, request.getRemoteAddr());

			logDetails.put(CHANNEL, getChannel(request));
			logDetails.put(PLATFORM, getPlatform(request));
			logDetails.put(SERVICE_ID, serviceID);
			logDetails.put(APP_TYPE, DEFAULT_APP_TYPE);
			logDetails.put(USER_AGENT, request.getHeader("user-agent"));
			logger.debug("Logging Session tracking details: " + logDetails);
		} catch (Throwable e) {
			logger.info("Unable to send SQS Message for network call", e);
		}
	}

	private static String getPlatform(HttpServletRequest request) {
		// A request with no user-agent header makes toLowerCase throw NullPointerException here,
		// which the callers' catch logs at info level.
		String userAgent = request.getHeader("user-agent").toLowerCase()
				.toString();
		// detect what device the user loads the app on.
		if (userAgent.indexOf("android") != -1) {
			return "android";
		} else if ((userAgent.indexOf("iphone") != -1)
				|| (userAgent.indexOf("ipad") != -1)
				|| (userAgent.indexOf("ipod") != -1)) {
			return "ios";
		} else if ((userAgent.indexOf("bb10") != -1)
				|| (userAgent.indexOf("blackberry") != -1)) {
			return "blackberry";
		} else if (userAgent.indexOf("windows") != -1) {
			return "windows";
		} else if (userAgent.indexOf("j2me") != -1) {
			return "j2me";
		}
		return "";
	}

	private static String getChannel(HttpServletRequest request) {
		String userAgent = request.getHeader("user-agent").toLowerCase()
				.toString();
		// Any agent containing "mobile", including iPhone and Android phones, returns mobile
		// before the tablet checks, but for an iPad, whose agent carries "mobile" too.
		if (userAgent.indexOf("mobile") != -1 && userAgent.indexOf("ipad") == -1) {
			return "mobile";
		} else if ((userAgent.indexOf("ipad") != -1)
				|| (userAgent.indexOf("playbook") != -1)
				|| (userAgent.indexOf("hp-tablet") != -1)
				|| ((userAgent.indexOf("ipad") != -1) && (userAgent
						.indexOf("mobile") != -1))) {
			// playbook and hp-tablet agents reach this branch only when they lack mobile, since
			// the first test takes precedence; anything else falls to desktop.
			return "tablet";
		} else {
			return "desktop";
		}
	}

	/**
	 * SimpleDateFormat is not thread-safe and this instance is shared by all requests.
	 * getDateUTCString, its one user, is synchronized for that.
	 */
	private static final SimpleDateFormat simpleDateFormatter = new SimpleDateFormat(
			ISO_FORMAT);

	// format the date to a UTC string
	public static synchronized String getDateUTCString() {
		// Setting the zone on each call keeps the shared formatter in UTC whatever default zone it
		// was created with.
		TimeZone utc = TimeZone.getTimeZone("UTC");
		simpleDateFormatter.setTimeZone(utc);
		return simpleDateFormatter.format(new Date());
	}
}
