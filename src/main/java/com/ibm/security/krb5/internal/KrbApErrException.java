/*
 * Keeps the RFC 4120 error number beside a built message and an optional cause; the one-argument
 * constructor passes neither message nor cause.
 */
package com.ibm.security.krb5.internal;

import com.ibm.security.krb5.internal.crypto.KrbCryptoException;

/**
 * A Kerberos error with its RFC 4120 code, such as 31,
 * KRB_AP_ERR_BAD_INTEGRITY. It is a KrbCryptoException, so that
 * the encryption types hand it on as it is.
 */
public class KrbApErrException extends KrbCryptoException
{
    private final int errorCode;

    public KrbApErrException(int errorCode)
    {
        this(errorCode, null, null);
    }

    public KrbApErrException(int errorCode, String message, Throwable cause)
    {
        // literal true makes this text the message itself: code 31 with message "bad" gives
        // "Kerberos error 31: bad", and a null message gives just "Kerberos error 31".
        super("Kerberos error " + errorCode + (message == null ? "" : ": " + message), true);
        this.errorCode = errorCode;
        initCause(cause);
    }

    public int getErrorCode()
    {
        return errorCode;
    }
}
