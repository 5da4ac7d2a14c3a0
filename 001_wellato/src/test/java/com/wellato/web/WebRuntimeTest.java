/*
 * Starts the web app from a copy of src/main/webapp in an embedded Jetty on a free port, with
 * middleware.home pointing at the middleware-home folder, and drives it over HTTP with the user
 * agents below. get uses a fresh client for each call, so each call starts a new session; send
 * takes a client such as one that keeps cookies. page and decoded read the result back from the
 * HTML. State is shared across tests: the server and base are set once in start, one test edits
 * and restores the copied tc.properties, and the cloud-mode system property is set and cleared
 * inside its test.
 */
package com.wellato.web;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.sun.net.httpserver.HttpServer;
import com.wellato.web.controller.KonyWebCommon;
import com.wellato.web.filter.KonySPADetailsFilter;
import com.wellato.web.util.SQSMessageUtil;
import com.wellato.web.util.TCValidationListener;
import com.wellato.web.util.WAPDeviceDetectionUtility;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStreamReader;
import java.io.StringWriter;
import java.net.CookieManager;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.net.URI;
import java.net.http.HttpClient;
import java.net.http.HttpRequest;
import java.net.http.HttpResponse;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.util.Arrays;
import java.util.Base64;
import java.util.EnumSet;
import java.util.List;
import java.util.concurrent.CompletableFuture;
import java.util.regex.Matcher;
import java.util.regex.Pattern;
import java.util.stream.Stream;

import javax.servlet.DispatcherType;
import javax.servlet.http.HttpServlet;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.core.Appender;
import org.apache.logging.log4j.core.appender.WriterAppender;
import org.apache.logging.log4j.core.layout.PatternLayout;
import org.apache.tomcat.InstanceManager;
import org.apache.tomcat.SimpleInstanceManager;
import org.eclipse.jetty.annotations.ServletContainerInitializersStarter;
import org.eclipse.jetty.apache.jsp.JettyJasperInitializer;
import org.eclipse.jetty.plus.annotation.ContainerInitializer;
import org.eclipse.jetty.server.Server;
import org.eclipse.jetty.server.ServerConnector;
import org.eclipse.jetty.servlet.ServletContextHandler;
import org.eclipse.jetty.servlet.ServletHolder;
import org.eclipse.jetty.webapp.WebAppContext;
import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

/**
 * The web app as its web.xml joins it, in an embedded Jetty, with the sample middleware home.
 */
public class WebRuntimeTest {

	static final String IPHONE = "Mozilla/5.0 (iPhone; CPU iPhone OS 17_0 like Mac OS X) Mobile/15E148";
	static final String IPAD = "Mozilla/5.0 (iPad; CPU OS 17_0 like Mac OS X) Mobile/15E148";
	static final String ANDROID = "Mozilla/5.0 (Linux; Android 14; Pixel 8) Chrome/126 Mobile Safari/537.36";
	static final String NOKIA = "Nokia6300/2.0 (05.00) Profile/MIDP-2.0";
	static final String FIREFOX = "Mozilla/5.0 (X11; Linux x86_64; rv:128.0) Gecko/20100101 Firefox/128.0";
	/**
	 * Resolved against the working directory the tests run in.
	 */
	static final String HOME = Paths.get("middleware-home").toAbsolutePath().toString();

	/**
	 * Static, so start can fill it once and every test sees the same copy.
	 */
	@TempDir
	static Path webapp;

	static Server server;
	static String base;

