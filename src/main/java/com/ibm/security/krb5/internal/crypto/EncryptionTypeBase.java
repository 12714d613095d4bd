/*
 * Defines what every encryption type supplies: its numbers (etype, key type, checksum type), the
 * sizes that lay out a ciphertext, a checksum, and encrypt and decrypt overloads that differ by IV
 * and key usage. Decrypt gives no result of its own; in the shown tests the plaintext is read
 * afterwards by calling decryptedData on the same array.
 */
package com.ibm.security.krb5.internal.crypto;

import com.ibm.security.krb5.internal.KrbApErrException;

/**
 * A Kerberos encryption type (RFC 3961).
 */
public abstract class EncryptionTypeBase
{
    public abstract int eType();

    public abstract byte[] decryptedData(byte[] ciphertext);

    public abstract int confounderSize();

    public abstract int minimumPadSize();

    public abstract int blockSize();

    public abstract byte[] calculateChecksum(byte[] data, int key_usage)
        throws KrbCryptoException;

    public abstract int checksumSize();

    public abstract int checksumType();

    public abstract int keyType();

    public abstract int keySize();

    public abstract byte[] encrypt(byte[] data, byte[] key, byte[] iv)
        throws KrbCryptoException;

    public abstract void decrypt(byte[] data, byte[] key, byte[] iv)
        throws KrbApErrException, KrbCryptoException;

    public abstract byte[] encrypt(byte[] data, byte[] key)
        throws KrbCryptoException;

    public abstract void decrypt(byte[] data, byte[] key)
        throws KrbApErrException, KrbCryptoException;

    /**
     * A ciphertext made under one key usage fails to decrypt under another, as the AES tests show.
     */
    public abstract byte[] encrypt(byte[] data, byte[] key, int key_usage)
        throws KrbCryptoException;

    public abstract byte[] encrypt(byte[] data, byte[] key, byte[] iv, int key_usage)
        throws KrbCryptoException;

    public abstract void decrypt(byte[] cipher, byte[] key, int key_usage)
        throws KrbApErrException, KrbCryptoException;

    public abstract void decrypt(byte[] cipher, byte[] key, byte[] iv, int key_usage)
        throws KrbApErrException, KrbCryptoException;
}
