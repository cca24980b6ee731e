/*
 * Checked exception for a failed fetch, with an optional underlying cause.
 */
package unnamed;

public class FetchException extends Exception {

	private static final long serialVersionUID = 1L;

	public FetchException(String msg) {
		super(msg);
	}

	public FetchException(String msg, Throwable cause) {
		super(msg, cause);
	}
}
