package com.vungle.warren.error;

/**
 * Stand-in for Vungle's VungleException: an exception with a Vungle error code.
 */
public class VungleException extends Exception {
    public static final int AD_EXPIRED = 4;
    public static final int VUNGLE_NOT_INTIALIZED = 9;

    private final int exceptionCode;

    public VungleException(int exceptionCode) {
        super("Vungle error " + exceptionCode);
        this.exceptionCode = exceptionCode;
    }

    public int getExceptionCode() {
        return exceptionCode;
    }
}