	@BeforeAll
	static void start() throws Exception {
		// a copy of the web root, since one test changes its tc.properties
		Path source = Paths.get("src/main/webapp");
		// Files.walk gives a directory before its contents, so each folder is created before the
		// files in it are copied.
		try (Stream<Path> files = Files.walk(source)) {
			for (Path file : (Iterable<Path>) files::iterator) {
				Path target = webapp.resolve(source.relativize(file).toString());
				if (Files.isDirectory(file)) {
					Files.createDirectories(target);
				} else {
					Files.copy(file, target);
				}
			}
		}
		// Set before the server starts, since the startup checks read it;
		// startValidatesTheMiddlewareHomeAndLoadsTheDeviceRules expects the rules file path under
		// this folder.
		System.setProperty("middleware.home", HOME);

		// Port 0 lets the system pick a free port; base reads the chosen one after start.
		server = new Server(new InetSocketAddress("localhost", 0));
		WebAppContext context = new WebAppContext(webapp.toString(), "/");
		// With parent-first loading, the app's classes come from the test classpath, so the tests
		// can read the static state that WAPDeviceDetectionUtility and TCValidationListener hold
		// after startup.
		context.setParentLoaderPriority(true);
		// JSP support, as a container that serves JSPs sets it up
		context.setAttribute("org.eclipse.jetty.containerInitializers",
				Arrays.asList(new ContainerInitializer(new JettyJasperInitializer(), null)));
		context.setAttribute(InstanceManager.class.getName(), new SimpleInstanceManager());
		// Runs the container initializers set above, including the JSP one, when the context
		// starts.
		context.addBean(new ServletContainerInitializersStarter(context), true);
		// SQSMessageUtil is called by the host's code; this servlet calls it on a real request.
		context.addServlet(new ServletHolder(new HttpServlet() {
			@Override
			protected void doGet(HttpServletRequest req, HttpServletResponse resp) {
				SQSMessageUtil.logSessionRegistration(req, "spa", "demoapp");
				SQSMessageUtil.logNetworkCall(req, "getAccounts");
			}
		}), "/sqs");
		server.setHandler(context);
		server.start();
		base = "http://localhost:" + ((ServerConnector) server.getConnectors()[0]).getLocalPort();
	}

	@AfterAll
	static void stop() throws Exception {
		server.stop();
	}

	/**
	 * headers are name/value pairs; the builder is only given them when at least one pair is
	 * passed.
	 */
	static HttpResponse<String> send(HttpClient client, String path, String... headers) throws Exception {
		HttpRequest.Builder request = HttpRequest.newBuilder(URI.create(base + path));
		if (headers.length > 0) {
			request.headers(headers);
		}
		return client.send(request.build(), HttpResponse.BodyHandlers.ofString());
	}

	static HttpResponse<String> get(String path, String... headers) throws Exception {
		return send(HttpClient.newHttpClient(), path, headers);
	}

	/**
	 * The status plus the first word in an h1, e.g. "200 spaiphone"; an error page without an h1
	 * gives just "500".
	 */
	static String page(HttpResponse<String> response) {
		Matcher m = Pattern.compile("<h1>(\\w+)</h1>").matcher(response.body());
		return response.statusCode() + (m.find() ? " " + m.group(1) : "");
	}

	/**
	 * Takes the text between id="<id>"> and the next '<', which must exist, and decodes it from
	 * Base64 as UTF-8.
	 */
	static String decoded(HttpResponse<String> response, String id) {
		Matcher m = Pattern.compile("id=\"" + id + "\">([^<]*)<").matcher(response.body());
		assertTrue(m.find());
		return new String(Base64.getDecoder().decode(m.group(1)), StandardCharsets.UTF_8);
	}

	@Test
	public void startValidatesTheMiddlewareHomeAndLoadsTheDeviceRules() {
		// The sample rules file holds three subdevice families.
		assertEquals(HOME + "/middleware/middleware-bootconfig/tc/deviceDetectionLogic.xml", TCValidationListener.TC_DEVICE_DETECTION_FILE);
		assertEquals(3, WAPDeviceDetectionUtility.getDeviceDetection().getSubDeviceFamilies().size());
	}

	@Test
	public void spaDeviceGetsItsPageLessTheExcludedParamsAndHeaders() throws Exception {
		// password and pin are dropped from the parameters, and Authorization from the headers;
		// the quote in the X-Demo value comes back percent-encoded as %22.
		HttpResponse<String> response = get("/app?name=ann&password=secret&pin=1234",
				"User-Agent", IPHONE, "Authorization", "Basic x", "X-Demo", "d\"1");

		assertEquals("200 spaiphone", page(response));
		assertEquals("{\"name\":\"ann\"}", decoded(response, "paramsJSON"));
		String headers = decoded(response, "headersJSON");
		assertTrue(headers.contains("\"X-Demo\":\"d%221\""));
		assertFalse(headers.contains("Authorization"));
	}

