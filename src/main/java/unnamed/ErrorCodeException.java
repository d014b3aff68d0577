/*
 * IOException that also carries an integer error code, read back through getErrorCode.
 */
package unnamed;

import java.io.IOException;

public final class ErrorCodeException extends IOException {
	private final int errorCode;

	public ErrorCodeException(String s, int errorCode) {
		super(s);
		this.errorCode = errorCode;
	}

	public final int getErrorCode() {
		return this.errorCode;
	}
}
