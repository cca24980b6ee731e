/*
 * Checked exception that carries only a message.
 */
package unnamed;

public class VerifyException extends Exception {

	private static final long serialVersionUID = 1L;

	public VerifyException(String msg) {
		super(msg);
	}
}