	@Test
	public void khybridOrAChannelNotBuiltEndsInChannelNotFound() throws Exception {
		// Both the khybrid flag and a Nokia agent lead to a channel the app has no build for, and
		// the error page names ChannelNotFoundException.
		HttpResponse<String> hybrid = get("/app?khybrid=true", "User-Agent", IPHONE);
		assertEquals(500, hybrid.statusCode());
		assertTrue(hybrid.body().contains("ChannelNotFoundException"));

		HttpResponse<String> nokia = get("/app", "User-Agent", NOKIA);
		assertEquals(500, nokia.statusCode());
		assertTrue(nokia.body().contains("ChannelNotFoundException"));
	}

	@Test
	public void desktopAgentGetsDesktopwebRememberedInItsSession() throws Exception {
		// The cookie manager keeps the session cookie, so all three requests share one session;
		// only a fresh client with the same iPhone agent gets the SPA page.
		HttpClient browser = HttpClient.newBuilder().cookieHandler(new CookieManager()).build();
		assertEquals("200 desktopweb", page(send(browser, "/app", "User-Agent", FIREFOX)));
		assertEquals("200 desktopweb", page(send(browser, "/app", "User-Agent", FIREFOX)));
		// the same session with a phone's agent keeps the page it chose
		assertEquals("200 desktopweb", page(send(browser, "/app", "User-Agent", IPHONE)));
		assertEquals("200 spaiphone", page(get("/app", "User-Agent", IPHONE)));
	}

	@Test
	public void desktopServletAsksTridentForTheLatestMode() throws Exception {
		// Only the Trident agent gets the X-UA-Compatible header; the Firefox request checks that
		// it is absent.
		HttpResponse<String> trident = get("/desktopweb?a=1", "User-Agent", "Mozilla/5.0 (Windows NT 10.0; Trident/7.0; rv:11.0) like Gecko");
		assertEquals("200 desktopweb", page(trident));
		assertEquals("IE=edge", trident.headers().firstValue("X-UA-Compatible").orElse(null));
		assertEquals("{\"a\":\"1\"}", decoded(trident, "paramsJSON"));

		assertFalse(get("/desktopweb", "User-Agent", FIREFOX).headers().firstValue("X-UA-Compatible").isPresent());
	}

	@Test
	public void spaServletAnswersTheDestinationsBody() throws Exception {
		HttpServer destination = HttpServer.create(new InetSocketAddress("localhost", 0), 0);
		destination.createContext("/service", exchange -> {
			String body = exchange.getRequestMethod() + " " + exchange.getRequestURI() + " " + exchange.getRequestHeaders().getFirst("X-Custom")
					+ " " + exchange.getRequestHeaders().getFirst("Cookie") + " " + new String(exchange.getRequestBody().readAllBytes(), StandardCharsets.UTF_8);
			byte[] bytes = body.getBytes(StandardCharsets.UTF_8);
			exchange.sendResponseHeaders(200, bytes.length);
			exchange.getResponseBody().write(bytes);
			exchange.close();
		});
		destination.start();
		try {
			String url = "http://localhost:" + destination.getAddress().getPort() + "/service";
			// kCustomHeaders names X-Custom, which is passed on; the cookie "mw=localhost|KDS|c1"
			// arrives as "mw=c1", and the forwarded body keeps _desturl, re-encoded, and a=1 but
			// not kCustomHeaders.
			HttpResponse<String> post = HttpClient.newHttpClient().send(HttpRequest.newBuilder(URI.create(base + "/spa"))
					.header("Content-Type", "application/x-www-form-urlencoded").header("X-Custom", "hello")
					.header("Cookie", "mw=localhost|KDS|c1")
					.POST(HttpRequest.BodyPublishers.ofString("_desturl=" + url + "&kCustomHeaders=X-Custom&a=1")).build(),
					HttpResponse.BodyHandlers.ofString());
			assertEquals(200, post.statusCode());
			assertEquals("POST /service hello mw=c1 _desturl=http%3A%2F%2Flocalhost%3A" + destination.getAddress().getPort()
					+ "%2Fservice&a=1", post.body());

			// _method=get turns the forward into a GET with the parameters in the query string.
			HttpResponse<String> get = get("/spa?_method=get&a=2&_desturl=" + url);
			assertTrue(get.body().startsWith("GET /service?"));
			assertTrue(get.body().contains("a=2"));

			HttpResponse<String> failed = get("/spa?_desturl=" + url.replace("/service", "/missing"));
			assertEquals(500, failed.statusCode());
			assertTrue(failed.body().contains("Null Content returned"));

			// the same service under a name that allowedhosts doesn't list
			HttpResponse<String> refused = get("/spa?_desturl=" + url.replace("localhost", "127.0.0.1"));
			assertEquals(500, refused.statusCode());
			assertTrue(refused.body().contains("Null Content returned"));
		} finally {
			destination.stop(0);
		}
	}

