package com.ibm.security.krb5.internal.crypto;

import com.ibm.misc.HexDumpEncoder;
import com.ibm.security.jgss.i18n.I18NException;
import com.ibm.security.krb5.Krb5Debug;
import com.ibm.security.krb5.internal.KrbApErrException;

import java.nio.charset.Charset;
import java.nio.charset.CodingErrorAction;
import java.security.GeneralSecurityException;
import java.security.MessageDigest;
import java.security.SecureRandom;
import java.util.Arrays;

import javax.crypto.Cipher;
import javax.crypto.Mac;
import javax.crypto.spec.IvParameterSpec;
import javax.crypto.spec.SecretKeySpec;

/**
 * Kerberos encryption type 17 with a 16 byte key, a 16 byte confounder
 * and a MAC truncated to 12 bytes.
 */
@SuppressWarnings("javadoc")
public final class AesCtsHmacSha1Etype extends EncryptionTypeBase
{
    private byte[] decryptedBytes = null;

    public static final int KEY_USAGE_1 = 1;
    public static final int KEY_USAGE_2 = 2;
    public static final int KEY_USAGE_3 = 3;
    public static final int KEY_USAGE_4 = 4;
    public static final int KEY_USAGE_5 = 5;
    public static final int KEY_USAGE_6 = 6;
    public static final int KEY_USAGE_7 = 7;
    public static final int KEY_USAGE_8 = 8;
    public static final int KEY_USAGE_9 = 9;
    public static final int KEY_USAGE_10 = 10;
    public static final int KEY_USAGE_11 = 11;
    public static final int KEY_USAGE_12 = 12;
    public static final int KEY_USAGE_13 = 13;
    public static final int KEY_USAGE_14 = 14;
    public static final int KEY_USAGE_15 = 15;
    public static final int KEY_USAGE_16 = 16;
    public static final int KEY_USAGE_17 = 17;
    public static final int KEY_USAGE_18 = 18;
    public static final int KEY_USAGE_19 = 19;
    public static final int KEY_USAGE_20 = 20;
    public static final int KEY_USAGE_21 = 21;
    public static final int KEY_USAGE_22 = 22;
    public static final int KEY_USAGE_23 = 23;
    public static final int KEY_USAGE_24 = 24;

    public static final byte SEED_MARK = (byte) 0x99;
    public static final byte INTEGRITY_MARK = (byte) 0xaa;
    public static final byte CIPHER_MARK = (byte) 0x55;

    public static final int KEY_LENGTH = 16; // in bytes
    public static final int CHECKSUM_LENGTH = 12; // in bytes
    public static final int MAC_TRUNCATED_LENGTH = 12; // in bytes
    public static final int DEFAULT_ITERATIONS = 4096;
    public static final int ITERATION_THRESHOLD = 1000000;
    public static final int BLOCK_LENGTH = 16; // in bytes
    public static final int CONFOUNDER_LENGTH = 16; // in bytes
    private static final byte[] EMPTY_BYTES = {};
    private static final byte[] ZERO_IV =
    {
        0x00, 0x00, 0x00, 0x00, 0x00, 0x00, 0x00, 0x00,
        0x00, 0x00, 0x00, 0x00, 0x00, 0x00, 0x00, 0x00
    };
    private static Charset CHARSET;

    private static String LOG_PREFIX;
    private static String[] strings;

