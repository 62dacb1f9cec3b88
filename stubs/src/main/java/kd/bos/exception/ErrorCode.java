// Stand-in for the platform's error code: a code (not read here) and a message.
package kd.bos.exception;

public class ErrorCode {
	private final String message;

	public ErrorCode(String code, String message) {
		this.message = message;
	}

	public String getMessage() {
		return message;
	}
}
