/*
 * Wraps a DesEncrypter built from a fixed passphrase behind one lazily created shared instance.
 * Callers encrypt strings with checkEncoding and decrypt them with checkDecoding. A null
 * decryption result is logged as an error and is still returned to the caller.
 */
package ag.carnot.reporting.utils;

import ag.carnot.reporting.LogUtils;
import ag.carnot.reporting.Logger;
import ag.carnot.security.DesEncrypter;

import java.text.MessageFormat;

public class EncodingChecker {
    private static Logger log = LogUtils.getLogger(EncodingChecker.class);
	private static EncodingChecker checker = null;
    private DesEncrypter delegate
			= new DesEncrypter(String.valueOf(new char[] {'P', 'L', 'A', 'C',
			      'E', 'H', 'O', 'L', 'D', 'E', 'R', '_', 'P', 'A', 'S', 'S',
            'P', 'H', 'R', 'A', 'S', 'E'}));

	private EncodingChecker() {}

	/**
	 * Creates the instance on the first call and returns that same object on later calls.
	 */
	public static EncodingChecker instance() {
		if (checker == null) {
			checker = new EncodingChecker();
		}
		return checker;
	}

	public String checkEncoding(String string) {
		return delegate.encrypt(string);
	}

	public String checkDecoding(String string) {
		String decoded = delegate.decrypt(string);
		if (decoded == null) {
	    log.error(MessageFormat.format(
	    		"A string failed decoding check.",
	    		new Object[] {}));
		}
		return decoded;
	}
}
