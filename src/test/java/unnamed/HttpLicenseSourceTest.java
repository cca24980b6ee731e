/*
 * Tests HttpLicenseSource and HttpConnector against an in-process HTTP server on a free local
 * port. Each request's method, URI, Proxy-Authorization and Authorization header is logged into
 * seen, so a test can check what reached the wire. The same server also acts as the proxy when a
 * test sets proxy settings. Each test gets a fresh server and an empty log through start and stop.
 */
package unnamed;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertThrows;
import static org.junit.Assert.assertTrue;

import java.net.HttpURLConnection;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.List;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;

import com.sun.net.httpserver.HttpServer;

public class HttpLicenseSourceTest {

	private static final byte[] BODY = "VERSION=1.0\n".getBytes(StandardCharsets.ISO_8859_1);

	private static final String BASIC = "Basic " + java.util.Base64.getEncoder()
			.encodeToString("user:password".getBytes(StandardCharsets.ISO_8859_1));

	private HttpServer server;
	private final List<String> seen = new ArrayList<>();

	@Before
	public void start() throws Exception {
		// Port 0 makes the OS pick a free port, which url() and the proxy test then read back from
		// getAddress.
		server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
		server.createContext("/", exchange -> {
			// getFirst yields null for an absent header, so entries read like "GET /license null
			// Basic ..." and test for both headers at once.
			seen.add(exchange.getRequestMethod() + " " + exchange.getRequestURI() + " "
					+ exchange.getRequestHeaders().getFirst("Proxy-Authorization") + " "
					+ exchange.getRequestHeaders().getFirst("Authorization"));
			boolean missing = exchange.getRequestURI().getPath().equals("/missing");
			// A length of -1 sends the 404 with no body, so the write below must be empty.
			exchange.sendResponseHeaders(missing ? 404 : 200, missing ? -1 : BODY.length);
			exchange.getResponseBody().write(missing ? new byte[0] : BODY);
			exchange.close();
		});
		server.start();
	}

	@After
	public void stop() {
		server.stop(0);
	}

	private String url(String path) {
		return "http://127.0.0.1:" + server.getAddress().getPort() + path;
	}

	@Test
	public void fetchesLicence() {
		HttpLicenseSource source = new HttpLicenseSource();
		source.setUrl(url("/license"));
		assertTrue(source.fetch());
		assertArrayEquals(BODY, source.getData());
		assertEquals("Operation Completed Successfully", source.getMessage());
	}

	@Test
	public void reportsFetchErrors() {
		HttpLicenseSource source = new HttpLicenseSource();
		// With no URL set, fetch returns false with a message and no request is made.
		assertFalse(source.fetch());
		assertEquals("URL is not set", source.getMessage());
		source.setUrl(url("/missing"));
		// A proxy host with no port is rejected with "Invalid proxy settings." before any
		// connection is attempted.
		source.setProxyHost("127.0.0.1");
		assertFalse(source.fetch());
		assertEquals("Invalid proxy settings.", source.getMessage());
		source.setProxyHost(null);
		assertFalse(source.fetch());
		// A 404 makes fetch return false with a message that begins with the status code.
		assertTrue(source.getMessage(), source.getMessage().startsWith("404"));
		// fetchStrict turns the same failure into a FetchException instead of a false result.
		assertThrows(FetchException.class, source::fetchStrict);
	}

	@Test
	public void fetchesThroughAuthenticatingProxy() {
		HttpLicenseSource source = new HttpLicenseSource();
		// The licence.test host is never contacted directly. The local server is set up as the
		// proxy, so it receives the absolute URI that the assertion below expects.
		source.setUrl("http://licence.test/license");
		source.setProxyHost("127.0.0.1");
		source.setProxyPort(String.valueOf(server.getAddress().getPort()));
		source.setProxyUser("user");
		source.setProxyPassword("password");
		assertTrue(source.getMessage(), source.fetch());
		// The credentials arrive as Proxy-Authorization, not Authorization.
		assertEquals("GET http://licence.test/license " + BASIC + " null", seen.get(0));
		HttpLicenseSource direct = new HttpLicenseSource();
		direct.setUrl("http://licence.test/license");
		// Without a proxy the host does not resolve, so fetch fails and the log stays at the
		// single proxied request.
		assertFalse(direct.fetch());
		assertEquals(1, seen.size());
	}

	@Test
	public void sendsCredentials() throws Exception {
		HttpConnector connector = new HttpConnector(url("/license"));
		connector.setCredentials("user", "password");
		HttpURLConnection con = connector.openConnection();
		assertEquals(200, con.getResponseCode());
		// HttpConnector sends its credentials as Authorization to the target itself, with a
		// path-only URI.
		assertEquals("GET /license null " + BASIC, seen.get(0));
	}
}
