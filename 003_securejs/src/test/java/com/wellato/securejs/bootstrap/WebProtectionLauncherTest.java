package com.wellato.securejs.bootstrap;

import static org.junit.jupiter.api.Assertions.assertArrayEquals;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.sun.net.httpserver.HttpServer;
import com.wellato.securejs.keygen.KeyGenerator;
import com.wellato.securejs.keygen.KeyGeneratorTest;
import com.wellato.stubs.ProtectionService;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.PrintStream;
import java.io.Reader;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.security.KeyPair;
import java.security.KeyPairGenerator;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Properties;
import java.util.concurrent.atomic.AtomicInteger;

import javax.servlet.http.HttpServletRequest;

import org.eclipse.jetty.proxy.ProxyServlet;
import org.eclipse.jetty.server.Server;
import org.eclipse.jetty.server.ServerConnector;
import org.eclipse.jetty.servlet.ServletContextHandler;
import org.eclipse.jetty.servlet.ServletHolder;
import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

/**
 * Runs the launcher against the protection service stand-in, with credentials made by KeyGenerator.
 */
public class WebProtectionLauncherTest {

    @TempDir
    static Path dir;

    static HttpServer service;
    static Properties credentials = new Properties();
    static byte[] archive = "PK\u0003\u0004 archive bytes \u00ff".getBytes(StandardCharsets.ISO_8859_1);

    @BeforeAll
    static void startService() throws Exception {
        service = new ProtectionService("demo-client", "demo-secret").start(0);
        KeyPairGenerator generator = KeyPairGenerator.getInstance("RSA");
        generator.initialize(2048);
        KeyPair pair = generator.generateKeyPair();
        Files.createDirectories(dir.resolve("keys"));
        Files.createDirectories(dir.resolve("out"));
        KeyGeneratorTest.writePem(dir.resolve("keys/private_key.pem"), "PRIVATE KEY", pair.getPrivate().getEncoded());
        KeyGeneratorTest.writePem(dir.resolve("public_key.pem"), "PUBLIC KEY", pair.getPublic().getEncoded());
        Files.write(dir.resolve("app.zip"), archive);
        KeyGenerator.main(new String[] { "--client-id", "demo-client", "--client-secret", "demo-secret",
                "--public-key-path", dir.resolve("public_key.pem").toString(), "--out-dir", dir.toString() });
        try (Reader reader = Files.newBufferedReader(dir.resolve("securejs.properties"))) {
            credentials.load(reader);
        }
    }

    @AfterAll
    static void stopService() {
        service.stop(0);
    }

    static String[] args(String... extra) {
        List<String> args = new ArrayList<>(Arrays.asList("--apaas-url",
                "http://localhost:" + service.getAddress().getPort() + "/services",
                "--client-id", credentials.getProperty("ci"), "--client-secret", credentials.getProperty("cs"),
                "--enc-key", credentials.getProperty("id"), "--encryption-keys-directory", dir.resolve("keys").toString(),
                "--app", dir.resolve("app.zip").toString(), "--output-directory", dir.resolve("out").toString()));
        args.addAll(Arrays.asList(extra));
        return args.toArray(new String[0]);
    }

    /**
     * Runs main and returns what the service stand-in printed meanwhile.
     */
    static String launch(String... extra) throws Exception {
        Files.deleteIfExists(dir.resolve("out/protected_app.zip"));
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        PrintStream stdout = System.out;
        System.setOut(new PrintStream(out, true, StandardCharsets.UTF_8));
        try {
            WebProtectionLauncher.main(args(extra));
        } finally {
            System.setOut(stdout);
        }
        assertArrayEquals(archive, Files.readAllBytes(dir.resolve("out/protected_app.zip")));
        return out.toString(StandardCharsets.UTF_8);
    }

    @Test
    public void protectsDownloadsAndDeletes() throws Exception {
        String served = launch("--protection-preset", "basic", "--no-proxy-server");

        assertTrue(served.contains("POST /services/oauth2/token"));
        assertTrue(served.contains("protection_blueprint: {\n  \"targets\""));
        assertTrue(served.matches("(?s).*DELETE /services/apaas/v1/protection/[-0-9a-f]+\n.*"));
    }

