/*
 * Checks that AES decryption refuses a key other than the one used to encrypt, and refuses a null
 * key.
 */
package com.wellato.securejs.util;

import static org.junit.jupiter.api.Assertions.assertThrows;

import javax.crypto.BadPaddingException;

import org.junit.jupiter.api.Test;

public class EncryptionUtilTest {

    @Test
    public void wrongOrMissingAesKeyIsRefused() throws Exception {
        String cipherText = EncryptionUtil.aesEncrypt("demo-client", EncryptionUtil.generateAesKey());
        byte[] otherAesKey = EncryptionUtil.generateAesKey();
        // Under a different random key, the padding check fails on decryption.
        assertThrows(BadPaddingException.class, () -> EncryptionUtil.aesDecrypt(cipherText, otherAesKey));
        // A null key is reported as IllegalArgumentException, not as NullPointerException.
        assertThrows(IllegalArgumentException.class, () -> EncryptionUtil.aesDecrypt(cipherText, null));
    }
}
