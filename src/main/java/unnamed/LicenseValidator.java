/*
 * Loads a license from properties bytes into static fields, then checks it against the running
 * host. loadLicense must run first, because validate and each check read the fields it sets, and
 * those fields are shared by the whole JVM. validate checks the RSA signature over the license
 * values, then the embedded certificate, then the time window, then the IP or MAC binding. Any
 * failure is thrown as LicenseException, and @SneakyThrows lets these checks throw it without
 * declaring it.
 */
package unnamed;

import java.io.BufferedReader;
import java.io.ByteArrayInputStream;
import java.io.IOException;
import java.io.InputStreamReader;
import java.net.InetAddress;
import java.net.NetworkInterface;
import java.net.SocketException;
import java.security.Provider;
import java.security.PublicKey;
import java.security.Security;
import java.security.Signature;
import java.security.cert.CertificateFactory;
import java.security.cert.X509Certificate;
import java.util.ArrayList;
import java.util.Enumeration;
import java.util.Iterator;
import java.util.Properties;
import java.util.StringTokenizer;
import java.util.Vector;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import lombok.SneakyThrows;

import org.apache.log4j.Logger;
import org.bouncycastle.asn1.x509.X509Name;

public class LicenseValidator {
	/**
	 * Starts at 100. reset sets it to -100, and from then on only checkIp returns early; the other
	 * checks still run.
	 */
	private static int state = 100;

	/**
	 * The license values that loadLicense stores. An optional value that is empty is not stored,
	 * so the field keeps whatever an earlier load left in it.
	 */
	private static String dependency, timeBound, start, end, binding, ip, signature, certificate, version, mac;

	private static final String embeddedSignature = "mnMYbEDD6Sykz5oSFxXfBGb0Wx1X6HEaSWyy8HgDbtpGcJGxWju8ULKFkOptJX4Fz6v+XNsP9/NYAr8PEhC7nlwageDSFcPlzpp6rFruZRkhpv+oNwiLDQHuGGOikHL+0BGPAErR/YcA8X9+jXudGvZmiAucZWtXe65taflH3QO1zYwHgvunOHDQ1qRN/fPuOCQkELxp4XWcn64o+S/tQMNpoi3hL6MZBL5SqiUrB92bLRdKYWfcXkUF3o/LAy+jYYo6IgMcjob4teYFHUjJ7tZ6N8tx/oZqUlp9O3Y+mBnEBwKziPwjvn+GGe7X67+nRyMGMAimBCCHEtD0rpIU9g==";

	private static Logger logger = Logger.getLogger(LicenseValidator.class);

	private static String demoNames[] = new String[] { "Demo", "Demo1", "Demo2", "Demo3", "Demo4", "Demo5" };

	public LicenseValidator() {

	}

	public static void reset() {
		state = -100;
	}

