/*
 * Holds a license as a byte array, stored and returned without copying.
 */
package unnamed;

public class LicenseBytes {

	private byte[] bytes;

	public LicenseBytes(byte[] bytes) {
		this.bytes = bytes;
	}

	public byte[] getBytes() {
		return bytes;
	}

	public void setBytes(byte[] bytes) {
		this.bytes = bytes;
	}
}
