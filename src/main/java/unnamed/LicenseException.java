/*
 * Checked exception for a license that is missing, malformed or invalid.
 */
package unnamed;

public class LicenseException extends Exception {

	private static final long serialVersionUID = 1L;

	public LicenseException(String msg) {
		super(msg);
	}

	public LicenseException() {
	}

}