	/**
	 * Every key must be present, even "Product Name", which is never stored. START and END may be
	 * empty only when TIMEBOUND is not "Y". IP may be empty unless BINDING is "I", and MAC unless
	 * BINDING is "M". The broad catch also wraps this method's own LicenseExceptions, so the final
	 * message reads "license Stream is corrupted : " followed by the inner exception text.
	 */
	public static void loadLicense(byte[] license) throws LicenseException {
		if (license == null || license.length <= 0) {
			System.out.println("*******************LICENSE NOT FOUND IN THE JAR***********************");
			throw new LicenseException("license Stream is corrupted");
		}
		try {
			Properties p = new Properties();

			ByteArrayInputStream bais = new ByteArrayInputStream(license);
			p.load(bais);

			if (!p.containsKey("DEPENDENCY")) {
				throw new LicenseException("license Stream is corrupted");
			}
			if (!p.containsKey("TIMEBOUND")) {
				throw new LicenseException("license Stream is corrupted");
			}
			if (!p.containsKey("START")) {
				throw new LicenseException("license Stream is corrupted");
			}
			if (!p.containsKey("END")) {
				throw new LicenseException("license Stream is corrupted");
			}
			if (!p.containsKey("BINDING")) {
				throw new LicenseException("license Stream is corrupted");
			}
			if (!p.containsKey("IP")) {
				throw new LicenseException("license Stream is corrupted");
			}
			if (!p.containsKey("SIGNATURE")) {
				throw new LicenseException("license Stream is corrupted");
			}
			if (!p.containsKey("CERTIFICATE")) {
				throw new LicenseException("license Stream is corrupted");
			}
			if (!p.containsKey("VERSION")) {
				throw new LicenseException("license Stream is corrupted");
			}
			if (!p.containsKey("Product Name")) {
				throw new LicenseException("license Stream is corrupted");
			}
			if (!p.containsKey("MAC")) {
				throw new LicenseException("license Stream is corrupted");
			}
			String tmp = null;
			{
				tmp = p.getProperty("DEPENDENCY");
				if (tmp == null || tmp.length() == 0) {
					throw new LicenseException("license Stream is corrupted");
				} else {
					LicenseValidator.setDependency(tmp);
				}
			}
			{
				tmp = p.getProperty("TIMEBOUND");
				if (tmp == null || tmp.length() == 0) {
					throw new LicenseException("license Stream is corrupted");
				} else {
					LicenseValidator.setTimeBound(tmp);
				}
			}
			{
				tmp = p.getProperty("START");
				if (tmp == null || tmp.length() == 0) {
					// TIMEBOUND must be a non-empty string by this point, because the block above
					// checked it. That makes this equals call safe from a null value.
					if (p.getProperty("TIMEBOUND").equals("Y")) {
						throw new LicenseException("license Stream is corrupted");
					}
				} else {
					LicenseValidator.setStart(tmp);
				}
			}
			{
				tmp = p.getProperty("END");
				if (tmp == null || tmp.length() == 0) {
					if (p.getProperty("TIMEBOUND").equals("Y")) {
						throw new LicenseException("license Stream is corrupted");
					}
				} else {
					LicenseValidator.setEnd(tmp);
				}
			}
			{
				tmp = p.getProperty("BINDING");
				if (tmp == null || tmp.length() == 0) {
					throw new LicenseException("license Stream is corrupted");
				} else {
					LicenseValidator.setBinding(tmp);
				}
			}
			{
				tmp = p.getProperty("IP");
				if (tmp == null || tmp.length() == 0) {
					if (p.getProperty("BINDING").equals("I")) {
						throw new LicenseException("license Stream is corrupted");
					}
				} else {
					LicenseValidator.setIp(tmp);
				}
			}
			{
				tmp = p.getProperty("MAC");
				if (tmp == null || tmp.length() == 0) {
					if (p.getProperty("BINDING").equals("M")) {
						throw new LicenseException("license Stream is corrupted");
					}
				} else {
					LicenseValidator.setMac(tmp);
				}
			}
			{
				tmp = p.getProperty("SIGNATURE");
				if (tmp == null || tmp.length() == 0) {
					throw new LicenseException("license Stream is corrupted");
				} else {
					LicenseValidator.setSignature(tmp);
				}
			}
			{
				tmp = p.getProperty("CERTIFICATE");
				if (tmp == null || tmp.length() == 0) {
					throw new LicenseException("license Stream is corrupted");
				} else {
					LicenseValidator.setCertificate(tmp);
				}
			}
			{
				tmp = p.getProperty("VERSION");
				if (tmp == null || tmp.length() == 0) {
					throw new LicenseException("license Stream is corrupted");
				} else {
					LicenseValidator.setVersion(tmp);
				}
			}
		} catch (Exception e) {
			throw new LicenseException("license Stream is corrupted : " + e.toString());
		}
	}