    @Test
    public void customBlueprintCarriesTheExcludes() throws Exception {
        Files.writeString(dir.resolve("excludes.txt"), "lib/vendor.js\nassets/\n");
        Files.writeString(dir.resolve("blueprint.json"), "{\"targets\": {\"target_1\": {\"level\": \"custom\"}}}");

        String served = launch("--custom-protection-blueprint", dir.resolve("blueprint.json").toString(),
                "--exclude-file-list", dir.resolve("excludes.txt").toString(), "--no-proxy-server");

        assertTrue(served.contains(
                "protection_blueprint: {\"targets\":{\"target_1\":{\"level\":\"custom\",\"ignorePaths\":[\"lib/vendor.js\",\"assets/\"]}}}"));
    }

    @Test
    public void goesThroughTheProxyButNotForBypassedHosts() throws Exception {
        AtomicInteger proxied = new AtomicInteger();
        Server proxy = new Server(new InetSocketAddress("localhost", 0));
        ServletContextHandler context = new ServletContextHandler();
        context.addServlet(new ServletHolder(new ProxyServlet() {
            @Override
            protected String rewriteTarget(HttpServletRequest request) {
                proxied.incrementAndGet();
                return super.rewriteTarget(request);
            }
        }), "/*");
        proxy.setHandler(context);
        proxy.start();
        try {
            String port = String.valueOf(((ServerConnector) proxy.getConnectors()[0]).getLocalPort());
            launch("--protection-preset", "MODERATE", "--proxy-scheme", "http", "--proxy-host", "localhost", "--proxy-port", port);
            assertEquals(6, proxied.get());

            launch("--protection-preset", "MODERATE", "--proxy-scheme", "http", "--proxy-host", "localhost", "--proxy-port", port,
                    "--proxy-bypass-list", "example.org", "localhost");
            assertEquals(6, proxied.get());
        } finally {
            proxy.stop();
        }
    }

    @Test
    public void wrongInputIsReported() throws Exception {
        assertFalse(new WebProtectionLauncher(args("--protection-preset", "BASIC", "--no-proxy-server"), new ProtectionBuildProperties()).hasErrors());
        assertTrue(new WebProtectionLauncher(args("--protection-preset", "EXTREME", "--no-proxy-server"), new ProtectionBuildProperties()).hasErrors());
        assertTrue(new WebProtectionLauncher(args("--protection-preset", "BASIC"), new ProtectionBuildProperties()).hasErrors());
        assertTrue(new WebProtectionLauncher(new String[] { "--protection-preset", "BASIC", "--no-proxy-server" }, new ProtectionBuildProperties()).hasErrors());

        Path otherKeys = Files.createDirectories(dir.resolve("other"));
        KeyPairGenerator generator = KeyPairGenerator.getInstance("RSA");
        generator.initialize(2048);
        KeyGeneratorTest.writePem(otherKeys.resolve("private_key.pem"), "PRIVATE KEY", generator.generateKeyPair().getPrivate().getEncoded());
        String[] otherKey = args("--protection-preset", "BASIC", "--no-proxy-server");
        otherKey[9] = otherKeys.toString();
        assertTrue(new WebProtectionLauncher(otherKey, new ProtectionBuildProperties()).hasErrors());

        // an encryption key that is not Base64, or is shorter than its IV
        for (String encKey : new String[] { "not base64!", "AAAA" }) {
            String[] wrongKey = args("--protection-preset", "BASIC", "--no-proxy-server");
            wrongKey[7] = encKey;
            assertTrue(new WebProtectionLauncher(wrongKey, new ProtectionBuildProperties()).hasErrors());
        }
    }

    @Test
    public void refusedCredentialsEndTheRun() throws Exception {
        String[] refused = args("--protection-preset", "BASIC", "--no-proxy-server");
        Path keys = dir.resolve("keys");
        KeyGenerator.main(new String[] { "--client-id", "demo-client", "--client-secret", "wrong-secret",
                "--public-key-path", dir.resolve("public_key.pem").toString(), "--out-dir", keys.toString() });
        Properties wrong = new Properties();
        try (Reader reader = Files.newBufferedReader(keys.resolve("securejs.properties"))) {
            wrong.load(reader);
        }
        refused[3] = wrong.getProperty("ci");
        refused[5] = wrong.getProperty("cs");
        refused[7] = wrong.getProperty("id");

        IOException e = assertThrows(IOException.class, () -> WebProtectionLauncher.main(refused));
        assertTrue(e.getMessage().startsWith("getOAuthToken: 401"));
    }
}
