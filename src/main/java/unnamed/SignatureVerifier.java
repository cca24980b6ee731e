/*
 * Declares a signature verifier's operations: initialising from a JVerify, parsing signatures and
 * verifying raw signatures.
 */
package unnamed;

import com.tcs.jie.utils.VerificationResult;
import com.tcs.jie.verifier.JVerify;
import com.tcs.jie.verifier.ParsedSignatures;

public interface SignatureVerifier {

	public boolean intialize(JVerify jVerify);

	public ParsedSignatures parseSignatures();

	public VerificationResult verifyRawSignatures();
}