	/**
	 * This method shall parse the IP address from the license file store and check against the IP Address of the system
	 * 
	 */
	@SneakyThrows
	private static void checkIp() {
		if (state != -100) {
			if (binding.equals("I")) {
				boolean found = false;
				StringTokenizer st = new StringTokenizer(ip, ",");
				String data = null;
				ArrayList<String> iplist = new ArrayList<String>();
				try {
					Enumeration en = NetworkInterface.getNetworkInterfaces();
					while (en.hasMoreElements()) {
						Enumeration in = ((NetworkInterface) en.nextElement()).getInetAddresses();
						while (in.hasMoreElements()) {
							InetAddress ia = (InetAddress) in.nextElement();
							iplist.add(ia.getHostAddress());
							logger.info("IP address: " + ia.getHostAddress());
						}
					}
				} catch (SocketException se) {
					logger.error("CheckIP SocketExp::: " + se.toString());
					throw new LicenseException("Error Occured while validating license file : " + se.toString());
				} catch (Exception e) {
					logger.error("CheckIP Exp:: " + e.toString());

					throw new LicenseException("Error Occured while validating license file : " + e.toString());
				}
				while (st.hasMoreTokens()) {
					data = st.nextToken();
					if (iplist.contains(data)) {
						found = true;
						break;
					}
				}
				if (!found) {
					logger.error("checkIP()::::IP address not found");
					throw new LicenseException("Invalid license .Please procure a valid license");
				}
			}
		}
	}

	@SneakyThrows
	public static void checkMac() {
		String mac_id = null;
		String macWin = null;
		BufferedReader input = null;
		Process process = null;
		String os = System.getProperty("os.name").toLowerCase();
		if (binding.equals("M")) {
			if (os.trim().startsWith("windows") || os.trim().indexOf("windows") > 0) {
				try {
					process = Runtime.getRuntime().exec("ipconfig /all");
					input = new BufferedReader(new InputStreamReader(process.getInputStream()));
					// only the first physical address reported is used
					while ((macWin = input.readLine()) != null) {
						Pattern p = Pattern.compile(".*Physical Address.*: (.*)");
						Matcher m = p.matcher(macWin);
						if (m.matches()) {
							mac_id = m.group(1);
							break;
						}
					}
					input.close();
				} catch (IOException e) {
					throw new LicenseException("Invalid license .Please procure a valid license:" + e.toString());
				}
				if (!mac.equals(mac_id)) {
					throw new LicenseException("Invalid license .Please procure a valid license");
				}
			} else {
				try {
					process = Runtime.getRuntime().exec("ifconfig");
					input = new BufferedReader(new InputStreamReader(process.getInputStream()));

					for (;;) {
						String line;
						int offset = 0;
						line = input.readLine();
						if (line == null) {
							logger.debug("End of input breaking out of the loop");
							break;
						}
						// Only lines where "HWaddr" appears after column 0 are used. The text
						// after the marker is kept as it stands, with no trimming, and the last
						// such line read wins.
						offset = line.indexOf("HWaddr");
						if (offset > 0) {
							logger.debug("HWaddr found at index" + offset);
						} else {
							logger.debug("HWaddr not found in the line read");
							continue;
						}

						String mac_exe = line.substring(offset + "HWaddr".length());

						if (null != mac_exe) {
							mac_id = mac_exe;
							logger.debug("mac Value is " + mac_id);
						}
					}
					input.close();
				} catch (IOException e) {
					throw new LicenseException("Invalid license .Please procure a valid license:" + e.toString());
				}
				// mac_id stays null if no line matched, and then the equals call fails and the
				// license is rejected.
				if (!mac.equals(mac_id)) {
					throw new LicenseException("Invalid license .Please procure a valid license");
				}
			}
		}
	}

	@SneakyThrows
	private static void checkTime() {
		// START and END are parsed as epoch milliseconds, and both bounds are inclusive. For
		// example, with start 1000, end 2000 and a current time of 2000, neither s > c nor e < c
		// holds, so the license passes. A value that is not a number throws NumberFormatException.
		if (timeBound.equals("Y")) {
			long s = Long.parseLong(start);
			long e = Long.parseLong(end);
			long c = System.currentTimeMillis();
			if (s > c) {
				logger.error("License is not yet valid");
				throw new LicenseException("License is not yet valid");
			}
			if (e < c) {
				logger.error("License has expired");
				throw new LicenseException("License has expired");
			}
			logger.error("License is valid with respect to time");
		}
	}

