/*
 * Unchecked business error that can only be created through a factory, which formats its message
 * with String.format.
 */
package tech.evronor.etp.starter.exception;

/**
 * 自定义异常
 */
public class BizException extends RuntimeException {

    private static final long serialVersionUID = 1L;

    private BizException(final String message) {
        super(message);
    }

    private BizException() {
        super();
    }

    /**
     * message is a format pattern, so a literal % in it must be written as %%.
     */
    public static BizException create(final String message, final Object... args) {
        return new BizException(String.format(message, args));
    }
}
