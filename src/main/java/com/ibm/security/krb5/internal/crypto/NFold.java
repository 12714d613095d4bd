/*
 * fold adds the bits of each rotated copy into one int per output position, then turns the totals
 * into bytes by carrying again and again, the carry out of byte 0 going back into the last byte.
 */
package com.ibm.security.krb5.internal.crypto;

/**
 * RFC 3961's n-fold: the input is repeated, each copy rotated 13 bits
 * to the right of the one before, up to the least common multiple of
 * the input and output lengths, and the output-long pieces of that are
 * added with end-around carry (ones' complement addition).
 */
public class NFold
{
    private final byte[] input;

    public NFold(byte[] input)
    {
        this.input = input;
    }

    public byte[] fold(int bytes)
    {
        int k = input.length;
        int bits = k * 8;
        // Divides before multiplying to keep the product small; for example 6 input bytes folded
        // to 8 give gcd 2 and lcm 8 / 2 * 6 = 24, so 4 copies.
        int lcm = bytes / gcd(bytes, k) * k;
        int[] sum = new int[bytes];
        // Empty input makes lcm 0, and lcm / k then divides by zero and throws
        // ArithmeticException.
        for (int copy = 0; copy < lcm / k; copy++)
        {
            for (int i = 0; i < k; i++)
            {
                // byte i of this copy, rotated right by 13 * copy bits
                int value = 0;
                for (int bit = 0; bit < 8; bit++)
                {
                    // floorMod keeps the source bit index in range when i * 8 + bit - 13 * copy
                    // goes negative.
                    int from = Math.floorMod(i * 8 + bit - 13 * copy, bits);
                    value = (value << 1) | ((input[from / 8] >> (7 - from % 8)) & 1);
                }
                sum[(copy * k + i) % bytes] += value;
            }
        }
        // propagate the carries, the one out of the top going round to the bottom
        int carry = 0;
        do
        {
            for (int i = bytes - 1; i >= 0; i--)
            {
                sum[i] += carry;
                carry = sum[i] >>> 8;
                sum[i] &= 0xff;
            }
        }
        while (carry != 0);
        byte[] out = new byte[bytes];
        for (int i = 0; i < bytes; i++)
        {
            out[i] = (byte) sum[i];
        }
        return out;
    }

    private static int gcd(int a, int b)
    {
        return b == 0 ? a : gcd(b, a % b);
    }
}