	@Test
	public void spaServletClosesItsConnectionToTheDestination() throws Exception {
		// A bare socket lets the test watch the connection itself: it reads the request headers up
		// to the blank line, answers a two-byte body, then expects end of stream.
		try (ServerSocket destination = new ServerSocket(0, 1, InetAddress.getByName("localhost"))) {
			CompletableFuture<HttpResponse<String>> spa = HttpClient.newHttpClient().sendAsync(HttpRequest.newBuilder(
					URI.create(base + "/spa?_method=get&_desturl=http://localhost:" + destination.getLocalPort() + "/")).build(),
					HttpResponse.BodyHandlers.ofString());
			try (Socket connection = destination.accept()) {
				BufferedReader request = new BufferedReader(new InputStreamReader(connection.getInputStream(), StandardCharsets.US_ASCII));
				while (!request.readLine().isEmpty()) {
				}
				connection.getOutputStream().write("HTTP/1.1 200 OK\r\nContent-Length: 2\r\n\r\nok".getBytes(StandardCharsets.US_ASCII));
				assertEquals("ok", spa.get().body());
				// Bounds the wait, so a connection left open fails with a timeout instead of
				// hanging the run.
				connection.setSoTimeout(10000);
				assertEquals(-1, request.read());
			}
		}
	}

	@Test
	public void newSpaTargetPlatformsTakeEffectForTheNextSession() throws Exception {
		// The test edits the shared copy of tc.properties and restores it in finally, so later
		// tests still see the original file.
		Path tcProperties = webapp.resolve("tc.properties");
		String original = Files.readString(tcProperties);
		long modified = tcProperties.toFile().lastModified();
		assertEquals("200 spaandroid", page(get("/app", "User-Agent", ANDROID)));
		try {
			Files.writeString(tcProperties, "spatargetplatforms=spaiphone,desktopweb\n");
			// The timestamp is set past the original explicitly, so the rewrite counts as newer
			// even when it lands within the same clock tick.
			tcProperties.toFile().setLastModified(modified + 10000);
			// With spaandroid no longer listed, a new session with an Android agent gets a 500.
			assertEquals(500, get("/app", "User-Agent", ANDROID).statusCode());
		} finally {
			Files.writeString(tcProperties, original);
			// Restored with a still later time, so the last request again gets spaandroid.
			tcProperties.toFile().setLastModified(modified + 20000);
		}
		assertEquals("200 spaandroid", page(get("/app", "User-Agent", ANDROID)));
	}

	@Test
	public void filterPassesARequestWhenTheAppIsNotExpanded() throws Exception {
		// with no folder behind the context, getRealPath answers null
		Server unexpanded = new Server(new InetSocketAddress("localhost", 0));
		ServletContextHandler context = new ServletContextHandler();
		context.addFilter(KonySPADetailsFilter.class, "/*", EnumSet.of(DispatcherType.REQUEST));
		context.addServlet(new ServletHolder(new HttpServlet() {
			@Override
			protected void doGet(HttpServletRequest req, HttpServletResponse resp) throws IOException {
				resp.getWriter().print("passed");
			}
		}), "/*");
		unexpanded.setHandler(context);
		unexpanded.start();
		try {
			HttpResponse<String> response = HttpClient.newHttpClient().send(HttpRequest.newBuilder(URI.create(
					"http://localhost:" + ((ServerConnector) unexpanded.getConnectors()[0]).getLocalPort() + "/")).build(),
					HttpResponse.BodyHandlers.ofString());
			assertEquals("passed", response.body());
		} finally {
			unexpanded.stop();
		}
	}

