/*
 * Tests the aes128-cts-hmac-sha1-96 type (etype 17, 16-byte keys): encrypt and decrypt round
 * trips, integrity failures as Kerberos error 31, argument checks, string-to-key and key
 * derivation against RFC 3962 and RFC 3961 values, and its fixed numbers. The base key throughout
 * is string-to-key of "password" with 2 iterations.
 */
package com.ibm.security.krb5.internal.crypto;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertThrows;

import com.ibm.security.krb5.internal.KrbApErrException;

import java.nio.charset.StandardCharsets;
import java.util.HexFormat;

import javax.crypto.Cipher;
import javax.crypto.spec.SecretKeySpec;

import org.junit.Test;

public class AesCtsHmacSha1EtypeTest
{
    private static final HexFormat HEX = HexFormat.of();
    private static final String SALT = "ATHENA.MIT.EDUraeburn";

    private final AesCtsHmacSha1Etype etype = new AesCtsHmacSha1Etype();

    private static byte[] key() throws KrbCryptoException
    {
        return AesCtsHmacSha1Etype.pbkdf2StringToKey("password", SALT, 2);
    }

    @Test
    public void encryptThenDecryptGivesTheDataBack() throws Exception
    {
        byte[] key = key();
        for (int usage : new int[] {2, 11})
        {
            for (int length : new int[] {0, 1, 16, 17, 100})
            {
                byte[] data = new byte[length];
                for (int i = 0; i < length; i++)
                    data[i] = (byte) (i * 7 + usage);
                byte[] cipher = etype.encrypt(data, key, usage);
                // 16 bytes of confounder, the data, then a 12-byte truncated HMAC-SHA1: 17 data
                // bytes give 45, and empty data still gives 28.
                assertEquals(16 + length + 12, cipher.length);
                // decrypt works on cipher in place; decryptedData then strips confounder and
                // checksum and gives the data back.
                etype.decrypt(cipher, key, usage);
                assertArrayEquals(data, etype.decryptedData(cipher));
            }
        }
    }

    @Test
    public void changedCipherTextOrOtherUsageFailsIntegrity() throws Exception
    {
        byte[] key = key();
        byte[] cipher = etype.encrypt("attack at dawn".getBytes(), key, 3);
        // Bit flips at bytes 0 and 20 of the encrypted part and at the checksum's last byte all
        // fail integrity with error 31.
        for (int i : new int[] {0, 20, cipher.length - 1})
        {
            byte[] changed = cipher.clone();
            changed[i] ^= 1;
            KrbApErrException e = assertThrows(KrbApErrException.class,
                                               () -> etype.decrypt(changed, key, 3));
            assertEquals(31, e.getErrorCode());
        }
        // The unchanged ciphertext under another key usage also fails, since the usage feeds the
        // keys derived for it.
        assertThrows(KrbApErrException.class, () -> etype.decrypt(cipher, key, 4));
    }

    @Test
    public void badArgumentsAreRefused() throws Exception
    {
        byte[] key = key();
        // Each is refused before any integrity check: an 11-byte ciphertext, a 15-byte key, null
        // data or key, an 8-byte IV, a null password, a 15-byte base key and a null constant.
        assertThrows(IllegalArgumentException.class, () -> etype.decrypt(new byte[11], key, 3));
        assertThrows(IllegalArgumentException.class, () -> etype.encrypt(new byte[4], new byte[15], 3));
        assertThrows(IllegalArgumentException.class, () -> etype.encrypt(null, key, 3));
        assertThrows(IllegalArgumentException.class, () -> etype.encrypt(new byte[4], null, 3));
        assertThrows(IllegalArgumentException.class, () -> etype.encrypt(new byte[4], key, new byte[8], 3));
        assertThrows(IllegalArgumentException.class, () -> AesCtsHmacSha1Etype.pbkdf2StringToKey(null, SALT, 1));
        assertThrows(IllegalArgumentException.class, () -> AesCtsHmacSha1Etype.deriveKey(new byte[15], new byte[5]));
        IllegalArgumentException e = assertThrows(IllegalArgumentException.class,
            () -> AesCtsHmacSha1Etype.deriveKeyFromString(key, null));
        assertEquals("The derivation constant is null", e.getMessage());
        // the calls without a key usage are not served
        assertThrows(UnsupportedOperationException.class, () -> etype.encrypt(new byte[4], key));
        assertThrows(UnsupportedOperationException.class, () -> etype.decrypt(new byte[28], key, null));
    }

