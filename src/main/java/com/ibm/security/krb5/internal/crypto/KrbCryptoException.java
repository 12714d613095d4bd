/*
 * The boolean overload uses the text as given, whatever the flag; the Integer[] overload has
 * I18NException build the text from a key and its arguments.
 */
package com.ibm.security.krb5.internal.crypto;

import com.ibm.security.jgss.i18n.I18NException;

/**
 * A Kerberos cryptographic operation failed.
 */
public class KrbCryptoException extends Exception
{
    /**
     * @param message the message itself, not a resource key
     */
    public KrbCryptoException(String message, boolean literal)
    {
        super(message);
    }

    /**
     * @param key the resource key of the message, whose arguments are args
     */
    public KrbCryptoException(String key, Integer[] args)
    {
        super(I18NException.message(key, args));
    }
}