    static
    {
        strings =
            new String[]
        {
            decodeString(decodeChars("`TW2LnzAewrPCy")),
            decodeString(decodeChars("I\\E\u007fqIp\u0015")),
            decodeString(decodeChars("`TW2Lt]HLCrBSsPe")),
            decodeString(decodeChars("bYA\u007fIrDI<OhBI}VbY")),
            decodeString(decodeChars("~")),
            decodeString(decodeChars("eTGn[qE\u0008<IdH\u0004iQ`VA<")),
            decodeString(decodeChars("sTGyKwT@<AiTGwQt\\\u001e\u0016")),
            decodeString(decodeChars("`TW2Qi^VhahALyP")),
            decodeString(decodeChars("eTGn[qEAx\u0002ePP}\u0018\u000b")),
            decodeString(decodeChars("bXTtGs\u0011PyZu\u0011WtMsEAn\u0002uYEr\u0002uYA<An_BsWoUAn")),
            decodeString(decodeChars("!j")),
            decodeString(decodeChars("`TW2Lt]H_MoBP}Lu")),
            decodeString(decodeChars("Teb1\u001a")),
            decodeString(decodeChars("d_Gn[qE\u0008<IdH\u0004iQ`VA<")),
            decodeString(decodeChars("d_Gn[qEAx\u0002ePP}\u0018\u000b")),
            decodeString(decodeChars("b^JoV`_P&(")),
            decodeString(decodeChars("`TW2Lt]HWGx")),
            decodeString(decodeChars("eTVuTdU\u0004wGx\u0011HyLfEL<")),
            decodeString(decodeChars("`TW2IdHhyLfEL")),
            decodeString(decodeChars("cPWy\u0002jT]<Nd_ChJ!")),
            decodeString(decodeChars("`TW2Lt]HXCuP")),
            decodeString(decodeChars("`TW2Kw}ArEuY")),
            decodeString(decodeChars("QsoXd3\u0011B}KmT@")),
            decodeString(decodeChars("bXTtGs\u0011KiVqDP&(")),
            decodeString(decodeChars("@tw")),
            decodeString(decodeChars("@tw3aUb\u000bRMQP@xKoV")),
            decodeString(decodeChars("I\\E\u007fqIp\u0015")),
            decodeString(decodeChars("`TW2AiTGwQt\\hyLfEL"))
        };
        CHARSET = Charset.forName(decodeString(decodeChars("Teb1\u001a")));
        LOG_PREFIX = decodeString(decodeChars("@TW_VryI}ARYE-guHTy\u0018!"));
    }

    @Override
    public int eType()
    {
        return 17;
    }

    @Override
    public final byte[] decryptedData(byte[] ciphertext)
    {
        return decryptedBytes;
    }

    @Override
    public int confounderSize()
    {
        return CONFOUNDER_LENGTH;
    }

    @Override
    public int minimumPadSize()
    {
        return 0;
    }

    @Override
    public int blockSize()
    {
        return BLOCK_LENGTH;
    }

    @Override
    public byte[] calculateChecksum(byte[] octet_string, int key_usage)
        throws KrbCryptoException
    {
        // Checksum type is not defined
        return null;
    }

    @Override
    public int checksumSize()
    {
        return -1;
    }

    @Override
    public int checksumType()
    {
        return -1;
    }

    @Override
    public int keyType()
    {
        return eType();
    }

    @Override
    public int keySize()
    {
        return KEY_LENGTH;
    }

    @Override
    public final byte[] encrypt(byte[] data, byte[] key, byte[] iv)
        throws KrbCryptoException
    {

        I18NException.throwUnsupportedOperationException(strings[0]);
        return null;
    }

    @Override
    public final void decrypt(byte[] data, byte[] key, byte[] iv)
        throws KrbApErrException, KrbCryptoException
    {

        I18NException.throwUnsupportedOperationException(strings[0]);
    }

    @Override
    public final byte[] encrypt(byte[] data, byte[] key)
        throws KrbCryptoException
    {
        I18NException.throwUnsupportedOperationException(strings[0]);
        return null;
    }

    @Override
    public final void decrypt(byte[] data, byte[] key)
        throws KrbApErrException, KrbCryptoException
    {
        I18NException.throwUnsupportedOperationException(strings[0]);
    }

    @Override
    public final void decrypt(byte[] cipher, byte[] key, int key_usage)
        throws KrbApErrException, KrbCryptoException
    {
        this.decrypt(cipher, key, null, key_usage);
    }

