// Stand-in for the host platform: a runtime exception carrying its error code.
package kd.bos.exception;

public class KDException extends RuntimeException {

    private static final long serialVersionUID = 1L;

    private final ErrorCode errorCode;

    public KDException(ErrorCode errorCode, Object... args) {
        super(args.length == 0 ? errorCode.getMessage() : errorCode.getMessage() + " " + java.util.Arrays.toString(args));
        this.errorCode = errorCode;
    }

    public ErrorCode getErrorCode() {
        return errorCode;
    }
}
