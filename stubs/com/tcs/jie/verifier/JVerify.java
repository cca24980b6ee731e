// Stand-in for outside code that no registry serves: an empty placeholder so that unnamed.SignatureVerifier compiles.
package com.tcs.jie.verifier;

public class JVerify {
}