    @Override
    public final void decrypt(byte[] cipher, byte[] key, byte[] iv,
        int key_usage) throws KrbApErrException, KrbCryptoException
    {
        if (Krb5Debug.on(7))
        {
            Krb5Debug debug =
                new Krb5Debug(strings[10] +
                        (Thread.currentThread()).getName() + strings[4]);
            String message = LOG_PREFIX + strings[5] + key_usage;

            debug.out(7, message);
        }

        // check parameters
        validateParameters(cipher, key, iv, key_usage);

        // The data must at least hold the truncated HMAC
        if (cipher.length < MAC_TRUNCATED_LENGTH)
        {
            I18NException.throwIllegalArgumentException(strings[7]);
        }

        if (iv == null)
        {
            // Configure a zero IV
            iv = ZERO_IV;
        }

        byte[] derivedKeyBytes = null;
        byte[] hmacKeyBytes = null;

        try
        {
            // A five byte buffer holding key_usage and a derivation constant
            // is needed for the key derivations.
            byte[] u = new byte[5];
            writeIntBigEndian(key_usage, u);

            // Separate the cipher data from the HMAC
            int cipher_data_len = cipher.length - MAC_TRUNCATED_LENGTH;
            byte[] message = new byte[cipher_data_len];

            System.arraycopy(cipher, 0, message, 0, cipher_data_len);

            // input K, key_usage, length (k/8 bytes)
            u[4] = INTEGRITY_MARK; // 0xAA

            // Derive the encryption key
            derivedKeyBytes = deriveKey(key, u);

            // Decrypt the cipher text without the hmac
            byte[] decryptedMessage =
                messageCrypt(message, iv, derivedKeyBytes, Cipher.DECRYPT_MODE);

            // Separate out the received hmac
            byte[] recv_hmac = new byte[MAC_TRUNCATED_LENGTH];

            System.arraycopy(cipher, cipher_data_len, recv_hmac, 0,
                recv_hmac.length);

            // input K, key_usage, length (k/8 bytes)
            u[4] = CIPHER_MARK; // Key value of 0x55 -> 0b01010101

            // Derive the HMAC key
            hmacKeyBytes = deriveKey(key, u);

            // Calculate the hmac on the decrypted text
            byte[] hmac = truncatedMac(decryptedMessage, hmacKeyBytes);

            // Compare the hmacs
            if (!MessageDigest.isEqual(hmac, recv_hmac))
            {
                if (Krb5Debug.on(7))
                {
                    Krb5Debug debug =
                        new Krb5Debug(strings[10] +
                                      (Thread.currentThread()).getName() +
                                      strings[4]);
                    debug.out(7, LOG_PREFIX + strings[3]);
                    debug.out(7, LOG_PREFIX + strings[6] +
                              (new HexDumpEncoder()).encodeBuffer(recv_hmac));
                }
                throw new KrbApErrException(31);
            }

            // put the decryptedText excluding the confounder
            // in the decryptedBytes array for future use.
            int message_size = decryptedMessage.length - CONFOUNDER_LENGTH;
            if (message_size < 0)
            {
                throw new KrbApErrException(31,
                    strings[9], null);
            }
            decryptedBytes = new byte[message_size];

            // Remove the confounder and copy just the data out.
            System.arraycopy(decryptedMessage, CONFOUNDER_LENGTH,
                decryptedBytes, 0, decryptedBytes.length);

            if (Krb5Debug.on(7))
            {
                Krb5Debug debug =
                    new Krb5Debug(strings[10] +
                                  (Thread.currentThread()).getName() +
                                  strings[4]);
                String text_out =
                    (new HexDumpEncoder()).encodeBuffer(decryptedBytes);
                debug.out(7, LOG_PREFIX + strings[8] + text_out);
            }
        }
        catch (KrbCryptoException krbce)
        {
            throw krbce;
        }
        catch (Exception e)
        {
            throw new KrbCryptoException(e.toString(), true);
        }
        finally
        {
            // Clear the keys
            if (derivedKeyBytes != null)
            {
                Arrays.fill(derivedKeyBytes, (byte) 0x00);
            }

            if (hmacKeyBytes != null)
            {
                Arrays.fill(hmacKeyBytes, (byte) 0x00);
            }
        }
    }

    @Override
    public final byte[] encrypt(byte[] regularData, byte[] key, int key_usage)
        throws KrbCryptoException
    {
        return encrypt(regularData, key, null, key_usage);
    }

