/*
 * Tests the static LicenseValidator using a properties licence and two PEM certificates loaded
 * from test resources next to this class. Every load replaces the licence the validator holds, so
 * later calls see whatever was loaded last. The tests cover parsing, MAC binding, certificate
 * checks and signature validation by changing single lines of the resource text.
 */
package unnamed;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertThrows;
import static org.junit.Assert.assertTrue;

import java.io.InputStream;
import java.nio.charset.StandardCharsets;
import java.security.cert.CertificateFactory;
import java.security.cert.X509Certificate;

import org.junit.Test;

public class LicenseValidatorTest {

	private static String licence() throws Exception {
		// The resource name is relative, so the file is looked up in the package folder of this
		// class on the classpath.
		try (InputStream in = LicenseValidatorTest.class.getResourceAsStream("license.properties")) {
			return new String(in.readAllBytes(), StandardCharsets.ISO_8859_1);
		}
	}

	private static X509Certificate certificate(String name) throws Exception {
		try (InputStream in = LicenseValidatorTest.class.getResourceAsStream(name)) {
			return (X509Certificate) CertificateFactory.getInstance("X.509").generateCertificate(in);
		}
	}

	private static void load(String text) throws LicenseException {
		// ISO-8859-1 keeps a one-to-one mapping between chars and bytes, so the text edits in the
		// tests change exactly the bytes intended.
		LicenseValidator.loadLicense(text.getBytes(StandardCharsets.ISO_8859_1));
	}

	@Test
	public void loadsCompleteLicenceAndRefusesIncompleteOnes() throws Exception {
		load(licence());
		assertEquals("1.0", LicenseValidator.getVersion());
		assertEquals("Core", LicenseValidator.getDependency());
		// The (?m) flag makes ^ and $ match at each line, so only the line whose key is a
		// backslash-escaped "Product Name" is blanked. Losing that one key must make the load
		// fail.
		assertThrows(LicenseException.class, () -> load(licence().replaceFirst("(?m)^Product\\\\ Name=.*$", "")));
		// Empty input is also rejected with LicenseException.
		assertThrows(LicenseException.class, () -> LicenseValidator.loadLicense(new byte[0]));
	}

	@Test
	public void checksMacBinding() throws Exception {
		load(licence());
		LicenseValidator.checkMac();
		// Switching BINDING from N to M turns on the MAC check, which this machine fails with an
		// "Invalid license" message.
		load(licence().replace("BINDING=N", "BINDING=M"));
		Exception e = assertThrows(LicenseException.class, LicenseValidator::checkMac);
		assertTrue(e.getMessage(), e.getMessage().startsWith("Invalid license"));
	}

	@Test
	public void refusesCertificatesOutsideDemoAndCa() throws Exception {
		X509Certificate ca = certificate("ca.pem");
		X509Certificate[] chain = { ca };
		// The CA certificate itself is refused as an evaluation certificate.
		Exception notDemo = assertThrows(LicenseException.class, () -> LicenseValidator.checkDemo(ca, chain));
		assertTrue(notDemo.getMessage(), notDemo.getMessage().contains("Certificate not valid for evaluation version"));
		X509Certificate demo = certificate("demo.pem");
		// The demo certificate passes the evaluation check but fails because the given chain does
		// not make it depend on the CA.
		Exception notCa = assertThrows(LicenseException.class, () -> LicenseValidator.checkDemo(demo, chain));
		assertTrue(notCa.getMessage(), notCa.getMessage().contains("Certificate not EXAMPLE-CA dependent"));
	}

	@Test
	public void validateRefusesSelfSignedAndTamperedLicences() throws Exception {
		load(licence());
		// The resource licence is not signed by the expected authority, so validate fails with the
		// procure-a-valid-license message.
		Exception selfSigned = assertThrows(LicenseException.class, LicenseValidator::validate);
		assertTrue(selfSigned.getMessage(),
				selfSigned.getMessage().endsWith("Invalid license .Please procure a valid license"));
		// Editing a signed value such as VERSION breaks the signature. The exact message "License
		// file is corrupted" distinguishes this failure from the self-signed one.
		load(licence().replace("VERSION=1.0", "VERSION=2.0"));
		Exception tampered = assertThrows(LicenseException.class, LicenseValidator::validate);
		assertEquals("License file is corrupted", tampered.getMessage());
	}
}
