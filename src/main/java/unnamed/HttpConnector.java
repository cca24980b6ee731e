/*
 * Builds an HttpURLConnection for one URL, optionally routed through an HTTP proxy and carrying
 * Basic credentials. Callers first store settings through configureProxy, configureProxyAuth or
 * setCredentials, then call openConnection, which reads those fields to pick the proxy and add the
 * Authorization headers. Nothing is sent until the caller uses the returned connection.
 */
package unnamed;

import java.io.IOException;
import java.net.HttpURLConnection;
import java.net.InetSocketAddress;
import java.net.Proxy;
import java.net.URL;

public class HttpConnector {

	private String url;
	private String proxyHost;
	private String proxyPort;
	private String proxyUser;
	private String proxyPassword;
	private String user;
	private String password;
	/**
	 * Holds the connection made by the latest openConnection call; each call replaces it.
	 */
	private HttpURLConnection con;

	public HttpConnector(String url) {
		this.url = url;
	}

	public void configureProxy(String proxyHost, String proxyPort) {
		setProxyHost(proxyHost);
		setProxyPort(proxyPort);
	}

	public void configureProxyAuth(String proxyHost, String proxyPort, String proxyUser, String proxyPassword) {
		setProxyHost(proxyHost);
		setProxyPort(proxyPort);
		setProxyUser(proxyUser);
		setProxyPassword(proxyPassword);
	}

	public void setCredentials(String user, String password) {
		setUser(user);
		setPassword(password);
	}

	private void setUser(String user) {
		this.user = user;
	}

	private void setPassword(String password) {
		this.password = password;
	}

	public String getUser() {
		return user;
	}

	public String getPassword() {
		return password;
	}

	private void setProxyHost(String proxyHost) {
		this.proxyHost = proxyHost;
	}

	public String getProxyHost() {
		return proxyHost;
	}

	private void setProxyPort(String proxyPort) {
		this.proxyPort = proxyPort;
	}

	public String getProxyPort() {
		return proxyPort;
	}

	private void setProxyUser(String user) {
		this.proxyUser = user;
	}

	public String getProxyUser() {
		return proxyUser;
	}

	private void setProxyPassword(String password) {
		this.proxyPassword = password;
	}

	public String getProxyPassword() {
		return proxyPassword;
	}

	/**
	 * A proxy is used only when proxyHost is set, and proxyPort must then hold a decimal integer,
	 * or Integer.parseInt throws NumberFormatException. URL.openConnection does not connect, so
	 * the caller can still set the request method before the first request.
	 */
	public HttpURLConnection openConnection() throws IOException {
		URL address = new URL(url);
		con = (HttpURLConnection) (proxyHost == null ? address.openConnection() : address.openConnection(
				new Proxy(Proxy.Type.HTTP, new InetSocketAddress(proxyHost, Integer.parseInt(proxyPort)))));
		// Proxy credentials are sent only together with a proxy. The header value is "Basic "
		// followed by Base64.encode of "user:password", and the bytes come from the platform
		// default charset.
		if (proxyHost != null && proxyUser != null) {
			StringBuffer credentials = new StringBuffer();
			credentials.append(proxyUser).append(":").append(proxyPassword);
			con.setRequestProperty("Proxy-Authorization", "Basic " + Base64.encode(credentials.toString().getBytes()));
		}
		// The server Authorization header is set whenever user is non-null, even if password is
		// null, in which case the text "null" follows the colon.
		if (user != null) {
			StringBuffer credentials = new StringBuffer();
			credentials.append(user).append(":").append(password);
			con.setRequestProperty("Authorization", "Basic " + Base64.encode(credentials.toString().getBytes()));
		}
		return con;
	}

}