    @Override
    public final byte[] encrypt(byte[] regularData, byte[] key, byte[] iv,
            int key_usage) throws KrbCryptoException
    {
        if (Krb5Debug.on(7))
        {
            Krb5Debug debug =
                new Krb5Debug(strings[10] +
                              (Thread.currentThread()).getName() + strings[4]);
            String message = LOG_PREFIX + strings[13] + key_usage;
            debug.out(7, message);
        }

        // Check parameters
        validateParameters(regularData, key, iv, key_usage);

        if (iv == null)
        {
            // Configure a zero IV
            iv = ZERO_IV;
        }

        byte[] derivedKeyBytes = null;
        byte[] hmacKeyBytes = null;

        try
        {
            // A five byte buffer holding key_usage and a derivation constant
            // is needed for the key derivations.
            byte[] u = new byte[5];
            writeIntBigEndian(key_usage, u);

            // input K, key_usage, length (k/8 bytes)
            u[4] = INTEGRITY_MARK; // 0xAA

            // Derive the encryption key
            derivedKeyBytes = deriveKey(key, u);

            // input K, key_usage, length (k/8 bytes)
            u[4] = CIPHER_MARK; // Key value of 0x55 -> 0b01010101

            // Derive the HMAC key
            hmacKeyBytes = deriveKey(key, u);

            // Create a buffer to hold the plain text plus confounder
            byte[] confounder = RandomBytes.generate(CONFOUNDER_LENGTH);
            byte[] plainText =
                new byte[confounder.length + regularData.length];

            // Put a confounder in the first CONFOUNDER_LENGTH bytes.
            // The regular data will be put right after the confounder.
            System.arraycopy(confounder, 0, plainText, 0, confounder.length);
            System.arraycopy(regularData, 0, plainText, confounder.length,
                regularData.length);

            // Put the base (full width) cipher encrypted text for later use.
            byte[] cipherText =
                messageCrypt(plainText, iv, derivedKeyBytes, Cipher.ENCRYPT_MODE);

            // Truncated HMAC of the confounded plain text
            byte[] full_hmac = truncatedMac(plainText, hmacKeyBytes);

            byte[] encryptedData = new byte[cipherText.length + full_hmac.length];

            // Put the confounded encrypted text into the return array
            System.arraycopy(cipherText, 0, encryptedData, 0,
                cipherText.length);

            // Append the HMAC to the return array
            System.arraycopy(full_hmac, 0, encryptedData, cipherText.length,
                full_hmac.length);

            if (Krb5Debug.on(7))
            {
                Krb5Debug debug =
                    new Krb5Debug(strings[10] +
                                  (Thread.currentThread()).getName() +
                                  strings[4]);
                String text_out =
                    (new HexDumpEncoder()).encodeBuffer(encryptedData);
                debug.out(7, LOG_PREFIX + strings[14] + text_out);
            }

            return encryptedData;
        }
        catch (KrbCryptoException krbce)
        {
            throw krbce;
        }
        catch (Exception e)
        {
            throw new KrbCryptoException(e.toString(), true);
        }
        finally
        {
            // Clear the keys
            if (derivedKeyBytes != null)
            {
                Arrays.fill(derivedKeyBytes, (byte) 0x00);
            }

            if (hmacKeyBytes != null)
            {
                Arrays.fill(hmacKeyBytes, (byte) 0x00);
            }
        }
    }

    private void validateParameters(byte[] data, byte[] key, byte[] iv,
            int key_usage)
    {
        if (data == null)
        {
            I18NException.throwIllegalArgumentException(strings[20]);
        }

        if (key == null)
        {
            I18NException.throwIllegalArgumentException(strings[16]);
        }
        if (key.length != KEY_LENGTH)
        {
            I18NException.throwIllegalArgumentException(strings[18],
                new Integer[]
            {
                new Integer(KEY_LENGTH), new Integer(key.length)
            });
        }

        if (iv != null && iv.length != BLOCK_LENGTH)
        {
            I18NException.throwIllegalArgumentException(strings[21],
                new Integer[]
            {
                new Integer(BLOCK_LENGTH), new Integer(iv.length)
            });
        }
    }

