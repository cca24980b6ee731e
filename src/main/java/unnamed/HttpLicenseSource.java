/*
 * Downloads license bytes over HTTP GET into the inherited data field, using the URL and proxy
 * settings held by LicenseSource. fetch reports every failure through the inherited message field
 * and a false result. fetchStrict runs the same steps but throws FetchException instead. Both give
 * a proxy user and password to HttpConnector only when proxyUser is set, and they refuse a proxy
 * host that has no port.
 */
package unnamed;

import java.io.DataInputStream;
import java.io.IOException;
import java.net.HttpURLConnection;
import java.net.MalformedURLException;
import java.net.UnknownHostException;

public class HttpLicenseSource extends LicenseSource {

	public HttpLicenseSource() {
		super();
	}

	@Override
	public boolean fetch() {
		try {
			// The URL is checked before any connector is built, so a missing URL never reaches new
			// URL() and never causes a MalformedURLException.
			if (url == null) {
				message = "URL is not set";
				return false;
			}
			HttpConnector connector = new HttpConnector(url);
			if (proxyHost != null) {
				if (proxyPort == null) {
					message = "Invalid proxy settings.";
					return false;
				}
				if (proxyUser == null) {
					connector.configureProxy(proxyHost, proxyPort);
				} else {
					connector.configureProxyAuth(proxyHost, proxyPort, proxyUser, proxyPassword);
				}
			}
			HttpURLConnection con = connector.openConnection();
			con.setRequestMethod("GET");
			con.setDoOutput(true);
			con.setDoInput(true);
			if (con.getResponseCode() == HttpURLConnection.HTTP_OK) {
				DataInputStream dis = new DataInputStream(con.getInputStream());
				// The buffer is sized from the Content-Length header, and readFully reads exactly
				// that many bytes or throws EOFException, which the IOException branch turns into
				// a false result.
				byte[] in = new byte[con.getContentLength()];
				dis.readFully(in);
				dis.close();
				// A zero-length body counts as a failure. In that case data keeps its previous
				// contents and the connection is not disconnected.
				if (in != null && in.length > 0) {
					data = new byte[in.length];
					for (int i = 0; i < in.length; i++) {
						data[i] = in[i];
					}
					message = "Operation Completed Successfully";
					con.disconnect();
					return true;
				} else {
					message = "Response is null";
					return false;
				}
			} else {
				message = con.getResponseCode() + " - " + con.getResponseMessage();
				return false;
			}
		} catch (MalformedURLException e) {
			message = "Invalid URL - " + e.getMessage();
			return false;
		} catch (UnknownHostException u) {
			message = "Unknow Host - " + u.getMessage();
			return false;
		} catch (IOException ie) {
			message = ie.getMessage();
			return false;
		}
	}

	@Override
	public boolean fetchStrict() throws FetchException {
		try {
			if (url == null) {
				throw new FetchException("URL is not set");
			}
			HttpConnector connector = new HttpConnector(url);
			if (proxyHost != null) {
				if (proxyPort == null) {
					throw new FetchException("Invalid proxy settings");
				}
				if (proxyUser == null) {
					connector.configureProxy(proxyHost, proxyPort);
				} else {
					connector.configureProxyAuth(proxyHost, proxyPort, proxyUser, proxyPassword);
				}
			}
			HttpURLConnection con = connector.openConnection();
			con.setRequestMethod("GET");
			con.setDoOutput(true);
			con.setDoInput(true);
			if (con.getResponseCode() == HttpURLConnection.HTTP_OK) {
				DataInputStream dis = new DataInputStream(con.getInputStream());
				byte[] in = new byte[con.getContentLength()];
				dis.readFully(in);
				dis.close();
				if (in != null && in.length > 0) {
					data = new byte[in.length];
					for (int i = 0; i < in.length; i++) {
						data[i] = in[i];
					}
					message = "Operation Completed Successfully";
					con.disconnect();
					return true;
				} else {
					message = "Response is null";
					return false;
				}
			} else {
				String status = con.getResponseCode() + " - " + con.getResponseMessage();
				throw new FetchException(status);
			}
		} catch (MalformedURLException e) {
			throw new FetchException("Invalid URL - " + e.getMessage(), e);
		} catch (UnknownHostException u) {
			throw new FetchException("Unknown Host - " + u.getMessage(), u);
		} catch (IOException ie) {
			throw new FetchException(ie.getMessage(), ie);
		}
	}

}