	@SneakyThrows
	private static void checkSignature() {
		String vendor = null;
		Provider p = null;

		vendor = System.getProperty("java.vendor");
		if (vendor.indexOf("IBM") < 0) {
			p = Security.getProvider("SunRsaSign");
		} else {
			p = Security.getProvider("IBMJCE");
		}

		byte[] signedData = null;
		byte[] signedBytes = null;

		signedData = buildSignedData();
		signedBytes = Base64.decode(signature);
		String pemCert = toPemCertificate(certificate);
		java.security.cert.X509Certificate x509Certificate = parseCertificate(pemCert);
		PublicKey key = x509Certificate.getPublicKey();
		boolean passed = false;
		try {
			Signature sig = Signature.getInstance("SHA1withRSA", p);
			sig.initVerify(key);
			sig.update(signedData);
			passed = sig.verify(signedBytes);
		} catch (Exception e) {
			logger.error("CheckSignature  " + e.toString());
			throw new LicenseException("Error Occured while validating license file : " + e.toString());
		}
		if (!passed) {
			throw new LicenseException("License file is corrupted");
		}
		verifyEmbeddedSignature(x509Certificate.getSignature());
	}

	/**
	 * Compares the signature of the license certificate with the expected one.
	 */
	@SneakyThrows
	private static void verifyEmbeddedSignature(byte[] embedded) {
		try {
			byte[] originalSignature = Base64.decode(embeddedSignature);
			boolean flag = true;
			// Any length difference or byte mismatch throws. The catch below also catches that
			// LicenseException and throws it again under the "Error Occured while validating
			// license file" prefix.
			if ((originalSignature != null) && originalSignature.length == embedded.length) {
				for (int i = 0; i < embedded.length; i++) {
					if (embedded[i] != originalSignature[i]) {
						flag = false;
						break;
					}
				}
				if (!flag) {
					throw new LicenseException("Invalid license .Please procure a valid license");
				}
			} else {
				throw new LicenseException("Invalid license .Please procure a valid license");
			}
		} catch (Exception e) {
			logger.error("Verify Signature:: " + e.toString());
			throw new LicenseException("Error Occured while validating license file : " + e.toString());
		}
	}

	/**
	 * Builds the exact text that SIGNATURE covers: each key name followed directly by its value,
	 * in a fixed order. A null field is appended as the text "null". For example, dependency "A",
	 * timeBound "N" and start null give "DEPENDENCYATIMEBOUNDNSTARTnullEND...". Changing the order
	 * or the key names makes every existing signature fail to verify.
	 */
	static byte[] buildSignedData() {
		StringBuffer b = new StringBuffer();
		b.append("DEPENDENCY").append(dependency).append("TIMEBOUND").append(timeBound).append("START").append(start)
				.append("END").append(end).append("BINDING").append(binding).append("IP").append(ip).append("MAC")
				.append(mac).append("VERSION").append(version);
		return b.toString().getBytes();
	}

	/**
	 * Wraps the certificate text as PEM, breaking it into 64-character lines. With 130 characters
	 * the lines are 64, 64 and 2. With exactly 128 the loop stops with 64 characters left, which
	 * become the last line before the footer.
	 */
	private static String toPemCertificate(String cert) {
		String pemHeader = "-----BEGIN CERTIFICATE-----";
		String pemTail = "-----END CERTIFICATE-----";
		int offset = 64;
		String pemCertificate = pemHeader;
		while (cert.length() > offset) {
			String line = cert.substring(0, offset);
			pemCertificate += "\n" + line;
			cert = cert.substring(offset, cert.length());
		}
		if (cert.length() > 0) {
			pemCertificate += "\n" + cert + "\n" + pemTail;
		} else {
			pemCertificate += "\n" + pemTail;
		}
		return pemCertificate;
	}

	@SneakyThrows
	private static X509Certificate parseCertificate(String pemCert) {
		X509Certificate x509Certificate = null;
		try {
			ByteArrayInputStream bais = new ByteArrayInputStream(pemCert.getBytes());
			x509Certificate = (X509Certificate) CertificateFactory.getInstance("X.509").generateCertificate(bais);
			bais.close();
		} catch (Exception e) {
			logger.error("getX509Certificate  " + e.toString());

			throw new LicenseException("Error Occured while validating license file : " + e.toString());
		}
		return x509Certificate;
	}