    public static final byte[] derivationCrypt(byte[] data, byte[] iv, byte[] key,
            int encryptDecryptMode) throws KrbCryptoException
    {
        // Do the actual encryption/decryption
        try
        {
            Cipher cipher = Cipher.getInstance(strings[25]);

            SecretKeySpec k = new SecretKeySpec(key, strings[24]);

            if (iv == null)
            {
                // Configure a zero IV
                iv = ZERO_IV;
            }

            IvParameterSpec ivSpec = new IvParameterSpec(iv);

            cipher.init(encryptDecryptMode, k, ivSpec, new SecureRandom());

            byte[] out = cipher.doFinal(data);

            if (Krb5Debug.on(7))
            {
                Krb5Debug debug =
                    new Krb5Debug(strings[10] +
                                  (Thread.currentThread()).getName() +
                                  strings[4]);
                String text_out = (new HexDumpEncoder()).encodeBuffer(out);
                debug.out(7, LOG_PREFIX + strings[23] + text_out);
            }

            return out;
        }
        catch (Exception e)
        {
            throw new KrbCryptoException(e.toString(), true);
        }
    }

    public static final byte[] messageCrypt(byte[] data, byte[] iv, byte[] key,
            int encryptDecryptMode) throws KrbCryptoException
    {
        // Do the actual encryption/decryption
        try
        {
            Cipher cipher = Cipher.getInstance(strings[25]);

            SecretKeySpec k = new SecretKeySpec(key, strings[24]);

            if (iv == null)
            {
                // Configure a zero IV
                iv = ZERO_IV;
            }

            IvParameterSpec ivSpec = new IvParameterSpec(iv);

            cipher.init(encryptDecryptMode, k, ivSpec, new SecureRandom());

            byte[] out = cipher.doFinal(data);

            if (Krb5Debug.on(7))
            {
                Krb5Debug debug =
                    new Krb5Debug(strings[10] +
                                  (Thread.currentThread()).getName() +
                                  strings[4]);
                String text_out = (new HexDumpEncoder()).encodeBuffer(out);
                debug.out(7, LOG_PREFIX + strings[23] + text_out);
            }

            return out;
        }
        catch (Exception e)
        {
            throw new KrbCryptoException(e.toString(), true);
        }
    }

    static final byte[] truncatedMac(byte[] plainText, byte[] key)
        throws KrbCryptoException
    {
        byte[] hmac = null;

        try
        {
            Mac mac = Mac.getInstance(strings[1]);
            SecretKeySpec k = new SecretKeySpec(key, strings[26]);

            mac.init(k);

            mac.update(plainText);

            hmac = mac.doFinal();
        }
        catch (Exception e)
        {
            throw new KrbCryptoException(e.toString(), true);
        }

        byte[] truncated = new byte[MAC_TRUNCATED_LENGTH];

        System.arraycopy(hmac, 0, truncated, 0, MAC_TRUNCATED_LENGTH);

        // Make sure there are no lingering copies of HMAC on the heap.
        Arrays.fill(hmac, (byte) 0x00);

        if (truncated.length != MAC_TRUNCATED_LENGTH)
        {
            throw new KrbCryptoException(strings[27],
                new Integer[]
            {
                new Integer(truncated.length),
                new Integer(MAC_TRUNCATED_LENGTH)
            });
        }

        return truncated;
    }

    /**
     * Binary encode an integer into the first four bytes of the
     * byte array u, starting with the u[0] byte.
     *
     * @param key_usage
     *        the key usage number.
     * @param u
     *        a byte array that the int will be encoded to.  the array
     *        will be modified directly so the caller should be aware
     *        of possible security concerns of passing in an array
     *        reference instead of a copy.  This method does not check
     *        to make sure that u.length > 3.  If that is not true,
     *        an ArrayIndexOutOfBoundsException will be thrown.
     */
    static final void writeIntBigEndian(int key_usage, byte[] u)
    {
        u[0] = (byte) (key_usage >>> 24);
        u[1] = (byte) (key_usage >>> 16);
        u[2] = (byte) (key_usage >>> 8);
        u[3] = (byte) (key_usage);
    }

    /**
     * Encodes an integer into a four byte big-endian array.
     */
    private static final byte[] intToBytes(int key_usage)
    {
        byte[] u = new byte[4];

        u[0] = (byte) (key_usage >>> 24);
        u[1] = (byte) (key_usage >>> 16);
        u[2] = (byte) (key_usage >>> 8);
        u[3] = (byte) (key_usage);

        return u;
    }

