/*
 * Shared state for sources that download licence bytes. Callers set the URL and optional proxy
 * host, port, user and password through the setters, then call fetch or fetchStrict, which
 * subclasses implement. After the call, getData and getMessage return whatever the subclass stored
 * in data and message. Both getters return the fields directly, so the array is shared with the
 * caller.
 */
package unnamed;

public abstract class LicenseSource {

	protected String url;
	protected String proxyHost;
	protected String proxyPort;
	protected String proxyUser;
	protected String proxyPassword;
	protected String message;
	protected byte[] data;

	public LicenseSource() {
	}

	public abstract boolean fetch();

	public abstract boolean fetchStrict() throws FetchException;

	public void setUrl(String url) {
		this.url = url;
	}

	public void setProxyHost(String proxyHost) {
		this.proxyHost = proxyHost;
	}

	public void setProxyPort(String proxyPort) {
		this.proxyPort = proxyPort;
	}

	public void setProxyUser(String proxyUser) {
		this.proxyUser = proxyUser;
	}

	public void setProxyPassword(String proxyPassword) {
		this.proxyPassword = proxyPassword;
	}

	public byte[] getData() {
		return data;
	}

	public String getMessage() {
		return message;
	}
}