    @Test
    public void stringToKeyGivesRfc3962Vectors() throws Exception
    {
        // RFC 3962's 128-bit vectors for iteration counts 1, 2 and 1200 with this salt.
        assertEquals("42263c6e89f4fc28b8df68ee09799f15",
                     HEX.formatHex(AesCtsHmacSha1Etype.pbkdf2StringToKey("password", SALT, 1)));
        assertEquals("c651bf29e2300ac27fa469d693bdda13", HEX.formatHex(key()));
        assertEquals("4c01cd46d632d01e6dbe230a01ed642a",
                     HEX.formatHex(AesCtsHmacSha1Etype.pbkdf2StringToKey("password", SALT, 1200)));
        // 4096 iterations, also for counts at or over the threshold
        byte[] withSalt = AesCtsHmacSha1Etype.stringToKeyWithSalt("password", SALT);
        assertArrayEquals(withSalt, AesCtsHmacSha1Etype.pbkdf2StringToKey("password", SALT, 1000000));
        // stringToKey takes no salt: it matches a null salt at 4096 iterations.
        assertArrayEquals(AesCtsHmacSha1Etype.pbkdf2StringToKey("password", null, 4096),
                          AesCtsHmacSha1Etype.stringToKey("password"));
    }

    @Test
    public void deriveKeyEncryptsTheFoldedConstant() throws Exception
    {
        byte[] key = key();
        // 8 input bytes folded to 16 need lcm 16, so two copies with no overlap: the first 8 bytes
        // are the input unchanged and the rest its 13-bit rotation, with no sums and no carries.
        byte[] folded = new NFold("kerberos".getBytes(StandardCharsets.UTF_8)).fold(16);
        assertEquals("6b65726265726f737b9b5b2b93132b93", HEX.formatHex(folded));
        // 6 bytes to 8 need lcm 24, so four rotated copies are summed with carries.
        assertEquals("be072631276b1955", HEX.formatHex(new NFold("012345".getBytes()).fold(8)));
        // A 16-byte key and a 16-byte folded constant make one AES block, so derivation comes down
        // to one ECB encryption of the constant.
        Cipher aes = Cipher.getInstance("AES/ECB/NoPadding");
        aes.init(Cipher.ENCRYPT_MODE, new SecretKeySpec(key, "AES"));
        byte[] expected = aes.doFinal(folded);
        assertArrayEquals(expected, AesCtsHmacSha1Etype.deriveKeyFromString(key, "kerberos"));
        // a constant of one block is taken as it is
        assertArrayEquals(expected, AesCtsHmacSha1Etype.deriveKey(key, folded));
        // A usage becomes four big-endian bytes: 258 = 1 * 256 + 2 gives 0, 0, 1, 2.
        assertArrayEquals(AesCtsHmacSha1Etype.deriveKey(key, new byte[] {0, 0, 1, 2}),
                          AesCtsHmacSha1Etype.deriveKeyFromUsage(key, 258));
    }

    @Test
    public void etypeFacts() throws Exception
    {
        assertEquals(17, etype.eType());
        assertEquals(17, etype.keyType());
        assertEquals(16, etype.keySize());
        assertEquals(16, etype.blockSize());
        assertEquals(16, etype.confounderSize());
        assertEquals(0, etype.minimumPadSize());
        // This type supplies no standalone checksum: size and type are -1, and calculateChecksum
        // gives null.
        assertEquals(-1, etype.checksumSize());
        assertEquals(-1, etype.checksumType());
        assertNull(etype.calculateChecksum(new byte[4], 3));
    }
}
