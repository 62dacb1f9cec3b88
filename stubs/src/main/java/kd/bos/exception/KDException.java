// Stand-in for the platform's exception: carries its message (an error code's message, formatted with the args).
package kd.bos.exception;

public class KDException extends RuntimeException {
	private static final long serialVersionUID = 1L;

	public KDException(String message) {
		super(message);
	}

	public KDException(ErrorCode errorCode, Object... args) {
		super(args == null || args.length == 0 ? errorCode.getMessage() : String.format(errorCode.getMessage(), args));
	}

	public KDException(Throwable cause, ErrorCode errorCode, Object... args) {
		super(errorCode.getMessage(), cause);
	}
}