	/**
	 * Succeeds as soon as one of the given certificates carries the expected organisation or CA common name.
	 */
	@SneakyThrows
	public static void checkCaIssued(X509Certificate cert, X509Certificate[] caCerts) {
		int i = 0;
		try {
			for (i = 0; i < caCerts.length; i++) {
				String subject = caCerts[i].getSubjectX500Principal().toString();
				if (subject != null && subject.length() > 0) {
					X509Name x509 = new X509Name(subject);
					Vector o = x509.getValues(X509Name.O);
					Vector cn = x509.getValues(X509Name.CN);
					Iterator iterator = null;
					if (o != null && o.size() > 0) {
						iterator = o.iterator();
						while (iterator.hasNext()) {
							if (((String) iterator.next()).trim().equals("Example Trust Ltd.")) {
								return;
							}
						}
						iterator = cn.iterator();
						while (iterator.hasNext()) {
							if (((String) iterator.next()).trim()
									.equals("Example Trust Certifying Authority")) {
								return;
							}
						}
					}
				} else {
					throw new LicenseException("Issuer of the certificate could not be verified.");
				}
			}
		} catch (Exception e) {
			logger.error("isExampleCAIssued  " + e.toString());

			throw new LicenseException("Error Occured while validating license file : " + e.toString());
		}
		throw new LicenseException("Certificate not EXAMPLE-CA dependent");
	}

	@SneakyThrows
	public static void checkDemo(X509Certificate cert, X509Certificate[] caCerts) {
		int i = 0;
		boolean flag = false;
		try {
			String subject = cert.getSubjectX500Principal().toString();
			if (subject != null && subject.length() > 0) {
				String data[] = subject.split(",");
				String CN = null;
				for (String value : data) {
					if (value.startsWith("CN=")) {
						CN = value.substring("CN=".length());
					}
				}
				for (i = 0; i < demoNames.length; i++) {
					if (demoNames[i].equalsIgnoreCase(CN)) {
						flag = true;
					}
				}
				if (flag) {
					checkCaIssued(cert, caCerts);
				} else {
					throw new LicenseException("Certificate not valid for evaluation version");
				}
			} else {
				throw new LicenseException("Issuer of the certificate could not be verified.");
			}
		} catch (Exception e) {
			logger.error("isDemo  " + e.toString());
			throw new LicenseException("Error Occured while validating license file : " + e.toString());
		}
	}

	/**
	 * The order is signature, time, IP, MAC. The first failure throws, so the later checks do not
	 * run.
	 */
	public static void validate() {
		checkSignature();
		checkTime();
		checkIp();
		checkMac();
	}

	public static String getDependency() {
		return dependency;
	}

	private static void setDependency(String dependency) {
		LicenseValidator.dependency = dependency;
	}

	private static void setStart(String start) {
		LicenseValidator.start = start;
	}

	private static void setEnd(String end) {
		LicenseValidator.end = end;
	}

	private static void setBinding(String binding) {
		LicenseValidator.binding = binding;
	}

	private static void setIp(String ip) {
		LicenseValidator.ip = ip;
	}

	private static void setSignature(String signature) {
		LicenseValidator.signature = signature;
	}

	private static void setCertificate(String certificate) {
		LicenseValidator.certificate = certificate;
	}

	public static String getVersion() {
		return version;
	}

	private static void setVersion(String version) {
		LicenseValidator.version = version;
	}

	private static void setMac(String mac) {
		LicenseValidator.mac = mac;
	}

	public static String getTimeBound() {
		return timeBound;
	}

	/**
	 * This is the only public setter. It changes TIMEBOUND after loading, which affects both
	 * checkTime and the data that checkSignature verifies.
	 */
	public static void setTimeBound(String timeBound) {
		LicenseValidator.timeBound = timeBound;
	}

}
