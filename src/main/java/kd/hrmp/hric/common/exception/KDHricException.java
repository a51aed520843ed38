/*
 * Unchecked, message-only exception; CallbackHandleFactory wraps reflection failures in it.
 */
package kd.hrmp.hric.common.exception;

/**
 * 初始化中心业务异常
 */
public class KDHricException extends RuntimeException {

    private static final long serialVersionUID = 1L;

    public KDHricException(String message) {
        super(message);
    }
}