	@Test
	public void sqsRecordsAreLoggedInCloudModeOnly() throws Exception {
		StringWriter log = new StringWriter();
		// Captures SQSMessageUtil's log output as bare messages, one per line.
		org.apache.logging.log4j.core.Logger logger = (org.apache.logging.log4j.core.Logger) LogManager.getLogger(SQSMessageUtil.class);
		Appender appender = WriterAppender.createAppender(PatternLayout.newBuilder().withPattern("%msg%n").build(), null, log, "sqs", false, true);
		appender.start();
		logger.addAppender(appender);
		try {
			get("/sqs", "User-Agent", IPHONE);
			assertFalse(log.toString().contains("Logging Session tracking details"));

			// With cloud mode on, each /sqs request logs two records, session registration then
			// network call, so the two requests give four; the finally block clears the flag and
			// detaches the appender for the other tests.
			System.setProperty(SQSMessageUtil.CLOUD_MODE, "true");
			get("/sqs", "User-Agent", IPHONE);
			get("/sqs", "User-Agent", IPAD);
		} finally {
			System.clearProperty(SQSMessageUtil.CLOUD_MODE);
			logger.removeAppender(appender);
		}
		List<String> records = Pattern.compile("Logging Session tracking details: (.*)").matcher(log.toString())
				.results().map(r -> r.group(1)).toList();
		assertEquals(4, records.size());
		assertTrue(records.get(0).contains("\"svcid\":\"RegisterKonySession\""));
		assertTrue(records.get(0).contains("\"aid\":\"demoapp\""));
		assertTrue(records.get(0).contains("\"plat\":\"ios\""));
		assertTrue(records.get(1).contains("\"svcid\":\"getAccounts\""));
		assertTrue(records.get(1).contains("\"chnl\":\"mobile\""));
		// an iPad's agent carries the mobile token too
		assertTrue(records.get(3).contains("\"chnl\":\"tablet\""));
	}

	@Test
	public void deviceRulesFindTheFamilyOfAnAgent() {
		// With no match, getDeviceFamilyIdentifier still returns a structure whose subDeviceFamily
		// is null, while the SPA lookup returns null itself.
		assertEquals("nokia", WAPDeviceDetectionUtility.getDeviceFamilyIdentifier(NOKIA).subDeviceFamily);
		assertEquals("Nokia6300", WAPDeviceDetectionUtility.getDeviceFamilyIdentifier(NOKIA).individualDeviceFamily);
		assertNull(WAPDeviceDetectionUtility.getDeviceFamilyIdentifier(FIREFOX).subDeviceFamily);
		assertEquals("android", WAPDeviceDetectionUtility.getSpaDeviceFamilyIdentifier(ANDROID).subDeviceFamily);
		// an Android tablet names the family but fails its rule
		assertNull(WAPDeviceDetectionUtility.getSpaDeviceFamilyIdentifier("Mozilla/5.0 (Linux; Android 14; Tab) Safari/537.36"));
		assertNull(WAPDeviceDetectionUtility.getSpaDeviceFamilyIdentifier(NOKIA));
	}

	@Test
	public void excludeListsAreCommaSeparatedAndTrimmed() {
		// Entries are split on commas and trimmed; an empty string gives null, not an empty list.
		KonyWebCommon common = new KonyWebCommon();
		assertEquals(Arrays.asList("password", "pin"), common.converStringArrayToList("password, pin"));
		assertEquals(Arrays.asList("Authorization"), common.converStringArrayToList(" Authorization "));
		assertNull(common.converStringArrayToList(""));
	}
}
