package com.wellato.securejs.util;

import static org.junit.jupiter.api.Assertions.assertThrows;

import java.security.KeyPair;
import java.security.KeyPairGenerator;

import javax.crypto.BadPaddingException;

import org.junit.jupiter.api.Test;

public class EncryptionUtilTest {

    @Test
    public void wrongKeysAreRefused() throws Exception {
        String cipherText = EncryptionUtil.aesEncrypt("demo-client", EncryptionUtil.generateAesKey());
        byte[] otherAesKey = EncryptionUtil.generateAesKey();
        assertThrows(BadPaddingException.class, () -> EncryptionUtil.aesDecrypt(cipherText, otherAesKey));
        assertThrows(IllegalArgumentException.class, () -> EncryptionUtil.aesDecrypt(cipherText, null));

        KeyPairGenerator generator = KeyPairGenerator.getInstance("RSA");
        generator.initialize(2048);
        byte[] wrapped = EncryptionUtil.rsaEncrypt(new byte[16], generator.generateKeyPair().getPublic());
        KeyPair other = generator.generateKeyPair();
        assertThrows(BadPaddingException.class, () -> EncryptionUtil.rsaDecrypt(wrapped, other.getPrivate()));
    }
}