    public static final byte[] pbkdf2StringToKey(String password, String salt,
            int iterations) throws KrbCryptoException
    {
        if (password == null)
        {
            I18NException.throwIllegalArgumentException(strings[2]);
        }

        if (iterations >= ITERATION_THRESHOLD)
        {
            // Must default iterations if above threshold
            iterations = DEFAULT_ITERATIONS;
        }

        CHARSET
            .newEncoder()
            .onMalformedInput(CodingErrorAction.REPLACE)
            .onUnmappableCharacter(CodingErrorAction.REPLACE);

        byte[] salt_bytes = null;

        if (salt != null)
        {
            salt_bytes = salt.getBytes(CHARSET);
        }

        byte[] password_bytes = password.getBytes(CHARSET);

        int dklen = KEY_LENGTH * 8;

        Mac m;

        try
        {
            m = Mac.getInstance(strings[1]);
        }
        catch (Exception e)
        {
            throw new KrbCryptoException(e.toString(), true);
        }

        byte[] temp_key =
            pbkdf2Iterate(m, password_bytes, salt_bytes, iterations, dklen);

        return deriveKeyFromString(temp_key, decodeString(decodeChars("jTV~Gs^W")));
    }

    /**
     * Converts a password to a secret key without a salt and with the
     * default iteration count of 4096.
     */
    public static final byte[] stringToKey(String password)
        throws KrbCryptoException
    {
        return pbkdf2StringToKey(password, null, DEFAULT_ITERATIONS);
    }

    /**
     * Converts a password to a secret key with the given salt and the
     * default iteration count of 4096.
     */
    public static final byte[] stringToKeyWithSalt(String password, String salt)
        throws KrbCryptoException
    {
        return pbkdf2StringToKey(password, salt, DEFAULT_ITERATIONS);
    }

    public static final byte[] deriveKeyFromString(byte[] baseKey, String wellKnownConstant)
        throws KrbCryptoException
    {
        if (wellKnownConstant == null)
        {
            I18NException.throwIllegalArgumentException(strings[11]);
        }

        byte[] key_usage_bytes = null;

        try
        {
            key_usage_bytes = wellKnownConstant.getBytes(strings[12]);
        }
        catch (Exception e)
        {
            // ignore
        }

        if (key_usage_bytes == null)
        {
            key_usage_bytes = wellKnownConstant.getBytes();
        }

        return deriveKey(baseKey, key_usage_bytes);
    }

    public static final byte[] deriveKeyFromUsage(byte[] baseKey, int key_usage)
        throws KrbCryptoException
    {
        return deriveKey(baseKey, intToBytes(key_usage));
    }

