/*
 * All calls share one SecureRandom; each call gets a new array filled by it, and a negative length
 * throws NegativeArraySizeException.
 */
package com.ibm.security.krb5.internal.crypto;

import java.security.SecureRandom;

/**
 * Random bytes, such as confounders.
 */
public final class RandomBytes
{
    private static final SecureRandom RANDOM = new SecureRandom();

    public static byte[] generate(int length)
    {
        byte[] bytes = new byte[length];
        RANDOM.nextBytes(bytes);
        return bytes;
    }
}