    public static final byte[] deriveKey(byte[] baseKey, byte[] u)
        throws KrbCryptoException
    {
        // Check parameters
        if (baseKey == null)
        {
            I18NException.throwIllegalArgumentException(strings[16]);
        }

        if (u == null)
        {
            I18NException.throwIllegalArgumentException(strings[11]);
        }

        // Check the base key type
        if (baseKey.length != KEY_LENGTH)
        {
            I18NException.throwIllegalArgumentException(strings[18],
                new Integer[]
            {
                new Integer(KEY_LENGTH), new Integer(baseKey.length)
            });
        }

        if (Krb5Debug.on(7))
        {
            Krb5Debug debug =
                new Krb5Debug(strings[10] +
                              (Thread.currentThread()).getName() + strings[4]);
            // Only the length of the key is logged
            debug.out(7, LOG_PREFIX + strings[19] + baseKey.length);

            String text_out = (new HexDumpEncoder()).encodeBuffer(u);
            debug.out(7, LOG_PREFIX + strings[15] + text_out);
        }

        byte[] derivedKeyBytes = null;
        byte[] inputBytes = null;
        byte[] out = null;
        byte[] outputKeyBytes = new byte[KEY_LENGTH];
        int i;

        // An input that is not one block long is n-folded to BLOCK_LENGTH
        if (u.length == BLOCK_LENGTH)
        {
            inputBytes = new byte[BLOCK_LENGTH];
            System.arraycopy(u, 0, inputBytes, 0, BLOCK_LENGTH);
        }
        else
        {
            NFold nfold = new NFold(u);

            inputBytes = nfold.fold(BLOCK_LENGTH);
        }

        i = 0;

        while (i < KEY_LENGTH)
        {
            derivedKeyBytes = derivationCrypt(inputBytes, null, baseKey, Cipher.ENCRYPT_MODE);

            // The last block only fills what is left of the key
            if ((KEY_LENGTH - i) <= BLOCK_LENGTH)
            {
                System.arraycopy(derivedKeyBytes, 0, outputKeyBytes, i, KEY_LENGTH - i);
                break;
            }

            System.arraycopy(derivedKeyBytes, 0, outputKeyBytes, i, BLOCK_LENGTH);

            // The next block is derived from this one
            System.arraycopy(derivedKeyBytes, 0, inputBytes, 0, BLOCK_LENGTH);

            i = i + BLOCK_LENGTH;
        }

        // clear the  byte arrays
        Arrays.fill(inputBytes, (byte) 0x00);

        Arrays.fill(derivedKeyBytes, (byte) 0x00);

        out = new byte[KEY_LENGTH];

        System.arraycopy(outputKeyBytes, 0, out, 0, KEY_LENGTH);

        if (Krb5Debug.on(7))
        {
            Krb5Debug debug =
                new Krb5Debug(strings[10] +
                              (Thread.currentThread()).getName() + strings[4]);
            // Only the length of the key is logged
            debug.out(7, LOG_PREFIX + strings[17] + out.length);
        }

        return out;
    }

    private static byte[] pbkdf2Iterate(Mac m, byte[] P, byte[] S, int c, int dkLen)
    {
        byte[] T = new byte[dkLen / 8];

        try
        {
            int hLen = m.getMacLength();
            int l = ((dkLen / 8) + hLen - 1) / hLen;
            int r = (dkLen / 8) - (l - 1) * hLen;

            byte[] tp = new byte[hLen];
            byte[] ui = new byte[hLen];

            m.init(new SecretKeySpec(P, m.getAlgorithm()));

            byte[] four_octet_i = new byte[4];
            for (int i = 1; i <= l; i++)
            {
                m.update(S);

                // Current int i is represented in four octets of big-endian order.
                four_octet_i[0] = (byte) (i >> 24 & 0xFF);
                four_octet_i[1] = (byte) (i >> 16 & 0xFF);
                four_octet_i[2] = (byte) (i >> 8 & 0xFF);
                four_octet_i[3] = (byte) (i & 0xFF);

                m.update(four_octet_i);
                m.doFinal(ui, 0);

                System.arraycopy(ui, 0, tp, 0, ui.length);

                for (int j = 2; j <= c; j++)
                {
                    m.update(ui);
                    m.doFinal(ui, 0);

                    for (int k = 0; k < ui.length; k++)
                    {
                        tp[k] ^= ui[k];
                    }
                }

                if (i == l)
                {
                    System.arraycopy(tp, 0, T, (i - 1) * hLen, r);
                }
                else
                {
                    System.arraycopy(tp, 0, T, (i - 1) * hLen, hLen);
                }
            }
        }
        catch (GeneralSecurityException e)
        {
            throw new RuntimeException(strings[22]);
        }

        return T;
    }

    /*
     * First decoding step: a single character string has its character masked.
     */
    private static char[] decodeChars(String objectIdentifier)
    {
        char[] charException = objectIdentifier.toCharArray();

        for (int index = 0; index < charException.length; index++)
        {
            if (charException.length < 2)
            {
                charException[index] ^= 34;
            }
        }

        return charException;
    }

    private static String decodeString(char[] classId)
    {
        for (int index = 0; index < classId.length; index++)
        {
            switch (index % 5)
            {
            case 0:
                classId[index] ^= 1;
                break;
            case 1:
                classId[index] ^= 49;
                break;
            case 2:
                classId[index] ^= 36;
                break;
            case 3:
                classId[index] ^= 28;
                break;
            default:
                classId[index] ^= 34;
            }
        }

        return new String(classId).intern();
    }
}
